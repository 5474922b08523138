/*
 * Serves as the start screen for choosing a dictionary database. The user can open a file through
 * the chooser, create a new database, or pick a recently used one from a spinner. Every route puts
 * the path in pendingPath and calls openPendingFile. That method first makes sure the storage
 * permission is granted; when it has to be requested, a grant re-enters through
 * onRequestPermissionsResult. It then checks and versions the file, moves it to the front of the
 * recent list, saves that list, and opens the root entry if one is configured and present,
 * otherwise the search screen. Request codes 0 (search), 1 (chooser), 2 (new database) and 3
 * (entry display) decide how each returning result is handled.
 */
package com.melnovex.qusawiki;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

public final class QusaWiki extends AppCompatActivity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener {
	
    /**
     * Five preference keys, so at most five recent paths survive between sessions; the slot order
     * is the recency order, with the newest in File1.
     */
    private static final String[] RECENT_FILE_KEYS = { 
            "File1", "File2", "File3", "File4", "File5"
    };

	/**
	 * False until the spinner has delivered its first selection since onResume; that first
	 * callback only records the position, so showing the list does not open a database by itself.
	 */
	private boolean spinnerReady;
    private View coordinatorView;
    private Spinner recentSpinner;
    /**
     * recentPaths and recentNames are parallel: index i of each describes the same database, and
     * spinner position i maps to both.
     */
    private ArrayList<String> recentPaths;
    private ArrayList<String> recentNames;
    /**
     * Path waiting to be opened, kept in a field so the permission callback can resume the same
     * open after the user answers the request.
     */
    private String pendingPath;
    /**
     * Spinner position last reported, or -1 when nothing has been reported since the list was
     * rebuilt.
     */
    private int selectedIndex = -1;
    /**
     * Static, so AboutDialogFragment and validateDatabase read the version obtained in onCreate.
     */
    public static String appVersion;

	public QusaWiki () {
		recentPaths = new ArrayList<String>();
		recentNames = new ArrayList<String>();
	}

    /**
     * @param path
     *            The path to a database file.
     * @return True if the file is a valid database, otherwise false.
     */
    private boolean openDatabase(final String path) {
        // Files rejected by isValidDatabase stop here with a message; otherwise the version config
        // is filled in and the method returns true.
        if (!DictionaryDatabase.isValidDatabase(path)) {
            Snackbar.make(coordinatorView, "Not a valid DB file!", Snackbar.LENGTH_LONG).show();
            return false;
        }
        validateDatabase(path);
        return true;
    }

    /**
     * Records the path as the most recent and opens it. Duplicates are matched by database name,
     * not path. With names [A, B, C] and B opened again, index 1 is removed from both lists, B
     * goes to the front and the new path is inserted at 0, giving [B, A, C]. A new name is simply
     * put at the front of both lists.
     */
    private void openDatabaseFile(final String path) {
        final DictionaryDatabase db = new DictionaryDatabase(this);
        db.setDbPath(path);
        String dbName = db.getDbName();
        int index;
        if (recentNames.contains(dbName))
        {
            index = recentNames.indexOf(dbName);
            recentNames.remove(index);
            recentNames.add(0, dbName);
            recentPaths.remove(index);
        } else {
            recentNames.add(0, dbName);
        }
        recentPaths.add(0, path);
        // Saving right away keeps the new order even if the app is closed from the next screen.
        saveRecentFiles();
        String key = "";
        boolean keyExists = false;
        // The root node is followed only when it is enabled and its key exists in the dictionary;
        // a null or empty root key falls through to the search screen.
        if (db.isRootNodeEnabled()) {
            key = db.getRootNode();
            if ((key != null) && (!key.isEmpty()))
                keyExists = db.hasDictKey(key);
        }
        if (keyExists) {
            Intent intent = new Intent(this, DisplayEntryActivity.class);
            intent.putExtra("com.melnovex.qusawiki.key", key);
            // On cancel, request codes 0 and 3 may close this screen, depending on
            // PrefsActivity.shouldCloseAppOnWikiClose.
            startActivityForResult(intent, 3);
        } else {
            openSearch();
        }
    }

