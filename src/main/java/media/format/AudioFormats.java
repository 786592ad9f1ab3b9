/*
 * Maps audio formats and codecs to and from file extensions, MIME strings, constant names and
 * ordinal indexes, and classifies them as supported, usable, lossy, playlist or container.
 * FileFormat and Codec each carry a supported flag, with OTHER counted usable though unsupported
 * and UNKNOWN and ANY neither; BitDepth and SampleRate use negative sentinels for unknown values.
 * A codec comes from the file format first and from the MIME subtype only when that yields nothing
 * usable. The static helpers at the end combine a FileFormat and Codec into an extension, MIME
 * type, lossiness verdict or display label, where an AAC codec or RAW format overrides the
 * format's own answer.
 */
package media.format;

import android.text.TextUtils;

import app.http.MimeType;

public abstract class AudioFormats
{
	public enum FileFormat
	{
		UNKNOWN(false),
		OTHER(false),
		ANY(false),
		UNUSED1(true),
		UNUSED2(true),
		UNUSED3(true),
		MP4(true),
		FLAC(true),
		MP3(true),
		WAV(true),
		OGG(true),
		OPUS(true),
		LPCM(true),
		WMA(true),
		AIFF(true),
		DFF(true),
		DSF(true),
		RAW(true),
		M3U(true),
		M3U8(true),
		ADTS(true),
		PLS(true),
		XSPF(true),
		M3U8_HLS(true),
		MKA(true),
		DASH(true),
		APE(true);

		/**
		 * Declaration order is the index fromIndex reads, so inserting or reordering constants
		 * changes which format an index maps to.
		 */
		public static final FileFormat[] ALL = values();

		private boolean supported;

		FileFormat(boolean supported)
		{
			this.supported = supported;
		}

		/**
		 * Takes the text after the last dot, trimmed and lowercased with Locale.US so the result
		 * does not depend on the device locale; "Song.FLAC" gives FLAC. Null, no dot (i becomes 0)
		 * or a trailing dot (i equals the length) gives UNKNOWN, as does any unlisted extension,
		 * including one that is blank after trimming.
		 */
		public static FileFormat fromExtension(String file)
		{
			if (file == null) return UNKNOWN;

			int i = file.lastIndexOf(".") + 1;

			if (i <= 0 || i >= file.length()) return UNKNOWN;

			String ext = file.substring(i).trim().toLowerCase(java.util.Locale.US);

			switch (ext)
			{
				case "fla":
					return FLAC;
				case "wav":
					return WAV;
				case "ogg":
					return OGG;
				// Opus files map to OGG here, not to OPUS.
				case "opus":
					return OGG;
				case "flac":
					return FLAC;
				case "m3u8":
					return M3U8;
				case "m3u":
					return M3U;
				case "pls":
					return PLS;
				case "xspf":
					return XSPF;
				case "wma":
					return WMA;
				case "aiff":
					return AIFF;
				case "aif":
					return AIFF;
				case "dsf":
					return DSF;
				case "dff":
					return DFF;
				case "mp3":
					return MP3;
				case "mp4":
				case "m4a":
					return MP4;
				case "mka":
					return MKA;
				case "mpd":
					return DASH;
				case "ape":
					return APE;
			}
			return UNKNOWN;
		}

		/**
		 * Only the subtype is examined, so "audio/mp4" and "video/mp4" both give MP4; matching is
		 * exact on the listed strings, anything else gives UNKNOWN, and type must be non-null.
		 */
		public static FileFormat fromMimeType(MimeType type)
		{
			switch (type.getSubtype())
			{
				case "wma":
				case "x-ms-wma":
				case "x-wma":
					return WMA;
				case "mp3":
				case "mpeg":
					return MP3;
				case "mp4":
				case "m4a":
					return MP4;
				case "l8":
				case "l16":
				case "l24":
				case "l32":
					return LPCM;
				case "aac":
				case "aacp":
					return RAW;
				case "vnd.dlna.adts":
					return ADTS;
				case "flac":
				case "x-flac":
					return FLAC;
				case "ogg":
				case "x-ogg":
					return OGG;
				case "x-opus":
				case "opus":
					return OGG;
				case "wav":
				case "x-wav":
					return WAV;
				case "x-mpegurl":
				case "mpegurl":
					return M3U;
				case "vnd.apple.mpegurl":
					return M3U8_HLS;
				case "scpls":
				case "x-scpls":
					return PLS;
				case "xspf+xml":
					return XSPF;
				case "matroska":
				case "x-matroska":
					return MKA;
				case "aiff":
				case "x-aiff":
					return AIFF;
				case "dsf":
				case "x-dsf":
					return DSF;
				case "dff":
				case "x-dff":
					return DFF;
				case "dash+xml":
					return DASH;
				case "ape":
				case "x-ape":
					return APE;
			}
			return UNKNOWN;
		}

