/*
 * Robolectric tests drive the start screen and the screens it leads to: launching, opening through
 * the chooser, recent files, the storage permission, creating a database, preferences and the help
 * menus. Each test first sets up its data as files under root, databases from createDb and entries
 * in the RecentDbFiles preferences. It then clicks views and menu items and hands each started
 * screen's result back to its caller. Finally it asserts on snackbar text, the next started
 * activity, database config and stored preferences. app, root and the screen helpers come from
 * AppTest. Order matters in several tests: a preference click or a deleted file only shows in the
 * clicks that follow it.
 */
package com.melnovex.qusawiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

public class QusaWikiTest extends AppTest {

    /** Job 1: the launcher activity named in the manifest shows the start screen. */
    @Test
    public void launcherShowsStartScreen() throws Exception {
        // The launcher is resolved through the package manager, so the test follows the manifest.
        // The cast on the next line fails if the launcher is any activity other than QusaWiki.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        QusaWiki activity = (QusaWiki) start(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch);
        String title = activity.getTitle().toString();
        String open = ((Button) activity.findViewById(R.id.open_file_button)).getText().toString();
        String create = ((Button) activity.findViewById(R.id.new_file_button)).getText().toString();
        String go = ((Button) activity.findViewById(R.id.go_button)).getText().toString();
        Spinner recent = activity.findViewById(R.id.recent_spinner);
        // The printed summary is for whoever reads the test output; no assertion depends on it.
        System.out.println("Start screen: title \"" + title + "\", buttons [" + open + "] [" + create
                + "] [" + go + "], recent files: " + recent.getCount());
        assertEquals("QusaWiki v1.0", title);
        assertEquals(Arrays.asList("Open", "New", "Go"), Arrays.asList(open, create, go));
        // The page for title "t" and source "x" must carry a style rule for a.newlink, the class
        // WikiParser puts on links to keys it does not know.
        assertTrue(new WikiParser().toHtml("t", "x", "", null).contains("a.newlink"));
    }

    /**
     * Clicks Open, takes the FileChooserActivity that click started, clicks the row named fileName
     * and returns the chooser's result to start. It returns start so the caller can check what the
     * start screen did next.
     */
    private Activity openThroughChooser(QusaWiki start, String fileName) {
        start.findViewById(R.id.open_file_button).performClick();
        FileChooserActivity chooser = next(start, FileChooserActivity.class);
        clickRow(chooser.findViewById(android.R.id.list), fileName);
        returnResult(start, chooser);
        return start;
    }

    /** Job 2: Open, through the file chooser, refuses a non-database and opens a database. */
    @Test
    public void openDatabaseFile() throws Exception {
        // A file the chooser lists but that is not SQLite, so Open must refuse it.
        Files.write(new File(root, "junk.txt").toPath(), "not a database".getBytes());
        DictionaryDatabase db = createDb("wiki.db", "Home", "home page");
        // The APPVERSION and DBVERSION rows are deleted here so that the asserts after the open
        // prove the open writes them back as "1.0" and "1".
        SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getDbPath(), null, 0);
        sql.delete("config", "key=? or key=?", new String[] {"APPVERSION", "DBVERSION"});
        sql.close();
        QusaWiki start = startScreen();

        openThroughChooser(start, "junk.txt");
        assertEquals("Not a valid DB file!", snackbarText(start));
        // A refused file starts no activity at all.
        assertNull(shadowOf(start).getNextStartedActivity());

        openThroughChooser(start, "wiki.db");
        // With no root node configured, an open lands on the search list.
        next(start, SearchActivity.class);
        assertEquals("1.0", db.getConfig("APPVERSION"));
        assertEquals("1", db.getConfig("DBVERSION"));
        SharedPreferences recent = app.getSharedPreferences("RecentDbFiles", 0);
        // The opened path is stored as File1, the most recent slot.
        assertEquals(db.getDbPath(), recent.getString("File1", ""));

