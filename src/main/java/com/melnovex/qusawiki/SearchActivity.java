/*
 * Lists dictionary keys that match a search term, searching keys, entry content or both, as chosen
 * with the radio buttons. Typing schedules a search 500 ms after the last change through a
 * Handler. The keyboard search action, the search button and radio clicks search at once and
 * scroll to the top. Tapping a result either opens the entry or, in RETURN_KEY mode, hands the key
 * back to the caller and finishes. A long-press menu edits, views or deletes an entry; selectedKey
 * carries the chosen key from that menu into the confirmation dialog and across recreation.
 */
package com.melnovex.qusawiki;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

public final class SearchActivity extends AppCompatActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * SHOW_ENTRY opens a tapped result; RETURN_KEY returns it under the key extra of the result
     * intent.
     */
    public enum SearchResultMode {
        SHOW_ENTRY, RETURN_KEY
    }

    private enum SearchMode {
        KEY, CONTENT, BOTH
    }

    private View coordinatorView;
    private DictionaryDatabase database;
    private EditText searchInput;
    private ListView resultList;
    private ArrayAdapter<String> resultAdapter;
    private SearchMode searchMode;
    /**
     * Replaced in onCreate by the mode named in the launching intent.
     */
    private SearchResultMode resultMode = SearchResultMode.SHOW_ENTRY;
    /**
     * Key picked for deletion in the context menu, kept until the confirmation dialog is answered.
     */
    private String selectedKey = null;
    private RadioButton titleRadio;
    private RadioButton contentRadio;
    private RadioButton bothRadio;
    /**
     * First visible row, taken on pause or from saved state and applied in onResume.
     */
    private int listPosition = 0;
    /**
     * handler and searchRunnable exist only after initSearchHandler has run; scheduleSearch needs
     * both.
     */
    private Handler handler = null;
	private Runnable searchRunnable = null;

    /**
     * TargetApi(11) covers ArrayAdapter.addAll. A null result list leaves the displayed results
     * unchanged.
     */
    @TargetApi(11)
    private void performSearch(final String term, final boolean scrollUp) {

        // Each search mode maps to one database query.
        ArrayList<String> list = null;
        if (searchMode == SearchMode.KEY)
            list = database.listKeys(term);
        else if (searchMode == SearchMode.CONTENT)
            list = database.searchValues(term);
        else if (searchMode == SearchMode.BOTH)
            list = database.searchKeysAndValues(term);
        if (list != null) {
            // The first non-null result creates and attaches the adapter; later results reuse it.
            if (resultAdapter == null) {
                resultAdapter = new ArrayAdapter<String>(this,
                        android.R.layout.simple_list_item_1, list);
                resultList.setAdapter(resultAdapter);
            } else {
                // Change notifications are off during clear and addAll, so the list redraws once,
                // on notifyDataSetChanged.
                resultAdapter.setNotifyOnChange(false);
                resultAdapter.clear();
                resultAdapter.addAll(list);
                resultAdapter.notifyDataSetChanged();
                // scrollUp only applies when contents are replaced; a new adapter starts at the
                // top anyway.
                if (scrollUp) resultList.smoothScrollToPosition(0);
            }
        }
    }

    void search(final boolean scrollUp) {
        // Leading and trailing spaces are trimmed, so "  fox " and "fox" run the same query.
        final String term = searchInput.getText().toString().trim();
        performSearch(term, scrollUp);
    }

    /**
     * Re-runs the search without scrolling so the list stays near the deleted row; nothing is
     * shown if removeEntry reports failure.
     */
    private void deleteSelectedEntry() {
        if (database.removeEntry(selectedKey)) {
            search(false);
            Snackbar.make(coordinatorView, R.string.entry_deleted, Snackbar.LENGTH_SHORT).show();
        }
    }

    public static class DeleteEntryDialogFragment extends DialogFragment {
        static DeleteEntryDialogFragment newInstance() {
            return new DeleteEntryDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // setCancelable(false) keeps back presses and outside taps from dismissing the
            // question, so only the buttons close it; OK deletes the activity's selectedKey.
            builder.setMessage(R.string.delete_this_entry).setCancelable(false)
                    .setPositiveButton(R.string.ok_label,
                    		(dialog, which) -> ((SearchActivity) getActivity()).deleteSelectedEntry())
                    .setNegativeButton(R.string.cancel_label,
                    		(dialog, which) -> dialog.cancel());
            return builder.create();
        }
    }
    
    /**
     * The Handler binds to the looper of the thread running onCreate, the main thread, so each
     * SearchTask is queued there.
     */
    private void initSearchHandler() {
		handler = new Handler();
        searchRunnable = () -> {
        	handler.post(new SearchTask(this));
        };
	}
    
    private void openNewEditor() {
        Intent intent = new Intent(this, Editor.class);
        intent.putExtra("com.melnovex.qusawiki.key", "");
        intent.putExtra("com.melnovex.qusawiki.edit_mode", Editor.EditMode.NEW.name());
        startActivity(intent);		
	}

    /**
     * Removing the pending runnable before posting again debounces typing: for "f", "fo", "fox"
     * typed within 500 ms, only one search runs, 500 ms after the last keystroke.
     */
    private void scheduleSearch() {
		handler.removeCallbacks(searchRunnable);
		handler.postDelayed(searchRunnable, 500);		
	}
	
	private void addSearchWatcher() {
    	TextWatcher textWatcher = new TextWatcher(){
			@Override
	    	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    	}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every text change after the watcher is attached reschedules the search,
				// including changes made by code.
				scheduleSearch();
			}

			@Override
			public void afterTextChanged(Editable s) {}
    	};
    	searchInput.addTextChangedListener(textWatcher);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) 
        {
        // The search button leaves the switch and reaches search(true) below.
        case R.id.key_search_button:
        	break;
        case R.id.fab:
        	// The floating button starts a blank editor for a new entry and returns without
        	// searching.
        	openNewEditor();
        	return;
        default:
            // Radio clicks change the mode and then search; any other view id returns without
            // searching.
            switch (view.getId()) {
            case R.id.radio_button_title:
                searchMode = SearchMode.KEY;
                break;
            case R.id.radio_button_content:
                searchMode = SearchMode.CONTENT;
                break;
            case R.id.radio_button_both:
                searchMode = SearchMode.BOTH;
                break;
            default:
                return;
            }
        }
        search(true);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The key is the text of the long-pressed row, since each row is a single TextView from
        // simple_list_item_1.
        String key = ((TextView) ((AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo()).targetView).getText().toString();
        Intent intent;
        switch (item.getItemId()) {
        case R.id.edit_item:
            if (!key.isEmpty()) {
                intent = new Intent(this, Editor.class);
                intent.putExtra("com.melnovex.qusawiki.key", key);
                intent.putExtra("com.melnovex.qusawiki.edit_mode", Editor.EditMode.EDIT.name());
                startActivity(intent);
            }
            return true;
        case R.id.view_item:
            if (!key.isEmpty()) {
                intent = new Intent(this, DisplayEntryActivity.class);
                intent.putExtra("com.melnovex.qusawiki.key", key);
                intent.putExtra("com.melnovex.qusawiki.preview_mode", "");
                startActivity(intent);
            }
            return true;
        case R.id.delete_menu_item:
            // Kept in a field because the dialog answers later, possibly after the activity is
            // recreated.
            selectedKey = key;
            DeleteEntryDialogFragment.newInstance().show(getSupportFragmentManager(), "");
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.key_search);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        resultList = findViewById(android.R.id.list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        registerForContextMenu(resultList);
        database = new DictionaryDatabase(this);
        findViewById(R.id.key_search_button).setOnClickListener(this);
        titleRadio = findViewById(R.id.radio_button_title);
        contentRadio = findViewById(R.id.radio_button_content);
        bothRadio = findViewById(R.id.radio_button_both);
        titleRadio.setOnClickListener(this);
        contentRadio.setOnClickListener(this);
        bothRadio.setOnClickListener(this);
        searchInput = findViewById(R.id.search_key);
        // Only the keyboard search action is consumed; other actions return false and get the
        // default handling.
        searchInput.setOnEditorActionListener((textView, actionId, event) -> {
            boolean handled = true;
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search(true);
            } else
                handled = false;
            return handled;
        });
        resultList.setOnItemClickListener(this);
        final View emptyMessage = findViewById(android.R.id.empty);
        resultList.setEmptyView(emptyMessage);
        final FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(this);
        coordinatorView = findViewById(R.id.myCoordinatorLayout);
        // Key search is the default until onResume reads a checked radio button.
        searchMode = SearchMode.KEY;
        Intent intent = getIntent();
        final String initialSearch = intent
                .getStringExtra("com.melnovex.qusawiki.initial_search");
        // The initial text is set before addSearchWatcher runs, so it schedules no search;
        // onResume searches with it.
        if (initialSearch != null)
            searchInput.setText(initialSearch);
        // The launching intent must carry a SearchResultMode name under result_mode; valueOf fails
        // on a missing or unknown name.
        resultMode = SearchResultMode
                .valueOf(intent.getStringExtra("com.melnovex.qusawiki.result_mode"));
        if (savedInstanceState != null) {
            listPosition = savedInstanceState.getInt("key_list_position");
            selectedKey = savedInstanceState.getString("selected_key");
        }
        addSearchWatcher();
        initSearchHandler();
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view,
            final ContextMenu.ContextMenuInfo info) {
        super.onCreateContextMenu(menu, view, info);
        getMenuInflater().inflate(R.menu.search_context_menu, menu);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, DisplayEntryActivity.class);
        // The search term goes along so the entry screen receives it too.
        intent.putExtra("com.melnovex.qusawiki.key", ((TextView) view).getText().toString());
        intent.putExtra("com.melnovex.qusawiki.searchterm", searchInput.getText().toString());
        // In RETURN_KEY mode the same intent becomes the result, with the key under
        // com.melnovex.qusawiki.key; a null mode is treated like SHOW_ENTRY.
        if ((resultMode != null) && (resultMode != SearchResultMode.SHOW_ENTRY)) {
            if (resultMode == SearchResultMode.RETURN_KEY) {
                setResult(RESULT_OK, intent);
                finish();
             }
        } else {
            startActivity(intent);
        }
        
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        // Finishing without setResult gives the caller RESULT_CANCELED, which QusaWiki handles for
        // request code 0.
        case android.R.id.home:
            finish();
            return true;
        case R.id.config_menu_item:
            startActivity(new Intent(this, ConfigActivity.class));
            return true;
        case R.id.help_menu_item:
            EntryLoader.openEntry(this, "HelpSearch.txt", ""); 
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved here so that coming back from an editor or entry view restores the scroll
        // position.
        listPosition = resultList.getFirstVisiblePosition();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked radio state is restored by the system, so the mode is re-read before searching.
        if (titleRadio.isChecked()) {
            searchMode = SearchMode.KEY;
        } else if (contentRadio.isChecked()) {
            searchMode = SearchMode.CONTENT;
        } else if (bothRadio.isChecked()) {
            searchMode = SearchMode.BOTH;
        }
        // Searching on each resume shows edits and deletions made on other screens; the saved row
        // is applied once the new data is in place.
        search(false);
        resultList.setSelectionFromTop(listPosition, 0);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate after recreation.
        outState.putInt("key_list_position",
        		resultList.getFirstVisiblePosition());
        // A restored delete dialog still needs the key it was opened for.
        outState.putString("selected_key", selectedKey);
    }
}
