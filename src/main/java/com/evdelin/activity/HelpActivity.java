/*
 * Shows a bundled HTML help page in a WebView and, after each page loads, injects CSS that shows
 * only the help text matching the device language. launch passes the page name, and onCreate
 * resolves it to an asset under help/en and loads it. HelpWebViewClient injects the styles on
 * every finished page and sends forum links out to an external app. Back first steps through the
 * WebView's history before leaving the screen.
 */
package com.evdelin.activity;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import app.lifecycle.ThemedActivity;
import app.util.AndroidUtils;
import app.util.Logger2;

import java.util.Locale;
import java.util.MissingResourceException;

public class HelpActivity extends ThemedActivity {
    private WebView webView;

    public static void launch(Context context, String fileName) {
        Intent intent = new Intent(context, HelpActivity.class);
        intent.putExtra("key_fname", fileName);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // webView is null when the layout has no such view or after onDestroy has cleared it.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.helpTitle);
        }

        String fileName = getIntent().getStringExtra("key_fname");
        // A missing or empty name becomes index.html; for example, "faq.html" resolves to
        // help/en/faq.html when that asset exists.
        if (fileName == null || fileName.isEmpty()) {
            fileName = "index.html";
        }
        String file = "help/en/" + fileName;
        // fall back to the help index when the requested page is not bundled
        if (!AndroidUtils.assetExists(getApplicationContext(), file)) {
            file = "help/en/index.html";
        }

        webView = findViewById(R.id.webView);
        if (webView != null) {
            WebSettings ws = webView.getSettings();
            // JavaScript must be enabled for the javascript: URL that injectLanguageStyles loads
            // to run.
            ws.setJavaScriptEnabled(true);
            webView.setWebViewClient(new HelpWebViewClient());

            String url = "file:///android_asset/" + file;
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onDestroy() {
        webView = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            ActivityCompat.finishAfterTransition(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private class HelpWebViewClient extends WebViewClient {

        /**
         * Example: a French default locale gives "fra", so .langfra is shown and the other five
         * plus .langeng are hidden; a locale outside the list, say "jpn", hides all six and shows
         * .langeng.
         */
        private void injectLanguageStyles(WebView view) {
            // Display languages based on the device's default locale.
            // Injects a set of styles that hide and show the language-specific class elements based on the language in effect.

            final String[] supportedLanguages2 = {"deu", "fra", "ita", "pol", "spa", "rus"};

            StringBuilder langStyles = new StringBuilder();

            String lang = "eng";
            try {
                // getISO3Language throws MissingResourceException when no three-letter code
                // exists, which leaves lang as eng.
                lang = Locale.getDefault().getISO3Language();
            } catch (MissingResourceException e) {
                // fall back to English
            }

            boolean langFound = false;
            // show only the matching language, hide the others
            for (String l : supportedLanguages2) {
                String display = "none";
                if (l.equals(lang)) {
                    display = "block";
                    langFound = true;
                }

                langStyles.append("\n.lang").append(l).append("{display: ").append(display).append("}");
            }

            // show English only when no other language matched
            String display = "block";
            if (langFound) {
                display = "none";
            }
            langStyles.append("\n.lang").append("eng").append("{display: ").append(display).append("}");

            String css = langStyles.toString();

            // Base64 keeps the CSS newlines, braces and any quotes from breaking the single-quoted
            // JavaScript string literal.
            String inject =
                    "javascript:(function() {"
                            + "var parent = document.getElementsByTagName('head').item(0);"
                            + "var style = document.createElement('style');"
                            + "style.type = 'text/css';"
                            // the browser Base64-decodes the CSS
                            + "style.innerHTML = window.atob('" + Base64.encodeToString(css.getBytes(), Base64.NO_WRAP) + "');"
                            + "parent.appendChild(style)"
                            + "})()";
            try {
                view.loadUrl(inject);
            } catch (Exception e) {
                Logger2.logError("HELP", e, e.getMessage());
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs on every finished page, so help pages reached by links get the same language
            // filtering.
            injectLanguageStyles(view);
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links containing the forum marker open in an external app while the WebView keeps
            // the current page; returning false for all other URLs lets the WebView load them
            // itself.
            if (url.contains("hi-cast-help-forum")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
                return true;
            }

            return false;
        }
    }
}