        // With ROOTNODEENABLE "true" and ROOTNODE "Home", the same open goes straight to
        // DisplayEntryActivity and passes "Home" as the key extra.
        db.setConfig("ROOTNODEENABLE", "true");
        db.setConfig("ROOTNODE", "Home");
        openThroughChooser(start, "wiki.db");
        DisplayEntryActivity shown = next(start, DisplayEntryActivity.class);
        assertEquals("Home", shown.getIntent().getStringExtra("com.melnovex.qusawiki.key"));
    }

    /** Job 3: the spinner lists recent files, most recent first; a choice or Go reopens one. */
    @Test
    public void reopenRecentDatabase() {
        // With no recent files stored, Go has nothing to open and only shows a snackbar.
        QusaWiki empty = startScreen();
        empty.findViewById(R.id.go_button).performClick();
        assertEquals("No database selected", snackbarText(empty));

        DictionaryDatabase first = createDb("first.db");
        DictionaryDatabase second = createDb("second.db");
        SharedPreferences recent = app.getSharedPreferences("RecentDbFiles", 0);
        // File1 is the newest slot, so seeding second then first must list second.db above
        // first.db. The spinner shows file names, not full paths.
        recent.edit().putString("File1", second.getDbPath()).putString("File2", first.getDbPath()).commit();
        QusaWiki start = startScreen();
        Spinner spinner = start.findViewById(R.id.recent_spinner);
        assertEquals(Arrays.asList("second.db", "first.db"),
                Arrays.asList(spinner.getItemAtPosition(0), spinner.getItemAtPosition(1)));
        // Idling lets the layout pass run before the selection is made, so the real spinner can
        // report the choice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The real spinner reports the choice once, after layout, as on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Choosing position 1 (first.db) opens it and moves it to File1, which pushes second.db
        // down to File2.
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        next(start, SearchActivity.class);
        assertEquals(first.getDbPath(), recent.getString("File1", ""));
        assertEquals(second.getDbPath(), recent.getString("File2", ""));

        // A fresh start screen's Go opens the top recent file, which after the reorder is
        // first.db, so File1 is unchanged.
        QusaWiki again = startScreen();
        again.findViewById(R.id.go_button).performClick();
        next(again, SearchActivity.class);
        assertEquals(first.getDbPath(), recent.getString("File1", ""));

        // Once no recent file can be read any more, Go has nothing to open.
        new File(first.getDbPath()).delete();
        new File(second.getDbPath()).delete();
        // The assertion below holds only if the start screen drops files that no longer exist when
        // it resumes.
        resume(again);
        again.findViewById(R.id.go_button).performClick();
        assertEquals("No database selected", snackbarText(again));
    }

    /**
     * Without the storage permission, an open waits for the user's answer to the request, and the
     * new-database screen shows the storage root once it is granted, also after a rotation.
     */
    @Test
    public void openWaitsForStoragePermission() {
        DictionaryDatabase db = createDb("perm.db");
        // Storing perm.db as a recent file gives Go something to open.
        rememberAsRecent(db);
        // With the permission denied, Go starts the system permission request instead of
        // SearchActivity.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        QusaWiki start = startScreen();
        start.findViewById(R.id.go_button).performClick();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(start).getNextStartedActivity().getAction());
        // The shadow grant comes before the callback, so a permission check made during the
        // callback agrees with the granted result passed in.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivering the user's answer lets the pending open continue to SearchActivity.
        start.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        next(start, SearchActivity.class);

        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The screen is recreated while the permission is still denied, so the grant must reach
        // the new instance. That instance then shows the storage root as its path.
        NewDatabaseActivity create = recreate(start(NewDatabaseActivity.class, null));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        create.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(root.getAbsolutePath(), ((TextView) create.findViewById(R.id.file_path)).getText().toString());
    }

    /**
     * Clicks New and fills both name fields, but does not press OK. Callers can then pick a folder
     * or check the error cases first.
     */
    private NewDatabaseActivity newDatabase(QusaWiki start, String fileName, String displayName) {
        start.findViewById(R.id.new_file_button).performClick();
        NewDatabaseActivity create = next(start, NewDatabaseActivity.class);
        ((EditText) create.findViewById(R.id.db_file_name)).setText(fileName);
        ((EditText) create.findViewById(R.id.db_display_name)).setText(displayName);
        return create;
    }

    /** Job 4: New makes a database in a folder picked through the chooser, and opens it. */
    @Test
    public void createDatabase() {
        // A subfolder of root for the chooser to pick.
        File folder = new File(root, "wikis");
        folder.mkdir();
        QusaWiki start = startScreen();
        // The empty file name is kept for the first OK, to see it refused.
        NewDatabaseActivity create = newDatabase(start, "", "My Wiki");
        create.findViewById(R.id.search_button).performClick();
        FileChooserActivity chooser = next(create, FileChooserActivity.class);
        clickRow(chooser.findViewById(android.R.id.list), "wikis");
        // After the wikis row is clicked, Choose folder returns that folder, as the file_path
        // assertion below requires.
        chooser.findViewById(R.id.choose_folder_button).performClick();
        returnResult(create, chooser);
        assertEquals(folder.getAbsolutePath(),
                ((TextView) create.findViewById(R.id.file_path)).getText().toString());
        create.findViewById(R.id.ok_button).performClick();
        // The empty name is refused with a snackbar and nothing is returned to the start screen.
        assertEquals("Filename must not be empty!", snackbarText(create));

        ((EditText) create.findViewById(R.id.db_file_name)).setText("new.db");
        create.findViewById(R.id.ok_button).performClick();
        // With a name, OK returns to the start screen, which opens the new database in
        // SearchActivity.
        returnResult(start, create);
        next(start, SearchActivity.class);
        // A new DictionaryDatabase reports the database just opened, which is how the path and
        // display name are checked.
        DictionaryDatabase db = new DictionaryDatabase(app);
        assertEquals(new File(folder, "new.db").getAbsolutePath(), db.getDbPath());
        assertEquals("My Wiki", db.getDbName());
        // A new database is seeded with the StartHere.txt asset as its "Start Here" entry.
        assertEquals(EntryLoader.readAsset(app, "StartHere.txt"), db.getValue("Start Here"));

        // A fresh screen's folder is the storage root, as the permission test shows, so other.db
        // is made in root. With no display name given, the file name becomes the display name.
        create = newDatabase(start, "other.db", "");
        create.findViewById(R.id.ok_button).performClick();
        assertEquals("Display name will default to filename", snackbarText(create));
        assertEquals("other.db", DictionaryDatabase.readDbName(new File(root, "other.db").getPath()));
        // Creating other.db a second time fails; the screen stays open so the user can change the
        // name.
        create = newDatabase(start, "other.db", "Other");
        create.findViewById(R.id.ok_button).performClick();
        assertEquals("Could not create new database!", snackbarText(create));
        assertFalse(create.isFinishing());
    }

    /** Job 17: Settings shows both preferences; they close the start screen and zoom entries. */
    @Test
    public void preferences() {
        DictionaryDatabase db = createDb("p.db", "Home", "home page");
        rememberAsRecent(db);
        QusaWiki start = startScreen();
        // The settings menu item opens the fragment-based preferences screen.
        shadowOf(start).clickMenuItem(R.id.settings_item);
        PrefsFragActivity prefs = next(start, PrefsFragActivity.class);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) prefs
                .getSupportFragmentManager().findFragmentById(R.id.content_frame);
        CheckBoxPreference close = fragment.findPreference("close_app_on_wiki_close");
        CheckBoxPreference zoom = fragment.findPreference("show_built_in_zoom");
        // One click each turns zoom on and close-on-exit off, as the asserts below show. So close
        // starts checked and zoom starts unchecked.
        close.performClick();
        zoom.performClick();

        start.findViewById(R.id.go_button).performClick();
        SearchActivity search = next(start, SearchActivity.class);
        // Back from the list returns to the start screen, which stays open while close is off.
        search.onBackPressed();
        returnResult(start, search);
        assertFalse(start.isFinishing());

        clickRow(search.findViewById(android.R.id.list), "Home");
        WebView web = next(search, DisplayEntryActivity.class).findViewById(R.id.webview);
        assertTrue(web.getSettings().getBuiltInZoomControls());

        // The older android.preference screen reads the same stored value, so zoom shows as
        // checked there too.
        PrefsActivity older = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        assertTrue(((android.preference.CheckBoxPreference) older.findPreference("show_built_in_zoom")).isChecked());

        // A second click turns close back on, so leaving the list now finishes the start screen.
        close.performClick();
        start.findViewById(R.id.go_button).performClick();
        search = next(start, SearchActivity.class);
        search.onBackPressed();
        returnResult(start, search);
        assertTrue(start.isFinishing());
    }

    /** Job 18: each screen's Help shows its asset; Change log and About from the start screen. */
    @Test
    public void helpChangeLogAndAbout() {
        // A recent database is on record before any of the screens below are built.
        rememberAsRecent(createDb("h.db"));
        // The extras choose FileChooserActivity's folder mode and SearchActivity's SHOW_ENTRY
        // mode. The chooser's help asset differs between its two modes.
        Intent folderMode = new Intent().putExtra("com.melnovex.util.mode", "FOLDER");
        Intent searchMode = new Intent().putExtra("com.melnovex.qusawiki.result_mode", "SHOW_ENTRY");
        // Each row holds a screen class, its starting intent (null for none) and the asset its
        // Help must show.
        Object[][] screens = {
            {QusaWiki.class, null, "HelpMain.txt"},
            {SearchActivity.class, searchMode, "HelpSearch.txt"},
            {NewDatabaseActivity.class, null, "HelpNewDatabase.txt"},
            {ConfigActivity.class, null, "HelpConfig.txt"},
            {PrefsFragActivity.class, null, "HelpPrefs.txt"},
            {PrefsActivity.class, null, "HelpPrefs.txt"},
            {FileChooserActivity.class, null, "HelpFileChooser.txt"},
            {FileChooserActivity.class, folderMode, "HelpFolderChooser.txt"},
        };
        for (Object[] screen : screens) {
            Activity activity = Robolectric.buildActivity(((Class<?>) screen[0]).asSubclass(Activity.class),
                    (Intent) screen[1]).setup().get();
            shadowOf(activity).clickMenuItem(R.id.help_menu_item);
            // Help starts an activity whose value extra carries the asset's full text.
            Intent help = shadowOf(activity).getNextStartedActivity();
            assertEquals(EntryLoader.readAsset(app, (String) screen[2]),
                    help.getStringExtra("com.melnovex.qusawiki.value"));
        }

        QusaWiki start = startScreen();
        shadowOf(start).clickMenuItem(R.id.change_log_item);
        DisplayEntryActivity log = next(start, DisplayEntryActivity.class);
        assertEquals("Change log", log.getTitle().toString());
        WebView web = log.findViewById(R.id.webview);
        // The change log page is loaded as data, and it must include the "First version" entry.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("First version"));

        shadowOf(start).clickMenuItem(R.id.about_item);
        // The About dialog is shown through the fragment manager, so pending transactions must run
        // before getLatestDialog can find it.
        start.getSupportFragmentManager().executePendingTransactions();
        Dialog about = ShadowDialog.getLatestDialog();
        // The dialog's version matches the "1.0" in the start screen's title.
        assertEquals("1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
    }
}
