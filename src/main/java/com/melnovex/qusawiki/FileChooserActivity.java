/*
 * Browses external storage as a folder tree and returns the chosen file or folder path to the
 * caller. onCreate reads the mode from the intent, wires the buttons and checks storage
 * permission. Once permission exists, initStorage picks the start folder and refreshFileList
 * rebuilds both the breadcrumb bar of path buttons and the m_Files list that FileAdapter renders.
 * List taps on folders, breadcrumb taps and the back key all move by setting m_CurrentFolder and
 * calling refreshFileList, so those two fields are the state every view reads. NewFolderDialog
 * calls back into createFolder, which refreshes the same way.
 */
package com.melnovex.qusawiki;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lets the user pick a file or a folder on external storage. On a pick it returns the absolute
 * path with RESULT_OK, under the extra "com.melnovex.qusawiki.file_name" in FILE mode or
 * "com.melnovex.qusawiki.folder_name" in FOLDER mode. Cancel finishes without setting a result.
 */
public final class FileChooserActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener
{
  /**
   * FILE returns a tapped file. FOLDER returns the folder being shown and wires the choose and
   * create buttons. Callers pass the constant's name as a string extra.
   */
  public static enum ChooserMode {
  	FILE,
  	FOLDER
  }

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
	{
	  // Positions map straight into m_Files, the same list getView renders, so the tapped row and
	  // this File agree.
	  File f = m_Files.get(position);
	  if (f.isDirectory())
	  {
	  	// set new location
	    if (f.canRead())
	    {
	    	m_CurrentFolder = f;
	    	refreshFileList();
	    } else {
	    	Snackbar.make(m_RootView, "Not permitted", Snackbar.LENGTH_SHORT).show();
	    }
	  } else if (m_Mode == ChooserMode.FILE) {
      Intent intent = new Intent();
      intent.putExtra("com.melnovex.qusawiki.file_name", f.getAbsolutePath());
      setResult(Activity.RESULT_OK, intent);
      finish();
	  }
	}
	
