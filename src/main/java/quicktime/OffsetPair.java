/*
 * Offset and length pair starting at zero; SampleTables keeps one for chunk offsets.
 */
package quicktime;

class OffsetPair {
    public int offset = 0;
    public int length = 0;
}
