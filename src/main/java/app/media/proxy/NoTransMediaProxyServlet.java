/*
 * Proxies a WAV or FLAC response from the remote media server to the player without transcoding,
 * rewriting the Content-Range so offsets match the player's view of the stream. decodeWithOffset
 * takes one of three paths: a request starting at offset zero reads and parses the file header
 * into a buffer, patches it for Chromecast and forwards it; a later request on an item with no
 * recorded data range parses the header from the live input; a request on a recorded item just
 * maps the remote range into player offsets. GET requests then copy the rest of the body through
 * writeRemainingBody.
 */
package app.media.proxy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import app.ContentApplication;
import audio.flac.FlacMetadataReader;
import media.format.AudioFormats;
import media.format.MediaInfo2;
import app.http.ContentRange;
import app.http.RangeHeader;
import app.model.QueueItem;
import app.util.IoUtils;
import app.util.Logger2;
import wav.WavReader;

public class NoTransMediaProxyServlet extends BaseHandler {
	
	private static final boolean debugLogging = ContentApplication.assertionsEnabled();
	/**
	 * Copy buffer, allocated on the first writeRemainingBody call and reused by later calls on
	 * this instance, so its size is set by the first request's block size.
	 */
	byte [] buffer = null;

	public NoTransMediaProxyServlet(MediaProxyServlet owner) {
		super(owner);
	}

	/**
	 * Copies bytes from the remote input to the player until a read returns zero or less or a
	 * write fails; a write exception only ends the copy and is not rethrown, while read errors
	 * still propagate. bytesWritten starts at playerStreamOffset, and reads stop once it reaches
	 * playerStreamMaxOffset, so the cap counts from the caller's starting offset.
	 */
	private void	writeRemainingBody(MediaProxyServlet.StreamRequest params, long playerStreamOffset, long playerStreamMaxOffset) throws IOException {
		
		if (params.inputStream == null ||
			params.outputStream == null) {
			ContentApplication.assertFail();
		}
		
		long	bytesWritten = playerStreamOffset;
		
		if (buffer == null) {
			
			// A block size of zero or less falls back to the context's default buffer size.
			int 	bufferSize = params.blockSize;
			if (bufferSize <= 0) {
				bufferSize = getContext().getBufferSize();;
			}
			
			if (bufferSize < 1000 &&
				bufferSize > 1000*1000) {
				ContentApplication.assertFail();
				bufferSize = getContext().getBufferSize();;
			}
			
			if (debugLogging) { Logger2.info("MediaProxyServletNoTrans", "Creating mBuffer. size=" + bufferSize); }
		
			buffer = new byte[bufferSize];
		}

		if (debugLogging) { Logger2.info("MediaProxyServletNoTrans", "Writing remaining body to player. bytesWritten=" + bytesWritten); }

		for (;;) {
		
			// Remaining allowance clamped to the buffer length; e.g. maximum 10000, written 2000
			// and a 4096-byte buffer gives 4096. When bytesWritten reaches the maximum, toRead is
			// zero, the read returns 0 and the loop ends.
			int	toRead = (int) (playerStreamMaxOffset - bytesWritten);
			if (toRead >= buffer.length) {
				toRead = buffer.length;
			}
			
			int	tmpReadAmount =	params.inputStream.read(buffer, 0, toRead);
			if (tmpReadAmount <= 0) {
				break;
			}

			try {
				// Send the data!
				params.outputStream.write(buffer, 0, tmpReadAmount);
				
				bytesWritten += tmpReadAmount;
			}
			catch (Exception ex) {
				if (debugLogging) { Logger2.info("MediaProxyServletNoTrans", "Exception writing to playerOutputStream: " + ex.toString() + ", aborting request"); }
				break;
			}
		}
		
		if (debugLogging) { Logger2.info("MediaProxyServletNoTrans", "bytesWritten=" + bytesWritten); }
	}

