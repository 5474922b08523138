/*
 * Drives DisplayEntryActivity through the app's own flow: open a database, tap a row in search,
 * then read the HTML last loaded into the WebView through its Robolectric shadow. The tests check
 * the rendered markup, the title and menu, how the link handler routes anchors, existing keys and
 * missing keys, the toast for an unknown key, and that a database stylesheet replaces the default
 * CSS.
 */
package com.melnovex.qusawiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class DisplayEntryActivityTest extends AppTest {

    /**
     * Uses a "!" heading, quoted bold, "*" bullets, a plain link and a text|key link; "Missing" is
     * not a key, so it should render as a new link.
     */
    private static final String PAGE = "! Colours\nSome \"bold\" words.\n* one\n* two\n"
            + "See [Other entry] and [a new page|Missing].";

    private DisplayEntryActivity showPage(DictionaryDatabase db) {
        SearchActivity search = openDb(db, SearchActivity.class);
        clickRow(search.findViewById(android.R.id.list), "Page");
        return next(search, DisplayEntryActivity.class);
    }

    private static String html(DisplayEntryActivity shown) {
        WebView web = shown.findViewById(R.id.webview);
        // Holds what showPage last passed, or null if nothing was loaded.
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** Jobs 7 and 8: a tapped result is rendered, and its links lead to entries or the editor. */
    @Test
    public void showEntryAndFollowLinks() {
        DisplayEntryActivity shown = showPage(createDb("links.db", "Page", PAGE, "Other entry", "more"));
        String html = html(shown);
        assertTrue(html, html.contains("<h2 id=\"Colours\">Colours</h2>"));
        assertTrue(html.contains("<b>bold</b>"));
        assertTrue(html.contains("<ul>\n<li>one</li><li>two</li></ul>"));
        assertTrue(html.contains("<a href=\"Other entry\">Other entry</a>"));
        assertTrue(html.contains("class=\"newlink\" href=\"Missing\">a new page</a>"));
        assertEquals("Page", shown.getTitle().toString());
        // A plain entry is in neither help nor preview mode, so the search menu is present.
        assertTrue(((Toolbar) shown.findViewById(R.id.toolbar)).getMenu().hasVisibleItems());

        WebView web = shown.findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // An in-page anchor stays in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, "file:///android_asset/#Colours"));
        // "%20" decodes to "Other entry", an existing key, so a new display screen starts.
        assertTrue(client.shouldOverrideUrlLoading(web, "file:///android_asset/Other%20entry"));
        DisplayEntryActivity other = next(shown, DisplayEntryActivity.class);
        assertTrue(html(other).contains("more"));
        // An unknown target starts the editor in NEW mode with the target as key.
        assertTrue(client.shouldOverrideUrlLoading(web, "file:///android_asset/Missing"));
        Intent editor = shadowOf(shown).getNextStartedActivity();
        assertEquals(Editor.class.getName(), editor.getComponent().getClassName());
        assertEquals("Missing", editor.getStringExtra("com.melnovex.qusawiki.key"));
        assertEquals("NEW", editor.getStringExtra("com.melnovex.qusawiki.edit_mode"));

        // "Gone" has no entry in the database opened last.
        DisplayEntryActivity gone = start(DisplayEntryActivity.class,
                new Intent().putExtra("com.melnovex.qusawiki.key", "Gone"));
        assertEquals("Entry not found", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf((WebView) gone.findViewById(R.id.webview)).getLastLoadDataWithBaseURL());
    }

    /** The database's stylesheet replaces the default one. */
    @Test
    public void databaseStylesheet() throws Exception {
        File css = new File(root, "dark.css");
        Files.write(css.toPath(), "body { color: white; }\n".getBytes());
        DictionaryDatabase db = createDb("styled.db", "Page", "text");
        db.setConfig("STYLESHEET", css.getAbsolutePath());
        String html = html(showPage(db));
        // The file's CSS is inlined in a style element, and the default rule for new links is
        // gone.
        assertTrue(html.contains("<style>\nbody { color: white; }\n</style>"));
        assertFalse(html.contains("a.newlink"));
    }
}
