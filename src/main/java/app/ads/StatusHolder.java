package app.ads;

/**
 * Just a simple container for a status value and a payload, with
 * synchronized access.
 */
public class StatusHolder {
    
    /**
     * Read and written only under this object's lock. The payload is set once in the constructor,
     * while the status can change through setStatus.
     */
    private Status status;
    private Object payload;
    
    public StatusHolder(Status status, Object payload) {
        this.status = status;
        this.payload = payload;
    }
    
    public synchronized Status getStatus() {
        return this.status;
    }
    
    public synchronized Object getPayload() {
        return this.payload;
    }
    
    public synchronized void setStatus(Status status) {
        this.status = status;
    }
    
    public static enum Status {
        STATUS_CODE_NORMAL, STATUS_CODE_BUSY, STATUS_CODE_ERROR;
    }
}
