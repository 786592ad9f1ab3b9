/*
 * Sends readUint16 and readUint32 to BinaryReader's little-endian readers; readUint24 keeps the
 * base -1.
 */
package valnoria;

/**
 * Reads multi-byte values in little-endian order.
 */
public class LittleEndianReader extends BinaryReader {

	@Override
	public int readUint16(TeeStreamReader input) {
		return super.readLittleEndianUint16(input);
	}

	@Override
	public long readUint32(TeeStreamReader input) {
		return super.readLittleEndianUint32(input);
	}

}
