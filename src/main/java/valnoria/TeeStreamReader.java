package valnoria;

import app.http.RangedInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Passes reads through and copies every byte read or skipped to output, when output is not null.
 */
public class TeeStreamReader {

	private OutputStream output;
	private InputStream input;
	/**
	 * Only BinaryReader advances this; read and skip leave it unchanged.
	 */
	public int count = 0;
	public byte[] scratch = new byte[8];
	byte[] buffer = new byte[1024];

	public TeeStreamReader(InputStream input, OutputStream output, Listener listener) {
		this.input = input;
		this.output = output;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int ret = input.read(b, off, len);
		if (output != null && ret != -1) {
			output.write(b, off, ret);
		}
		return ret;
	}

	public long skip(long bytes) throws IOException {

		if (output == null && input instanceof RangedInputStream) {
			// this is the optimised version when there is no tee stream and the input stream can seek
			return input.skip(bytes);
		} else {
			// always slow version when there is a tee'd output or input stream can't seek.
			int total = 0;
			int ret;
			int toread = (int) bytes;
			// Stops early at end of stream, returning the shorter total.
			while (toread > 0) {
				ret = input.read(buffer, 0, Math.min(toread, buffer.length));
				if (ret > 0) {
					if (output != null) {
						output.write(buffer, 0, ret);
					}
					total += ret;
				} else {
					break;
				}
				toread = (int) (bytes - total);
			}
			return total;
		}
	}

	public static abstract class Listener {}
}
