/*
 * Renders one entry of the current database as HTML in a WebView, or a help text passed in the
 * intent, and turns taps on internal links into new screens. onCreate reads the intent extras into
 * fields and, in help mode, renders the given text once. Otherwise onResume calls showEntry each
 * time the screen comes to the front, so the page is rebuilt from the database. Pages load against
 * the asset base URL, and EntryWebViewClient catches link URLs under that base: in-page anchors
 * stay in the WebView, while other targets go to followLink, which starts either another display
 * screen or the editor. The search menu is offered only when the screen is in neither help nor
 * preview mode.
 */
package com.melnovex.qusawiki;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Shows an entry of the open database, or a help text, as HTML in a WebView. Links to existing
 * entries open them here; links to missing ones open the editor to write them.
 */
public final class DisplayEntryActivity extends AppCompatActivity {
    /**
     * HtmlWriter.appendImage points images at the assets, and link URLs resolve against it too.
     */
    private static final String BASE_URL = "file:///android_asset/";

    private WebView webView;
    /**
     * Key taken from the intent and looked up again on every resume; a key with no entry shows a
     * toast and loads nothing.
     */
    private String key;
    /**
     * Highlighted after each page load; null or empty means no highlight.
     */
    private String searchTerm;
    /**
     * Set when the help extra is present, whatever its value; help pages come from the intent's
     * text and never from the database.
     */
    private boolean helpMode;
    /**
     * Only hides the options menu.
     */
    private boolean previewMode;

    private void showPage(final String html) {
        webView.loadDataWithBaseURL(BASE_URL, html, "text/html", "UTF-8", null);
    }

    /**
     * Reads the entry, the database's stylesheet and its keys afresh, so changes made elsewhere
     * show.
     */
    private void showEntry() {
        final DictionaryDatabase database = new DictionaryDatabase(this);
        final DictEntry entry = database.getEntry(key);
        // The earlier page, if any, stays on screen.
        if (entry == null) {
            Toast.makeText(this, R.string.entry_not_found, Toast.LENGTH_SHORT).show();
            return;
        }
        final String stylesheet = database.getConfig("STYLESHEET");
        // A missing or empty STYLESHEET setting gives no custom CSS; otherwise the named file's
        // contents are passed to the parser.
        final String customCss = (stylesheet == null || stylesheet.isEmpty()) ? ""
                : EntryLoader.readFile(stylesheet);
        // isAllowedLink compares lower-cased link targets.
        final ArrayList<String> keys = database.listKeys(null);
        // A null list is handed to setAllowedLinks unchanged.
        if (keys != null)
            keys.replaceAll(s -> s.toLowerCase(Locale.getDefault()));
        final WikiParser parser = new WikiParser();
        parser.setAllowedLinks(keys);
        setTitle(entry.getKey());
        showPage(parser.toHtml(entry.getKey(), entry.getValue(), customCss, null));
    }

    /**
     * A link to an existing entry shows it, one to a missing entry opens the editor for it.
     */
    private void followLink(final String target) {
        // findKey matches regardless of case, so the stored spelling (for example "Apple" for a
        // link to "APPLE") is what the next screen looks up.
        final String foundKey = new DictionaryDatabase(this).findKey(target);
        Intent intent;
        if (foundKey != null) {
            intent = new Intent(this, DisplayEntryActivity.class);
            intent.putExtra("com.melnovex.qusawiki.key", foundKey);
        } else {
            intent = new Intent(this, Editor.class);
            intent.putExtra("com.melnovex.qusawiki.key", target);
            // Editor turns this string back with EditMode.valueOf, so it must be an enum name.
            intent.putExtra("com.melnovex.qusawiki.edit_mode", Editor.EditMode.NEW.name());
        }
        startActivity(intent);
    }

    private class EntryWebViewClient extends WebViewClient {
        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links to headings (#...) and to other places stay in the WebView.
            if (!url.startsWith(BASE_URL) || url.startsWith(BASE_URL + "#"))
                return false;
            followLink(Uri.decode(url.substring(BASE_URL.length())));
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs after every load, so the term is highlighted again after each reload from
            // onResume.
            if (searchTerm != null && !searchTerm.isEmpty())
                view.findAllAsync(searchTerm);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.display_entry);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        webView = findViewById(R.id.webview);
        // Zoom controls follow the user's preference, read once when the screen is created.
        webView.getSettings().setBuiltInZoomControls(PrefsActivity.isBuiltInZoomEnabled(this));
        webView.setWebViewClient(new EntryWebViewClient());
        Intent intent = getIntent();
        key = intent.getStringExtra("com.melnovex.qusawiki.key");
        searchTerm = intent.getStringExtra("com.melnovex.qusawiki.searchterm");
        helpMode = intent.hasExtra("com.melnovex.qusawiki.help_mode");
        previewMode = intent.hasExtra("com.melnovex.qusawiki.preview_mode");
        if (helpMode) {
            String title = intent.getStringExtra("com.melnovex.qusawiki.help_mode_title");
            if (title == null)
                title = getString(R.string.help_title);
            setTitle(title);
            // Help text comes from the "value" extra and is rendered with no custom CSS.
            showPage(new WikiParser().toHtml(title,
                    intent.getStringExtra("com.melnovex.qusawiki.value"), "", null));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here makes edits saved in the Editor show when the user comes back.
        if (!helpMode)
            showEntry();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Returning true even with nothing inflated still leaves help and preview screens without
        // items.
        if (!helpMode && !previewMode)
            getMenuInflater().inflate(R.menu.display_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        case R.id.search_item:
            Intent intent = new Intent(this, SearchActivity.class);
            // SearchActivity reads the mode back from its enum name.
            intent.putExtra("com.melnovex.qusawiki.result_mode",
                    SearchActivity.SearchResultMode.SHOW_ENTRY.name());
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
