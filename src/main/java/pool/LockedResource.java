/*
 * Wraps a BytesSource so that recycling can wait until the holder unlocks it, reusing wrappers
 * from a pool of 20. obtain takes a wrapper, attaches the resource and marks it locked. A recycle
 * call while locked only records the request, and unlock then performs it; a recycle call while
 * unlocked recycles the inner resource and returns the wrapper to the pool.
 */
package pool;

import androidx.core.util.Pools.Pool;
import com.google.common.base.Preconditions;
import poolutil.Pools;
import poolutil.StateVerifier;

final class LockedResource implements BytesSource, Pools.Poolable {
    private static final Pool<LockedResource> POOL = Pools.createPool(20, new Pools.PoolableFactory<LockedResource>() {
        @Override // poolutil.Pools.PoolableFactory
        public LockedResource create() {
            return new LockedResource();
        }
    });
    private BytesSource<?> resource;
    private boolean locked;
    private boolean recycled;
    private final StateVerifier verifier = StateVerifier.newInstance();

    private void setResource(BytesSource<?> bytesSource) {
        this.recycled = false;
        // Every wrapper starts locked, so a recycle call before unlock is deferred.
        this.locked = true;
        this.resource = bytesSource;
    }

    static LockedResource obtain(BytesSource<?> bytesSource) {
        LockedResource lockedResource = Preconditions.checkNotNull(POOL.acquire());
        lockedResource.setResource(bytesSource);
        return lockedResource;
    }

    private void returnToPool() {
        // Dropping the reference before release keeps the pooled wrapper from holding the old
        // resource.
        this.resource = null;
        POOL.release(this);
    }

    @Override // pool.BytesSource
    public synchronized void recycle() {
        this.verifier.verify();
        this.recycled = true;
        // While locked, only the flag is set; unlock later sees it and completes the recycle.
        if (!this.locked) {
            this.resource.recycle();
            returnToPool();
        }
    }

    @Override // pool.BytesSource
    public int getSize() {
        return this.resource.getSize();
    }

    @Override // pool.BytesSource
    public Class<?> getResourceClass() {
        return this.resource.getResourceClass();
    }

    synchronized void unlock() {
        this.verifier.verify();
        if (this.locked) {
            this.locked = false;
            if (this.recycled) {
                recycle();
            }
        } else {
            // A second unlock throws instead of recycling twice.
            throw new IllegalStateException("Already unlocked");
        }
    }

    @Override // pool.BytesSource
    public Object get() {
        return this.resource.get();
    }

    @Override // poolutil.Pools.Poolable
    public StateVerifier getVerifier() {
        return this.verifier;
    }
}
