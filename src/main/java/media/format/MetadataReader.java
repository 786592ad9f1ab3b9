/*
 * Extracts stream properties for FLAC, WAV, MP3 and MP4 sources into a MediaInfo2. readUri picks
 * the input by URI scheme (a local file, a content resolver stream, or otherwise a
 * RangedInputStream sized by format), then parseStream dispatches on the format to one reader per
 * format. Each reader runs a format parser and copies its results into the MediaInfo2 it was
 * given, returning that object on success or null on failure. readUri then records whether the
 * data was complete and closes the stream.
 */
package media.format;

import android.content.ContentResolver;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.CheckResult;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import app.ContentApplication;
import app.http.RangedInputStream;
import app.mp3.Mp3Parser;
import app.util.Logger2;
import audio.flac.FlacMetadataReader;
import media.format.AudioFormats.BitDepth;
import media.format.AudioFormats.Codec;
import media.format.AudioFormats.FileFormat;
import quicktime.MovieInfo;
import quicktime.QuickTimeParser;
import wav.WavReader;

public class MetadataReader
{
	/**
	 * Gates the sample-rate warning in readMp3 and the field dump in readMp4.
	 */
	private final static boolean LOGGING = ContentApplication.assertionsEnabled();
	private final static String TAG = "b";

	/**
	 * Unlisted formats return null without reading. format must be non-null, as switching on a
	 * null enum throws NullPointerException; info is filled in place, so only the return value
	 * tells success from failure.
	 */
	@CheckResult
	public MediaInfo2 parseStream(InputStream is, FileFormat format, MediaInfo2 info) throws IOException
	{
		MediaInfo2 mi2 = null;

		switch (format)
		{
			case WAV:
				mi2 = readWav(is, info);
				break;
			case FLAC:
				mi2 = readFlac(is, info);
				break;
			case MP3:
				mi2 = readMp3(is, info);
				break;
			case MP4:
				mi2 = readMp4(is, info);
				break;
		}
		return mi2;
	}

	/**
	 * Copies only format, codec, depth, rate, channels, file size and duration from the parsed
	 * result; other fields of info keep their values, and a failed parse leaves info untouched.
	 */
	@WorkerThread
	@CheckResult
	public MediaInfo2 readFlac(InputStream is, MediaInfo2 info) throws IOException
	{
		MediaInfo2 tmp = FlacMetadataReader.readInfo(is, false);
		if (tmp == null)
		{
			return null;

		}
		else
		{
			info.format = tmp.format;
			info.codec = tmp.codec;
			info.bitDepth = tmp.bitDepth;
			info.sampleRate = tmp.sampleRate;
			info.channels = tmp.channels;
			info.fileSize = tmp.fileSize;
			info.durationMs = tmp.durationMs;
			return info;
		}
	}

	/**
	 * Codec, lossless=false and a 16-bit depth are fixed; layer and bitrate are copied only when
	 * bitrateMode is 3, otherwise they keep info's values (0 and -2 on a fresh object). The
	 * padding offsets go into the min/max frame size fields. A negative sample rate is only logged
	 * and info is still returned.
	 */
	@CheckResult
	public MediaInfo2 readMp3(InputStream is, MediaInfo2 info)
	{
		Mp3Parser.Mp3Info mi = new Mp3Parser().parse(is);

		if (mi == null || mi.failed)
		{
			return null;
		}
		else
		{
			info.format = FileFormat.MP3;
			info.codec = Codec.MP3;

			info.sampleRate = mi.sampleRate;

			if (mi.bitrateMode == 3)
			{
				info.layer = mi.bitrateMode;
				info.bitrate = mi.bitrate;
			}

			info.channels = mi.channelCount;
			info.sampleCount = mi.sampleCount;
			info.minFrameSize = (int) mi.paddingStart;
			info.maxFrameSize = (int) mi.paddingEnd;
			info.lossless = false;
			info.bitDepth = BitDepth.SS_16.getBits();

			if (info.sampleRate < 0)
			{
				if (LOGGING) Logger2.warn(TAG, "Failed to get sample rate for MP3");
			}

			return info;
		}
	}

