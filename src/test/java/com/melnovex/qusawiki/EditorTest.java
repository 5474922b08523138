/*
 * Runs the Editor from the search screen and checks its four tasks: adding through the floating
 * button, editing through the row's context menu, linking terms, and wrapping a selection in
 * colour markup picked on the wheel. Helpers type into the two fields, read the text back, and
 * send raw touch events to the colour wheel. The last test builds ColorPickerDialog alone to check
 * which touch sequences pick a colour.
 */
package com.melnovex.qusawiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class EditorTest extends AppTest {

    /**
     * Setting the text leaves no selection.
     */
    private static void type(Editor editor, String key, String text) {
        ((EditText) editor.findViewById(R.id.key_input)).setText(key);
        ((EditText) editor.findViewById(R.id.value_input)).setText(text);
    }

    private static String text(Editor editor) {
        return ((EditText) editor.findViewById(R.id.value_input)).getText().toString();
    }

    private Editor newEntry(SearchActivity search) {
        search.findViewById(R.id.fab).performClick();
        return next(search, Editor.class);
    }

    /** Job 9: the floating button adds an entry; an empty or existing key is refused. */
    @Test
    public void addEntry() {
        DictionaryDatabase db = createDb("add.db");
        SearchActivity search = openDb(db, SearchActivity.class);
        Editor editor = newEntry(search);
        type(editor, "Fresh", "new text");
        // clickMenuItem goes through onOptionsItemSelected as a menu tap would.
        shadowOf(editor).clickMenuItem(R.id.save_item);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("new text", db.getValue("Fresh"));
        // Resuming reloads the search list from the database.
        resume(search);
        assertTrue(rows(search.findViewById(android.R.id.list)).contains("Fresh"));

        editor = newEntry(search);
        // A key of one space trims to empty.
        type(editor, " ", "other");
        shadowOf(editor).clickMenuItem(R.id.save_item);
        assertEquals("Key must not be empty!", snackbarText(editor));
        type(editor, "Fresh", "other");
        shadowOf(editor).clickMenuItem(R.id.save_item);
        assertEquals("An entry with this key exists already!", snackbarText(editor));
        // A refused save keeps the screen open and the stored text unchanged.
        assertFalse(editor.isFinishing());
        assertEquals("new text", db.getValue("Fresh"));
    }

    /** Job 10: Edit changes the text and the key. */
    @Test
    public void editEntry() {
        DictionaryDatabase db = createDb("edit.db", "Apple", "red");
        SearchActivity search = openDb(db, SearchActivity.class);
        // Edit from the row's context menu opens the Editor with the stored text.
        contextItem(search, R.id.edit_item, "Apple");
        Editor editor = next(search, Editor.class);
        assertEquals("red", text(editor));
        type(editor, "Pear", "green");
        shadowOf(editor).clickMenuItem(R.id.save_item);
        assertFalse(db.hasDictKey("Apple"));
        assertEquals("green", db.getValue("Pear"));
    }

    /** Job 11: Link terms links the other entries' keys that the text mentions. */
    @Test
    public void linkTerms() {
        SearchActivity search = openDb(createDb("pets.db", "Cat", "meow", "Dog", "woof"), SearchActivity.class);
        Editor editor = newEntry(search);
        type(editor, "Pets", "a dog and a cat");
        shadowOf(editor).clickMenuItem(R.id.link_terms_item);
        assertEquals("a [dog|Dog] and a [cat|Cat]", text(editor));
    }

    private static void touch(View view, int action, float x, float y) {
        // The arguments are down time, event time, action, x, y and meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    private static View wheel(Dialog dialog) {
        // The wheel is the first child of the dialog's content view.
        return ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Job 12: a colour picked on the wheel wraps the selection in colour markup. */
    @Test
    public void insertColour() {
        Editor editor = newEntry(openDb(createDb("colour.db"), SearchActivity.class));
        type(editor, "Colours", "a red b");
        ((EditText) editor.findViewById(R.id.value_input)).setSelection(2, 5);
        shadowOf(editor).clickMenuItem(R.id.color_item);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The wheel's centre is at (300, 300). The first tap lands on the ring 270 pixels to the
        // right, where red lies, and the tap in the centre confirms it and closes the dialog.
        tap(wheel(dialog), 570, 300);
        tap(wheel(dialog), 300, 300);
        assertEquals("a @@color: #FF0000;red@@ b", text(editor));
        assertFalse(dialog.isShowing());
    }

    /** The ring blends neighbouring hues; only a tap that starts and ends in the centre picks. */
    @Test
    public void colourWheelPicksOnlyCentreTaps() {
        List<Integer> picked = new ArrayList<>();
        ColorPickerDialog dialog = new ColorPickerDialog(app, picked::add, Color.BLACK);
        dialog.create();
        View wheel = wheel(dialog);
        // A press on the ring that is released in the centre does not pick, though it does set the
        // hue the later centre tap returns.
        touch(wheel, MotionEvent.ACTION_DOWN, 300, 570);
        touch(wheel, MotionEvent.ACTION_UP, 300, 300);
        // A press in the centre that moves out and is released outside does not pick either.
        touch(wheel, MotionEvent.ACTION_DOWN, 300, 300);
        touch(wheel, MotionEvent.ACTION_MOVE, 300, 570);
        touch(wheel, MotionEvent.ACTION_UP, 300, 570);
        assertTrue(picked.isEmpty());
        tap(wheel, 300, 300);
        // Straight below the centre lies half-way between magenta and blue.
        assertEquals(Integer.valueOf(0xFF7F00FF), picked.get(0));
    }
}
