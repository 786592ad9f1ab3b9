/*
 * Supplies header text and whether it is placed as a subheader or a subfooter.
 */
package app.media;

public interface Headered {
    public enum Placement {
        SUBHEADER,
        SUBFOOTER
    }

    String getHeader();

    Placement getPlacement();
}
