/*
 * Base BytesSource that wraps one non-null object, reports a fixed size of 1, does nothing on
 * recycle and takes its resource class from the object's runtime class.
 */
package app.resource;

import com.google.common.base.Preconditions;
import pool.BytesSource;

public abstract class ResourceHolder implements BytesSource {

    protected final Object value;

    public ResourceHolder(Object value) {
        this.value = Preconditions.checkNotNull(value);
    }
    @Override
    public void recycle() {

    }

    @Override
    public final int getSize() {
        return 1;
    }

    @Override
    public Class getResourceClass() {
        return value.getClass();
    }

    @Override
    public final Object get() {
        return value;
    }
}
