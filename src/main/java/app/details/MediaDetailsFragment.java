/*
 * Shows a details table for the current listing: its title and text fields, its image, cover and
 * icon URIs with sizes or file errors, and, for a Session, one section per stream. refresh()
 * clears the cached span and size fields, shows the placeholder and runs refreshDetails() on a
 * background thread. There, updateSources() fills those fields, which may block on file or network
 * lookups. populateTable() is then posted to the main thread, where it rebuilds the table with row
 * helpers that each return how many rows they inserted, so the running index always points at the
 * next free row. updateSources() and populateTable() are both synchronized on the fragment, so the
 * table is never built from half-updated fields. onCreateView() must have captured the two views
 * before refresh() runs.
 */
package app.details;

import com.evdelin.app.upnpcast.R;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import app.ContentApplication;
import app.media.Item2;
import app.media.Listing;
import app.media.Session;
import app.media.TrackInfo;
import app.model.QueueItem;
import app.media3.BaseApplication;
import app.http.NetworkUtils2;
import app.http.UriSpec;
import app.player.Bookmarks;
import app.player.RendererRegistry;
import app.upnp7.ResourceSelector;
import app.util.AndroidUtils;
import app.util.ThreadUtils;
import app.util.TimeUtils;

import com.evdelin.mediarenderer.ui.MleDetailsActivity;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Displays details about the media item, including its streams, if applicable.
 */
public class MediaDetailsFragment extends BaseDetailsFragment {
    /**
     * Image URI as a link, with a red bracketed error for a bad local file; null until
     * updateSources() finds an image, and reset to null by refresh().
     */
    private SpannableString sourceSpan;
    /**
     * Text such as "2048 bytes", set only when the size lookup gives a non-negative value and the
     * file check passed.
     */
    private String sourceSize;
    /**
     * Cover URI span, set only when the cover string differs from the image string.
     */
    private SpannableString altSourceSpan;
    private String altSourceSize;
    /**
     * Icon reference URI span, set only when it differs from both the image and the cover strings.
     */
    private SpannableString targetSpan;
    /**
     * Both views come from onCreateView() and are nulled in onDestroyView(); the refresh and
     * populate paths return early while either is null.
     */
    private View placeholderView;
    private View detailsView;


    //--------------------------------------------------------------------------------------
    // Methods (refresh)
    //--------------------------------------------------------------------------------------

    private synchronized void updateSources() {
        // Runs on the background thread and only writes the span and size fields; nothing here
        // touches views, which are left to populateTable().
        final Listing listing = getDetailsItem();
        if (listing == null) return;

        RendererRegistry.connectAll(listing);

        if (listing instanceof Session) {
            Session session = (Session) listing;

            final CopyOnWriteArrayList<Item2> subTracks = session.getChildren();
            if (subTracks != null) {
                for (Item2 subTrack : subTracks) {

                    // Only sub tracks still in the PARTIAL state get their resource metadata
                    // updated; loaded or failed tracks are left as they are.
                    if (subTrack.getLoadState() == Item2.LoadState.PARTIAL) {
                        ResourceSelector.updateResourceMetadata2(session, subTrack);
                    }
                }
            }
        }

        final UriSpec imageSpec = listing.getImage();
        final String sourceUriString;

        if (imageSpec != null) {
            Uri uri = imageSpec.getUri();
            sourceUriString = uri.toString();
            // The file check comes first: a missing or unreadable local file gets no size lookup,
            // but its span still shows the error text.
            String errorMessage = checkLocalFile(uri);

            if (errorMessage == null) {
                // fetchSize() may read the file system or make a network request, which is why
                // this method must stay off the main thread.
                long size = fetchSize(uri);
                if (size >= 0L) sourceSize = size + " bytes";
            }
            sourceSpan = buildUriSpan(uri, null, errorMessage);
        } else {
            sourceUriString = null;
        }

        final UriSpec coverSpec = listing.getCover();
        final String altSourceUriString;
        if (coverSpec != null) {
            Uri uri = coverSpec.getUri();
            altSourceUriString = uri.toString();

            // A cover that is the same string as the image is skipped, so the same URI is not
            // listed twice; TextUtils.equals accepts nulls, so with no image every cover counts as
            // different.
            if (!TextUtils.equals(altSourceUriString, sourceUriString)) {

                String errorMessage = checkLocalFile(uri);
                if (errorMessage == null) {
                    long altSize = fetchSize(uri);
                    if (altSize >= 0L) altSourceSize = altSize + " bytes";
                }

                altSourceSpan = buildUriSpan(uri, null, errorMessage);
            }
        } else {
            altSourceUriString = null;
        }

        final Uri iconRefUri = listing.getIconRef() != null ?
                listing.getIconRef().getUri() : null;

        // altSourceUriString holds the cover string even when the cover was skipped as a
        // duplicate, so the icon is still compared against it.
        if (iconRefUri != null &&
                !TextUtils.equals(iconRefUri.toString(), sourceUriString) &&
                !TextUtils.equals(iconRefUri.toString(), altSourceUriString)) {
            targetSpan = buildUriSpan(iconRefUri, null, null);
        }
    }

