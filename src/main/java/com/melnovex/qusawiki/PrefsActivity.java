/*
 * Preference screen built from R.xml.prefs on the platform PreferenceActivity. It also offers
 * static getters for two of its settings, read from the default shared preferences.
 */
package com.melnovex.qusawiki;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

@SuppressWarnings("deprecation")
public class PrefsActivity	extends PreferenceActivity 
{
    /**
     * Returns true when the setting has never been stored.
     */
    static public boolean shouldCloseAppOnWikiClose(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).
        		getBoolean("close_app_on_wiki_close", true);
    }
    
    /**
     * Returns false when the setting has never been stored.
     */
    static public boolean isBuiltInZoomEnabled(Context context)
    {
    	return PreferenceManager.getDefaultSharedPreferences(context).
    			getBoolean("show_built_in_zoom", false);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	if (item.getItemId() == R.id.help_menu_item)
		{
			EntryLoader.openEntry(this, "HelpPrefs.txt", "");
			return true;
		}
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs);
        Preference pref = findPreference("show_built_in_zoom");
        // Forces the zoom option to be enabled, whatever the XML sets. The null check skips it if
        // the key is absent.
        if (pref != null) pref.setEnabled(true);
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.help_only_menu, menu);
	    return true;
	}

 }
