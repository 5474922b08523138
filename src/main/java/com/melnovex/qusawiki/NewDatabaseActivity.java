/*
 * Form for creating a database. The user picks a folder through FileChooserActivity in FOLDER mode
 * and types a file name and an optional display name. createDatabase then passes these to
 * DictionaryDatabase.createDatabase together with the bundled start entry. m_SelectedFolder holds
 * the chosen folder and the path label shows it, or the storage root; createDatabase reads the
 * label, not the field. Permission results and storage state both go through updatePathDisplay,
 * which decides whether OK is enabled.
 */
package com.melnovex.qusawiki;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

/**
 * Collects a folder, a file name and a display name, then creates a database. On success it
 * returns the path from DictionaryDatabase.createDatabase under "com.melnovex.qusawiki.filename".
 */
public final class NewDatabaseActivity extends AppCompatActivity implements View.OnClickListener
{
	private View m_RootView;
	private View m_OkButton;
	private TextView m_PathText;
	private EditText m_FileNameEditText;
	private EditText m_DisplayNameEditText;
	/**
	 * Null until a folder is picked or restored. Null is shown as the storage root.
	 */
	private String m_SelectedFolder;

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == R.id.cancel_button)
			finish();
		else if (id == R.id.search_button)
		{
			Intent intent = new Intent(this, FileChooserActivity.class);
			// The mode goes as the constant's name, the exact string the chooser's valueOf
			// expects.
			intent.putExtra("com.melnovex.util.mode", FileChooserActivity.ChooserMode.FOLDER.name());
			// An initial folder is sent only when the label differs from the storage root. If the
			// label holds a message rather than a path, the chooser ignores it because it accepts
			// only writable directories.
			if (!m_PathText.getText().toString().equals(Environment.getExternalStorageDirectory().getAbsolutePath()))
				intent.putExtra("com.melnovex.util.initial_folder", m_PathText.getText().toString());
			// Request code 0 is the one onActivityResult checks.
			startActivityForResult(intent, 0);
		}
		else if (id == R.id.ok_button)
			createDatabase();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.help_menu_item:
				EntryLoader.openEntry(this, "HelpNewDatabase.txt", "");
				return true;
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        if (requestCode == 0) 
        {
            // Cancelling keeps the previous selection. An OK without data resets it to null, which
            // shows the storage root.
            if (resultCode == Activity.RESULT_OK) 
            {
            	m_SelectedFolder = null;
            	if (data != null)
            		m_SelectedFolder = data.getStringExtra("com.melnovex.qusawiki.folder_name");
            	updatePathDisplay();
            }
        }
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == WRITE_REQUEST_CODE)
		{
			// A grant runs updatePathDisplay, which re-enables OK. A denial leaves OK disabled, so
			// nothing can be created.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				updatePathDisplay();
			else
				m_OkButton.setEnabled(false);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.help_only_menu, menu);
	    return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.new_database);

		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null)
		{
			setSupportActionBar(toolbar);
		}
		ActionBar ab = getSupportActionBar();
		if (ab != null)
		{
			ab.setDisplayHomeAsUpEnabled(true);
		}

	    m_OkButton = findViewById(R.id.ok_button);
	    m_OkButton.setOnClickListener(this);
	    View cancelButton = findViewById(R.id.cancel_button);
	    cancelButton.setOnClickListener(this);
	    ImageButton searchButton = findViewById(R.id.search_button);
	    searchButton.setOnClickListener(this);

	    m_FileNameEditText = findViewById(R.id.db_file_name);
	    m_DisplayNameEditText = findViewById(R.id.db_display_name);

	    m_PathText = findViewById(R.id.file_path);
	    m_PathText.setHorizontallyScrolling(true);
	    m_PathText.setSelected(true);

	    m_RootView = findViewById(R.id.myCoordinatorLayout);

	    // get current path from saved instance state, if any
	    if (savedInstanceState == null)
	    {
	    	m_SelectedFolder = null;
	    } else {
	    	// Restores the chosen folder. updatePathDisplay, reached through
	    	// checkStoragePermission, puts it back into the label.
	    	m_SelectedFolder = savedInstanceState.getString("com.melnovex.qusawiki.file_path");
	    }

	    checkStoragePermission();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves the selected folder, not the label, which can be empty or show a message.
		outState.putString("com.melnovex.qusawiki.file_path", m_SelectedFolder);
	}
	
	private final static int WRITE_REQUEST_CODE = 1;
	
	private void checkStoragePermission() 
	{
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
			  == PackageManager.PERMISSION_GRANTED) 
		{
			updatePathDisplay();
		} else {
			// OK stays disabled until a grant reaches updatePathDisplay.
			m_OkButton.setEnabled(false);
		    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		    	      WRITE_REQUEST_CODE);
		}
	}

	private void createDatabase()
	{
		String fileName = m_FileNameEditText.getText().toString().trim();
		String displayName = m_DisplayNameEditText.getText().toString().trim();
		// The target folder comes from the label, which updatePathDisplay keeps in step with
		// m_SelectedFolder.
		String filePath = m_PathText.getText().toString().trim();
		if (fileName.isEmpty())
		{
			Snackbar.make(m_RootView, "Filename must not be empty!", Snackbar.LENGTH_SHORT).show();
			return;
		}
		if (displayName.isEmpty())
		{
			// An empty display name is allowed and replaced by the file name.
			Snackbar.make(m_RootView, "Display name will default to filename", Snackbar.LENGTH_SHORT).show();
			displayName = fileName;
		}
		// create new database file
		int version = 1;
		String startNodeKey = getString(R.string.start_node_key);
		String startEntry = EntryLoader.readAsset(this, "StartHere.txt");
		// The result is the database path. An empty string means the database could not be
		// created.
		String s = DictionaryDatabase.createDatabase(filePath, fileName, displayName,
				QusaWiki.appVersion, version, startNodeKey, startEntry);
		if (s.isEmpty())
		{
			Snackbar.make(m_RootView, "Could not create new database!", Snackbar.LENGTH_LONG).show();
		}
		else {
        	Intent intent = new Intent();
        	intent.putExtra("com.melnovex.qusawiki.filename", s);
        	setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
	
	/**
	 * Shows the selected folder, or the storage root when none is selected. When storage is not
	 * mounted it shows a message instead and disables OK and both name fields. OK is enabled only
	 * in the mounted branch.
	 */
	private void updatePathDisplay()
	{
		String s;
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			s = "No external storage!";
			m_OkButton.setEnabled(false);
			m_FileNameEditText.setEnabled(false);
			m_DisplayNameEditText.setEnabled(false);
			Snackbar.make(m_RootView,
					"No external storage available", Snackbar.LENGTH_LONG).show();
		}
		else {
			s = m_SelectedFolder;
			if (s == null)
				s = Environment.getExternalStorageDirectory().getAbsolutePath();
			m_OkButton.setEnabled(true);
		}
		m_PathText.setText(s);
	}
	
}
