/*
 * Wraps a TrackInfo from a cast session as a queue item inside a container. Setters store strings,
 * gain settings and an optional stream range in volatile fields, and each is read back by a paired
 * getter. Artwork comes live from the session's current playable, and bindContext only posts an
 * in-process change broadcast.
 */
package app.cast;

import app.media.Playable;
import app.media.TrackInfo;
import app.model.Container2;
import app.model.Item2;
import app.model.QueueItem;
import app.util.Logger2;

import android.content.Context;
import android.content.Intent;

import audio.output.GainWriter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class CastPlayback extends Item2 implements QueueItem {
    private final TrackInfo castSession;
    private volatile String trackId;
    private volatile GainWriter.GainSettings entityType;
    private volatile String contentUrl;
    private volatile String contentType;
    private volatile QueueItem.StreamInfo streamInfo = null;

    /**
     * The item takes the container's name and registers the container as its parent; the session
     * reference never changes afterwards.
     */
    public CastPlayback(Container2 container, TrackInfo castSession) {
        super(container.getName());
        this.castSession = castSession;
        setParent(container);
    }

    @Override
    public void setLocalUri(String localUri) {
        contentType = localUri;
    }

    @Override
    public void setStreamRange(long start, long end) {
        // Replaces any earlier range; setUrl sets it back to null.
        streamInfo = new QueueItem.StreamInfo(start, end);
    }

    @Override
    public void bindContext(Context context) {
        // Local-only broadcast with a fixed action and no extras; the context is used just to
        // reach the manager and is not kept.
        Intent intent = new Intent("mediaqueue.model.QueueAudioTrack.CHANGED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public String getUrl() {
        return trackId;
    }

    @Override
    public void setUrl(String reason) {
        // The argument is only logged; trackId is untouched, and the call's one effect is clearing
        // the stream range.
        if (Logger2.isEnabled()) {
            Logger2.log("CastPlayback", "clearStreamInfo(): track=" + castSession.getTitle() + ", reason=" + reason);
        }
        streamInfo = null;
    }

    @Override
    public String getTag() {
        // Read on every call, so the result follows the session's current playable, and is null
        // when it has none.
        Playable playable = castSession.getCurrent();
        if (playable != null) {
            return playable.getArtwork().getUri().toString();
        }
        return null;
    }

    @Override
    public TrackInfo getPlaybackSource() {
        return castSession;
    }

    @Override
    public String getStreamKey() {
        return contentUrl;
    }

    @Override
    public void setReferer(String referer) {
        contentUrl = referer;
    }

    @Override
    public String getReferer() {
        return contentType;
    }

    @Override
    public GainWriter.GainSettings getDataSource() {
        return entityType;
    }

    @Override
    public boolean isStreaming() {
        return getId() == -1;
    }

    @Override
    public StreamInfo getStreamInfo() {
        return streamInfo;
    }

    @Override
    public void setTag(String tag) {
        trackId = tag;
    }

    @Override
    public void setDataSource(GainWriter.GainSettings gainSettings) {
        entityType = gainSettings;
    }
}
