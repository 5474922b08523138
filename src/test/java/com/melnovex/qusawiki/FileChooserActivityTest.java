/*
 * Checks FileChooserActivity in both of its modes, reached the way users reach them. FILE mode
 * starts from the start screen's open button. It lists folders and files with hidden names left
 * out, enters folders by tapping rows and path buttons, goes back with the Back key, and cancels.
 * FOLDER mode starts from the new-database screen's search button. It lists only folders, creates
 * a folder once and refuses it a second time, and returns the current folder as its result.
 */
package com.melnovex.qusawiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

public class FileChooserActivityTest extends AppTest {

    /** Job 5, FILE mode: folders first, hidden files left out; enter, path buttons, Back, Cancel. */
    @Test
    public void browseFilesAndFolders() throws Exception {
        new File(root, "b_dir/inner").mkdirs();
        new File(root, "a_dir").mkdir();
        // ".hidden" starts with a dot and should not be listed.
        for (String name : new String[] {"Z.txt", "0file.txt", ".hidden"})
            Files.write(new File(root, name).toPath(), name.getBytes());
        QusaWiki start = startScreen();
        start.findViewById(R.id.open_file_button).performClick();
        FileChooserActivity chooser = next(start, FileChooserActivity.class);
        ListView list = chooser.findViewById(android.R.id.list);
        // Folders come first, then files, each group sorted by name.
        assertEquals(Arrays.asList("a_dir", "b_dir", "0file.txt", "Z.txt"), rows(list));

        clickRow(list, "b_dir");
        assertEquals(Collections.singletonList("inner"), rows(list));
        clickRow(list, "inner");
        assertEquals(Collections.emptyList(), rows(list));
        // An empty folder shows the empty view instead of rows.
        assertEquals(View.VISIBLE, chooser.findViewById(android.R.id.empty).getVisibility());
        LinearLayout path = chooser.findViewById(R.id.path_layout);
        assertEquals("Path:", ((TextView) path.getChildAt(0)).getText().toString());
        // The path bar holds a "Path:" label, a "/" button for the root, then one button per
        // folder with a trailing slash; the second to last is the parent of the folder shown.
        assertEquals("/", ((TextView) path.getChildAt(1)).getText().toString());
        View parentButton = path.getChildAt(path.getChildCount() - 2);
        assertEquals("b_dir/", ((TextView) parentButton).getText().toString());
        // Tapping b_dir/ lists that folder's contents.
        parentButton.performClick();
        assertEquals(Collections.singletonList("inner"), rows(list));

        chooser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back from b_dir returns to the root listing of four rows.
        assertEquals(4, rows(list).size());
        chooser.findViewById(R.id.cancel_button).performClick();
        assertTrue(chooser.isFinishing());
        // Cancel finishes with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
    }

    private void newFolder(FileChooserActivity chooser, String name) {
        chooser.findViewById(R.id.create_new_button).performClick();
        // Runs pending fragment work so the folder-name dialog exists before its field is read.
        chooser.getSupportFragmentManager().executePendingTransactions();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.folder_name)).setText(name);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** Job 5, FOLDER mode: only folders; a new folder is made once; choose returns the folder. */
    @Test
    public void chooseAndCreateFolder() throws Exception {
        new File(root, "docs").mkdir();
        Files.write(new File(root, "notes.txt").toPath(), "notes".getBytes());
        QusaWiki start = startScreen();
        start.findViewById(R.id.new_file_button).performClick();
        NewDatabaseActivity create = next(start, NewDatabaseActivity.class);
        create.findViewById(R.id.search_button).performClick();
        FileChooserActivity chooser = next(create, FileChooserActivity.class);
        ListView list = chooser.findViewById(android.R.id.list);
        // The file notes.txt is left out because only folders are listed in this mode.
        assertEquals(Collections.singletonList("docs"), rows(list));

        // The name is trimmed, so " fresh " creates "fresh", which then joins the list.
        newFolder(chooser, " fresh ");
        assertEquals("New folder created", snackbarText(chooser));
        assertEquals(Arrays.asList("docs", "fresh"), rows(list));
        newFolder(chooser, "fresh");
        // A second folder with the same name cannot be created.
        assertEquals("Could not create the folder", snackbarText(chooser));

        chooser.findViewById(R.id.choose_folder_button).performClick();
        // No folder was entered, so the root is returned.
        assertEquals(root.getAbsolutePath(), shadowOf(chooser).getResultIntent()
                .getStringExtra("com.melnovex.qusawiki.folder_name"));
    }
}
