package app.bytes;

import com.google.common.base.Preconditions;

import pool.BytesSource;

public class ByteArrayPayload implements BytesSource {
    private final byte[] bytes;

    public ByteArrayPayload(byte[] bytes) {
        this.bytes = Preconditions.checkNotNull(bytes);
    }

    /**
     * Nothing to free here: the payload only holds a heap array, so release() does nothing.
     */
    @Override
    public void release() {
        // no-op
    }

    @Override
    public byte[] get() {
        return bytes;
    }

    @Override
    public int getLength() {
        return bytes.length;
    }

    @Override
    public Class getType() {
        return byte[].class;
    }
}
