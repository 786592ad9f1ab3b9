/*
 * Shows a track row in the queue list: title, subtitle, a play icon or artwork, and a colored
 * status dot that opens details when tapped. createViewHolder inflates the row and finds its
 * views, and bind checks that the entry is a QueueItem before handing it to bindTrack. The three
 * tinted status drawables are static and shared by every holder, and they are filled lazily on the
 * first bindTrack that finds greenIcon null. bindTrack reads the current song from PlaybackManager
 * to choose between the play icon and artwork. The number view and extra diagnostic text appear
 * only when assertions are enabled.
 */
package com.evdelin.mediarenderer.ui;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MotionEventCompat;

import app.ContentApplication;
import app.dialog.DialogHelper;
import app.http.UriSpec;
import app.image.GlideHelper;
import app.media.Item2;
import app.media.Session;
import app.media.TrackInfo;
import app.media2.BaseMediaItem;
import app.media3.MediaLibraryProvider;
import app.mediaqueue.PlaybackManager;
import app.model.Entry;
import app.model.QueueItem;
import app.player.PlayIconBinder;
import app.player.RendererRegistry;
import app.util.Logger2;
import mediaicons.MediaIcons;
import settingsui.SettingsCache;

public class TrackViewHolder extends BaseViewHolder
{
    private static final String logTag = Logger2.makeTag(TrackViewHolder.class);

    /**
     * Static so the tinted icons are built once and shared by all rows; each stays null until
     * loadStatusIcons succeeds for it.
     */
    private static Drawable redIcon;
    private static Drawable greenIcon;
    private static Drawable orangeIcon;

    TextView numberView;
    ImageView dragHandle;
    TextView titleView;
    TextView subtitleView;
    View rowView;
    ImageView playButton;
    ImageView progressSpinner;
    View overflowView;
    ImageView statusIcon;

    public TrackViewHolder(View view)
    {
        super(view);
    }

    /**
     * Each icon gets its own drawable from getDrawable and is mutated before tinting, so the red,
     * green and orange tints don't leak into each other or into other users of the same system
     * drawable. If getDrawable returns null, that icon stays null, and a null greenIcon makes
     * bindTrack call this method again on the next bind.
     */
    public static void loadStatusIcons(Context context)
    {
        Drawable drawable;
        drawable = ContextCompat.getDrawable(context, android.R.drawable.presence_online);
        if (drawable != null)
        {
            redIcon = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(redIcon.mutate(), ContextCompat.getColor(context, android.R.color.holo_red_light));
        }

        drawable = ContextCompat.getDrawable(context, android.R.drawable.presence_online);
        if (drawable != null)
        {
            greenIcon = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(greenIcon.mutate(), ContextCompat.getColor(context, android.R.color.holo_green_light));
        }

        drawable = ContextCompat.getDrawable(context, android.R.drawable.presence_online);
        if (drawable != null)
        {
            orangeIcon = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(orangeIcon.mutate(), ContextCompat.getColor(context, android.R.color.holo_orange_light));
        }
    }

    public static TrackViewHolder createViewHolder(ViewGroup parent, final TouchStartListener listener)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View rootView = inflater.inflate(R.layout.queue_track_item, parent, false);
        final TrackViewHolder holder = new TrackViewHolder(rootView);

