/*
 * Decodes unsigned integers, byte runs, single-byte chars and strings from a TeeStreamReader,
 * reporting failure as -1, null or a short count rather than by throwing. Each stream read adds
 * its result to the stream's public count, so count follows the bytes consumed through these
 * methods. The fixed-width integer readers share the stream's scratch array and overwrite it on
 * every call. The readUint16, readUint24 and readUint32 hooks return -1 here for endian-specific
 * subclasses to override, while readBits works on an in-memory array instead of the stream.
 */
package valnoria;

import android.util.Log;

import app.util.Logger2;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class BinaryReader {

	private static final String TAG = "b";

	/**
	 * Returns 0 to 65535, or -1 when fewer than two bytes arrive or the read throws; for example,
	 * bytes 0x12 0x34 give 0x1234 = 4660.
	 */
	public int readBigEndianUint16(TeeStreamReader stream) {
		// read two bytes into the array starting at pos 0.
		int ret = -1;
		try {
			int readsize = stream.read(stream.scratch, 0, 2);
			// count advances by whatever read returned, even on a short read.
			stream.count += readsize;
			if (readsize == 2) {
				// first read byte is high
				ret = ((stream.scratch[0] & 0xFF) << 8) | ((stream.scratch[1] & 0xFF));
			}
		} catch (Exception e) {
			Log.e(TAG, "readLittleEndianUint16: exception thrown: " + e);
		}
		return ret;
	}

	/**
	 * Returns 0 to 16777215, or -1 on a short read; for example, bytes 0x01 0x02 0x03 give 66051.
	 */
	public int readBigEndianUint24(TeeStreamReader stream) {
		// read three bytes into the array starting at pos 0.
		int ret = -1;
		try {
			int readsize = stream.read(stream.scratch, 0, 3);
			stream.count += readsize;
			if (readsize == 3) {
				// first read byte is high
				ret = ((stream.scratch[0] & 0xFF) << 16) | ((stream.scratch[1] & 0xFF) << 8) | ((stream.scratch[2] & 0xFF));
			}
		} catch (Exception e) {
			Log.e(TAG, "readBigEndianUint24: exception thrown: " + e);
		}
		return ret;
	}

	/**
	 * The result is an int, so a first byte of 0x80 or above comes back negative, and 0xFF 0xFF
	 * 0xFF 0xFF yields -1, the same value a short read returns.
	 */
	public int readBigEndianUint32(TeeStreamReader stream) {
		int ret = -1;
		try {
			int readsize = stream.read(stream.scratch, 0, 4);
			stream.count += readsize;
			if (readsize == 4) {
				// first read byte is high
				ret = ((stream.scratch[0] & 0xFF) << 24) | ((stream.scratch[1] & 0xFF) << 16) | ((stream.scratch[2] & 0xFF) << 8) | ((stream.scratch[3] & 0xFF));
			}
		} catch (Exception e) {
			Log.e(TAG, "readBigEndianUint32: exception thrown: " + e);
		}
		return ret;
	}

	/**
	 * The first byte is low, so 0x34 0x12 gives 0x1234 = 4660; -1 means fewer than two bytes.
	 */
	public int readLittleEndianUint16(TeeStreamReader stream) {

		int ret = -1;
		try {
			int readsize = stream.read(stream.scratch, 0, 2);
			stream.count += readsize;
			if (readsize == 2) {
				// first read byte is low
				ret = (stream.scratch[0] & 0xFF) | ((stream.scratch[1] & 0xFF) << 8);
			}
		} catch (Exception e) {
			Log.e(TAG, "readLittleEndianUint16: exception thrown: " + e);
		}
		return ret;
	}

	public long readLittleEndianUint32(TeeStreamReader stream) {

		long ret = -1;
		try {
			int readsize = stream.read(stream.scratch, 0, 4);
			stream.count += readsize;
			if (readsize == 4) {
				// Masking with 0xFFL keeps the whole 0 to 4294967295 range non-negative, so -1
				// only signals failure.
				ret = ((stream.scratch[0] & 0xFFL)) | ((stream.scratch[1] & 0xFFL) << 8) | ((stream.scratch[2] & 0xFFL) << 16) | ((stream.scratch[3] & 0xFFL) << 24);
			}
		} catch (Exception e) {
			Log.e(TAG, "readLittleEndianUint32: exception thrown: " + e);
		}
		return ret;
	}

	/**
	 * Reads bytes from a stream. After returning dest will contain those bytes in order, starting at offset.
	 */
	public int readBytes(TeeStreamReader input, int bytesToRead, byte[] dest, int offset) {

		// Starting at 0 means an exception before read completes leaves count unchanged and
		// returns 0.
		int bytesRead = 0;
		try {
			// Only one read is made, so a short read is logged rather than retried.
			bytesRead = input.read(dest, offset, bytesToRead);

			if (bytesRead != bytesToRead) {
				Log.e(TAG, "Requested " + bytesToRead + " bytes but only got " + bytesRead);
			}
		} catch (Exception e) {
			Log.e(TAG, "readStream: exception thrown: " + e);
		}
		input.count += bytesRead;
		return bytesRead;
	}

	/**
	 * Reads chars from a stream. Returns the number of chars actually read.
	 */
	public int readChars(TeeStreamReader input, int charsToRead, char[] dest, int offset) {
		byte[] bytes = new byte[charsToRead];
		int bytesRead = readBytes(input, charsToRead, bytes, 0);
		if (bytesRead != charsToRead) {
			Logger2.log(TAG, "Requested " + charsToRead + " bytes but only got " + bytesRead);
		}

		for (int i = 0; i < bytesRead; i++) {
			// The 0x00FF mask stops sign extension: byte 0xE9 is -23 as a byte but becomes char
			// 233.
			dest[i + offset] = (char) (0x00FF & bytes[i]);
		}

		return bytesRead;
	}

	/**
	 * Reads bytes from a stream. Each byte is stored sign-extended in its own int.
	 */
	public void readInts(TeeStreamReader input, int bytesToRead, int[] dest, int offset) {
		byte[] bytes = new byte[bytesToRead];
		int bytesRead = readBytes(input, bytesToRead, bytes, 0);

		if (bytesRead != bytesToRead) {
			Log.e(TAG, "Requested " + bytesToRead + " bytes but only got " + bytesRead);
		}

		for (int i = 0; i < bytesRead; i++) {
			// No mask is applied here, so byte 0xFF is stored as -1; dest entries past bytesRead
			// keep their old values.
			dest[i + offset] = bytes[i];
		}
	}

	/**
	 * Read the specified number of bytes into a string.
	 */
	public String readString(TeeStreamReader input, int length) {
		char[] data = new char[length];
		int charsRead = readChars(input, length, data, 0);
		if (charsRead != length) {
			// Any short read gives null; a length of 0 gives an empty string.
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(data[i]);
		}
		return sb.toString();
	}

	public String readEncodedString(TeeStreamReader input, int length, String encoding) {
		byte[] data = new byte[length];
		int bytesRead = readBytes(input, length, data, 0);
		if (bytesRead != length) {
			return null;
		}
		String decodedString = null;

		try {
			decodedString = new String(data, encoding);
		} catch (UnsupportedEncodingException e) {
			// An unknown encoding name is printed and not rethrown, so the method returns null.
			e.printStackTrace();
		}

		return decodedString;
	}

	/*
	 *  To be overridden by endian-specific subclasses
	 */
	public int readUint16(TeeStreamReader input) {
		// On a plain BinaryReader this looks the same as a failed read.
		return -1;
	}

	public int readUint24(TeeStreamReader input) {
		// LittleEndianReader does not override this, so it also returns -1 there.
		return -1;
	}

	public long readUint32(TeeStreamReader input) {
		return -1;
	}

	public long readBits(byte[] src, int skip, int readSize) {

		// Bits are counted from the most significant bit of src[0]; the result is right-aligned,
		// and a long holds at most 64 of them.
		int bytePos = skip / 8;
		int bitPos = skip % 8;

		long ret = 0;

		int remain = readSize;

		// Caps the loop at 100 passes.
		int safe = 100;
		while (remain > 0 && safe > 0) {
			safe--;
			// Keeps only the bits from bitPos to the end of the current byte.
			byte sh = (byte) (0xFF >>> bitPos);

			// Index of the last wanted bit in this byte, capped at 7.
			int testxtra = bitPos + remain - 1;
			if (testxtra > 7) {
				testxtra = 7;
			}
			if (testxtra < bitPos) {
				throw new IllegalStateException();
			}

			// Clears bits after testxtra. Example: src = {0xB4, 0xC0}, skip = 3, readSize = 6
			// takes 0xB4 & 0x1F = 0x14 from the first byte.
			sh = (byte) (sh & (byte) (0xFF << (7 - testxtra)));
			byte curval = sh;
			long ugh = 0x00FF & (src[bytePos] & curval);
			if (ugh < 0) {
				throw new IllegalStateException();
			}

			// xtra counts the bits taken from this byte. They shift left by the bits still to
			// come, or right past unused trailing positions on the last byte. In the example, 0x14
			// << 1 = 0x28, then 0x80 >>> 7 = 1, giving 0x29 = 41.
			int xtra = testxtra - bitPos + 1;
			if (remain > xtra) {
				testxtra = remain - xtra;
			} else {
				testxtra -= 7;
			}
			if (testxtra > 0) {
				ugh = ugh << testxtra;
			} else if (testxtra < 0) {
				ugh = ugh >>> (testxtra * -1);
			}
			ret |= ugh;

			remain -= xtra;

			if (remain < 0) {
				throw new IllegalStateException();
			}
			bytePos++;
			// Every byte after the first is read from its top bit.
			bitPos = 0;
		}

		return ret;
	}

	public boolean skipBytes(TeeStreamReader stream, long skipSize) {
		// Allows arbitrary bytes to be skipped from the stream.
		// This will never be a seek method.
		boolean skipped = false;
		// The stream only moves forward.
		if (skipSize < 0) {
			Log.e(TAG, "skipBytes: request to seek backwards in stream - not supported, sorry");
			return false;
		}
		try {
			long skippedBytes = stream.skip(skipSize);
			stream.count += skippedBytes;
			// The call succeeds only if the exact amount was skipped; count still advances by a
			// partial skip.
			if (skippedBytes == skipSize) {
				skipped = true;
			} else {
				Log.e(TAG, "Failed to skip bytes. Skipped " + skippedBytes + ", requested=" + skipSize);
			}
		} catch (IOException e) {
			Log.e(TAG, "skipBytes: exception thrown: " + e);
		}
		return skipped;
	}
}
