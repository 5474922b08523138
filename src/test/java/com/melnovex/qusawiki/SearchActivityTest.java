/*
 * Robolectric tests cover SearchActivity and the ConfigActivity reached from it: searching,
 * previewing, deleting, picking a key for a caller and editing the database's settings. Each test
 * opens the fruit database through openDb and works the screen through typing, editor actions,
 * context menu items and dialog buttons. It then checks list rows, the database and the next
 * started activity. Rotations made with recreate check that the search text, the search mode and
 * an open delete dialog survive. Views are fetched again after each recreate, because the old ones
 * belong to the destroyed instance.
 */
package com.melnovex.qusawiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

public class SearchActivityTest extends AppTest {

    /**
     * Banana's content contains "apple", so a search for "app" gives different rows in title,
     * content and both modes.
     */
    private DictionaryDatabase fruit() {
        return createDb("fruit.db", "Apple", "red fruit", "Banana", "yellow, tastes like apple",
                "Cherry", "small and red");
    }

    /** Job 6: keys by title, content or both, on typing, the search button and the keyboard. */
    @Test
    public void searchEntries() {
        SearchActivity search = openDb(fruit(), SearchActivity.class);
        ListView list = search.findViewById(android.R.id.list);
        // Besides the three given entries, the list has a fourth row, Start, and the rows are in
        // alphabetical order.
        assertEquals(Arrays.asList("Apple", "Banana", "Cherry", "Start"), rows(list));
        EditText input = search.findViewById(R.id.search_key);
        input.setText("app");
        // Typing alone does not filter at once: all four rows remain until the main looper has run
        // for 500 ms.
        assertEquals(4, rows(list).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Collections.singletonList("Apple"), rows(list));
        // In content mode only Banana matches "app", because Apple's content is "red fruit". Both
        // mode gives the union, Apple and Banana.
        search.findViewById(R.id.radio_button_content).performClick();
        assertEquals(Collections.singletonList("Banana"), rows(list));
        search.findViewById(R.id.radio_button_both).performClick();
        assertEquals(Arrays.asList("Apple", "Banana"), rows(list));
        // Recreating keeps the search text and the both mode, so the filtered rows stay the same.
        search = recreate(search);
        list = search.findViewById(android.R.id.list);
        input = search.findViewById(R.id.search_key);
        assertEquals(Arrays.asList("Apple", "Banana"), rows(list));

        search.findViewById(R.id.radio_button_title).performClick();
        input.setText("cher");
        // The keyboard's search action filters at once, with no idling.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Collections.singletonList("Cherry"), rows(list));
        input.setText("kiwi");
        search.findViewById(R.id.key_search_button).performClick();
        assertEquals(Collections.emptyList(), rows(list));
        // When no row matches, the empty view is shown instead of the list.
        assertEquals(View.VISIBLE, search.findViewById(android.R.id.empty).getVisibility());
    }

