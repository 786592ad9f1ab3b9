package app.ads;

import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import java.util.HashSet;
import java.util.Set;

import app.ContentApplication;
import app.dialog.DialogHelper;
import app.dialog.DontShowAgainDialog;
import android.util.SparseArray;

/**
 * Container to manage a small number of independent, asynchronous 
 * but sequential dialogs.
 */
public class ConditionDialogManager {
    
    private final SparseArray dialogs = new SparseArray();
    private final Set<Integer> pendingIds = new HashSet<Integer>();
    /**
     * Created lazily under the class lock in getInstance.
     */
    private static ConditionDialogManager instance;
    
    protected ConditionDialogManager() { }
    
    public static synchronized ConditionDialogManager getInstance() {
        if (instance == null) {
            instance = new ConditionDialogManager();
        }
        return instance;
    }
    
    public static abstract class PendingDialog {
        
        boolean repeatable;
        int id;
        String title;
        String message;
        boolean useCustomLayout;
        boolean shown;
        
        /** 
        * @param id
        * @param repeatable    if true, this dialog is no longer shown once it has been shown
        * @param title
        * @param message 
        * @param useCustomLayout - use the special form of the Don't Show Again with this Dialog
        */
        public PendingDialog(int id, String title, String message, boolean repeatable, boolean useCustomLayout) {
            this.id = id;
            this.title = title;
            this.message = message;
            this.repeatable = repeatable;
            this.useCustomLayout = useCustomLayout;
            this.shown = false;
        }
        protected abstract boolean shouldShow(Context context);
    }

    /**
     * A second registration with an already used id is ignored entirely. The first dialog object
     * is kept and the id is not re-marked pending.
     */
    public void register(PendingDialog pending) {
        synchronized (dialogs) {
            if (dialogs.get(pending.id) == null) {
                dialogs.put(pending.id, pending);
                markPending(pending.id);
            }
        }
    }
    
    /**
     * Ids with no registered dialog are ignored. Marking an id that is already pending has no
     * effect because pendingIds is a set.
     */
    public void markPending(int id) {
        synchronized (dialogs) {
            if (dialogs.get(id) != null) {
                pendingIds.add(id);
            }
        }
    }
    
    /**
     * An empty message only calls assertFail, but showNext still marks that dialog shown and drops
     * it from pending.
     */
    protected void showDialog(FragmentActivity activity, PendingDialog pending) {
        if (TextUtils.isEmpty(pending.message)) {
            ContentApplication.assertFail();
        } else if (pending.useCustomLayout) {
        	DontShowAgainDialog.showIfNeeded(activity, "cond_dlg_mgr_" + pending.id, pending.title, pending.message);
        } else {
        	DialogHelper.showMessageWithTitle(activity, pending.title, pending.message);
        }
    }
    
    /**
     * Show the first pending dialog that should be shown.
     * Once shown, a dialog is marked as shown and is no longer pending.
     * 
     * @param activity
     */
    public void showNext(FragmentActivity activity) {
        synchronized (dialogs) {
            if (pendingIds.isEmpty()) return;      

            // Find a dialog to show
            PendingDialog pending = null; 
            // pendingIds is a HashSet, so "first" means the first in hash order, not registration
            // order. shouldShow runs while the dialogs lock is held.
            for (Integer id : pendingIds) {
                pending = (PendingDialog) dialogs.get(id);
                if (pending != null && 
                   (!pending.repeatable || !pending.shown) &&
                   pending.shouldShow(activity.getApplicationContext())) {
                    // A dialog found, stop looking and show it
                    showDialog(activity, pending);
                    break;
                }
                // Cleared so that nothing is marked below when no candidate qualifies.
                pending = null;
            }
            
            // Mark the shown dialog handled
            if (pending != null) {
                pending.shown = true;
                // Removed after the loop, because removing during the for-each over pendingIds
                // would throw ConcurrentModificationException.
                pendingIds.remove(pending.id);
            }
            
        }
        
    }
    
    
}