		/**
		 * Null, empty and unparseable MIME strings all give UNKNOWN rather than throwing.
		 */
		public static FileFormat fromMimeString(String mime)
		{
			if (mime != null && !mime.isEmpty())
			{
				MimeType m = MimeType.parse(mime);

				if (m == null)
				{
					return UNKNOWN;
				}
				else
				{
					return FileFormat.fromMimeType(m);
				}
			}
			return UNKNOWN;
		}

		/**
		 * A resolved MIME type wins, e.g. ("audio/mpeg", "x.flac") gives MP3; an unknown MIME
		 * falls back to the extension, e.g. (null, "x.flac") gives FLAC; and ("audio/x-mpegurl",
		 * "list.m3u8") gives M3U8.
		 */
		public static FileFormat fromMimeOrExtension(String mimeType, String fileExt)
		{
			FileFormat fmt = fromMimeString(mimeType);

			if (fmt == UNKNOWN)
			{
				return fromExtension(fileExt);
			}

			// a known extension is preferred over a generic M3U mime type
			if (fmt == M3U)
			{
				FileFormat fileFormat = FileFormat.fromExtension(fileExt);

				if (fileFormat != UNKNOWN)
				{
					return fileFormat;
				}
			}
			return fmt;
		}

		/**
		 * Returns null, not UNKNOWN, for an index outside 0..ALL.length-1, so callers must check
		 * for null.
		 */
		public static FileFormat fromIndex(int i)
		{
			if (i >= 0 && i < ALL.length)
			{
				return ALL[i];
			}
			return null;
		}

		/**
		 * valueOf needs the exact constant name, so "flac" or a null name throws and is caught,
		 * giving UNKNOWN.
		 */
		public static FileFormat fromName(String name)
		{
			FileFormat format;

			try
			{
				format = FileFormat.valueOf(name);
			}

			catch (Exception ignored)
			{
				format = UNKNOWN;
			}
			return format;
		}

		/**
		 * Returns null for UNKNOWN, OTHER, ANY, the UNUSED constants, LPCM and RAW;
		 * AudioFormats.mimeType covers RAW with "audio/aac".
		 */
		public String getMimeType()
		{
			switch (this)
			{
				case ADTS:
					return "audio/adts";
				case AIFF:
					return "audio/x-aiff";
				case APE:
					return "audio/x-ape";
				case DASH:
					return "application/dash+xml";
				case DFF:
					return "audio/x-dff";
				case DSF:
					return "audio/x-dsf";
				case FLAC:
					return "audio/flac";
				case M3U8:
					return "audio/x-m3u8";
				case M3U8_HLS:
					return "application/vnd.apple.mpegurl";
				case M3U:
					return "audio/x-m3u";
				case MKA:
					return "audio/x-matroska";
				case MP3:
					return "audio/mpeg";
				case MP4:
					return "audio/m4a";
				case OGG:
					return "audio/ogg";
				case OPUS:
					return "audio/opus";
				case PLS:
					return "audio/x-scpls";
				case WAV:
					return "audio/wav";
				case WMA:
					return "audio/x-ms-wma";
				case XSPF:
					return "application/xspf+xml";
				default:
					return null;
			}
		}

		public boolean isSupported()
		{
			return supported;
		}

		/**
		 * True for every supported constant and for OTHER; false for UNKNOWN and ANY.
		 */
		public boolean isUsable()
		{
			return supported || this == OTHER;
		}

		/** A wrapper whose codec is read from inside it: the formats Codec.fromFormat leaves UNKNOWN. */
		public boolean isContainer()
		{
			return this == MP4 || this == OGG || this == WAV;
		}

