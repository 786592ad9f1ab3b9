/*
 * Byte-array helpers: big-endian integer decoding, first-match subsequence search, and
 * List<Integer> to int[] conversion.
 */
package app.util;

import java.util.List;

import app.ContentApplication;

public abstract class ByteUtils {
    //-------------------------------------------------------------------
    // Methods
    //-------------------------------------------------------------------
    public static long bytesToLong(byte[] bytes, int offset, int length) {
        // A range past the end of the array asserts and returns 0.
        if (bytes.length < offset + length) {
            ContentApplication.assertFail();
            return 0;
        }

        long result = 0;
        // Big-endian: the first byte gets the highest shift, and 0xff stops negative bytes from
        // sign-extending. Example: {0x01, 0x02} with length 2 gives 0x0102 = 258.
        for (int i = 0, shift = (length - 1) * 8; i < length; i++, shift -= 8) {
            result |= ((long)(0xff & bytes[offset + i])) << shift;
        }

        return result;
    }

    public static int indexOfSequence(byte[] data, byte[] sequence) {
        // Brute-force scan returning the first match index or -1; an empty sequence matches at 0.
        for (int i = 0; i < data.length - sequence.length + 1; ++i) {
            boolean found = true;
            for (int j = 0; j < sequence.length; ++j) {
                if (data[i + j] != sequence[j]) {
                    found = false;
                    break;
                }
            }
            if (found) {
                return i;
            }
        }
        return -1;
    }

    public static int[] listToIntArray(List<Integer> intList) {
        int[] mappedArray = new int[intList.size()];
        int size = intList.size();
        for (int intIdx = 0; intIdx < size; intIdx++) {
            // Unboxing makes a null element throw NullPointerException.
            mappedArray[intIdx] = intList.get(intIdx);
        }
        return mappedArray;
    }
}
