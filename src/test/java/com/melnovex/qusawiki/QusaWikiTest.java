package com.melnovex.qusawiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

public class QusaWikiTest extends AppTest {

    /** Job 1: the launcher activity named in the manifest shows the start screen. */
    @Test
    public void startScreen() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        QusaWiki activity = (QusaWiki) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(QusaWiki.class), launch)
                .setup().get();
        String title = activity.getTitle().toString();
        String open = ((Button) activity.findViewById(R.id.open_file_button)).getText().toString();
        String create = ((Button) activity.findViewById(R.id.new_file_button)).getText().toString();
        String go = ((Button) activity.findViewById(R.id.go_button)).getText().toString();
        Spinner recent = activity.findViewById(R.id.recent_spinner);
        System.out.println("Start screen: title \"" + title + "\", buttons [" + open + "] [" + create
                + "] [" + go + "], recent files: " + recent.getCount());
        assertEquals("QusaWiki v1.0", title);
        assertEquals("Open", open);
        assertEquals("New", create);
        assertEquals("Go", go);
        assertTrue(new WikiParser().toHtml("t", "x", "", null).contains("a.newlink"));
    }
}
