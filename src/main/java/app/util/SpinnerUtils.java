/*
 * Binds an array of id/label items to a Spinner found in an activity, using the platform's simple
 * spinner layouts, and optionally preselects one.
 */
package app.util;

import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

public abstract class SpinnerUtils {

    public static Spinner createSpinner(FragmentActivity context, int resourceId, SpinnerItem[] spinnerItems, int defaultValue) {
        Spinner spinner = (Spinner)context.findViewById(resourceId);

        ArrayAdapter spinnerAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, spinnerItems);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);

        // defaultValue is a position in the array, not an item id. A negative value leaves the
        // spinner on its default first position.
        if (defaultValue >= 0)
            spinner.setSelection(defaultValue);

        return spinner;
    }

    public static class SpinnerItem {
        public final int id;
        public final String label;

        public SpinnerItem(int id, String label) {
            this.id = id;
            this.label = label;
        }

        /**
         * ArrayAdapter shows each item through toString, so the label is the text the user sees.
         */
        @Override
        public String toString() {
            return label;
        }
    }
}
