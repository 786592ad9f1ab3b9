/*
 * Produces values in [0, limit) by stepping a position counter through a power-of-two range and
 * scrambling it with masked bit operations keyed by a seed table. Scrambled results at or above
 * limit are skipped by stepping again. reset derives the range, mask and round count from the
 * limit, then reseeds the table from system properties, the current time and repeated nanoTime
 * readings. snapshot and restore copy the full state so a sequence can be resumed later.
 */
package app.util;

/*
 * Scrambles a running position into pseudo-random values below a limit, using a seed table
 * mixed from the runtime environment.
 */
public class SeededRandom {

    /**
     * Counter stepped by generate. Reseeding sets it back to 0.
     */
    private int position = 0;
    private int[] seedTable = new int[31];
    /**
     * Exclusive upper bound for results, clamped by reset to between 0 and 0x3fffffff.
     */
    private int limit = 0;
    /**
     * capacity is the smallest power of two at or above limit, and mask is capacity - 1. rounds is
     * the bit count of capacity, less one when that count is above 1. For limit 10 this gives
     * capacity 16, mask 15 and rounds 3.
     */
    private int capacity = 0, mask = 0, rounds = 0;

    // Rotates left within the mask, carrying the top bit around.
    private int rotateBits(int value, int positions) {
        // positions % rounds caps the shift below rounds. With mask 15, value 0b1001 rotated once
        // gives ((18 & 15) | 1) = 3.
        if (rounds <= 0) return value;
        int pos = positions % rounds;
        int msb = (mask >>> 1) + 1;
        for (int i=0; i<pos; i++) {
            if ((value & msb) != 0) {
                value = ((value << 1)& mask) | 0x0001;
            } else {
                value = (value << 1)& mask;
            }
        }
        return value;
    }

    /**
     * Wraps within the mask, so with mask 15, 14 + 5 gives 3.
     */
    private int addMasked(int value, int addend) {
        return (value + addend) & mask;
    }

    private int xorMasked(int value, int xorMask) {
        return (value ^ xorMask)& mask;
    }

    /**
     * Mirrors bits across the mask width. With mask 15, 3 (0b0011) becomes 12 (0b1100).
     */
    private int reverseBits(int value) {
        int msb = (mask >>> 1) + 1;
        int reversed = 0;
        while (value > 0 && msb > 0) {
            if ((value & 0x0001) != 0) {
                reversed |= msb;
            }
            msb >>>= 1;
            value >>>= 1;
        }
        return reversed;
    }

    public SeededRandom(int limit) {
        reset(limit);
    }

    public SeededRandom(State state) {
        restore(state);
    }

    private void seedFromEnvironment(boolean clear) {

        // Position restarts at 0, so each reseed begins a fresh sequence.
        position = 0;

        // Initial seed from the runtime environment
        String initialSeed = System.getProperties().toString();
        mixSeed(initialSeed, clear);

        // Now add the time
        initialSeed = System.currentTimeMillis() + "";
        mixSeed(initialSeed, false);

        // Mixes one nanoTime reading per table slot, so 31 further readings are folded in.
        for (int sequence : seedTable) {
            initialSeed = System.nanoTime() + "";
            mixSeed(initialSeed, false);
        }
    }

    /**
     * Each character is XORed into the current slot and the slot is rotated left by one, then
     * XORed with a running value and rotated again. Slots advance cyclically, and the whole string
     * is applied once per slot, so an n-character string makes 31·n updates. Null or empty input
     * changes nothing.
     */
    private void mixSeed(String initialSeed, boolean clear) {
        if (initialSeed == null || "".equals(initialSeed)) return;
        if (clear) {
            for (int i =0; i<seedTable.length; i++) {
                int accumulator = 0;
                for (int j=0; j<4; j++) {
                    int bit = ((i >>> j) & 0x01);
                    if ((bit) == 1) {
                        accumulator ^= 0x5a;
                    } else {
                        accumulator ^= 0xa5;
                    }
                    if (j < 3) accumulator <<= 8;
                }
                seedTable[i] = accumulator;
            }
        }
        int seedPosition = 0;
        int lastMessage = seedTable[seedTable.length -1];
        for (int a=0; a<seedTable.length; a++) {
            for (int i=0; i<initialSeed.length(); i++) {
                seedTable[seedPosition] = (seedTable[seedPosition] ^ initialSeed.charAt(i));
                seedTable[seedPosition] = (seedTable[seedPosition] >>> 31) | (seedTable[seedPosition] << 1);

                seedTable[seedPosition] = lastMessage ^ seedTable[seedPosition];
                lastMessage = seedTable[seedPosition] >>> 31 | (seedTable[seedPosition] << 1);
                seedTable[seedPosition] = lastMessage;

                seedPosition++;
                seedPosition = seedPosition % seedTable.length;
            }
        }
    }



