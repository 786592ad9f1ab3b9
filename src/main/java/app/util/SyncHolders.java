/*
 * Mutable value holders. ObjectHolder and IntCounter guard access with their own monitor, while
 * ObjectRef has no locking.
 */
package app.util;

public class SyncHolders {

    public static class ObjectHolder<T> {
        /**
         * The field is public, so direct reads and writes skip the synchronized accessors.
         */
        public T value;

        public synchronized T getValue() {
            return value;
        }

        public synchronized void setValue(T value) {
            this.value = value;
        }
    }

    public static class ObjectRef {
        public Object value;
    }

    public static class IntCounter {
        private int value;

        public IntCounter(int value) {
            this.value = value;
        }

        public synchronized int getValue() {
            return value;
        }

        /**
         * The increment happens under the lock, so concurrent callers each get a distinct value.
         * For example, 4 becomes 5 and 5 is returned.
         */
        public synchronized int incrementValue() {
            return ++value;
        }

        public synchronized void setValue(int value) {
            this.value = value;
        }
    }
}
