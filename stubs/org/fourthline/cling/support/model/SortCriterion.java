// Stand-in for org.fourthline.cling.support.model.SortCriterion: written for this app from its calls.
package org.fourthline.cling.support.model;

/** One entry of a SortCriteria argument: +property or -property. */
public class SortCriterion {
    private final boolean ascending;
    private final String propertyName;

    public SortCriterion(boolean ascending, String propertyName) {
        this.ascending = ascending;
        this.propertyName = propertyName;
    }

    /** The SortCriteria value: the entries joined by commas ("" for none). */
    public static String toString(SortCriterion[] criteria) {
        if (criteria == null) return "";
        StringBuilder sb = new StringBuilder();
        for (SortCriterion c : criteria) {
            if (sb.length() > 0) sb.append(',');
            sb.append(c);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return (ascending ? "+" : "-") + propertyName;
    }
}
