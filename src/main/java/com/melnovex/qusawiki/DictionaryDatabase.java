/*
 * Stores and reads text key/value pairs in a SQLite file with a config table for settings and a
 * dict table for entries, both keyed by a text primary key. Instance methods act on the file at
 * dbPath: openDatabase opens it read-write into the shared database field, one query or change
 * runs, and closeDatabase releases it, so no handle is held between calls. Static methods take a
 * path directly, to create a new file with both tables and its first rows, to read its name, or to
 * check that it opens. Failures come back as "", null, false or 0, or are only printed, rather
 * than thrown.
 */
package com.melnovex.qusawiki;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

/* DictionaryDatabase class
Works on a dictionary database file with a config table and a dict table.
The file path is taken from the recent files preferences or set with setDbPath(String).
Each public method opens the file and closes it again when done.
*/

final class DictionaryDatabase {

    /**
     * Empty until loadDbPath or setDbPath sets it; with an empty path openDatabase fails and most
     * methods return their failure value.
     */
    private String dbPath = "";
    private SQLiteDatabase database;
    /**
     * Tracks whether database holds an open handle, so openDatabase can return early instead of
     * opening a second one.
     */
    private boolean dbOpen = false;

    public DictionaryDatabase(Context context)
    {
        loadDbPath(context);
    }