		/**
		 * M3U8_HLS and DASH are not included, so streaming manifests do not count as playlists
		 * here.
		 */
		public boolean isPlaylist()
		{
			switch (this)
			{
				case M3U:
				case M3U8:
				case PLS:
				case XSPF:
					return true;
				default:
					return false;
			}
		}

		/**
		 * Returns null for the sentinels, RAW, APE, DASH and M3U8_HLS; ADTS maps to "aac" and MP4
		 * to "m4a".
		 */
		public String getFileExtension()
		{
			switch (this)
			{
				case FLAC:
					return "flac";
				case ADTS:
					return "aac";
				case AIFF:
					return "aiff";
				case DFF:
					return "dff";
				case DSF:
					return "dsf";
				case LPCM:
					return "lpcm";
				case M3U:
					return "m3u";
				case M3U8:
					return "m3u8";
				case MKA:
					return "mka";
				case MP3:
					return "mp3";
				case MP4:
					return "m4a";
				case OGG:
					return "ogg";
				case OPUS:
					return "opus";
				case PLS:
					return "pls";
				case WAV:
					return "wav";
				case WMA:
					return "wma";
				case XSPF:
					return "xspf";
				default:
					return null;
			}
		}
	}

	public enum Codec
	{
		UNKNOWN(false),   // not usable
		OTHER(false),     // usable, not supported
		ANY(false),       // not usable
		UNUSED1(true),
		UNUSED2(true),
		UNUSED3(true),
		AAC(true), 
		FLAC(true),
		ALAC(true),
		PCM(true),
		PCM_FLOAT(true),
		MP3(true),
		DSD(true),        // dsf and dff
		M3U_ASCII(true),
		M3U_UTF8(true),
		M3U_HLS(true),
		ID3_FLAC(true),   // flac with ID3 metadata

		OPUS(true);

		/**
		 * Declaration order defines the indexes fromIndex reads.
		 */
		public static final Codec[] ALL = values();

		private boolean supported;

		Codec(boolean supported)
		{
			this.supported = supported;
		}

		/**
		 * Only formats that imply a single codec get a result; FLAC and every other unlisted
		 * format give UNKNOWN as well, which leaves resolve to consult the MIME type.
		 */
		public static Codec fromFormat(FileFormat format)
		{
			if (format == null) return UNKNOWN;

			switch (format)
			{
				case ADTS:
					return AAC;
				case DFF:
				case DSF:
					return DSD;
				case MP3:
					return MP3;
				case OPUS:
					return OPUS;
				case MP4:
				case OGG:
				case WAV:
					return UNKNOWN;
			}
			return UNKNOWN;
		}

		/**
		 * UNKNOWN is the only non-usable value fromFormat returns, so the MIME type is consulted
		 * exactly when the format implies no codec: (RAW, "audio/aacp") gives AAC, while (MP3,
		 * "audio/aac") stays MP3. A null or unparseable MIME leaves UNKNOWN.
		 */
		public static Codec resolve(FileFormat format, String mimeType)
		{
			Codec codec = fromFormat(format);

			if (!codec.isUsable() && mimeType != null)
			{
				MimeType mime = MimeType.parse(mimeType);

				if (mime != null)
				{
					codec = fromMimeType(mime);
				}
			}
			return codec;
		}

		/**
		 * Recognises only the AAC subtypes and opus; any other subtype gives UNKNOWN.
		 */
		public static Codec fromMimeType(MimeType type)
		{
			switch (type.getSubtype())
			{
				case "aac":
				case "aacp":
				case "vnd.dlna.adts":
					return AAC;
				case "opus":
					return OPUS;
			}
			return UNKNOWN;
		}

		public static Codec fromIndex(int i)
		{
			if (i >= 0 && i < ALL.length)
			{
				return ALL[i];
			}
			return null;
		}

		/**
		 * As with FileFormat.fromName, a wrong-case or null name yields UNKNOWN.
		 */
		public static Codec fromName(String name)
		{
			Codec codec;

			try
			{
				codec = Codec.valueOf(name);
			}

			catch (Exception ignored)
			{
				codec = UNKNOWN;
			}
			return codec;
		}

		public boolean isSupported()
		{
			return supported;
		}