    // Steps the position and scrambles it until the result falls below the limit
    // or every position has been tried.
    private int generate(boolean forward) {
        int b,c;
        int rv = limit;
        int threadCtr= 0;
        // The loop stops after capacity steps.
        while (rv >= limit && threadCtr < capacity) {
            if (forward) {
                position = (position + 1) % capacity;
            } else {
                position = (position - 1) % capacity;
            }
            rv = position;
            // For each seed entry, the value is rotated once and then given rounds operations.
            // Each operation is chosen by the low two bits of the entry, which is shifted right
            // after each round so later rounds use higher bits.
            for (c=0; c<seedTable.length; c++) {
                rv = rotateBits(rv, 1);
                int varX = seedTable[c];
                for (b = 0; b < rounds; b++) {
                    int key = varX + c + b;
                    switch (varX & 0x00000003) {
                        case 0: // bit reverse
                            rv = reverseBits(rv);
                            break;
                        case 1:
                            rv = rotateBits(rv, key);
                            break;
                        case 2:
                            rv = addMasked(rv, key);
                            break;
                        case 3:
                            rv = xorMasked(rv, key);
                            break;
                    }
                    varX = varX >>> 1; // increasing shift with each bit
                }
            }
            threadCtr++;
        }
        return rv;
    }

    public synchronized int getLimit() {
        return limit;
    }

    public synchronized int next() {
        return generate(true);
    }

    /**
     * Reseeding also sets the position to 0, so every reset starts a new sequence from fresh
     * environment-derived seeds. A limit of 0 or less sets the limit to 0 and returns before the
     * range or seeds are updated.
     */
    public synchronized void reset(int limit) {

        this.limit = limit;
        capacity = 0x00000001;

        if (limit <= 0) {
            this.limit = 0;
            return;
        }

        if (limit > 0x3fffffff) {
            this.limit = 0x3fffffff; // so bits don't go negative
        }



        // Find next power of two
        rounds = 0;
        while (capacity < this.limit) {
            rounds++;
            capacity = capacity << 1;
        }

        if (rounds > 1) rounds--;

        mask = capacity - 1; // sets the actual size of the output (mask it down to limit bits)

        if (seedTable == null || position >= capacity) {
            seedFromEnvironment(false);
        }
        seedFromEnvironment(false);
    }

    /**
     * The State holds a copy of the seed array, so reseeding the generator afterwards leaves it
     * unchanged.
     */
    public State snapshot() {
        State s = new State();
        s.seedTable = seedTable.clone();
        s.rounds = rounds;
        s.capacity = capacity;
        s.mask = mask;
        s.limit = limit;
        s.position = position;
        return s;
    }

    /**
     * Clones the stored table, so the same State can be restored again later. No reseeding
     * happens, so generation resumes from the saved position.
     */
    public void restore(State s) {
        seedTable = s.seedTable.clone();
        rounds = s.rounds;
        capacity = s.capacity;
        mask = s.mask;
        limit = s.limit;
        position = s.position;
    }

    /**
     * Plain mutable container for all generator fields. restore uses the values as given, without
     * checking them.
     */
    public static class State {
        public int position;
        public int[] seedTable;
        public int limit;
        public int capacity;
        public int mask;
        public int rounds;
    }
}