    /**
     * Returns the new file's absolute path, or "" when external storage is not mounted, the file
     * already exists, or creating the tables fails. The config rows DBNAME, APPVERSION and
     * DBVERSION and one dict row for the root key are written here.
     */
    public static String createDatabase(String path, String fileName, String dbName, String appVersion, int dbVersion, String rootKey, String rootValue)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return "";
        }

        File newDbDir = new File(path);
        File newDbFile = new File(newDbDir, fileName);
        // if file doesn't exist then create it
        if (newDbFile.exists()) {
            // An existing file is left alone, so this never overwrites or adds tables to an older
            // database.
            return "";
        }

        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(newDbFile, null);

        try {
            db.execSQL("CREATE TABLE config(key text primary key, value text)");
            db.execSQL("CREATE TABLE dict(key text primary key, value text)");
        }
        catch (SQLException sqle) {
            db.close();
            return "";
        }

        // If one insert fails, the helper closes db, so each later helper sees it closed and
        // returns false without inserting.
        insertConfig(db, "DBNAME", dbName);
        insertConfig(db, "APPVERSION", appVersion);
        insertConfig(db, "DBVERSION", Integer.toString(dbVersion));
        insertDict(db, rootKey, rootValue);

        // The check skips close when a failed insert helper has already closed the handle.
        if (db.isOpen()) {
            db.close();
        }
        return newDbFile.getAbsolutePath();
    }

    private void loadDbPath(Context context)
    {
        SharedPreferences recentFiles = context.getSharedPreferences("RecentDbFiles", Context.MODE_PRIVATE);
        // Only the "File1" entry is used; if it is missing or empty, dbPath stays as it was.
        String recentPath = recentFiles.getString("File1", "");
        if (!recentPath.isEmpty()) {
            dbPath = recentPath;
        }
    }

    /**
     * Returns false if db is already closed or the insert fails; on failure it also closes db,
     * which the caller relies on to stop the later inserts.
     */
    private static boolean insertConfig(SQLiteDatabase db, String key, String value)
    {
        if (!db.isOpen()) {
            return false;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put("key", key);
        contentValues.put("value", value);

        long rowId = db.insert("config", null, contentValues);
        if (rowId == -1) {
            db.close();
            return false;
        }

        return true;
    }

    private static boolean insertDict(SQLiteDatabase db, String key, String value)
    {
        if (!db.isOpen()) {
            return false;
        }
        ContentValues cv = new ContentValues();
        cv.put("key", key);
        cv.put("value", value);
        long ret = db.insert("dict", null, cv);
        if(ret == -1) {
            db.close();
            return false;
        }
        return true;
    }

    private void closeDatabase()
    {
        database.close();
        dbOpen = false;
    }

    private boolean openDatabase()
    {
        // Lets a call that finds the file already open reuse the handle rather than leak a second
        // one.
        if (dbOpen) {
            return true;
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return false;
        }
        File dbFile = new File(dbPath);
        try {
            // OPEN_READWRITE does not create the file, so a missing path throws and the method
            // returns false.
            database = SQLiteDatabase.openDatabase(dbFile.toString(), null, SQLiteDatabase.OPEN_READWRITE);
            dbOpen = true;
        }
        catch (SQLException sqle) {
            return false;
        }
        return true;
    }

    /**
     * Returns null when storage is not mounted, the file cannot be opened or the query throws; it
     * also stays null when no DBNAME row exists.
     */
    public static String readDbName(String srcDbPath)
    {
        String name = null;
        SQLiteDatabase db;

        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File dbFile = new File(srcDbPath);
        try {
            db = SQLiteDatabase.openDatabase(dbFile.toString(), null, SQLiteDatabase.OPEN_READWRITE);
        }
        catch(SQLException sqle) {
            return null;
        }
        try {
            // LIKE in SQLite ignores ASCII case, so a row stored as "dbname" also matches; if
            // several rows match, the loop keeps the last one.
            Cursor c = db.rawQuery("SELECT value FROM config where key like ?", new String[] { "DBNAME" });
            while(c.moveToNext()) {
                name = c.getString(0);
            }
            c.close();
        }
        catch(Exception exc) {
            exc.printStackTrace();
            return null;
        }
        finally {
            // Runs on the early return from the catch as well, so the handle is closed on every
            // path after a successful open.
            db.close();
        }
        return name;
    }

    /**
     * Only checks that the file opens read-write. The config and dict tables are not checked.
     * The no-op error handler keeps a file that is no database, which the default one deletes.
     */
    public static boolean isValidDatabase(String srcDbPath)
    {
        SQLiteDatabase db = null;
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return false;
        }
        File dbFile = new File(srcDbPath);
        try {
            db = SQLiteDatabase.openDatabase(dbFile.toString(), null, SQLiteDatabase.OPEN_READWRITE, corrupt -> { });
            // The handle is closed at once; only the success of opening is reported.
            db.close();
        }
        catch(SQLException asqle) {
            return false;
        }
        return true;
    }

    public String getDbPath()
    {
        return dbPath;
    }

    public void addEntry(DictEntry newEntry)
    {
        if (!openDatabase()) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("key", newEntry.getKey());
        cv.put("value", newEntry.getValue());
        // insert returns -1 instead of throwing when the key already exists, and that result is
        // not checked, so a duplicate key leaves the table unchanged without any signal.
        database.insert("dict", null, cv);
        closeDatabase();
    }

    /**
     * Looks the row up by originalKey and can rename it, since the new key is written too. A new
     * key that clashes with another row makes update throw; the catch prints it and the row keeps
     * its old data.
     */
    public void updateEntry(String originalKey, DictEntry updatedEntry)
    {
        if (!openDatabase()) {
            return;
        }
        try {
            ContentValues cv = new ContentValues();
            cv.put("key", updatedEntry.getKey());
            cv.put("value", updatedEntry.getValue());
            database.update("dict", cv, "key=?", new String[]{originalKey});
        }
        catch (Exception excp) {
            excp.printStackTrace();
        }
        finally {
            closeDatabase();
        }
    }

    /**
     * Because key is the primary key, the count is 0 or 1, so this is true exactly when the row
     * exists; the finally block closes the file on the false paths too.
     */
    public final boolean hasConfigKey(String key)
    {
        if (!openDatabase()) {
            return false;
        }
        try {
            Cursor cursor = database.rawQuery("SELECT COUNT(key) FROM config WHERE key=?", new String[] { key });
            int keyCount = 0;
            while (cursor.moveToNext()) {
                keyCount = cursor.getInt(0);
            }
            cursor.close();
            if (keyCount != 1) {
                return false;
            }
        }
        catch (Exception exc) {
            exc.printStackTrace();
            return false;
        }
        finally {
            closeDatabase();
        }
        return true;
    }

    /**
     * Insert only: a key that already exists makes insert return -1, so this returns false and
     * leaves the old value. setConfig handles both new and existing keys.
     */
    public final boolean putConfig(String key, String value)
    {
        if (!openDatabase()) {
            return false;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put("key", key);
        contentValues.put("value", value);

        long rowId = database.insert("config", null, contentValues);
        closeDatabase();
        return rowId != -1;
    }

    public final String getDbName()
    {
        return getConfig("DBNAME");
    }

    // if no entry with a matching key exists, a new row will be added
    public final void setConfig(String key, String value)
    {
        if (!openDatabase()) {
            return;
        }
        try {
            Cursor cursor = database.rawQuery("SELECT COUNT(key) FROM config WHERE key=?", new String[]{key});
            int keyCount = 0;
            while (cursor.moveToNext()) {
                keyCount = cursor.getInt(0);
            }
            cursor.close();

            // Count is 0 or 1 since key is the primary key; 1 means update the existing row in
            // place.
            if (keyCount == 1) {
                // perform the update
                ContentValues cv = new ContentValues();
                cv.put("key", key);
                cv.put("value", value);
                database.update("config", cv, "key=?", new String[]{key});
            }
            else {
                // same as DictionaryDatabase.putConfig()
                ContentValues contentValues = new ContentValues();
                contentValues.put("key", key);
                contentValues.put("value", value);
                database.insert("config", null, contentValues);
            }
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
        finally {
            closeDatabase();
        }
    }

    // if no entry with a matching key exists, this function does nothing
    public boolean removeEntry(String key)
    {
        if (!openDatabase()) {
            return false;
        }
        // Matching uses =, so unlike getEntry the key must match exactly, including case. With a
        // primary key at most one row goes, so the result is true only when the key existed.
        int nDeleted = database.delete("dict", "key=?", new String[]{key});
        closeDatabase();
        return nDeleted == 1;
    }

    public int countEntries()
    {
        int nRet = 0;
        if (!openDatabase()) {
            return 0;
        }
        // try-with-resources closes the cursor before the finally block closes the database.
        try (Cursor eCount = database.rawQuery("SELECT count(*) FROM dict", null)) {
            if (eCount.moveToNext()) {
                nRet = eCount.getInt(0);
            }
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
        finally {
            closeDatabase();
        }
        return nRet;
    }

    /**
     * Returns null when the file cannot be opened, the query throws or no row matches. Because of
     * LIKE, ASCII case is ignored and any % or _ in key acts as a wildcard, with the last matching
     * row winning.
     */
    public final String getConfig(String key)
    {
        if (!openDatabase()) {
            return null;
        }

        String value = null;
        try {
            Cursor c = database.rawQuery("SELECT value FROM config where key like ?", new String[]{key});
            while (c.moveToNext()) {
                value = c.getString(0);
            }
            c.close();
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
        finally {
            closeDatabase();
        }
        return value;
    }

    /**
     * LIKE makes lookup ignore ASCII case, so getEntry("apple") can return an entry whose key is
     * "Apple"; the entry carries the stored key, not the argument.
     */
    public DictEntry getEntry(String key)
    {
        if (!openDatabase()) {
            return null;
        }

        DictEntry dictEntry = null;
        try (Cursor c = database.rawQuery("select key, value from dict where key like ?", new String[]{key})) {
            if (c.moveToNext()) {
                dictEntry = new DictEntry(c.getString(0), c.getString(1));
            }
        }
        catch(Exception exc) {
            exc.printStackTrace();
        }
        finally {
            closeDatabase();
        }
        return dictEntry;
    }

    public final String getRootNode()
    {
        return getConfig("ROOTNODE");
    }

    public String findKey(String key)
    {
        if (!openDatabase()) {
            return null;
        }
        // The null check comes after opening, so the file has to be closed here before returning.
        if (key == null) {
            closeDatabase();
            return null;
        }

        String foundKey = null;
        // Returns the key as stored, so findKey("apple") gives "Apple" when that is the stored
        // spelling; null means no match.
        try (Cursor c = database.rawQuery("SELECT key FROM dict where key like ?", new String[]{key})) {
            if (c.moveToNext()) {
                foundKey = c.getString(0);
            }
        }
        catch(Exception exc) {
            exc.printStackTrace();
        }
        finally {
            closeDatabase();
        }
        return foundKey;
    }

    public final boolean isRootNodeEnabled()
    {
        // parseBoolean yields true only for "true" in any case, so a missing row (null) or any
        // other text reads as disabled.
        return Boolean.parseBoolean(getConfig("ROOTNODEENABLE"));
    }

    /**
     * Does not open the database; File.length gives 0 for a missing file or the empty default
     * path.
     */
    public long getFileSize()
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return 0;
        }
        File f = new File(dbPath);
        return f.length();
    }

    // searches dictionary keys for specified string
    public ArrayList<String> listKeys(String keyword)
    {
        if (!openDatabase()) {
            return null;
        }

        ArrayList<String> keyList = new ArrayList<String>();
        try {
            Cursor eCursor;
            // A null keyword lists every key; otherwise it is wrapped for substring matching, so
            // "cat" matches "Concatenate", with ASCII case ignored.
            if (keyword == null) {
                eCursor = database.rawQuery("SELECT key FROM dict order by key", null);
            }
            else {
                String pattern = "%" + keyword + "%";
                eCursor = database.rawQuery("SELECT key FROM dict where key like ? order by key", new String[]{pattern});
            }
            int nPos = eCursor.getColumnIndex("key");
            while (eCursor.moveToNext()) {
                keyList.add(eCursor.getString(nPos));
            }
            eCursor.close();
        }
        catch (Exception exc) {
            exc.printStackTrace();
            // Null signals an error; a search with no hits returns an empty list instead.
            return null;
        }
        finally {
            closeDatabase();
        }
        return keyList;
    }

    // searches dictionary keys and values for specified string
    public ArrayList<String> searchKeysAndValues(String keyword)
    {
        if (!openDatabase()) {
            return null;
        }
        ArrayList<String> searchResults = new ArrayList<String>();
        // String concatenation turns a null keyword into the text "null", so the pattern becomes
        // "%null%"; there is no list-all branch here as in listKeys.
        String pattern = "%" + keyword + "%";
        try {
            // A row whose key and value both match is still returned once, because each row is
            // tested against both conditions in a single pass.
            Cursor eCursor = database.rawQuery("SELECT key FROM dict where value like ? or key like ? order by key",
                    new String[]{pattern, pattern});
            while (eCursor.moveToNext()) {
                searchResults.add(eCursor.getString(0));
            }
            eCursor.close();
        }
        catch (Exception exc) {
            exc.printStackTrace();
            return null;
        }
        finally {
            closeDatabase();
        }
        return searchResults;
    }

    // searches dictionary values for specified string
    public ArrayList<String> searchValues(String keyword)
    {
        if (!openDatabase()) {
            return null;
        }
        ArrayList<String> searchResults = new ArrayList<String>();
        String pattern = "%" + keyword + "%";
        try {
            Cursor eCursor = database.rawQuery("SELECT key FROM dict where value like ? order by key",
                    new String[]{pattern});
            while (eCursor.moveToNext()) {
                searchResults.add(eCursor.getString(0));
            }
            eCursor.close();
        }
        catch (Exception exc) {
            exc.printStackTrace();
            return null;
        }
        finally {
            closeDatabase();
        }
        return searchResults;
    }

    public String getValue(String key)
    {
        if (!openDatabase()) {
            return null;
        }

        String value = null;
        // Uses = rather than LIKE, so the key must match exactly; getEntry or findKey can give the
        // stored spelling first.
        try (Cursor c = database.rawQuery("select value from dict where key=?", new String[]{key})) {
            if (c.moveToNext()) {
                value = c.getString(0);
            }
        }
        catch(Exception exc) {
            exc.printStackTrace();
        }
        finally {
            closeDatabase();
        }
        return value;
    }

    /**
     * Same exact-match count test as hasConfigKey, applied to the dict table.
     */
    public boolean hasDictKey(String key)
    {
        if (!openDatabase()) {
            return false;
        }
        try {
            Cursor cursor = database.rawQuery("SELECT COUNT(key) FROM dict WHERE key=?", new String[] { key });
            int keyCount = 0;
            while (cursor.moveToNext()) {
                keyCount = cursor.getInt(0);
            }
            cursor.close();
            if (keyCount != 1) {
                return false;
            }
        }
        catch (Exception exc) {
            exc.printStackTrace();
            return false;
        }
        finally {
            closeDatabase();
        }
        return true;
    }

    /**
     * No check is made here; the next instance call opens this path, and a bad path shows up as
     * that call's failure value.
     */
    public void setDbPath(String newPath)
    {
        dbPath = newPath;
    }
}
