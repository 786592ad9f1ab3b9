/*
 * Passes an AsyncTask's outcome to an IntStringCallback. The background work of a subclass returns
 * a TaskResult, and onPostExecute or onCancelled unpacks its code and message into the listener
 * set by setListener. A null result is reported as code 0 on normal completion and code 2 on
 * cancellation, with a null message. With no listener set, both outcomes are dropped.
 */
package app.ads;

import android.os.AsyncTask;

import app.util.IntStringCallback;

public abstract class CallbackAsyncTask extends AsyncTask {

    public class TaskResult {
        
        private final int code;
        private final String message;
        
        public TaskResult(int code, String message) {
            this.code = code;
            this.message = message;
        }
        
        public int getCode() {
            return this.code;
        }
        
        public String getMessage() {
            return this.message;
        }
    }
    
    private IntStringCallback listener;
    
    protected void notifyCancelled(TaskResult result) {
        if(null != listener) {
            listener.onResult(
                result == null ? 2 : result.getCode(), 
                result == null ? null : result.getMessage());
        }
    }    
    
    protected void notifyResult(TaskResult result) {
        if(null != listener) {
            listener.onResult(
                result == null ? 0 : result.getCode(), 
                result == null ? null : result.getMessage());
        }
    }

    
    public void setListener(IntStringCallback listener) {
        this.listener = listener;
    }
    
    @Override
    protected void onCancelled(Object result) {
        // The result must be a TaskResult or null, or this cast throws ClassCastException.
        notifyCancelled((TaskResult)result);
    }
    
    @Override
    protected void onPostExecute(Object result) {
        notifyResult((TaskResult)result);
    }
    
}
