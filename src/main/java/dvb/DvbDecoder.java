package dvb;

import java.util.List;

import subtitle.BaseSubtitleDecoder;
import util.ByteReader;

/**
* A {@link BaseSubtitleDecoder} for DVB subtitles.
*/
public final class DvbDecoder extends BaseSubtitleDecoder {

	private final DvbSubtitleParser decoder;

	/**
	* @param initializationData Initialization data; the first entry holds the subtitle and ancillary page ids.
	*/
	public DvbDecoder(List<byte[]> initializationData) {
		super("DvbDecoder");
		// Only the first entry is read. An empty list throws here.
		ByteReader data = new ByteReader (initializationData.get(0));

		// The entry starts with two unsigned 16-bit values: subtitle page id, then ancillary page
		// id.
		int subtitlePageId = data.readUnsignedShort();
		int ancillaryPageId = data.readUnsignedShort();
		decoder = new DvbSubtitleParser(subtitlePageId, ancillaryPageId);
	}

	@Override
	protected DecodedSubtitle decode(byte[] data, int length,
		boolean reset) {
		// Parser state is cleared before this sample, so no earlier data carries over.
		if (reset) {
			decoder.reset();
		}
		// Only the first length bytes of data are meant to be parsed.
		return new DecodedSubtitle(decoder.parse(data, length));
	}
}