    /** Job 13: the context menu's View shows the entry in preview mode, without a menu. */
    @Test
    public void viewEntry() {
        SearchActivity search = openDb(fruit(), SearchActivity.class);
        // Choosing View on Cherry starts DisplayEntryActivity with the preview_mode extra. In that
        // mode the entry's toolbar has no search item.
        contextItem(search, R.id.view_item, "Cherry");
        DisplayEntryActivity shown = next(search, DisplayEntryActivity.class);
        assertTrue(shown.getIntent().hasExtra("com.melnovex.qusawiki.preview_mode"));
        WebView web = shown.findViewById(R.id.webview);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("small and red"));
        assertNull(((Toolbar) shown.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search_item));
    }

    /** Job 14: Delete asks first; Cancel keeps the entry, OK removes it, also after a rotation. */
    @Test
    public void deleteEntry() {
        DictionaryDatabase db = fruit();
        SearchActivity search = openDb(db, SearchActivity.class);
        ListView list = search.findViewById(android.R.id.list);
        contextItem(search, R.id.delete_menu_item, "Banana");
        // The confirmation dialog is a fragment, so pending transactions must run before its
        // buttons can be clicked.
        search.getSupportFragmentManager().executePendingTransactions();
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(db.hasDictKey("Banana"));

        contextItem(search, R.id.delete_menu_item, "Banana");
        search.getSupportFragmentManager().executePendingTransactions();
        // The screen is rotated while the dialog is open; OK on the restored dialog must still
        // delete the entry.
        search = recreate(search);
        list = search.findViewById(android.R.id.list);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(db.hasDictKey("Banana"));
        // The list refreshes right away, without Banana.
        assertEquals(Arrays.asList("Apple", "Cherry", "Start"), rows(list));
        assertEquals("Entry deleted", snackbarText(search));
    }

    /** Job 15: the settings' key button picks a key in SearchActivity's RETURN_KEY mode. */
    @Test
    public void pickKeyForCaller() {
        SearchActivity search = openDb(fruit(), SearchActivity.class);
        shadowOf(search).clickMenuItem(R.id.config_menu_item);
        ConfigActivity config = next(search, ConfigActivity.class);
        // The key field stays disabled until the root-node box is checked, as databaseSettings
        // shows, so the box is clicked before the key button.
        config.findViewById(R.id.checkbox_root_node).performClick();
        config.findViewById(R.id.key_search_button).performClick();
        SearchActivity picker = next(config, SearchActivity.class);
        clickRow(picker.findViewById(android.R.id.list), "Cherry");
        // In the picking mode started from settings, clicking a row finishes the picker instead of
        // showing the entry.
        assertTrue(picker.isFinishing());
        returnResult(config, picker);
        assertEquals("Cherry", ((EditText) config.findViewById(R.id.search_key)).getText().toString());
    }

    /**
     * Reads the current text of a TextView on the settings screen by its id.
     */
    private static String text(ConfigActivity config, int id) {
        return ((TextView) config.findViewById(id)).getText().toString();
    }

    /** Job 16: the database's settings are shown, and saved on Back and on Up. */
    @Test
    public void databaseSettings() throws Exception {
        DictionaryDatabase db = fruit();
        File css = new File(root, "dark.css");
        Files.write(css.toPath(), "body { color: white; }".getBytes());
        SearchActivity search = openDb(db, SearchActivity.class);
        shadowOf(search).clickMenuItem(R.id.config_menu_item);
        ConfigActivity config = next(search, ConfigActivity.class);
        assertEquals(db.getDbPath(), text(config, R.id.file_path));
        // The size is shown in whole kilobytes: length >> 10 drops the remainder, so 12288 bytes
        // and 12800 bytes both show "12 KB".
        assertEquals((new File(db.getDbPath()).length() >> 10) + " KB", text(config, R.id.file_size));
        // The count includes the Start entry, which makes four.
        assertEquals("4", text(config, R.id.entry_count));
        // Without a display name, the database's name is its file name.
        assertEquals("fruit.db", text(config, R.id.db_name));
        assertFalse(config.findViewById(R.id.search_key).isEnabled());

        ((EditText) config.findViewById(R.id.db_name)).setText("Fruit");
        config.findViewById(R.id.checkbox_root_node).performClick();
        ((EditText) config.findViewById(R.id.search_key)).setText("Apple");
        config.findViewById(R.id.css_search_button).performClick();
        FileChooserActivity chooser = next(config, FileChooserActivity.class);
        clickRow(chooser.findViewById(android.R.id.list), "dark.css");
        returnResult(config, chooser);
        // The Back key saves all four changes, with no separate save step.
        config.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Fruit", db.getDbName());
        assertEquals("true", db.getConfig("ROOTNODEENABLE"));
        assertEquals("Apple", db.getConfig("ROOTNODE"));
        assertEquals(css.getAbsolutePath(), db.getConfig("STYLESHEET"));

        shadowOf(search).clickMenuItem(R.id.config_menu_item);
        config = next(search, ConfigActivity.class);
        // Reopening the settings shows the stored stylesheet path.
        assertEquals(css.getAbsolutePath(), text(config, R.id.css_file_path));
        config.findViewById(R.id.css_default_button).performClick();
        config.getSupportFragmentManager().executePendingTransactions();
        // Confirming the reset shows "Default" and, once saved, leaves STYLESHEET empty.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Default", text(config, R.id.css_file_path));
        // Up also finishes the screen and saves the change.
        shadowOf(config).clickMenuItem(android.R.id.home);
        assertTrue(config.isFinishing());
        assertEquals("", db.getConfig("STYLESHEET"));
    }
}
