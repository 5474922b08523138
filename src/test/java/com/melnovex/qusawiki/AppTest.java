package com.melnovex.qusawiki;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mounts external storage, grants the storage permission as a user would, makes databases with
 * the app's own DictionaryDatabase.createDatabase, and hands intents and results between screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected File root;
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    @Before
    public void mountStorage() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        root = Environment.getExternalStorageDirectory();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Lets a message still showing time out, after a test and once snackbarText has read it. The
     * Snackbar manager outlives the test, and a message queued behind one that never leaves is held
     * only weakly, so the garbage collector may drop it.
     */
    @After
    public void letMessagesTimeOut() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    /** A new database named after its file, holding the start entry and key/value pairs. */
    protected DictionaryDatabase createDb(String fileName, String... entries) {
        String path = DictionaryDatabase.createDatabase(root.getAbsolutePath(), fileName, fileName,
                "1.0", 1, "Start", "first");
        DictionaryDatabase db = new DictionaryDatabase(app);
        db.setDbPath(path);
        for (int i = 0; i < entries.length; i += 2)
            db.addEntry(new DictEntry(entries[i], entries[i + 1]));
        return db;
    }

    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    protected QusaWiki startScreen() {
        return start(QusaWiki.class, null);
    }

    /** Records the database as the most recent file, as QusaWiki does once it opened it. */
    protected void rememberAsRecent(DictionaryDatabase db) {
        app.getSharedPreferences("RecentDbFiles", 0).edit().putString("File1", db.getDbPath()).commit();
    }

    /** Opens the database as the start screen's Go button does, and returns the started screen. */
    protected <T extends Activity> T openDb(DictionaryDatabase db, Class<T> screen) {
        rememberAsRecent(db);
        QusaWiki start = startScreen();
        start.findViewById(R.id.go_button).performClick();
        return next(start, screen);
    }

    /** Starts the activity that the given one started last, with its intent. */
    protected <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(screen, intent);
    }

    /** Hands a finished screen's result back to the screen that started it, and resumes that. */
    protected void returnResult(Activity to, Activity from) {
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(),
                shadowOf(from).getResultIntent());
        resume(to);
    }

    /** Destroys the screen and makes it again from its saved state, as a rotation does. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T recreate(T activity) {
        ActivityController<T> controller = (ActivityController<T>) controllers.remove(activity).recreate();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    protected void resume(Activity activity) {
        controllers.get(activity).pause().resume();
    }

    protected static List<String> rows(ListView list) {
        ShadowLooper.idleMainLooper();
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            texts.add(((TextView) adapter.getView(i, null, list)).getText().toString());
        return texts;
    }

    protected static void clickRow(ListView list, String text) {
        int position = rows(list).indexOf(text);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Chooses an item of the row's context menu, as a long press and a tap would. */
    protected static void contextItem(Activity activity, int itemId, String rowText) {
        ListView list = activity.findViewById(android.R.id.list);
        int position = rows(list).indexOf(rowText);
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
                list.getAdapter().getView(position, null, list), position, position);
        activity.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    protected static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The text of the Snackbar shown last in the activity, or null; the message then times out. */
    protected String snackbarText(Activity activity) {
        ShadowLooper.idleMainLooper();
        String text = null;
        ArrayDeque<View> views = new ArrayDeque<>();
        views.add(activity.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View v = views.poll();
            if (v instanceof Snackbar.SnackbarLayout)
                text = ((TextView) v.findViewById(com.google.android.material.R.id.snackbar_text))
                        .getText().toString();
            else if (v instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                    views.add(((ViewGroup) v).getChildAt(i));
        }
        letMessagesTimeOut();
        return text;
    }
}
