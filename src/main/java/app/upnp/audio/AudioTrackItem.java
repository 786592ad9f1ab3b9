/*
 * Wraps a Cling AudioItem and one of its resources as a TrackInfo listing of type 102, reading
 * values from the DIDL item when they are asked for. getTimestamp parses the resource's duration
 * string once and caches the whole seconds in durationSeconds. getTrackName formats that value
 * once and caches the text. setTimestamp replaces the seconds and clears the cached text, so the
 * next getTrackName rebuilds it. setTrackNumber and setLength only store values, which getYear and
 * getDateAdded return.
 */
package app.upnp.audio;

import android.text.TextUtils;

import app.media.DeviceRecord;
import app.media.MediaLibraryPath;
import app.media.TrackInfo;
import app.upnp3.UpnpMediaLibrary;
import app.upnp5.UpnpUtils;
import app.util.TimeUtils;

import java.util.Locale;

import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.item.AudioBook;
import org.fourthline.cling.support.model.item.AudioBroadcast;
import org.fourthline.cling.support.model.item.AudioItem;
import org.fourthline.cling.support.model.item.MusicTrack;

public class AudioTrackItem extends UpnpAudioTrack implements TrackInfo {
	
	/**
	 * The same item handed to the superclass, kept with its AudioItem type so the MusicTrack,
	 * AudioBook and AudioBroadcast checks below can be made.
	 */
	private AudioItem item2;
	private Res resource;
	private String artistName;
	
	/**
	 * -1 means not yet computed; getTimestamp replaces it with a value of 0 or more, while
	 * setTimestamp may store any value.
	 */
	private volatile long durationSeconds = -1;
	/**
	 * Null means getTrackName must rebuild the text on its next call.
	 */
	private volatile String durationText = null;

	/**
	 * Stays -1 until setLength is called; getDateAdded returns it as stored.
	 */
	private volatile long bookmark = -1;
	
	/**
	 * Stays -1 until setTrackNumber is called; getYear returns it.
	 */
	private volatile int rank = -1;

	public AudioTrackItem(DeviceRecord parent, AudioItem item, MediaLibraryPath info, Res resource, UpnpMediaLibrary.MatchPair callback) {
		// 102 becomes the listing type that getCount returns, which MediaIcons.iconTypeFor maps to
		// a station or plain track icon.
		super(parent, item, info, 102, callback);
		item2 = item;
		this.resource = resource;
	}

	@Override
	public boolean isExplicit() {
		return false;
	}

	@Override
	public long getDurationMs() {
		if (!(item2 instanceof MusicTrack)) {
			return 0;
		}
		// A null result from getOriginalTrackNumber() yields 0.
		Integer dur = ((MusicTrack)item2).getOriginalTrackNumber();
		if (dur != null) {
			return dur;
		}
		return 0;
	}

	@Override
	public void setTrackNumber(int trackNumber) {
		rank = trackNumber;
	}

	@Override
	public boolean isLive() {
		return false;
	}

	@Override
	public String getSortKey() {
		// The result, even an empty string, is cached in artistName, so the creator lookup runs
		// once. A usable creator is kept untrimmed, so " Band " is returned as " Band ". " Unknown
		// " trims to "unknown" and falls back.
		if (this.artistName == null) {
			String artist = item2.getCreator();
			String trimmed;
			if (artist == null) {
				trimmed = null;
			} else {
				trimmed = artist.trim();
			}
			// Null, blank or "unknown" in any case falls back to getFirstArtist() on music tracks, else to an
			// empty string.
			if (trimmed == null || TextUtils.isEmpty(trimmed) 
					|| TextUtils.equals(trimmed.toLowerCase(Locale.US), "unknown")) {
				if (item2 instanceof MusicTrack && ((MusicTrack)item2).getFirstArtist() != null) {
					artist = ((MusicTrack)item2).getFirstArtist().toString();
				} else {
					artist = "";
				}
			}
			if (artist == null) {
				artist = "";
			}
		    artistName = artist;
		}
		return artistName;
	}
	
	@Override
	public String getTrackName() {
		// Built once: the formatted duration if positive, else the base name of the resource's
		// getDuration(), else empty.
		if (durationText == null) {
			long secs = getTimestamp();
			if (secs > 0) {
				durationText = TimeUtils.formatDuration(secs);
			} else if (resource != null) {
				// Reached only when the parsed seconds are 0 and a resource exists; the raw
				// duration string goes to getBaseName.
				durationText = UpnpUtils.getBaseName(resource.getDuration());
			} else {
				durationText = "";
			}
		}
		return durationText;
	}

	@Override
	public byte getFlags() {
		// AudioBroadcast is tested before AudioBook, so an item matching both would get 1.
		if (isDownloaded()) return 1;
		if (item2 instanceof AudioBook) return 3;
		return 0;
	}

	@Override
	public String getAlbumName() {
		return item2.getFirstGenre();
	}

	@Override
	public String getArtistName() {
		return getDate();
	}

	@Override
	public boolean isDownloaded() {
		return (item2 instanceof AudioBroadcast);
	}

	@Override
	public long getTimestamp() {
		if (durationSeconds == -1) {
			if (resource != null) {
				// Zero or negative results are clamped to 0, so the cache never stays at -1 and
				// the string is not parsed again on later calls.
				long secs = UpnpUtils.parseTimeSeconds(resource.getDuration());
				if (secs <= 0) {
					secs = 0;
				}
				durationSeconds = secs;
			} else {
				durationSeconds = 0;
			}				
		}
		return durationSeconds;
	}

	@Override
	public void setTimestamp(long secs) {
		// Clearing the text keeps getTrackName from returning a duration formatted from the old
		// seconds.
		durationSeconds = secs;
		durationText = null;
	}

	@Override
	public String getGenre() {
		return null;
	}

	@Override
	public int getYear() {
		return rank;
	}

	@Override
	public long getSizeBytes() {
		return -1;
	}

	@Override
	public long getDateAdded() {
		return bookmark;
	}

	@Override
	public String getComment() {
		if (item2 instanceof MusicTrack) {
			return ((MusicTrack)item2).getAlbum();
		}
		return null;
	}

	@Override
	public void setLength(long timestamp) {
		bookmark = timestamp;
	}

	@Override
	public long getPlayCount() {
		return -1;
	}
}
