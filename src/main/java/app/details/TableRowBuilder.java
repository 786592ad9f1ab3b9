/*
 * Helpers for a details fragment that insert rows into a TableLayout; each returns the number of
 * rows added so callers can advance their insertion index. addLinksRow() turns each label/URI pair
 * into an HTML anchor, parses it, and swaps the resulting URLSpan for a ClickableSpan that calls
 * onLinkClick(). Before that it stores the URL and site name as tags on the TextView, and
 * onLinkClick() reads those tags to log an analytics event and open an ACTION_VIEW intent.
 * LinkActions supplies the site name and the analytics action for a whole row.
 */
package app.details;

import com.evdelin.app.upnpcast.R;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.http.UriUtils;
import app.util.AnalyticsTracker;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Base fragment with helpers for adding rows to a TableLayout.
 */
public abstract class TableRowBuilder extends BaseDetailsFragment {

    /**
     * Escaping keeps labels or URLs that contain <, & or quotes from breaking the anchor markup
     * built in addLinksRow().
     */
    private String escapeText(String text) {
        final String escaped = Html.escapeHtml(text);
        return escaped;
    }

    /**
     * The new span keeps the range and flags of the URLSpan, which is removed so that only
     * onLinkClick() handles taps on that text.
     */
    private void replaceUrlSpan(SpannableStringBuilder builder, URLSpan urlSpan, String analyticsLabel) {
        int spanStart = builder.getSpanStart(urlSpan);
        int spanEnd = builder.getSpanEnd(urlSpan);
        int spanFlags = builder.getSpanFlags(urlSpan);
        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                onLinkClick(widget, analyticsLabel);
            }
        };
        builder.setSpan(span, spanStart, spanEnd, spanFlags);
        builder.removeSpan(urlSpan);
    }

    protected int addTitleRow(
            TableLayout tableLayout, LayoutInflater inflater, String title, int row) {
        // Returns 0 without inserting anything when the title layout lacks its text view.
        View rowView = inflater.inflate(R.layout.row_title, null);
        TableRow tableRow = (TableRow) rowView;
        TextView textView = tableRow.findViewById(R.id.rowTitleText);
        if (textView == null) return 0;
        textView.setId(View.generateViewId());

        textView.setText(title);
        tableLayout.addView(tableRow, row);
        return 1;
    }

    protected int addLinksRow(
            TableLayout tableLayout, LayoutInflater inflater, int row,
            List<Pair<String, Uri>> linkList, LinkActions linkActions) {

        final View tableRowView = inflater.inflate(R.layout.row_links, null);
        final TableRow tableRow = (TableRow) tableRowView;

        // A links row has four text slots, so linkList must hold at most four entries; a fifth
        // makes next() throw NoSuchElementException.
        Iterator<Integer> buttonIdsIter =
                Arrays.asList(R.id.rowText1, R.id.rowText2,
                        R.id.rowText3, R.id.rowText4)
                        .iterator();

        for (Pair<String, Uri> pair : linkList) {
            final Integer id = buttonIdsIter.next();
            TextView textView = tableRow.findViewById(id);
            if (textView == null) continue;
            // A null pair blanks its slot but still uses it up, so the later links keep their
            // column positions.
            if (pair == null) {
                textView.setText("");
                continue;
            }
            textView.setId(View.generateViewId());
            String html = String.format(Locale.US, "<a href=\"%s\">%s</a>",
                    escapeText(pair.second.toString()), escapeText(pair.first));

            Spanned spanned = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ?
                    Html.fromHtml(html) : Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);

            SpannableStringBuilder sb = new SpannableStringBuilder(spanned);
            URLSpan[] spans = sb.getSpans(0, spanned.length(), URLSpan.class);
            for (URLSpan span : spans) {
                replaceUrlSpan(sb, span, linkActions.getAnalyticsAction());
                // The URL is taken from the parsed span, after the HTML round trip has undone the
                // escaping, and onLinkClick() reads it from this tag.
                textView.setTag(R.id.tagLinkUrl, span.getURL());
            }
            textView.setTag(R.id.tagSiteName, linkActions.getSiteName());

            textView.setText(sb);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // Returns 1 even if every slot was blank or missing.
        tableLayout.addView(tableRow, row);
        return 1;
    }

    protected int addTextRow(
            TableLayout tableLayout, LayoutInflater inflater, int row, String text) {
        final View rowView = inflater.inflate(R.layout.row_text, null);
        TableRow tableRow = (TableRow) rowView;
        // Unlike the other helpers, this one does not check for a missing text view and always
        // returns 1.
        final TextView textView = tableRow.findViewById(R.id.rowText1);
        textView.setId(View.generateViewId());
        textView.setText(text);
        tableLayout.addView(tableRow, row);
        return 1;
    }

    public void onLinkClick(View view, String analyticsLabel) {
        // An event is logged only when a String site name tag is present; the link is still opened
        // without one.
        Object siteTag = view.getTag(R.id.tagSiteName);
        if (siteTag instanceof String) {
            String site = (String) siteTag;
            AnalyticsTracker.create(view.getContext()).logEventWithParams(
                    analyticsLabel, "site", site);
        }

        Object tag = view.getTag(R.id.tagLinkUrl);
        if (tag instanceof String) {
            Uri uri = UriUtils.parseUri((String) tag);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // The intent is started only when some activity can handle it, so a URI no app can
            // open does nothing instead of throwing.
            if (intent.resolveActivity(view.getContext().getPackageManager()) != null) {
                view.getContext().startActivity(intent);
            }
        }
    }

    /**
     * Supplies, per links row, the site name stored on each link and the analytics event name
     * logged when a link is tapped.
     */
    protected interface LinkActions {

        String getSiteName();

        String getAnalyticsAction();
    }
}