    /**
     * Fills in a missing APPVERSION (the current app version) and a missing DBVERSION ("1"),
     * returning false if either write fails; existing values are left as they are.
     */
    private boolean validateDatabase(final String path) {
        final DictionaryDatabase db = new DictionaryDatabase(this);
        db.setDbPath(path);
        String appVersionValue = db.getConfig("APPVERSION");
        String dbVersionValue = db.getConfig("DBVERSION");
        if (appVersionValue == null) {
            if (db.putConfig("APPVERSION", appVersion))
                appVersionValue = appVersion;
            else
                return false;
        }
        if (dbVersionValue == null) {
            if (db.putConfig("DBVERSION", Integer.toString(1)))
                dbVersionValue = Integer.toString(1);
            else
                return false;
        }
        // The stored versions are compared and parsed, but the results are not used.
        appVersionValue.equals(appVersion);
        Integer.decode(dbVersionValue);
        return true;
    }
    
    /**
     * Returns true at once when the permission is granted. Otherwise it starts an asynchronous
     * request with code 1 and returns false, so the caller stops and onRequestPermissionsResult
     * can resume the open.
     */
    private boolean checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            return true;
        else {
            ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                1);
            return false;
        }
    }
    
    /**
     * Reloads from preferences and rebuilds the spinner adapter in the order of recentNames;
     * loadRecentFiles never adds a null name, so adapter positions equal list indices.
     */
    private void refreshRecentList() {
    	loadRecentFiles();
    	// The old spinner position may no longer exist; the new adapter reports its own.
    	selectedIndex = -1;
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item);
        for (String s: recentNames)
        	if (s != null) adapter.add(s);
        adapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        recentSpinner.setAdapter(adapter);
    }

    /**
     * Rebuilds both lists from the five preference slots. Blank slots are skipped, and paths whose
     * name cannot be read (readDbName returns null) are dropped, so later slots move up: slots
     * [p1, "", p3] with p3 unreadable yield just [p1].
     */
    private void loadRecentFiles() {
    	recentPaths.clear();
    	recentNames.clear();
        final SharedPreferences prefs = getSharedPreferences("RecentDbFiles",
                MODE_PRIVATE);
        String path;
        String name;
        for (String s: RECENT_FILE_KEYS){
        	path = prefs.getString(s, "");
        	if (!path.isEmpty()) {
        		name = DictionaryDatabase.readDbName(path);
        		if (name != null) {
        			recentPaths.add(path);
        			recentNames.add(name);
        		}
			}
        }
    }
    
    /**
     * Every open goes through here in the same order: permission, then validation, then the actual
     * open; either failure leaves pendingPath set so it can be retried.
     */
    private void openPendingFile() {
        if (!checkStoragePermission())
            return;
        if (!openDatabase(pendingPath)) return;
        openDatabaseFile(pendingPath);
    }

    /**
     * selectedIndex can index recentPaths directly because the spinner is built from recentNames
     * in the same order.
     */
    private void openSelectedRecent() {
        if (selectedIndex == -1) {
            Snackbar.make(coordinatorView, "No database selected", Snackbar.LENGTH_SHORT).show();
            return;
        }
        pendingPath = recentPaths.get(selectedIndex);
        openPendingFile();
    }

    /**
     * Starts a new FileChooserActivity to choose a database file.
     */
    private void openFileChooser() {
        Intent intent = new Intent(this, FileChooserActivity.class);
        intent.putExtra("com.melnovex.util.mode", FileChooserActivity.ChooserMode.FILE.name());
        startActivityForResult(intent, 1);
    }

    /**
     * Starts a new SearchActivity to display search results.
     */
    private void openSearch() {
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("com.melnovex.qusawiki.result_mode",
                SearchActivity.SearchResultMode.SHOW_ENTRY.name());
        startActivityForResult(intent, 0);
    }

    public static class AboutDialogFragment extends DialogFragment {
        /**
         * The version travels in the fragment arguments so it is still available when the system
         * recreates the dialog.
         */
        static AboutDialogFragment newInstance(String version) {
            AboutDialogFragment f = new AboutDialogFragment();
            Bundle args = new Bundle();
            args.putString("Version", version);
            f.setArguments(args);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View view = getActivity().getLayoutInflater()
                    .inflate(R.layout.about_dialog, null);
            TextView tv = view.findViewById(R.id.version);
            tv.setText(getArguments().getString("Version"));
            builder.setView(view);
            builder.setTitle(R.string.about_label).setCancelable(true)
                    .setPositiveButton(R.string.ok_label,
                    		(dialog, which) -> dialog.dismiss());
            return builder.create();
        }
    }

    /**
     * Clears the preference file and writes all five slots, filling unused ones with "" so stale
     * entries disappear; apply() saves asynchronously. With three recent paths, File4 and File5
     * become "".
     */
    private void saveRecentFiles() {
        final SharedPreferences prefs = getSharedPreferences("RecentDbFiles",
                MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        int i = 0;
        for (String s: RECENT_FILE_KEYS){
        	editor.putString(s, i < recentPaths.size() ? recentPaths.get(i) : "");
        	i++;
        }
        editor.apply();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        // A cancelled search (0) or entry display (3) also closes this screen when the preference
        // asks for it; cancelling the chooser (1) or the new-database screen (2) always comes back
        // here.
        if (resultCode == RESULT_CANCELED) {
            if (requestCode != 1 && requestCode != 2
                    && PrefsActivity.shouldCloseAppOnWikiClose(this)) {
                finish();
            }
        } else if (resultCode == RESULT_OK) {
            // Codes 1 and 2 deliver a chosen or newly created file path, which then takes the
            // normal open route, including the permission check.
            switch (requestCode) {
            case 1:
                pendingPath = data.getStringExtra("com.melnovex.qusawiki.file_name");
                openPendingFile();
                break;
            case 2:
                pendingPath = data.getStringExtra("com.melnovex.qusawiki.filename");
                openPendingFile();
                break;
            default:
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.open_file_button:
                openFileChooser();
                break;
            case R.id.new_file_button:
            	// The new-database screen uses request code 2, so its result is handled like a
            	// chosen file.
            	startActivityForResult(new Intent(this, NewDatabaseActivity.class), 
            			2);
                break;
            case R.id.go_button:
            	openSelectedRecent();
            	break;
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        findViewById(R.id.open_file_button).setOnClickListener(this);
        findViewById(R.id.new_file_button).setOnClickListener(this);
        findViewById(R.id.go_button).setOnClickListener(this);
        loadRecentFiles();
        recentSpinner = findViewById(R.id.recent_spinner);
        // The listener is attached before the adapter is set, and the first callback it receives
        // is absorbed by the spinnerReady check.
        recentSpinner.setOnItemSelectedListener(this);

        refreshRecentList();
        coordinatorView = findViewById(R.id.myCoordinatorLayout);
        // appVersion is static, so a failed lookup leaves whatever value it held before.
        try {
			PackageInfo info = getPackageManager().getPackageInfo("com.melnovex.qusawiki", 0);
			appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
		}
        // The title gets " v" followed by the version name.
        if (!appVersion.isEmpty())
            setTitle(getTitle() + " v" + appVersion);
        // The entry stylesheet is read once from the style.css asset and handed to HtmlWriter for
        // later rendering.
        HtmlWriter.setCss(EntryLoader.readAsset(this, "style.css"));
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
       // The position is stored before the readiness check, so the Go button still opens the right
       // database even when this first callback is absorbed.
       selectedIndex = position;
		if (!spinnerReady) {
			spinnerReady = true;
			return;
		}
		openSelectedRecent();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // Back saves the recent list before the default handling closes the screen.
            saveRecentFiles();
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case R.id.help_menu_item:
            // Help and the change log are asset text files opened as entries through EntryLoader.
            EntryLoader.openEntry(this, "HelpMain.txt", ""); 
            return true;
        case R.id.settings_item:
            startActivity(new Intent(this, PrefsFragActivity.class));
            return true;
        case R.id.change_log_item:
            EntryLoader.openEntry(this, "ChangeLog.txt",
                    getString(R.string.change_log_title));
            return true;
        case R.id.about_item:
               AboutDialogFragment.newInstance(appVersion).show(getSupportFragmentManager(), "");
               return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 matches the request made in checkStoragePermission. On a grant the same
        // pendingPath is opened again; on a denial nothing happens.
        if (requestCode == 1)
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                openPendingFile();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume picks up databases added on other screens; spinnerReady is
        // reset after the new adapter is set so its initial selection is ignored.
        refreshRecentList();
        spinnerReady = false;
    }
}
