/*
 * Settings screen that fills its widgets from a DictionaryDatabase in onCreate, lets the user edit
 * them, and writes them back through saveConfig when leaving by the back key or the up button. A
 * root key can be picked by launching SearchActivity with request code 0. A stylesheet can be
 * picked by launching FileChooserActivity with request code 1, and onActivityResult dispatches on
 * those codes. The stylesheetPath and rootNodeEnabled fields hold state that no editable widget
 * keeps. The nested dialog calls back into resetStylesheet on its host activity.
 */
package com.melnovex.qusawiki;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

public final class ConfigActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText dbNameInput;
    private EditText searchKeyInput;
    /**
     * An empty string stands for the default stylesheet. It is set from the stored value in
     * onCreate, from a file chooser result, or cleared by resetStylesheet, and saveConfig stores
     * it as it is.
     */
    private String stylesheetPath = "";
    private DictionaryDatabase configStore;
    /**
     * Mirrors the checkbox state and decides whether the key input and its search button are
     * enabled.
     */
    private boolean rootNodeEnabled = false;
    private CheckBox rootNodeCheckBox;
    private ImageButton keySearchButton;
    private TextView stylesheetPathView;

    /**
     * The key field and its search button are always switched together, so a key can only be typed
     * or picked while the root node option is on.
     */
    private void setSearchEnabled(boolean enabled){
        searchKeyInput.setEnabled(enabled);
        keySearchButton.setEnabled(enabled);
    }

    /**
     * Persists four keys. The flag is read from the checkbox rather than from rootNodeEnabled and
     * is stored as the text "true" or "false", which onCreate parses back. The root key is saved
     * even when the option is off. RESULT_OK tells the launching activity that settings were
     * written.
     */
    private void saveConfig(){
        configStore.setConfig("DBNAME", dbNameInput.getText().toString());
        configStore.setConfig("ROOTNODEENABLE", Boolean.toString(rootNodeCheckBox.isChecked()));
        configStore.setConfig("ROOTNODE", searchKeyInput.getText().toString());
        configStore.setConfig("STYLESHEET", stylesheetPath);
        setResult(Activity.RESULT_OK);
    }

    /**
     * Only the field and the label change here; nothing is persisted until saveConfig runs.
     */
    private void resetStylesheet(){
        stylesheetPath = "";
        stylesheetPathView.setText(getString(R.string.description_default));
    }

    /**
     * Processes the results of the different subactivities
     * @param requestCode the request-code
     * @param resultCode the result-code
     * @param intent the result's intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        String extra;

        // Any result other than RESULT_OK is ignored, so a cancelled pick leaves the current
        // values untouched.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                /** requestCode 0: a key was picked in the search activity (RETURN_KEY mode)
                 * after the key search button was pressed in config. */
                extra = intent.getStringExtra("com.melnovex.qusawiki.key");
                if (searchKeyInput != null) {
                    searchKeyInput.setText(extra);
                }
            } else if (requestCode == 1) {
                /** requestCode 1: a CSS file name was selected with the file chooser. */
                stylesheetPath = intent.getStringExtra("com.melnovex.qusawiki.file_name");
                // The chosen name is shown at once, but it reaches the database only through a
                // later saveConfig.
                stylesheetPathView.setText(stylesheetPath);
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }


    @Override
    public void onClick(View view) {
        // The dialog and checkbox cases leave intent null, so the startActivityForResult call
        // below runs only for the two picker buttons.
        int requestCode = 0;
        Intent intent = null;

        switch (view.getId()) {
            case R.id.key_search_button:
                /* pick key from  defined db: SearchActivity, chooser mode */
                intent = new Intent(this, SearchActivity.class);
                intent.putExtra("com.melnovex.qusawiki.result_mode", SearchActivity.SearchResultMode.RETURN_KEY.name());
                String currentKey = searchKeyInput.getText().toString();
                // A blank field sends no initial search extra, so SearchActivity starts without a
                // prefilled query.
                if (currentKey.length() > 0){
                    intent.putExtra("com.melnovex.qusawiki.initial_search", currentKey);
                }
                requestCode = 0;
                break;

            case R.id.css_search_button:
                /* choose css stylesheet with FileChooserActivity in file mode */
                intent = new Intent(this, FileChooserActivity.class);
                intent.putExtra("com.melnovex.util.mode", FileChooserActivity.ChooserMode.FILE.toString());
                requestCode = 1;
                break;
            case R.id.css_default_button:
                /* ask whether to go back to the default stylesheet */
                DefaultStylesheetDialog.newInstance().show(getSupportFragmentManager(), "default");
                break;

            case R.id.checkbox_root_node:
                /* checkbox was clicked */
                rootNodeEnabled = ((CheckBox)view).isChecked();
                setSearchEnabled(rootNodeEnabled);
                break;
        }
        if (intent != null) {
            startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Initial setup of the config activity.
     * Sets content view, toolbar and text-views with config
     * provided from the database object.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String configValue;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null){
            setSupportActionBar(toolbar);
        }
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null){
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        dbNameInput = findViewById(R.id.db_name);
        searchKeyInput = findViewById(R.id.search_key);

        rootNodeCheckBox = findViewById(R.id.checkbox_root_node);
        rootNodeCheckBox.setOnClickListener(this);
        keySearchButton = findViewById(R.id.key_search_button);
        keySearchButton.setOnClickListener(this);
        findViewById(R.id.css_search_button).setOnClickListener(this);
        findViewById(R.id.css_default_button).setOnClickListener(this);

        /* Restore preferences  from db */
        configStore = new DictionaryDatabase(this);
        // Each value is applied only if its key exists and its value is non-null; otherwise the
        // widget keeps the state from the layout.
        if (configStore.hasConfigKey("DBNAME")) {
            configValue = configStore.getConfig("DBNAME");
            if (configValue != null) {
                dbNameInput.setText(configValue);
            }
        }
        if (configStore.hasConfigKey("ROOTNODEENABLE")) {
            configValue = configStore.getConfig("ROOTNODEENABLE");
            if (configValue != null) {
                rootNodeEnabled = Boolean.parseBoolean(configValue);
                rootNodeCheckBox.setChecked(rootNodeEnabled);
            }
        }
        // Runs whether or not a flag was stored, so with no stored flag the key widgets start
        // disabled, matching the unchecked default.
        setSearchEnabled(rootNodeEnabled);
        if (configStore.hasConfigKey("ROOTNODE")) {
            configValue = configStore.getConfig("ROOTNODE");
            if (configValue != null) {
                searchKeyInput.setText(configValue);
            }
        }
        String dbfile = configStore.getDbPath();
        TextView textView = findViewById(R.id.file_path);
        textView.setText(dbfile);
        // Keeps the long database path on a single line instead of wrapping it.
        textView.setHorizontallyScrolling(true);
        textView.setSelected(true);

        // There is no hasConfigKey check here. A missing or empty value shows the default label
        // but leaves stylesheetPath as "", so saving keeps the default.
        configValue = configStore.getConfig("STYLESHEET");
        if (configValue == null || configValue.isEmpty()) {
            configValue = getString(R.string.description_default);
        } else {
            /* keep the stored stylesheet so saving does not clear it */
            stylesheetPath = configValue;
        }
        stylesheetPathView = findViewById(R.id.css_file_path);
        stylesheetPathView.setText(configValue);
        stylesheetPathView.setHorizontallyScrolling(true);
        stylesheetPathView.setSelected(true);

        // Shifting by 10 divides the byte count by 1024 and rounds down, so 5000 bytes displays as
        // 4.
        long size = configStore.getFileSize();
        ((TextView) findViewById(R.id.file_size)).setText(String.format(getString(R.string.size_kb), size >> 10));

        int entries = configStore.countEntries();
        ((TextView) findViewById(R.id.entry_count)).setText(String.format("%d", entries));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.help_only_menu, menu);
        return true;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Settings are saved before the default back handling runs, so leaving this way always
        // keeps the edits.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            /* If back button was pressed, store settings to db. */
            saveConfig();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The up button saves and finishes explicitly, giving it the same effect as the back
            // key.
            case android.R.id.home:
                saveConfig();
                finish();
                result = true;
                break;
            case R.id.help_menu_item:
                // Opens the help text for this screen with an empty second argument.
                EntryLoader.openEntry(this, "HelpConfig.txt", "");
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    /**
     * A static nested class with a no-argument factory, as DialogFragment needs in order to be
     * recreated by the fragment manager. It confirms a return to the default stylesheet.
     */
    public static class DefaultStylesheetDialog extends DialogFragment {
        static DefaultStylesheetDialog newInstance(){
            return new DefaultStylesheetDialog();
        }


        /**
         * Create the dialog
         * @param savedInstanceState the saved instance state
         * @return  the initialized dialog
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // OK casts the host to ConfigActivity and clears the stylesheet choice; Cancel only
            // dismisses. Neither button writes to the database.
            builder.setMessage(R.string.use_default_stylesheet)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok_label, (dialog, id) -> ((ConfigActivity)getActivity()).resetStylesheet())
                    .setNegativeButton(R.string.cancel_label, (dialog, id) -> dialog.cancel());
            return builder.create();
        }
    }
}