    /**
     * Inserts a label/link row whose whole text is one ClickableSpan, and returns 1, or 0 when the
     * text is empty or the layout lacks either text view.
     */
    private int addLinkRow(TableLayout tableLayout, LayoutInflater inflater, String labelText,
            String linkText, int row, ClickableSpan linkSpan) {
        final View rowView;
        if (TextUtils.isEmpty(linkText)) {
            return 0;
        }
        rowView = inflater.inflate(R.layout.row_two_column, null);
        TableRow tableRow = (TableRow) rowView;
        TextView textView1 = tableRow.findViewById(R.id.rowLabel);
        TextView textView2 = tableRow.findViewById(R.id.rowValue);
        if (textView1 == null || textView2 == null) return 0;

        // Each inflated row reuses the same layout IDs, so fresh IDs keep the many rows in one
        // table from sharing duplicate view IDs.
        textView1.setId(View.generateViewId());
        textView2.setId(View.generateViewId());
        // An empty label leaves the label cell blank instead of showing a lone colon.
        if (!labelText.isEmpty()) {
            textView1.setText(labelText + ":");
        }
        SpannableString spannable = SpannableString.valueOf(linkText);
        spannable.setSpan(linkSpan, 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView2.setText(spannable);
        // Without LinkMovementMethod, taps never reach the ClickableSpan.
        textView2.setMovementMethod(LinkMovementMethod.getInstance());
        tableLayout.addView(tableRow, row);
        return 1;
    }

    /**
     * Adds a header row spanning two columns.
     *
     * @return A count of rows added, to be added to 'row' by caller (1, or 0 if the row has
     * no text view).
     */
    private int addHeaderRow(
            TableLayout tableLayout, LayoutInflater inflater, String title, int row) {
        // The row is inflated without a parent, so its layout params may be absent; the two-column
        // span is only set when they are already TableRow params.
        final View rowView = inflater.inflate(R.layout.row_span_header, null);
        ViewGroup.LayoutParams layoutParams = rowView.getLayoutParams();
        if (layoutParams instanceof TableRow.LayoutParams) {
            TableRow.LayoutParams tableRowLayoutParams =
                    (TableRow.LayoutParams) layoutParams;
            tableRowLayoutParams.span = 2;
        }
        TableRow tableRow = (TableRow) rowView;
        TextView textView = tableRow.findViewById(R.id.rowTitleText);
        if (textView == null) return 0;
        textView.setId(View.generateViewId());

        textView.setText(title);
        tableLayout.addView(tableRow, row);
        return 1;
    }

    /**
     * @return A count of rows added by this method, to be added to 'row' by caller.
     */
    private int addStreamDetails(TableLayout tableLayout, LayoutInflater inflater,
            Item2 item, int row) {
        // Every helper returns 0 for a null or empty value, so rowCount counts only inserted rows.
        // For example, with row 5 and an empty album, the source URI goes in at index 5 and the
        // next row at 6.
        int rowCount = 0;
        rowCount += addValueRow(tableLayout, inflater, row + rowCount,
                getString(R.string.labelAlbum), item.getAlbum());
        // getArtwork() must not be null here. File URIs are shown as plain text; other URIs get a
        // link span with no error marker.
        Uri artworkUri = item.getArtwork().getUri();
        if (artworkUri.toString().startsWith("file://")) {
            rowCount += addValueRow(tableLayout, inflater, row + rowCount,
                    getString(R.string.labelSourceUri), artworkUri.toString());
        } else {
            SpannableString spannableString = buildUriSpan(item.getArtwork().getUri(), null, null);
            if (spannableString != null) {
                rowCount += addSpannableRow(tableLayout, inflater, row + rowCount,
                        getString(R.string.labelSourceUri), spannableString);
            }
        }
        // A length of zero or less is treated as unknown, and no size row is added.
        if (item.getLength() > 0) {
            rowCount += addValueRow(tableLayout, inflater, row + rowCount,
                    getString(R.string.labelSize), item.getLength() + " bytes");
        }
        rowCount += addValueRow(tableLayout, inflater, row + rowCount,
                getString(R.string.labelUrl), item.getUrl());
        // For an item in the ERROR state, the bitrate value is shown as "Error Code" and the
        // display name as "Error Message".
        if (item.getLoadState() == Item2.LoadState.ERROR) {
            rowCount += addValueRow(tableLayout, inflater, row + rowCount,
                    "Error Code", "" + item.getBitrate());
            rowCount += addValueRow(tableLayout, inflater, row + rowCount,
                    "Error Message", item.getDisplayName());
        }

        // These extra rows appear only when ContentApplication reports that assertions are
        // enabled.
        if (ContentApplication.assertionsEnabled()) {
            rowCount += addValueRow(
                    tableLayout, inflater, row + rowCount, "dumpDetails", item.getMime());

            final QueueItem state = getDetailsState();
            if (state != null) {
                String refererUrl = state.getReferer();
                if (refererUrl != null) {
                    rowCount += addValueRow(tableLayout, inflater, row + rowCount,
                            "Renderer URL", refererUrl);
                }
            }
        }
        return rowCount;
    }

    private int addItemDetails(TableLayout tableLayout, LayoutInflater inflater,
            TrackInfo track, int row) {
        // Adds the track's text fields; each null or empty value is skipped and returns 0.
        int rowCount = 0;
        rowCount += addValueRow(tableLayout, inflater, row + rowCount,
                getString(R.string.labelComment), track.getComment());
        rowCount += addValueRow(tableLayout, inflater, row + rowCount,
                getString(R.string.labelGenre), track.getGenre());
        rowCount += addValueRow(tableLayout, inflater, row + rowCount,
                getString(R.string.labelAlbumName), track.getAlbumName());
        rowCount += addValueRow(tableLayout, inflater, row + rowCount,
                getString(R.string.labelArtist), track.getArtistName());
        // The track name and both duration rows are added only when the track is not downloaded.
        if (!track.isDownloaded()) {
            rowCount += addValueRow(tableLayout, inflater, row + rowCount,
                    getString(R.string.labelTrack), track.getTrackName());
            // A saved position below zero means no bookmark. Otherwise milliseconds are divided by
            // 1000 before formatting, so 90500 ms becomes 90.
            long loadedPosMs = Bookmarks.loadPosition(ContentApplication.getInstance(), track);
            if (loadedPosMs >= 0) {
                rowCount += addValueRow(tableLayout, inflater, row + rowCount,
                        getString(R.string.labelDuration), TimeUtils.formatDuration(loadedPosMs / 1000));
            }
            // Concatenating with "" always yields non-empty text, so this row is always added,
            // even when the duration is 0.
            rowCount += addValueRow(tableLayout, inflater, row + rowCount,
                    getString(R.string.labelDurationMs), track.getDurationMs() + "");
        }
        return rowCount;
    }

    private int addMediaStreams(TableLayout tableLayout, LayoutInflater inflater,
            Session listing, int row) {
        // A Session that is also a TrackInfo gets the track fields first, ahead of the stream
        // sections.
        int rowCount = 0;
        if (listing instanceof TrackInfo) {
            rowCount += addItemDetails(tableLayout, inflater, (TrackInfo) listing, row + rowCount);
        }
        Item2 slctdStream = listing.getCurrent();
        CopyOnWriteArrayList<Item2> streams = listing.getChildren();
        // This flag stays true unless the current item is found among the children by reference. A
        // current item outside the child list therefore gets its own "Transcode Stream" section,
        // and a null current item gets none.
        boolean singleStream = true;
        if (streams != null) {
            for (Item2 stream : streams) {
                if (slctdStream != null && slctdStream == stream) {
                    singleStream = false;
                    break;
                }
            }
        }
        // The value " " is not empty, so this spacer row is always inserted.
        rowCount += addValueRow(tableLayout, inflater, row + rowCount, "", " ");
        if (slctdStream != null && singleStream) {
            rowCount += addHeaderRow(tableLayout, inflater, "Transcode Stream", row + rowCount);
            rowCount += addStreamDetails(tableLayout, inflater, slctdStream, row + rowCount);
        }
        if (streams != null) {
            int nStream = 1;
            for (Item2 stream : streams) {
                // "(selected)" is added only when there is more than one stream. With three
                // streams and the second one current, the headers read Stream #1, Stream #2
                // (selected), Stream #3.
                if (streams.size() > 1 && stream == slctdStream) {
                    rowCount += addHeaderRow(tableLayout, inflater, "Stream #" + nStream +
                            " (selected)", row + rowCount);
                } else {
                    rowCount += addHeaderRow(tableLayout, inflater, "Stream #" + nStream,
                            row + rowCount);
                }
                rowCount += addStreamDetails(tableLayout, inflater, stream, row + rowCount);
                nStream++;
            }
        }
        return rowCount;
    }

    private int addSpannableRow(
            TableLayout tableLayout, LayoutInflater inflater, int row, String labelText,
            SpannableString spannable) {
        // Passing a null value makes addRow() use the span; the cast picks the String parameter
        // for the null argument.
        return addRow(tableLayout, inflater, row, labelText, (String) null, spannable);
    }

    private int addValueRow(
            TableLayout tableLayout, LayoutInflater inflater, int row, String labelText,
            String valueText) {
        return addRow(tableLayout, inflater, row, labelText, valueText, null);
    }

    private int addRow(
            TableLayout tableLayout, LayoutInflater inflater, int row, String labelText,
            String valueText, SpannableString spannable) {
        final View rowView;
        // A row is skipped only when there is neither a non-empty value nor a span. labelText must
        // not be null, because isEmpty() is called on it.
        if ((valueText == null || TextUtils.isEmpty(valueText)) && spannable == null) {
            return 0;
        }

        rowView = inflater.inflate(R.layout.row_two_column, null);
        TableRow tableRow = (TableRow) rowView;
        TextView textView1 = tableRow.findViewById(R.id.rowLabel);
        TextView textView2 = tableRow.findViewById(R.id.rowValue);
        if (textView1 == null || textView2 == null) return 0;

        textView1.setId(View.generateViewId());
        textView2.setId(View.generateViewId());
        if (!labelText.isEmpty()) {
            textView1.setText(labelText + ":");
        }
        if (spannable != null) {
            textView2.setText(spannable);
        } else if (valueText.toLowerCase(Locale.US).contains("</a>")) {
            Spanned spanned = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ?
                    Html.fromHtml(valueText) : Html.fromHtml(valueText, Html.FROM_HTML_MODE_LEGACY);
            textView2.setText(spanned);
        } else {
            textView2.setText(valueText);
        }
        // Set on every value so that links in either a span or parsed HTML respond to taps.
        textView2.setMovementMethod(LinkMovementMethod.getInstance());
        tableLayout.addView(tableRow, row);
        return 1;
    }

    /**
     * Returns the byte size, or -1 when unknown. A file URI reports the length of a regular file.
     * A URI whose scheme starts with "http" (so also "https") uses the head lookup's length if it
     * is positive. Every other case returns -1.
     */
    private long fetchSize(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme != null) {
            if ("file".equals(scheme)) {
                String path = uri.getPath();
                if (path == null) {
                    return -1L;
                }
                File file = new File(path);
                if (file.isFile()) {
                    return file.length();
                }
            } else if (scheme.startsWith("http") &&
                    !uri.toString().contains("://127.0.0")) {
                long contentLength = NetworkUtils2.headContentInfo(
                        uri, 1, 3000).length;
                if (contentLength > 0) {
                    return contentLength;
                }
            }
        }
        return -1L;
    }

