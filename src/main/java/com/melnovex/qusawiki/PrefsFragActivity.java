/*
 * AppCompat preference screen that shows the same R.xml.prefs through an androidx
 * PreferenceFragmentCompat under a toolbar. Up closes the screen and the menu item opens the help
 * entry.
 */
package com.melnovex.qusawiki;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;

@TargetApi(11)
public class PrefsFragActivity extends AppCompatActivity
{
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	switch (item.getItemId())
    	{
    		// Up from the toolbar just closes this screen.
    		case android.R.id.home:
    			finish();
    			return true;
    		case R.id.help_menu_item:
    			EntryLoader.openEntry(this, "HelpPrefs.txt", "");
    			return true;
    		default:
    			break;
    	}
        return super.onOptionsItemSelected(item);
    }
    
  public static class PrefsFragment extends PreferenceFragmentCompat
  {
      @Override
      public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
      {
          // Inflates the shared preference XML. rootKey is supplied by the fragment framework.
          setPreferencesFromResource(R.xml.prefs, rootKey);
      }
  }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.prefs_fragment_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Display the fragment as the main content.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, new PrefsFragment());
        transaction.commit();
        // The action bar exists only after setSupportActionBar, so Up is enabled after the toolbar
        // is installed.
        ActionBar ab = getSupportActionBar();
		if (ab != null)
		{
			ab.setDisplayHomeAsUpEnabled(true);
		}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.help_only_menu, menu);
	    return true;
	}

}