	/**
	 * Requires status 1 and a non-empty format string. "alac" fills rate, depth and channels;
	 * "mp4a" adds sample count, padding offsets, a fixed 16-bit depth and, above 1000,
	 * selectedTrack divided by 1000 as bitrate (256000 gives 256). Any other format string sets
	 * Codec.OTHER and nothing else beyond the format.
	 */
	@CheckResult
	public MediaInfo2 readMp4(InputStream is, MediaInfo2 info)
	{
		MovieInfo mi = QuickTimeParser.parseJava(is);

		if (mi == null || mi.status != 1)
		{
			Log.e(TAG, "failed to extract metadata");
			return null;
		}

		if (LOGGING)
		{
			String s = "MP4 Metadata:\n" +
			           "codecdata_len:       " + mi.sampleCount + "\n" +
			           "format_read:         " + mi.status + "\n" +
			           "formatStr:           " + mi.format + "\n" +
			           "mdat_len:            " + mi.timescale + "\n" +
			           "num_channels:        " + mi.width + "\n" +
			           "num_time_to_samples: " + mi.rotation + "\n" +
			           "sample_byte_size:    " + Arrays.toString(mi.sampleSizesTable) + "\n" +
			           "sample_rate:         " + mi.depth + "\n" +
			           "sample_size:         " + mi.height + "\n" +
			           "sample_count:        " + mi.duration + "\n" +
			           "bitrate:             " + mi.selectedTrack + "\n";
			Logger2.info(TAG, s);
		}

		if (TextUtils.isEmpty(mi.format))
		{
			return null;
		}

		info.format = FileFormat.MP4;

		if (TextUtils.equals(mi.format, "alac"))
		{
			info.codec = Codec.ALAC;
			info.sampleRate = mi.depth;
			info.bitDepth = mi.height;
			info.channels = mi.width;
		}
		else if (TextUtils.equals(mi.format, "mp4a"))
		{
			info.codec = Codec.AAC;
			info.sampleRate = mi.depth;
			info.channels = mi.width;
			info.sampleCount = mi.duration;
			info.minFrameSize = (int) mi.startTime;
			info.maxFrameSize = (int) mi.endTime;
			info.bitDepth = BitDepth.SS_16.getBits();

			if (mi.selectedTrack > 1000)
			{
				info.bitrate = mi.selectedTrack / 1000;
			}
		}
		else
		{
			info.codec = Codec.OTHER;
		}
		return info;
	}

	/**
	 * Same copy rule as readFlac, applied to WavReader's result.
	 */
	public MediaInfo2 readWav(InputStream is, MediaInfo2 info)
	{
		MediaInfo2 tmp = WavReader.readWithFmt(is, null);
		if (tmp == null)
		{
			return null;

		}
		else
		{
			info.format = tmp.format;
			info.codec = tmp.codec;
			info.bitDepth = tmp.bitDepth;
			info.sampleRate = tmp.sampleRate;
			info.channels = tmp.channels;
			info.fileSize = tmp.fileSize;
			info.durationMs = tmp.durationMs;
			return info;
		}
	}

	/**
	 * Returns null when no stream can be opened or the parse fails; an IOException from opening or
	 * from parseStream propagates to the caller.
	 */
	@WorkerThread
	@Nullable
	public MediaInfo2 readUri(Uri uri, FileFormat format) throws IOException
	{
		InputStream inputStream;
		String scheme = uri.getScheme();

		if (scheme != null && scheme.equals(ContentResolver.SCHEME_FILE))
		{
			String path = uri.getPath();
			inputStream = (path != null) ? new FileInputStream(path) : null;
		}
		else if (scheme != null && scheme.equals(ContentResolver.SCHEME_CONTENT))
		{
			inputStream = ContentApplication.getAppContext().getContentResolver().openInputStream(uri);
		}
		else
		{
			// URIs whose authority ends in ":0" are rejected before any stream is made.
			if (uri.getAuthority() != null && uri.getAuthority().endsWith(":0"))
				return null;

			int size;

			// MP3 and MP4 get a 10 KB window, every other format 1 KB.
			switch (format)
			{
				case MP3:
				case MP4:
					size = 10 * 1024; // 10 KB
					break;
				default:
					size = 1024;
					break;
			}

			inputStream = new RangedInputStream(uri.toString(), size);
		}

		if (inputStream == null)
		{
			return null;
		}

		MediaInfo2 result = parseStream(inputStream, format, new MediaInfo2());

		if (result != null)
		{
			// A ranged stream counts as complete only if it supports ranges; file and content
			// streams are always complete.
			if (inputStream instanceof RangedInputStream)
			{
				result.complete = ((RangedInputStream) inputStream).supportsRanges();
			}
			else
			{
				result.complete = true;
			}
		}

		// Closing runs even when parsing returned null; a close failure is logged and does not
		// change the result.
		try
		{
			inputStream.close();
		}
		catch (Exception e)
		{
			Logger2.error(TAG, "Failed to close InputStream: " + e.toString());
		}
		return result;
	}

	/**
	 * Matches exactly the formats parseStream dispatches.
	 */
	public boolean isSupported(FileFormat format)
	{
		return format == FileFormat.FLAC || format == FileFormat.WAV || format == FileFormat.MP4 || format == FileFormat.MP3;
	}
}
