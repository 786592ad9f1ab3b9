/*
 * Collapses a burst of trigger calls into onStart calls followed by one onRun. trigger and the
 * scheduled check share the pending and scheduled flags under the object's lock.
 */
package app.ads;

import app.util.ThreadUtils;

public abstract class DelayedAction {
    
    private final long delayMillis;
    private boolean first = true;
    private boolean pending = false;
    private boolean scheduled = false;
    
    public DelayedAction(long delayMillis) {
        this.delayMillis = delayMillis;
    }
    
    private synchronized void runScheduled() {
        // Example with delayMillis 5000: a trigger at 0 s makes this run at 1 s, find pending set,
        // call onStart and re-check at 6 s. Any trigger before 6 s repeats that step, and
        // otherwise onRun fires at 6 s.
        if(pending) {
            pending = false;
            onStart();                    
            scheduled = true;
            ThreadUtils.scheduleDelayed(new Runnable() {
                @Override
                public void run() {
                    runScheduled();
                }
            }, delayMillis);
        }
        else {
            onRun();
            scheduled = false;
        }
    }
    
    protected void onStart() { }
    
    protected void onRun() { }    
    
    public synchronized void trigger() {
        pending = true;
        if(!scheduled) {            
            if(first) {
                first = false;
            }            
            scheduled = true;
            ThreadUtils.scheduleDelayed(new Runnable() {
                @Override
                public void run() {
                    runScheduled();
                }
            }, 1000L);
        }
    }
}
