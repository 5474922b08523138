/*
 * Edits one entry's key and text and writes it to the database. onCreate reads the starting key
 * and mode from the intent, fills the key field, and in EDIT mode loads the stored text. The menu
 * then drives saving, term linking and colour insertion against the two input fields. Saving
 * checks the trimmed key and, in NEW mode, refuses a key that is already stored. EDIT passes the
 * original key so the database can rename the entry. Errors appear as Snackbars and keep the
 * screen open.
 */
package com.melnovex.qusawiki;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

/**
 * Writes a new entry (NEW) or changes an existing one and possibly its key (EDIT). Save finishes
 * with RESULT_OK; Up leaves without saving.
 */
public final class Editor extends AppCompatActivity {

    /**
     * Passed between screens as name strings and parsed with valueOf.
     */
    public enum EditMode {
        NEW, EDIT
    }

    private View coordinatorView;
    private EditText keyInput;
    private EditText valueInput;
    private EditMode editMode;
    /**
     * Key the screen was opened with; in EDIT it identifies the row to update even after the key
     * field is changed.
     */
    private String originalKey;
    private DictionaryDatabase database;

    private void showMessage(final int resId) {
        Snackbar.make(coordinatorView, resId, Snackbar.LENGTH_SHORT).show();
    }

    private void saveEntry() {
        // Only the key is trimmed, so " " counts as empty, while spaces around the text are kept.
        final String key = keyInput.getText().toString().trim();
        final String value = valueInput.getText().toString();
        if (key.isEmpty()) {
            showMessage(R.string.key_empty);
            return;
        }
        if (editMode == EditMode.NEW) {
            // hasDictKey compares exactly, so "apple" is not refused when "Apple" exists.
            if (database.hasDictKey(key)) {
                showMessage(R.string.key_exists);
                return;
            }
            database.addEntry(new DictEntry(key, value));
        } else {
            // Renames the entry when the key was changed.
            database.updateEntry(originalKey, new DictEntry(key, value));
        }
        // The result is set before finish so the calling screen receives RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    private void linkTerms() {
        // Example: with keys Cat and Dog, "a dog and a cat" becomes "a [dog|Dog] and a [cat|Cat]";
        // a null result leaves the text as it is.
        final String linked = new TermLinker(this).linkTerms(keyInput.getText().toString().trim(),
                valueInput.getText().toString());
        if (linked != null)
            valueInput.setText(linked);
    }

    /**
     * Wraps the selection in the colour markup that WikiParser reads.
     */
    private void insertColor(final int color) {
        // Selection ends may be reversed, or negative with no selection; min, max and the clamp to
        // 0 give an ordered range, and equal ends insert empty markup at the cursor.
        final int start = Math.max(0, Math.min(valueInput.getSelectionStart(), valueInput.getSelectionEnd()));
        final int end = Math.max(0, Math.max(valueInput.getSelectionStart(), valueInput.getSelectionEnd()));
        final String selection = valueInput.getText().subSequence(start, end).toString();
        // The mask drops alpha: 0xFFFF0000 with "red" selected gives "@@color: #FF0000;red@@".
        valueInput.getText().replace(start, end,
                String.format("@@color: #%06X;%s@@", color & 0xFFFFFF, selection));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editor);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        coordinatorView = findViewById(R.id.myCoordinatorLayout);
        keyInput = findViewById(R.id.key_input);
        valueInput = findViewById(R.id.value_input);
        database = new DictionaryDatabase(this);
        originalKey = getIntent().getStringExtra("com.melnovex.qusawiki.key");
        // Callers must pass the mode as an EditMode name; valueOf throws on a missing or unknown
        // one.
        editMode = EditMode.valueOf(getIntent().getStringExtra("com.melnovex.qusawiki.edit_mode"));
        // In NEW mode this fills in a proposed key, such as the target of a missing link.
        keyInput.setText(originalKey);
        if (editMode == EditMode.EDIT) {
            // If no entry is found, the text field stays empty.
            final DictEntry entry = database.getEntry(originalKey);
            if (entry != null)
                valueInput.setText(entry.getValue());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.editor_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        case R.id.save_item:
            saveEntry();
            return true;
        case R.id.link_terms_item:
            linkTerms();
            return true;
        case R.id.color_item:
            // The dialog starts at black and calls insertColor with the chosen colour.
            new ColorPickerDialog(this, this::insertColor, Color.BLACK).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