    /**
     * Returns null for non-file URIs and for readable regular files; otherwise the text shown in
     * brackets. A missing file is reported before a permission problem.
     */
    private String checkLocalFile(Uri uri) {
        String scheme = uri.getScheme();
        if ("file".equals(scheme)) {
            String path = uri.getPath();
            if (path == null) {
                return "NULL PATH";
            }
            File file = new File(path);
            if (!file.isFile()) {
                return "NOT FOUND";
            } else if (!file.canRead()) {
                return "PERMISSION DENIED";
            }
        }
        return null;
    }

    private void refreshDetails() {
        // Careful: This can block
        updateSources();

        // The view may have been destroyed while updateSources() ran; in that case the table is
        // not populated, and the computed fields stay cached.
        Activity activity = AndroidUtils.getActiveActivity(getActivity());
        if (activity == null || detailsView == null) return;

        final MediaDetailsFragment fragment = this;
        // Views may only be touched on the main thread. populateTable() checks its views again,
        // because they can be torn down before the posted task runs.
        ThreadUtils.postToMain(
                () -> {
                    fragment.populateTable();
                });
    }

    private SpannableString buildUriSpan(Uri uri, String siteName, String errorMessage) {
        String uriString = uri.toString();
        final int uriLen = uriString.length();
        if (siteName != null) {
            uriString += " (" + siteName + ")";
        }
        final int errorMessageSpanStart;
        final int errorMessageSpanEnd;
        if (errorMessage != null) {
            errorMessageSpanStart = uriString.length() + 1;
            errorMessageSpanEnd = errorMessage.length() + errorMessageSpanStart + 2;
            uriString += " [" + errorMessage + "]";
        } else {
            errorMessageSpanStart = -1;
            errorMessageSpanEnd = -1;
        }
        final SpannableString spannableString = new SpannableString(uriString);

        String authority = uri.getAuthority();
        // An authority ending in ":0" (port 0) gets no URL span, so it appears as plain text.
        if (authority == null || !authority.endsWith(":0")) {
            spannableString.setSpan(
                    new URLSpan(uri.toString()), 0, uriLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (errorMessage != null) {
            // The red color is applied only while the details activity is available; without it
            // the error text stays uncolored.
            Context context = getDetailsActivity();
            if (context != null) {
                int color = ResourcesCompat.getColor(
                        getResources(), android.R.color.holo_red_light, context.getTheme());
                spannableString.setSpan(new ForegroundColorSpan(color),
                        errorMessageSpanStart, errorMessageSpanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return spannableString;
    }

    private synchronized void populateTable() {
        // Runs on the main thread and is synchronized with updateSources(), so the span and size
        // fields are read as one consistent set.
        final Listing currentListing = getDetailsItem();
        if (currentListing == null) return;
        if (getDetailsActivity() == null || placeholderView == null || detailsView == null)
            return;
        View rootView = getView();
        if (rootView == null) return;
        TableLayout tableLayout = rootView.findViewById(R.id.detailsTable);
        if (tableLayout == null) return;

        // The table is cleared first, so each refresh rebuilds it rather than adding rows on top
        // of the old ones.
        tableLayout.removeAllViews();

        placeholderView.setVisibility(View.GONE);
        detailsView.setVisibility(View.VISIBLE);

        final LayoutInflater inflater = getLayoutInflater();

        int row = 0;
        row += addValueRow(tableLayout, inflater, row, getString(R.string.labelTitle),
                currentListing.getTitle());
        // getParent() must not be null. Its isUpnp() result chooses between a fixed "Format/Genre
        // " label and the category label.
        row += addValueRow(tableLayout, inflater, row,
                currentListing.getParent().isUpnp() ? "Format/Genre " :
                        getString(R.string.labelCategory),
                currentListing.getSortKey());
        row += addValueRow(tableLayout, inflater, row, getString(R.string.labelSubtitle),
                currentListing.getSubtitle());
        row += addValueRow(tableLayout, inflater, row, getString(R.string.labelDescription),
                currentListing.getDescription());
        final String sourceLabel = getString(R.string.labelSource);
        if (sourceSpan != null) {
            row += addSpannableRow(tableLayout, inflater, row, sourceLabel, sourceSpan);
        }

        final String altSourceLabel = getString(R.string.labelAltSource);
        // Each size row directly follows its span row and appears only when that size was found.
        if (sourceSize != null) {
            row += addValueRow(tableLayout, inflater, row, altSourceLabel, sourceSize);
        }
        if (altSourceSpan != null) {
            row += addSpannableRow(tableLayout, inflater, row, sourceLabel, altSourceSpan);
        }
        if (altSourceSize != null) {
            row += addValueRow(tableLayout, inflater, row, altSourceLabel, altSourceSize);
        }

        if (targetSpan != null) {
            row += addSpannableRow(tableLayout, inflater, row, sourceLabel, targetSpan);
        }
        // "NONE" is shown only when none of the three URI spans was produced.
        if (sourceSpan == null && altSourceSpan == null && targetSpan == null) {
            row += addValueRow(tableLayout, inflater, row, sourceLabel, "NONE");
        }
        if (currentListing instanceof Session) {
            Session session = (Session) currentListing;
            row += addMediaStreams(tableLayout, inflater, session, row);
        }
        // Padding
        row += addValueRow(tableLayout, inflater, row , "", " ");
        row += addValueRow(tableLayout, inflater, row , "", " ");
        row += addValueRow(tableLayout, inflater, row , "", " ");
        // The site link row is added only when the parent's isStationRecord() is false.
        if (!currentListing.getParent().isStationRecord()) {
            // The link row has an empty label and upper-cased text. Tapping it passes the details
            // activity to BaseApplication.attachActivity() if that activity still exists.
            row += addLinkRow(tableLayout, inflater, "", getString(
                    R.string.labelSiteLink).toUpperCase(), row, new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    MleDetailsActivity mleDetailsActivity = getDetailsActivity();
                    if (mleDetailsActivity != null) {
                        BaseApplication.attachActivity(mleDetailsActivity);
                    }
                }
            });
        }
    }

    //--------------------------------------------------------------------------------------
    // Methods (fragment lifecycle)
    //--------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Both views are looked up before refresh(), because refresh() dereferences them at once.
        View rootView = inflater.inflate(R.layout.layout_details_fragment, container, false);
        placeholderView = rootView.findViewById(R.id.loadingView);
        detailsView = rootView.findViewById(R.id.contentView);

        refresh();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Nulling these makes a background refresh that finishes later skip populating a view that
        // no longer exists.
        placeholderView = null;
        detailsView = null;
        super.onDestroyView();
    }

    @Override
    public void refresh() {
        // Must run only after onCreateView(), since both views are used here without a null check.
        placeholderView.setVisibility(View.VISIBLE);
        detailsView.setVisibility(View.GONE);
        // The fields are cleared because updateSources() only sets them when a URI is present, so
        // a listing without a cover would otherwise keep the previous cover.
        sourceSpan = null;
        sourceSize = null;
        altSourceSpan = null;
        altSourceSize = null;
        targetSpan = null;

        final MediaDetailsFragment mediaDetailsFragment = this;
        // Work moves to a background thread because updateSources() can block on disk or network.
        ThreadUtils.executeBackground(
                () -> {
                    mediaDetailsFragment.refreshDetails();
                });
    }

}
