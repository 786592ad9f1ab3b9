/*
 * Holds the audio properties one metadata read produces, as public mutable fields whose negative
 * defaults (-2 from the unknown sentinels, or -1) mark values not yet known.
 */
package media.format;

import media.format.AudioFormats.Codec;
import media.format.AudioFormats.FileFormat;
import media.format.AudioFormats.SampleRate;

public class MediaInfo2
{
	public int channels = AudioFormats.BitDepth.SS_UNKNOWN.getBits();
	public int bitDepth = AudioFormats.BitDepth.SS_UNKNOWN.getBits();
	public int sampleRate = SampleRate.SR_UNKNOWN.getHz();
	public int layer = 0;
	public int bitrate = AudioFormats.BitDepth.SS_UNKNOWN.getBits();

	public FileFormat format = FileFormat.UNKNOWN;
	public Codec codec = Codec.UNKNOWN;

	public int flags = 0;
	public long dataSize = -1;
	public long fileSize = -1;
	public long sampleCount = -1;
	public int minFrameSize = 0;
	public int maxFrameSize = 0;

	public long durationMs = -1;

	public boolean lossless = true;
	public boolean complete;

	public TagList tags = null;

	/**
	 * Returns whole seconds: with durationMs unset (-1), sampleCount / sampleRate is used, e.g.
	 * 441000 / 44100 = 10; otherwise durationMs / 1000, truncating 2500 to 2; otherwise durationMs
	 * itself.
	 */
	public long getDuration()
	{
		if (durationMs == -1 && sampleCount > 0)
		{
			if (sampleRate > 1000)
			{
				return sampleCount / sampleRate;
			}
		}
		if (durationMs > 0)
		{
			return durationMs / 1000;
		}
		return durationMs;
	}
}
