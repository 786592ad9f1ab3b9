/*
 * Base for named entries that take an increasing id from one static atomic counter, seeded from
 * the clock, when constructed. The name, timestamp, id and parent container live in volatile
 * fields and are read and written through the Entry accessors.
 */
package app.model;

import java.util.concurrent.atomic.AtomicLong;

public abstract class Item2 implements Entry {

    // TODO: think about thread safety.
    private final static AtomicLong idCounter = new AtomicLong( System.currentTimeMillis()); 
        // seeded from the clock so that ids differ between runs.
        
    private volatile String name;
    private volatile long timestamp;
    private volatile long id;
    private volatile Container2 parent;
    
    public Item2( String aName) {
        // Assigns the next counter value as the id.
        setId( idCounter.getAndIncrement());
        // The timestamp starts as the id plus a fixed offset, so it moves with the counter;
        // getDuration() returns this field.
        setTimestamp( getId() + 11111);
        name = aName;
    }
    
    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getDuration() {
        return timestamp;
    }
    
    public void setParent( Container2 aParent) {
        parent = aParent;
    }

    @Override
    public long getId() {
        return id;
    }

    public void setTimestamp( long aTimestamp) {
        timestamp = aTimestamp;
    }

    @Override
    public void setName( String aName) {
        this.name = aName;
    }

    @Override
    public void setId( long anId) {
        id = anId;
    }

    @Override
    public Container2 getContainer() {
        return parent;
    }
}
