package com.melnovex.qusawiki;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.snackbar.Snackbar;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/**
 * Mounts external storage, grants the storage permission as a user would, and makes databases
 * with the app's own DictionaryDatabase.createDatabase.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected File root;

    @Before
    public void mountStorage() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        root = Environment.getExternalStorageDirectory();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A new database named after its file, holding key/value pairs. */
    protected DictionaryDatabase createDb(String fileName, String... entries) {
        String path = DictionaryDatabase.createDatabase(root.getAbsolutePath(), fileName, fileName,
                "1.0", 1, "Start", "first");
        DictionaryDatabase db = new DictionaryDatabase(app);
        db.setDbPath(path);
        for (int i = 0; i < entries.length; i += 2)
            db.addEntry(new DictEntry(entries[i], entries[i + 1]));
        return db;
    }

    /** Opens the database as the start screen's Go button does, and returns the started screen. */
    protected <T extends Activity> T openDb(DictionaryDatabase db, Class<T> screen) {
        app.getSharedPreferences("RecentDbFiles", 0).edit().putString("File1", db.getDbPath()).commit();
        QusaWiki start = Robolectric.buildActivity(QusaWiki.class).setup().get();
        start.findViewById(R.id.go_button).performClick();
        return next(start, screen);
    }

    /** Starts the activity that the given one started last, with its intent. */
    protected <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The text of the Snackbar shown last, or null. */
    protected static String snackbarText(View anyView) {
        ShadowLooper.idleMainLooper();
        View root = anyView.getRootView();
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>();
        views.add(root);
        while (!views.isEmpty()) {
            View v = views.poll();
            if (v instanceof Snackbar.SnackbarLayout)
                return ((android.widget.TextView) v.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
            if (v instanceof android.view.ViewGroup)
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                    views.add(((android.view.ViewGroup) v).getChildAt(i));
        }
        return null;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