		public boolean isUsable()
		{
			return supported || this == OTHER;
		}
	}

	/**
	 * Real depths carry their bit count; the unknown, other and unused constants hold distinct
	 * negative values, which isPositive uses to tell them apart from real depths.
	 */
	public enum BitDepth
	{
		SS_UNKNOWN(-2),
		SS_OTHER(-3),
		SS_UNUSED1(-4),
		SS_UNUSED2(-5),
		SS_UNUSED3(-6),

		SS_8(8),
		SS_16(16),
		SS_24(24),
		SS_32(32),
		SS_40(40),
		SS_48(48),
		SS_56(56),
		SS_64(64),
		SS_128(128);

		public static final BitDepth[] ALL = values();

		private final int bits;
		private final boolean positive;
		BitDepth(int bits)
		{
			this.bits = bits;
			positive = bits > 0;
		}

		/**
		 * Only 8, 16, 24 and 32 are recognised; SS_40 through SS_128 are never returned here, and
		 * any other value or null gives SS_UNKNOWN.
		 */
		public static BitDepth fromBits(Integer value)
		{
			if (value == null) return SS_UNKNOWN;
			switch (value)
			{
				case 8:
					return SS_8;
				case 16:
					return SS_16;
				case 24:
					return SS_24;
				case 32:
					return SS_32;
				default:
					return SS_UNKNOWN;
			}
		}

		/**
		 * intValue keeps the low 32 bits, so 4294967312 (2^32 + 16) is read as 16 and gives SS_16.
		 */
		public static BitDepth fromLong(Long value)
		{
			if (value == null) return SS_UNKNOWN;

			return fromBits(value.intValue());
		}

		public int getBits()
		{
			return bits;
		}

		public boolean isPositive()
		{
			return positive;
		}

		/**
		 * SS_OTHER is usable despite its negative value; SS_UNKNOWN and the unused constants are
		 * not.
		 */
		public boolean isUsable()
		{
			return positive || this == SS_OTHER;
		}
	}

	/**
	 * SR_29400 is declared before SR_24000, so ALL and the ordinals are not in ascending rate
	 * order.
	 */
	public enum SampleRate
	{
		SR_UNKNOWN(-2),
		SR_OTHER(-3),
		SR_UNUSED1(-4),
		SR_UNUSED2(-5),
		SR_UNUSED3(-6),

		SR_7350(7350),
		SR_8000(8000),
		SR_8820(8820),
		SR_9600(9600),
		SR_11025(11025),
		SR_12000(12000),
		SR_14700(14700),
		SR_16000(16000),
		SR_22050(22050),
		SR_29400(29400),
		SR_24000(24000),
		SR_32000(32000),
		SR_44100(44100),
		SR_48000(48000),
		SR_88200(88200),
		SR_96000(96000),
		SR_176400(176400),
		SR_192000(192000),
		SR_352800(352800),
		SR_384000(384000);

		public static final SampleRate[] ALL = values();

		private final int hz;
		private final boolean positive;
		SampleRate(int hz)
		{
			this.hz = hz;
			positive = hz > 0;
		}

		/**
		 * Exact match only: 44100 gives SR_44100, but 44101, zero, negatives and null give
		 * SR_UNKNOWN.
		 */
		public static SampleRate fromHz(Integer hz)
		{
			if (hz == null) return SR_UNKNOWN;
			switch (hz)
			{
				case 7350:
					return SR_7350;
				case 8000:
					return SR_8000;
				case 8820:
					return SR_8820;
				case 9600:
					return SR_9600;
				case 11025:
					return SR_11025;
				case 12000:
					return SR_12000;
				case 14700:
					return SR_14700;
				case 16000:
					return SR_16000;
				case 22050:
					return SR_22050;
				case 29400:
					return SR_29400;
				case 24000:
					return SR_24000;
				case 32000:
					return SR_32000;
				case 44100:
					return SR_44100;
				case 48000:
					return SR_48000;
				case 88200:
					return SR_88200;
				case 96000:
					return SR_96000;
				case 176400:
					return SR_176400;
				case 192000:
					return SR_192000;
				case 352800:
					return SR_352800;
				case 384000:
					return SR_384000;
			}
			return SR_UNKNOWN;
		}