	@Override
	public void onClick(View v)
	{
	  switch (v.getId())
	  {
	  	case R.id.choose_folder_button:
	  	{
    		// The guard backs up the wiring in onCreate, which adds this button only in FOLDER
    		// mode. Having no break here is deliberate: the result is set, then the cancel case's
    		// finish() ends the activity for both buttons.
    		if (m_Mode != ChooserMode.FOLDER) return;
	      Intent intent = new Intent();
	      intent.putExtra("com.melnovex.qusawiki.folder_name", m_CurrentFolder.getAbsolutePath());
	      setResult(Activity.RESULT_OK, intent);
	      // fall through to finish
	  	}
    	case R.id.cancel_button:
    		finish();
    		return;
    	case R.id.create_new_button:
    	{
    		// only create a new folder if in folder mode
    		if (m_Mode == ChooserMode.FOLDER)
    			NewFolderDialog.newInstance().show(getSupportFragmentManager(), "new_folder_name");
    		// In FILE mode the tap is ignored.
    		return;
    	}
    	default:
    		// Breadcrumb buttons built by refreshFileList carry their absolute path as the tag. An
    		// untagged view with an unknown id does nothing.
    		if (v.getTag() != null)
    		{
    			String s = (String)v.getTag();
	    		m_CurrentFolder = new File(s);
	    		refreshFileList();
    		}
	  }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // Back climbs one folder once storage is ready. At the filesystem root getParentFile
	    // returns null, so m_CurrentFolder becomes null and the key goes to the default handler,
	    // which closes the chooser. For example, /storage goes to /, and the next back press
	    // exits.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && m_bStorageReady && (m_CurrentFolder != null))
	    {
	      m_CurrentFolder = m_CurrentFolder.getParentFile();
	      if (m_CurrentFolder != null)
	      {
	      	refreshFileList();
	      	return true;
	      }
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == WRITE_REQUEST_CODE)
		{
			// If permission is denied, initStorage is never reached: the list shows only its empty
			// view and m_bStorageReady stays false.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				initStorage();
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				break;
			case R.id.help_menu_item:
				String helpFileName;
				// Each mode opens its own help entry. The default branch cannot be reached with
				// the two current constants.
				switch (m_Mode)
				{
					case FILE:
						helpFileName = "HelpFileChooser.txt";
						break;
					case FOLDER:
						helpFileName = "HelpFolderChooser.txt";
						break;
					default:
						return super.onOptionsItemSelected(item);
				}
				EntryLoader.openEntry(this, helpFileName, "");
				return true;
		}
		return super.onOptionsItemSelected(item);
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

		// The mode defaults to FILE. The extra must be exactly a constant name such as "FOLDER",
		// because valueOf throws on any other string.
		m_Mode = ChooserMode.FILE;
		String modeString = getIntent().getStringExtra("com.melnovex.util.mode");
		if (modeString != null) m_Mode = ChooserMode.valueOf(modeString);
		// for folder mode, check if files should be displayed
		if (m_Mode == ChooserMode.FOLDER)
			m_bShowFilesInFolderMode = getIntent().getBooleanExtra("com.melnovex.util.show_files_in_folder_mode", false);
		// Only the folder layout has the choose and create buttons, so they are looked up and
		// wired in that branch alone.
		if (m_Mode == ChooserMode.FILE)
		{
			setContentView(R.layout.file_chooser);
			setTitle(R.string.file_chooser_label);
		} else {
			setContentView(R.layout.folder_chooser);
			setTitle(R.string.folder_chooser_label);
    	    Button button = findViewById(R.id.choose_folder_button);
    	    button.setOnClickListener(this);
    	    button = findViewById(R.id.create_new_button);
    	    button.setOnClickListener(this);
		}
		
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
	    
	    Button button = findViewById(R.id.cancel_button);
	    button.setOnClickListener(this);
	    m_HorizontalScrollView = findViewById(R.id.horiz_scroll);
	    m_ListView = findViewById(android.R.id.list);
	    m_ListView.setOnItemClickListener(this);
	    View emptyView = findViewById(android.R.id.empty);
	    m_ListView.setEmptyView(emptyView);
	    m_RootView = findViewById(R.id.myCoordinatorLayout);

	    // The caller's initial folder is only a hint. initStorage prefers a path restored from
	    // saved state and checks both candidates before using them.
	    m_sInitialFolder = getIntent().getStringExtra("com.melnovex.util.initial_folder");		
	    if (savedInstanceState == null)
	    {
	    	m_sSavedFolderPath = null;
	    } else {
	    	m_sSavedFolderPath = savedInstanceState.getString("com.melnovex.qusawiki.current_folder");
	    }
	    
	    // No storage access happens before this check. Both the granted path here and a later
	    // grant end in initStorage.
	    checkStoragePermission();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	    // m_CurrentFolder is null before storage is ready or after backing out past the root. In
	    // that case nothing is saved, and a recreated chooser falls back to the initial folder.
	    if (m_CurrentFolder != null)
	    	outState.putString("com.melnovex.qusawiki.current_folder", m_CurrentFolder.getAbsolutePath());
	}

	private final static int WRITE_REQUEST_CODE = 1;
	
