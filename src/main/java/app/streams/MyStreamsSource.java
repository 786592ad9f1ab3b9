/*
 * Builds playable media items for arbitrary stream, file or content URIs. buildItem first reuses a
 * cached media store item. Otherwise it resolves content URIs to files, queries the name, size and
 * MIME type, limits the MIME type to audio, and derives the file format. It then attaches one
 * direct or proxied resource, plus a proxied one for local URIs. getImagePath chooses the proxy
 * host for proxied URIs.
 */
package app.streams;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import app.ContentApplication;
import app.cursor2.CursorUtils;
import app.http.MimeType;
import app.http.UriSpec;
import app.http.UriUtils;
import app.media.DeviceRecord;
import app.media2.DeviceLookup;
import app.media2.LocalMediaItem;
import app.media2.TranscodedResource;
import app.player.RendererRegistry;
import app.util.StringUtils;
import app.util.SyncHolders;
import org.apache.commons.io.FilenameUtils;
import media.format.AudioFormats;
import media.library.AudioProvider;
import media.library.MediaStoreProvider;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

public class MyStreamsSource extends NotImplementedSource {

	public static final DeviceRecord sourceId=DeviceLookup.of("STREAMS", "my");

	public MyStreamsSource(Context c) {
		super(sourceId, "My Streams", "Network Streams and Shared Music");
	}

	/**
	 * Overwrites the cached item's device id with this source's id and its internal id with the
	 * URI string passed in, which is the original URI even after a content URI was resolved to a
	 * file.
	 */
	private static LocalMediaItem findCachedItem(MediaStoreProvider msp, Uri uri, String uriString) {
		LocalMediaItem item=msp.getLocalItem(uri);
		if (item!=null) {
			item.setDeviceId(sourceId);
			// The internal id is the original URI
			item.setInternalId(uriString);
			return item;
		}
		return null;
	}

	public static LocalMediaItem createItem(Uri uri, String mimeType) {
		return buildItem(uri, mimeType, null, null);
	}