		/**
		 * Truncates through intValue before matching, as BitDepth.fromLong does.
		 */
		public static SampleRate fromLong(Long value)
		{
			if (value == null) return SR_UNKNOWN;

			return fromHz(value.intValue());
		}

		public int getHz()
		{
			return hz;
		}

		public boolean isPositive()
		{
			return positive;
		}

		public boolean isUsable()
		{
			return positive || this == SR_OTHER;
		}
	}

	/**
	 * AAC wins over the format: (MP4, AAC) gives "aac", not "m4a". Otherwise the format's own
	 * extension is returned, which may be null; fileFormat must be non-null on that path.
	 */
	public static String fileExtension(FileFormat fileFormat, Codec codec)
	{
		if (fileFormat == FileFormat.RAW || codec == Codec.AAC)
		{
			return "aac";
		}
		return fileFormat.getFileExtension();
	}

	/**
	 * A usable codec decides, so (MP4, ALAC) is lossless and (MP4, AAC) lossy; Codec.OTHER is
	 * usable but unlisted and so counts as lossy. Only when the codec is UNKNOWN or ANY does the
	 * format decide, e.g. (WAV, UNKNOWN) is lossless; if neither is usable the answer is lossy.
	 * codec must be non-null.
	 */
	public static boolean isLossy(FileFormat fileFormat, Codec codec)
	{
		if (codec.isUsable())
		{
			switch (codec)
			{
				case PCM:
				case PCM_FLOAT:
				case DSD:
				case FLAC:
				case ID3_FLAC:
				case ALAC:
					return false;
				default:
					return true;
			}
		}

		if (fileFormat.isUsable())
		{
			switch (fileFormat)
			{
				case WAV:
				case FLAC:
				case LPCM:
				case AIFF:
				case DSF:
				case DFF:
				case APE:
					return false;
				default:
					return true;
			}
		}
		return true;
	}

	/**
	 * The AAC override needs both arguments non-null: (MP4, AAC) gives "audio/aac", but (RAW,
	 * null) falls through to RAW.getMimeType(), which is null. A null format gives null.
	 */
	public static String mimeType(FileFormat fileFormat, Codec codec)
	{
		if (codec != null && fileFormat != null)
		{
			if (fileFormat == FileFormat.RAW || codec == Codec.AAC)
			{
				return "audio/aac";
			}
		}

		if (fileFormat != null)
		{
			return fileFormat.getMimeType();
		}
		return null;
	}

	// accounts for audio frames for multiple channels, not word alignment
	public static int frameSize(int channels, int bitDepth)
	{
		// Rounds bits up to whole bytes: 2 channels of 24-bit give 3 * 2 = 6, 20-bit also uses 3
		// bytes, and a negative sentinel such as -2 gives 5 / 8 = 0.
		bitDepth = (bitDepth + 7) / 8;
		return channels * bitDepth;
	}

	/**
	 * Builds a display label, or returns null when the format is unsupported and no special pair
	 * matches. (MP4, AAC) gives "MP4/AAC", (MP3, MP3) just "MP3" because equal names are not
	 * repeated, (WAV, PCM) "WAV" and M3U8_HLS always "HLS". A StringBuilder is returned so callers
	 * can append; codec must be non-null once the general branch is reached.
	 */
	public static StringBuilder describe(FileFormat format, Codec codec)
	{
		StringBuilder sb;

		if (format == FileFormat.FLAC && codec == Codec.ID3_FLAC)
		{
			sb = new StringBuilder("FLAC (ID3)");
		}
		else if (format == FileFormat.RAW && codec == Codec.AAC)
		{
			sb = new StringBuilder(Codec.AAC.name());
		}
		else if (format == FileFormat.WAV && codec == Codec.PCM)
		{
			sb = new StringBuilder(FileFormat.WAV.name());
		}
		else if (format == FileFormat.M3U8_HLS)
		{
			sb = new StringBuilder("HLS");
		}
		else if (format.isSupported())
		{
			sb = new StringBuilder(format.name());

			if (codec.isSupported() && !TextUtils.equals(format.name(), codec.name()))
			{
				sb.append("/");
				sb.append(codec.name());
			}
		}
		else
		{
			return null;
		}
		return sb;
	}
}