	/**
	 * Returns false without writing when the remote response had no Content-Range; otherwise sets
	 * the player's Content-Range, stores it in params.toPlayerRange and streams the body for GET
	 * requests. Header parse failures return whatever the context's fail method returns.
	 */
	@Override
	protected boolean decodeWithOffset(MediaProxyServlet.StreamRequest params, 
			   						   RangeHeader requestRange, 
			   						   boolean isChromecastMode,
			   						   QueueItem.StreamInfo itemStatus,
			   						   boolean isGetRequest) throws IOException {
	
		ContentRange 		strRange = params.fromServerRange;
		if (strRange == null) {
			return false;
		}
		
		// A copy is rewritten so the remote server's range in params stays unchanged.
		ContentRange 		responseRange = strRange.copy();
		
		// Request to remote server must have succeeded
		if (   params.inputStream == null
			|| params.connection == null
			|| params.outputStream == null
			|| responseRange.length == null) {
			ContentApplication.assertFail();
			return false;
		}
		
		getContext().copyHeader(params.connection, params.response, "Content-Type");

		int		 	playerResponseHeaderSize = getContext().getHeaderSize(params);
		long		playerStreamOffset = playerResponseHeaderSize;

		long		mStreamMaxSize = getContext().getMaxStreamSize(params);
		
		// Stream bytes after the header; used only to patch WAV sizes in Chromecast mode.
		long		totalBytesToWriteToStream = mStreamMaxSize - playerStreamOffset;
		
		long		playerStreamMaxOffset = 0;
		
		if (requestRange.start == 0) {

			// isFirstItemInStream
			if (debugLogging) { Logger2.info("MediaProxyServletNoTrans", "Processing media server response for first item in stream"); }
			
			long			remoteFileDataOffset = 0;
			long			remoteFileDataSize = -1;
			long			durationMillis = -1;

			byte []		tmpBuffer = new byte[playerResponseHeaderSize];
			
			// Read start of file, and try to parse the format
			int	tmpReadAmount =	IoUtils.readFully(params.inputStream, tmpBuffer);
			// A short read, such as a file smaller than the header size, fails the request.
			if (tmpReadAmount != playerResponseHeaderSize) { 
				return getContext().fail(params, "Failed to get start of file from remote server"); 
			}
			
			ByteArrayInputStream			tmpBufferStream = new ByteArrayInputStream(tmpBuffer);
			
			MediaInfo2	mediaInfo = null;
			
			if (params.contentType == AudioFormats.FileFormat.WAV) {
				
				mediaInfo = WavReader.readWithData(tmpBufferStream, null);
				
				if (mediaInfo == null 
					|| mediaInfo.lossless
					) {
					return getContext().fail(params, "Failed to parse WAV metadata");
				}
				
				remoteFileDataOffset = 0;
				// Size from offset zero is mediaInfo.flags plus mediaInfo.dataSize; e.g. 44 and
				// 1,000,000 give 1,000,044.
				remoteFileDataSize = mediaInfo.flags;
				remoteFileDataSize += mediaInfo.dataSize;
				
				durationMillis = mediaInfo.durationMs;
				
				if (mediaInfo.dataSize <= 0 
					|| durationMillis < 0
					) {
					return getContext().fail(params, "Failed to parse WAV metadata");
				}
			}
			else {
				// Try to parse FLAC file
				mediaInfo = FlacMetadataReader.readInfo(tmpBufferStream, false);
				if (mediaInfo == null 
					|| mediaInfo.lossless
					|| mediaInfo.durationMs < 0
					) {
					return getContext().fail(params, "Failed to parse FLAC metadata");
				}

				remoteFileDataOffset = 0;
				// For FLAC the whole remote length is used, so the player sees the file from its
				// first byte unchanged.
				remoteFileDataSize = responseRange.length;
				durationMillis = mediaInfo.durationMs;
			}
			
			if (debugLogging) { Logger2.info("MediaProxyServletNoTrans", "queueItemStreamInfo.initialise(): usedSize = " + remoteFileDataSize + ", remoteFileDataOffset=" + remoteFileDataOffset + ", duration=" + durationMillis); }
			// The same size serves as player size and remote data size, since nothing is stripped
			// on this path.
			itemStatus.setRanges(remoteFileDataSize, remoteFileDataOffset, remoteFileDataSize, durationMillis);
			playerStreamMaxOffset = remoteFileDataSize;
			
			responseRange.start = 0L;
			// With size 5000 the range is bytes 0-4999, and the total is the maximum stream size
			// for Chromecast or 5000 otherwise.
			responseRange.end = responseRange.start + remoteFileDataSize - 1;
			responseRange.length = isChromecastMode ? mStreamMaxSize : remoteFileDataSize;

			String	contentRangeHeaderValue = responseRange.toHeaderValue();
			if (debugLogging) { Logger2.info("MediaProxyServletNoTrans", "responseToPlayer.contentRangeHeaderValue=" + contentRangeHeaderValue); }
            params.response.setHeader("Content-Range", contentRangeHeaderValue);
            params.response.setStatus((HttpURLConnection.HTTP_PARTIAL));
            
            // Write the stream sizes into the header
            if (isChromecastMode) {
	            if (params.contentType == AudioFormats.FileFormat.WAV) {
	            	// The buffered header is patched before sending: WAV gets sizes from the
	            	// maximum stream size, FLAC has its stream header cleared.
	            	getContext().writeWavSizes(tmpBuffer, mStreamMaxSize, totalBytesToWriteToStream);
	            }
	            else
		        if (params.contentType == AudioFormats.FileFormat.FLAC) {
                	getContext().clearStreamHeader(tmpBuffer);
	            }
            }

			// Rewind the parsed header buffer
			tmpBufferStream.reset();

            // Write the header now by adding tmpBuffer to the output stream
			params.outputStream.write(tmpBuffer, 0, playerResponseHeaderSize);
		}
		else {
			// An item with no recorded data range is parsed straight from the input stream,
			// consuming the metadata, so the body copy starts right after it.
			if (!itemStatus.hasDataRange()) {
				// First request for this file. Read from remote file to discover start offset, and size, duration
				// of useful data
				if (debugLogging) { Logger2.info("MediaProxyServletNoTrans", "Processing media server response for uninitialised queueItemStreamInfo"); }
				
				long			remoteFileDataOffset = 0;
				long			remoteFileDataSize = -1;	// The size of useful data in the file (ie. excluding headers etc)
				long			durationMillis = -1;

				MediaInfo2		typeSpecificInfo = null;

				if (params.contentType == AudioFormats.FileFormat.WAV) {
					typeSpecificInfo = WavReader.readWithData(params.inputStream, null);
					
					if (typeSpecificInfo == null
						|| typeSpecificInfo.lossless
						) {
						return getContext().fail(params, "Failed to parse WAV metadata");
					}
					remoteFileDataSize = typeSpecificInfo.dataSize;
					durationMillis = typeSpecificInfo.durationMs;
					if (remoteFileDataSize <= 0
						|| durationMillis < 0
						) {
						return getContext().fail(params, "Failed to parse WAV metadata");
					}
				}
				else
				if (params.contentType == AudioFormats.FileFormat.FLAC) {
					typeSpecificInfo = FlacMetadataReader.parseStreamInfo(params.inputStream, null, null);

					if (typeSpecificInfo.lossless  || typeSpecificInfo.durationMs < 0) {
						return getContext().fail(params, "Failed to parse FLAC metadata");
					}

					// FLAC useful data is the remote length minus typeSpecificInfo.flags, which
					// also becomes the data offset below.
					remoteFileDataSize = (responseRange.length - typeSpecificInfo.flags);
					durationMillis = typeSpecificInfo.durationMs;
				}
				else {
					throw new IllegalStateException();
				}
				
				remoteFileDataOffset = typeSpecificInfo.flags;
				
				if (debugLogging) { Logger2.info("MediaProxyServletNoTrans", "queueItemStreamInfo.initialise(): remoteFileDataSize = " + remoteFileDataSize + ", remoteFileDataOffset=" + remoteFileDataOffset + ", duration=" + durationMillis); }
				if (debugLogging) { Logger2.info("MediaProxyServletNoTrans", "   queueItemStreamInfo.initialise(): playerStreamOffset already=" + itemStatus.playerStreamOffset); }
				// No header bytes are forwarded here, so the body cap counts from zero.
				playerStreamOffset = 0;
				itemStatus.setRanges(remoteFileDataSize, remoteFileDataOffset, remoteFileDataSize, durationMillis);
				
				ContentApplication.checkAssertion(requestRange.start == itemStatus.playerStreamOffset);
				
				// Map the remote data range into the player's stream range
				responseRange.start = itemStatus.dataToPlayerOffset(remoteFileDataOffset);
				// Example: offset 100 and size 900 map remote bytes 100 to 999 through
				// dataToPlayerOffset, with a total of the item's player stream offset plus 900.
				responseRange.end = itemStatus.dataToPlayerOffset(remoteFileDataOffset + remoteFileDataSize - 1);
				responseRange.length = itemStatus.playerStreamOffset + remoteFileDataSize;
				
				playerStreamMaxOffset = remoteFileDataSize;
			}
			else {
				playerStreamOffset = 0;

				if (debugLogging) { Logger2.info("MediaProxyServletNoTrans", "Processing media server response for initialised queueItemStreamInfo"); }
				
				// A remote start inside the header region trips an assertion but is still mapped.
				if (responseRange.start < itemStatus.dataOffset) {
					ContentApplication.assertFail();
				}
				// Map the remote data range into the player's stream range
				responseRange.start = itemStatus.dataToPlayerOffset(responseRange.start);
				// The end is clipped to the item's last data byte; the body cap is the mapped
				// range's length, e.g. 200 to 699 gives 500.
				responseRange.end = itemStatus.dataToPlayerOffset(
						Math.min(responseRange.end, itemStatus.dataOffset + itemStatus.playerStreamSize - 1));
				responseRange.length = itemStatus.playerStreamOffset + itemStatus.playerStreamSize;

				playerStreamMaxOffset = responseRange.end - responseRange.start + 1;
			}

			if (debugLogging) { Logger2.info("MediaProxyServletNoTrans", "totalBytesToWrite=" + playerStreamMaxOffset); }
			if (debugLogging) { Logger2.info("MediaProxyServletNoTrans", "cr.length before mangling=" + responseRange.length); }
			
			// For Chromecast the total becomes the maximum stream size; playerStreamOffset is zero
			// on both branches here, so nothing is subtracted.
			responseRange.length = (isChromecastMode) ? mStreamMaxSize - playerStreamOffset 
					: responseRange.length;

			String	rangeHeader = responseRange.toHeaderValue();
			if (debugLogging) { Logger2.info("MediaProxyServletNoTrans", "responseToPlayer.contentRangeHeaderValue=" + rangeHeader); }
            params.response.setHeader("Content-Range", rangeHeader);
		}

		params.toPlayerRange = responseRange;
        
        // Other request types get headers only.
        if (isGetRequest) {
        	writeRemainingBody(params, playerStreamOffset, playerStreamMaxOffset);
        }

        return true;
	}
	
}