	public static LocalMediaItem buildItem(
			Uri uri, String mimeType, AudioFormats.FileFormat mediaFormat, AudioFormats.Codec codec) {

		MediaStoreProvider msp=(MediaStoreProvider)RendererRegistry.getRenderer(MediaStoreProvider.providerId);

		String uriString=uri.toString();

		LocalMediaItem item=findCachedItem(msp, uri, uriString);
		if (item!=null) {
			return item;
		}

		// -2 marks an unknown size; it changes only if a resolved file's length or a cursor size
		// of 0 or more is found.
		long size=-2;

		if ("content".equals(uri.getScheme())) {

			// Resolve the content URI to a local file, if possible

			File file=CursorUtils.queryFile(ContentApplication.getAppContext(), uri);
			// After resolving, uri has the file scheme while uriString keeps the original text, so
			// the item id stays the content URI and the later content-only branch no longer
			// applies.
			if (file!=null) {
				size=file.length();
				uri=Uri.fromFile(file);
				item=findCachedItem(msp, uri, uriString);
				if (item!=null) {
					return item;
				}
			}
		}

		String mimeType2="audio/unknown";

		String displayName=null;

		if ("file".equals(uri.getScheme()) || "content".equals(uri.getScheme())) {
			// Attempt to query the document
			CursorUtils.CursorInfo ci=CursorUtils.queryInfo(ContentApplication.getAppContext(), uri);
			if (ci!=null) {
				if (!StringUtils.isNullOrEmpty(ci.name)) {
					displayName=ci.name;
				}
				if (ci.size>=0) {
					size=ci.size;
				}
				// A cursor MIME type replaces only a missing type or "audio/unknown".
				if ((mimeType==null || mimeType.equals("audio/unknown")) && !StringUtils.isNullOrEmpty(ci.mimeType)) {
					mimeType=ci.mimeType;
				}
			}
		}

		if (mimeType!=null) {
			mimeType2=mimeType;
		}

		// Only plain audio MIME types are kept
		MimeType mimeType3=MimeType.parse(mimeType2);
		if (mimeType3==null || "*".equals(mimeType3.getSubtype()) || !"audio".equals(mimeType3.getType())) {
			mimeType2="audio/unknown";
		}

		// This branch requires a concrete audio type; a parsed non-audio type such as "video/mp4"
		// falls to the extension branch.
		if (mimeType3!=null && !TextUtils.equals(mimeType2, "audio/unknown")) {
			if (mediaFormat==null || !mediaFormat.isUsable()) {
				// Derive format from mime type
				mediaFormat=AudioFormats.FileFormat.fromMimeType(mimeType3);
			}
		} else {
			if (mediaFormat==null || !mediaFormat.isUsable()) {
				// Try derive file format from the extension
				mediaFormat=AudioFormats.FileFormat.fromExtension(uri.getPath());
			}
			// When no MIME type can be predicted, mimeType2 stays "audio/unknown".
			String predictedMime= AudioFormats.mimeType(mediaFormat, codec);
			if (predictedMime!=null) {
				// Sort out the MIME type from the file format and codec information, if available
				mimeType2=predictedMime;
			}
		}

		if (codec==null) {
			codec= AudioFormats.Codec.UNKNOWN;
		}

		// Tested on the possibly resolved URI, so a content URI resolved to a local file counts as
		// local.
		boolean isRemote=UriUtils.isNonLocal(uri);

		if (displayName==null) {
			// Use the last path segment, or else the raw path
			String tmpName=FilenameUtils.getName(uri.getPath());
			// For example path "/music/a.mp3" gives "a.mp3", and "/dir/" gives an empty name, so
			// the raw path "/dir/" is used instead.
			displayName=StringUtils.isNullOrEmpty(tmpName) ? uri.getPath() : tmpName;
			if (StringUtils.isNullOrEmpty(displayName)) {
				// If not make something up
				displayName="UNKNOWN";
			}
		}

		item=new LocalMediaItem(sourceId, uriString, displayName);

		CopyOnWriteArrayList<TranscodedResource> resources=new CopyOnWriteArrayList<TranscodedResource>();

		UriSpec uriSpec;
		// Only content URIs that could not be resolved to a file are served through the proxy URI;
		// all others are used directly.
		if ("content".equals(uri.getScheme())) {
			Uri mediaUri=AudioProvider.buildMspUri(uri, mimeType2, mediaFormat, false);
			uriSpec=new UriSpec(mediaUri, false);
		} else {
			uriSpec=new UriSpec(uri, true);
		}
		TranscodedResource resource=new TranscodedResource(uriSpec, mimeType2);
		resource.setCodec(mediaFormat);
		resource.setEncoding(codec);
		resource.setSize(size);
		resources.add(resource);

		// Local items get a second proxied resource built with the flag set to true, in addition
		// to the first one.
		if (!isRemote) {

			// Local URIs get a second resource via the MSP

			Uri mediaUri=AudioProvider.buildMspUri(uri, mimeType2, mediaFormat, true);
			uriSpec=new UriSpec(mediaUri, false);
			TranscodedResource resource2=new TranscodedResource(uriSpec, mimeType2);
			resource2.setCodec(mediaFormat);
			resource2.setEncoding(codec);
			resource2.setSize(size);
			resources.add(resource2);
		}

		item.setChildren(resources);

		item.setDirty(false);

		// Both a size of 0 and the unknown marker -2 set sub type 1.
		if (size<=0) {
			// Flag items without a known size
			item.setSubType((byte) 1);
		}

		return item;
	}

	@Override
	public String getImagePath(UriSpec urlSpec, SyncHolders.ObjectRef tmpResult) {
		// Validate the URL to save running with a wrong proxy URI
		Uri uri=urlSpec.getUri();
		// Only URIs containing "/msp" are accepted; any other URI triggers assertFail and returns
		// null.
		if (!uri.toString().contains("/msp")) {
			ContentApplication.assertFail();
			return null;
		}
		String authority=uri.getAuthority();
		// A localhost authority maps to the local proxy port; any other authority, or none, uses
		// the general proxy URL.
		if (authority!=null && authority.startsWith("localhost:")) {
			return "localhost:"+ MediaStoreProvider.localPort;
		} else {
			return MediaStoreProvider.getProxyUrl();
		}
	}
}