	private void checkStoragePermission() 
	{
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
			  == PackageManager.PERMISSION_GRANTED) 
		{
			initStorage();
		} else {
		    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		    	      WRITE_REQUEST_CODE);
		}
	}

	/**
	 * The start folder is chosen in this order: the saved path from a recreated instance, then the
	 * caller's initial folder, then the external storage root. A candidate is used only if it is a
	 * writable directory. For example, an initial folder "/x" that does not exist leaves the
	 * storage root in place.
	 */
	private void initStorage()
	{
		// When storage is not mounted, m_bStorageReady stays false, so the back key falls straight
		// through and nothing is listed.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Snackbar.make(m_RootView,
					"External storage is unavailable", Snackbar.LENGTH_LONG).show();
		}
		else {
			m_bStorageReady = true;
			m_CurrentFolder = Environment.getExternalStorageDirectory();
			if (m_sSavedFolderPath == null)
			{
				if (m_sInitialFolder != null)
				{
					File f = new File(m_sInitialFolder);
					if (f.isDirectory() && f.canWrite())
						m_CurrentFolder = f;
				}
			} else {
				File f = new File(m_sSavedFolderPath);
				if (f.isDirectory() && f.canWrite())
					m_CurrentFolder = f;
			}
			refreshFileList();
		}
	}

	private void refreshFileList()
	{
		if (m_CurrentFolder == null || !m_CurrentFolder.isDirectory()) return;  // sanity check
		LinearLayout pathLayout = findViewById(R.id.path_layout);
		final ArrayList<String> pathElements = new ArrayList<>();
		final ArrayList<String> pathElementPaths = new ArrayList<>();
		File f = m_CurrentFolder;
		// walk up to the root, collecting one path button per folder
		boolean bReachedRoot = false;
		// Walks from the current folder up to the root, recording each folder's absolute path and
		// its name with a trailing slash. The root's empty name is replaced by "/". For
		// /storage/emulated/0 the names are "0/", "emulated/", "storage/", "/", collected deepest
		// first.
		while (!bReachedRoot)
		{
			String fileName = f.getName();
			pathElementPaths.add(f.getAbsolutePath());
			f = f.getParentFile();
			if (f == null)
			{
				fileName = "/";
				bReachedRoot = true;
			}
			if (f != null && f != m_CurrentFolder)
				fileName = fileName + "/";
			pathElements.add(fileName);
		}
		pathLayout.removeAllViews();
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);		

		TextView tv = new TextView(this, null, android.R.attr.textAppearanceMedium);
		tv.setText(R.string.path_label);			
		pathLayout.addView(tv, layoutParams);
		// Iterates backwards so the buttons read root first: "/", "storage/", "emulated/", "0/".
		// Each button's tag is the path that onClick navigates to.
		for (int ii = pathElements.size()-1; ii >= 0; --ii)
		{
			Button bt = new Button(this, null, android.R.attr.borderlessButtonStyle);
			
			bt.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			bt.setText(pathElements.get(ii));
			bt.setOnClickListener(this);
			bt.setTag(pathElementPaths.get(ii));
			pathLayout.addView(bt, layoutParams);
		}
		pathLayout.invalidate();
		pathLayout.requestLayout();
		m_HorizontalScrollView.requestLayout();
		// The delay lets the re-laid-out bar take its new width before scrolling to the right end,
		// which keeps the deepest folder in view.
		m_HorizontalScrollView.postDelayed(new Runnable()
        {
            public void run()
            {
            	m_HorizontalScrollView.smoothScrollTo(m_HorizontalScrollView.getWidth(),0);
            }
        }, 100L);

	    m_Files.clear();
	    // listFiles gives null for a folder it cannot read, and then the list stays empty.
	    final File[] folderFiles = m_CurrentFolder.listFiles();
	    if (folderFiles != null)
	    {
	    	// Hidden entries are always skipped. FOLDER mode keeps only folders unless
	    	// m_bShowFilesInFolderMode is set.
	    	for (File file : folderFiles)
	    	{
	    		// also show files in folder mode if flag is set
	    		if (m_Mode == ChooserMode.FOLDER ? ((file.isDirectory() || m_bShowFilesInFolderMode) && !file.isHidden()) : !file.isHidden())
	    			m_Files.add(file);
	    	}
	    }
	    // Folders come before files, and within each group entries are ordered by File.compareTo
	    // on their paths.
	    Collections.sort(m_Files, 
	      (file, file2) -> {
			   if (file.isDirectory() && file2.isFile())
				 return -1; // Directories before files
			   else if (file.isFile() && file2.isDirectory())
				 return 1;
			   else  // same kind: compare by path
				 return file.compareTo(file2);
          });
	
	    // The adapter is created on the first refresh and reads m_Files live, so later refreshes
	    // only notify it and scroll back to the top.
	    if (m_Adapter == null)
	    {
	    	m_Adapter = new FileAdapter();
	    	m_ListView.setAdapter(m_Adapter);
	    } else {
	    	m_Adapter.notifyDataSetChanged();
	    	m_ListView.smoothScrollToPosition(0);
	    }
	}

	/**
	 * Set only after external storage is found mounted in initStorage. The back key leaves folders
	 * alone until then.
	 */
	private boolean m_bStorageReady = false;
	private ListView m_ListView;
	private HorizontalScrollView m_HorizontalScrollView;
	/**
	 * The folder whose contents are shown. It is null before initStorage and after backing out
	 * past the root.
	 */
	private File m_CurrentFolder;
	private String m_sInitialFolder;
	/**
	 * Restored from saved state when the activity is recreated, and checked before use in
	 * initStorage.
	 */
	private String m_sSavedFolderPath;
	private View m_RootView;

	/**
	 * Renders m_Files by position and reuses convertView rows. Both the item and the id are the
	 * position itself, so callers read the File from m_Files.
	 */
	private class FileAdapter extends BaseAdapter 
	{
		private LayoutInflater m_Inflater;
		
		FileAdapter()
		{
			m_Inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount()
		{
			return m_Files.size();
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view;
			if (convertView == null)
				view = m_Inflater.inflate(R.layout.file_list_item, parent, false);
			else 
				view = convertView;
			
	        TextView tv = view.findViewById(R.id.item);
	        File file = m_Files.get(position);
	        // Files get the book icon and folders the folder icon, shown left of the name.
	        tv.setCompoundDrawablesWithIntrinsicBounds(file.isFile() 
	        		? R.drawable.baseline_library_books_24 : R.drawable.baseline_folder_24, 
	        		0, 0, 0);
	        tv.setText(file.getName());
	        return view;
		}
	}
	private FileAdapter m_Adapter;
	/**
	 * The adapter's backing list. refreshFileList clears and refills it in place, so the adapter
	 * keeps the same reference.
	 */
	private final ArrayList<File> m_Files = new ArrayList<>();
	
	/**
	 * Makes one folder, named by the user, inside the current folder. mkdir fails if the folder
	 * already exists or its parent is missing. An empty name resolves to the current folder
	 * itself, so it fails too. On success the list is rebuilt to show the new folder.
	 */
	private void createFolder(String path)
	{
		File f = new File(m_CurrentFolder, path);
		if (f.mkdir())
		{
	    	Snackbar.make(m_RootView, R.string.new_folder_created, Snackbar.LENGTH_SHORT).show();
	    	refreshFileList();
		} else {
	    	Snackbar.make(m_RootView, R.string.folder_creation_error, Snackbar.LENGTH_SHORT).show();
		}
	}
	
    /**
     * Asks for a folder name and passes the trimmed text to createFolder on the hosting activity.
     * The cast means the dialog has to be shown from FileChooserActivity.
     */
    public static class NewFolderDialog extends DialogFragment
    {
    	static NewFolderDialog newInstance()
    	{
    		return new NewFolderDialog();
    	}
    	
    	@Override
    	public Dialog onCreateDialog(Bundle savedInstanceState)
    	{
    	    // Use the Builder class for convenient dialog construction
    	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        	LayoutInflater inflater = getActivity().getLayoutInflater();
        	View view = inflater.inflate(R.layout.new_folder_name, null);
    	    EditText et = view.findViewById(R.id.folder_name);
    	    builder.setView(view);
    	    builder
    	           .setTitle(R.string.create_new_folder)
               .setCancelable(false)
    	           .setPositiveButton(R.string.ok_label, (dialog, id) -> {
			           // Surrounding spaces are trimmed, so a name of only spaces becomes empty
			           // and creation fails.
			           String s = et.getText().toString().trim();
			           FileChooserActivity fca = (FileChooserActivity)getActivity();
			           fca.createFolder(s);
           })
    	           .setNegativeButton(R.string.cancel_label, (dialog, id) ->
			           dialog.cancel()
    	       );
    	    // Create the AlertDialog object and return it
    	    return builder.create();
    	}
    }

    /**
     * Set once in onCreate, then read by the click, list, menu and refresh code.
     */
    private ChooserMode m_Mode;
    /**
     * Read only in FOLDER mode. It stays false in FILE mode, where files are always listed.
     */
    private boolean m_bShowFilesInFolderMode;
}