        if (ContentApplication.assertionsEnabled())
        {
            holder.numberView = rootView.findViewById(R.id.queueItemNumber);
        }
        holder.dragHandle = rootView.findViewById(R.id.queueItemDragHandle);
        // Only ACTION_DOWN calls the listener, so each touch reports once, at its start; returning
        // false leaves the event unconsumed for other handling.
        holder.dragHandle.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN)
                {
                    listener.onTouchStart(holder);
                }
                return false;
            }
        });

        holder.rowView = rootView.findViewById(R.id.queueItemRow);
        holder.playButton = rootView.findViewById(R.id.queueItemPlayButton);
        holder.progressSpinner = rootView.findViewById(R.id.queueItemArt);
        holder.overflowView = rootView.findViewById(R.id.queueItemOverflow);
        holder.titleView = rootView.findViewById(R.id.queueItemTitle);
        holder.subtitleView = rootView.findViewById(R.id.queueItemSubtitle);
        holder.statusIcon = rootView.findViewById(R.id.queueItemStatusIcon);

        return holder;
    }

    @Override
    public void bind(AppCompatActivity activity, Entry childEntry, View.OnClickListener itemClickListener,
                     GlideHelper.ImageLoadListener imageLoadListener, boolean showNumber)
    {
        // Any other entry type is logged and reported through assertFail, and the row is not
        // updated.
        if (childEntry instanceof QueueItem)
        {
            QueueItem queueItem = (QueueItem) childEntry;
            bindTrack(activity, queueItem, itemClickListener, imageLoadListener, showNumber);
        }
        else
        {
            Logger2.error(logTag, "oops");
            ContentApplication.assertFail();
        }
    }

    public void bindTrack(AppCompatActivity activity, QueueItem queueItem, View.OnClickListener itemClickListener,
                          GlideHelper.ImageLoadListener imageLoadListener, boolean showNumber)
    {
        // The lazy load checks greenIcon alone, so red or orange can still be null if only their
        // own lookup failed.
        if (TrackViewHolder.greenIcon == null)
        {
            loadStatusIcons(activity);
        }

        TrackInfo trackInfo = queueItem.getPlaybackSource();
        // numberView is only looked up when assertions are enabled, so this check skips it
        // otherwise; the value shown comes from getDurationMs, the same value used as the title
        // prefix below.
        if (numberView != null)
        {
            long trackNumber = trackInfo.getDurationMs();
            numberView.setText("" + trackNumber);
        }

        if (showNumber)
        {
            long trackNumber = trackInfo.getDurationMs();
            String description;
            // A prefix is added only for a positive value: 3 gives "3. " followed by the title,
            // while 0 or less leaves the title bare.
            if (trackNumber > 0)
            {
                description = trackNumber + ". " + trackInfo.getTitle();
            }
            else
            {
                description = trackInfo.getTitle();
            }
            titleView.setText(description);
        }
        else
        {
            titleView.setText(trackInfo.getTitle());
        }

        String subtitle = null;
        // The subtitle stays null, clearing the view, when the track has no subtitle; the album is
        // appended after " - " only when the album is non-empty, so subtitle "A" with album "B"
        // gives "A - B".
        if (trackInfo.getSubtitle() != null)
        {
            StringBuilder builder = new StringBuilder(trackInfo.getSubtitle());
            if (!TextUtils.isEmpty(trackInfo.getAlbumName()))
            {
                builder.append(" - ");
                builder.append(trackInfo.getAlbumName());
            }
            subtitle = builder.toString();
        }
        subtitleView.setText(subtitle);

        if (ContentApplication.assertionsEnabled())
        {
            // Diagnostics are appended after setText, so they follow the normal subtitle; up to
            // ten lines are allowed so they fit.
            subtitleView.setMaxLines(10);
            subtitleView.append(" (qItemId=" + queueItem.getId() + ")");
            Item2 item2 = queueItem.getPlaybackSource().getCurrent();
            String subtitleText;
            if (item2 != null)
            {
                subtitleText = "Playable Resource: " + item2.getLabel() + " : " + item2.getArtwork().getUri().toString();
            }
            else
            {
                subtitleText = "Playable Resource: " + " null";
            }

            QueueItem.StreamInfo streamInfo = queueItem.getStreamInfo();
            if (streamInfo != null)
            {
                subtitleText += "\n" +
                 "StreamInfo: " +
                 "playerStreamOffset=" + streamInfo.playerStreamOffset +
                 ", playerStreamSize=" + streamInfo.playerStreamSize +
                 ", dataOffset=" + streamInfo.dataOffset +
                 ", dataSize=" + streamInfo.dataSize;

                // The end is the last index, offset plus size minus one: offset 1000 and size 500
                // give 1499. It is skipped when the size is 0 or less.
                if (streamInfo.playerStreamSize > 0)
                {
                    subtitleText += ", playerStreamEnd=" + (streamInfo.playerStreamOffset + streamInfo.playerStreamSize - 1);
                }

                subtitleText += ", position=" + streamInfo.position + ", duration=" + streamInfo.duration;
            }
            else
            {
                subtitleText += "\n" + "StreamInfo: " + "null";
            }

            subtitleView.append("\n" + subtitleText);
        }

        Entry currentlyPlaying = PlaybackManager.getInstance().getCurrentSong();
        // A row is the current track when its id matches the id of PlaybackManager's current song;
        // with nothing playing, no row matches.
        boolean isCurrentTrack = currentlyPlaying != null && currentlyPlaying.getId() == queueItem.getId();

        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);

        Drawable placeholderDrawable = MediaIcons.getIcon(activity, queueItem.getPlaybackSource(),
         R.attr.trackIcon);
        // The current track always shows the play icon, as does every row when track thumbnails
        // are off in settings; other rows show artwork instead.
        if (isCurrentTrack || !SettingsCache.isShowTrkThumbs(activity))
        {
            PlayIconBinder.bindIcon(activity, playButton, controller, isCurrentTrack, queueItem.getTag());
            playButton.setVisibility(View.VISIBLE);
            progressSpinner.setVisibility(View.GONE);
        }
        else
        {
            // Artwork comes from BaseMediaItem.selectArtUri; with no URI, only the placeholder
            // icon is shown.
            UriSpec genericArtUri = BaseMediaItem.selectArtUri(queueItem.getPlaybackSource(), false);
            if (genericArtUri != null)
            {
                MediaLibraryProvider mediaLibraryProvider = RendererRegistry.getRenderer(trackInfo.getParent());
                // The provider cache is checked by the URI string. On a hit only the placeholder
                // is loaded; otherwise the listener gets the cache before Glide loads the URI with
                // the placeholder.
                if (mediaLibraryProvider.getCache().containsKey(genericArtUri.getUri().toString()))
                {
                    GlideHelper.loadDrawable(activity, placeholderDrawable, progressSpinner);
                }
                else
                {
                    imageLoadListener.setCache(mediaLibraryProvider.getCache());
                    GlideHelper.loadUriWithPlaceholderAndListener(activity, genericArtUri.getUri(), progressSpinner, placeholderDrawable, imageLoadListener);
                }
            }
            else
            {
                GlideHelper.loadDrawable(activity, placeholderDrawable, progressSpinner);
            }

            // Both branches set the play button and the artwork view together, so a recycled row
            // never shows both.
            playButton.setVisibility(View.GONE);
            progressSpinner.setVisibility(View.VISIBLE);
        }

        rowView.setOnClickListener(itemClickListener);
        // Track info is stored under its own tag key, so the click listener can read it from the
        // row.
        rowView.setTag(R.id.trackInfoTag, trackInfo);

        Drawable drawable = null;
        boolean statusVisible = false;
        // Results not listed leave no drawable and a hidden icon; OK is shown green only when
        // assertions are enabled.
        switch (trackInfo.getResult())
        {
            case NO_PLAYABLE_FORMAT_FOUND:
                drawable = orangeIcon;
                statusVisible = true;
                break;

            case RESOURCE_SELECTION_ERROR:
                drawable = redIcon;
                statusVisible = true;
                break;

            case OK:
                statusVisible = ContentApplication.assertionsEnabled();
                drawable = greenIcon;
                break;
        }

        // Check for streaming error.
        if (queueItem.getStreamKey() != null)
        {
            // Show Error
            drawable = redIcon;
            // A non-null stream key overrides any result color with red and forces the icon to be
            // visible.
            statusVisible = true;
        }

        // INVISIBLE keeps the icon's space when it is hidden, so the row layout stays the same.
        statusIcon.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
        statusIcon.setImageDrawable(drawable);
        // The item is kept in the view's tag and the click handler reads it back, so the handler
        // always uses the item bound last.
        statusIcon.setTag(queueItem);
        statusIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog text lists each of these that is present on its own line: the stream
                // key, the session request id, the session token, and, when assertions are
                // enabled, the resource device id.
                QueueItem item = (QueueItem) v.getTag();
                if (item == null)
                {
                    return;
                }
                String text = "";

                String streamingErrorCode = item.getStreamKey();
                Session session = item.getPlaybackSource();

                if (streamingErrorCode != null)
                {
                    text += streamingErrorCode + "\n";
                }
                String requestId = session.getRequestId();
                if (requestId != null)
                {
                    text += requestId + "\n";
                }
                String sessionToken = session.getToken();
                if (!TextUtils.isEmpty(sessionToken))
                {
                    text += sessionToken;
                }
                if (ContentApplication.assertionsEnabled() && session.getResourceDeviceId() != null)
                {
                    text += "\n" + session.getResourceDeviceId();
                }
                DialogHelper.showMessage(v.getContext(), text);
            }
        });
    }
}
