/*
 * Adds an isEmpty check on registered observers, locking the observer list.
 */
package app.ads;

import android.database.ContentObservable;

public class ObservableRegistry extends ContentObservable {
    
    public boolean isEmpty() {
        synchronized (mObservers) {
            return mObservers.isEmpty();
        }
    }
}
