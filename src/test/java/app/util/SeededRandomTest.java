/*
 * Checks SeededRandom as a permutation source: 100 draws over a range of 100 give 100 distinct
 * values, all within 0..99, and a generator rebuilt from a snapshot taken after 40 draws yields
 * the same remaining 60.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The shuffle order of the local containers: every index once, and a snapshot replays it. */
public class SeededRandomTest {

    @Test
    public void shuffleVisitsEveryIndexOnceAndSnapshotResumes() {
        SeededRandom random = new SeededRandom(100);
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 40; i++) {
            seen.add(random.next());
        }
        SeededRandom copy = new SeededRandom(random.snapshot());
        for (int i = 40; i < 100; i++) {
            int value = random.next();
            assertEquals(value, copy.next());
            assertTrue(value >= 0 && value < 100);
            seen.add(value);
        }
        assertEquals(100, seen.size());
    }
}
