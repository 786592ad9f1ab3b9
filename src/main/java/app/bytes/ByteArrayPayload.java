package app.bytes;

import com.google.common.base.Preconditions;

import com.bumptech.glide.load.engine.Resource;

public class ByteArrayPayload implements Resource {
    private final byte[] bytes;

    public ByteArrayPayload(byte[] bytes) {
        this.bytes = Preconditions.checkNotNull(bytes);
    }

    /**
     * Nothing to free here: the payload only holds a heap array, so recycle() does nothing.
     */
    @Override
    public void recycle() {
        // no-op
    }

    @Override
    public byte[] get() {
        return bytes;
    }

    @Override
    public int getSize() {
        return bytes.length;
    }

    @Override
    public Class getResourceClass() {
        return byte[].class;
    }
}
