/*
 * Pops fragments off the activity's support back stack by entry name, either every named entry or
 * only the topmost named one. Both methods do nothing but log once the FragmentManager has saved
 * its state. Entries without a name are skipped, because a pop by name cannot target them.
 */
package app.util;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

public abstract class FragmentUtils {
    public static void clearBackStack(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        // When fm.isStateSaved() is true, this logs and pops nothing.
        if (fm.isStateSaved()) {
            Logger2.logError("FU", "FU[17]");
            return;
        }
        // Names are gathered first, from the top of the stack down, so the stack is not changed
        // while it is being indexed.
        List<String> stackNames = new ArrayList<>(fm.getBackStackEntryCount());
        for (int i = fm.getBackStackEntryCount() - 1; i >= 0; i--) {
            FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(i);
            if (entry == null) {
                continue;
            }
            String entryName = entry.getName();
            if (entryName == null) {
                continue;
            }
            stackNames.add(entryName);
        }
        // Each pop is inclusive, removing the named entry and everything above it. The first
        // exception stops the loop and leaves the remaining names unpopped.
        for (String s : stackNames) {
            try {
                fm.popBackStack(s, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (Exception e) {
                Logger2.logError("FU", "FU[40]: " + e.toString());
                break;
            }
        }
    }

    public static void popLastNamedBackStack(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm.isStateSaved()) {
            Logger2.logError("FU", "FU[61]");
            return;
        }
        String entryName = null;
        // Scans from the top for the first entry that has a name. entryName stays null when no
        // entry has one, and then nothing is popped.
        for (int i = fm.getBackStackEntryCount() - 1; i >= 0; i--) {
            FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(i);
            if (entry == null) {
                continue;
            }
            entryName = entry.getName();
            if (entryName == null) {
                continue;
            }
            break;
        }
        if (entryName != null) {
            try {
                fm.popBackStack(entryName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (Exception e) {
                Logger2.logError("FU", "FU[74]: " + e.toString());
            }
        }
    }
}
