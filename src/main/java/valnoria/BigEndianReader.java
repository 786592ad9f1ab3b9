package valnoria;

/**
 * Reads multi-byte values in big-endian order.
 */
public class BigEndianReader extends BinaryReader {

	/**
	 * Each override defers to a big-endian helper, so -1 still signals a short read.
	 */
	@Override
	public int readUint16(TeeStreamReader input) {
		return super.readBigEndianUint16(input);
	}

	@Override
	public int readUint24(TeeStreamReader input) {
		return super.readBigEndianUint24(input);
	}

	@Override
	public long readUint32(TeeStreamReader input) {
		// Read as two halves, so 0xFFFFFFFF comes back as 4294967295 and only a short read gives -1
		int high = super.readBigEndianUint16(input);
		int low = high == -1 ? -1 : super.readBigEndianUint16(input);
		return low == -1 ? -1 : ((long) high << 16) | low;
	}
}
