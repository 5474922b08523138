/*
 * Checks DictionaryDatabase on a small database made by createDb, covering case rules in lookups,
 * adding, renaming and removing entries, config values, sorted listing and searching. It also
 * checks how the static helpers treat an existing file, a plain text file, a missing file and
 * unmounted storage.
 */
package com.melnovex.qusawiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/** DictionaryDatabase's rules, on files that its own createDatabase makes. */
public class DictionaryDatabaseTest extends AppTest {

    private DictionaryDatabase fruit() {
        // Four entries in all: the "Start" entry that createDatabase writes, plus these three.
        return createDb("fruit.db", "Banana", "yellow", "Apple", "red fruit", "Cherry", "red");
    }

    @Test
    public void keysMatchIgnoringCaseOnlyInLookups() {
        DictionaryDatabase db = fruit();
        // getEntry and findKey ignore case, while getValue and hasDictKey need the exact key.
        assertEquals("Apple", db.getEntry("apple").getKey());
        assertEquals("Apple", db.findKey("APPLE"));
        assertNull(db.findKey("Pear"));
        assertNull(db.getValue("apple"));
        assertFalse(db.hasDictKey("apple"));
        assertTrue(db.hasDictKey("Apple"));
    }

    @Test
    public void entriesAreAddedRenamedAndRemoved() {
        DictionaryDatabase db = fruit();
        // Adding an existing key does not overwrite the stored text.
        db.addEntry(new DictEntry("Apple", "green"));
        assertEquals("red fruit", db.getValue("Apple"));
        db.updateEntry("Apple", new DictEntry("Pear", "green"));
        assertFalse(db.hasDictKey("Apple"));
        assertEquals("green", db.getValue("Pear"));
        assertTrue(db.removeEntry("Pear"));
        assertFalse(db.removeEntry("Pear"));
        // Three are left: Start, Banana and Cherry, after Apple was renamed to Pear and Pear
        // removed.
        assertEquals(3, db.countEntries());
    }

    @Test
    public void configIsSetPutAndRead() {
        DictionaryDatabase db = fruit();
        db.setConfig("DBNAME", "Fruit");
        db.setConfig("ROOTNODE", "Apple");
        assertEquals("Fruit", db.getDbName());
        assertEquals("Apple", db.getConfig("rootnode"));
        // putConfig writes only new names and returns false otherwise, while setConfig overwrites;
        // getConfig finds "ROOTNODE" under "rootnode".
        assertFalse(db.putConfig("DBNAME", "Other"));
        assertTrue(db.putConfig("STYLESHEET", ""));
        assertEquals("Fruit", db.getDbName());
        // The root node stays off until ROOTNODEENABLE is set to "TRUE".
        assertFalse(db.isRootNodeEnabled());
        db.setConfig("ROOTNODEENABLE", "TRUE");
        assertTrue(db.isRootNodeEnabled());
    }

    @Test
    public void keysAreListedAndSearched() {
        DictionaryDatabase db = fruit();
        assertEquals(Arrays.asList("Apple", "Banana", "Cherry", "Start"), db.listKeys(null));
        // The key filter matches a substring regardless of case: "NAN" finds Banana.
        assertEquals(Arrays.asList("Banana"), db.listKeys("NAN"));
        assertEquals(Arrays.asList("Apple", "Cherry"), db.searchValues("red"));
        // "e" matches the keys Apple and Cherry and Banana's value "yellow"; Start and its value
        // "first" have none.
        assertEquals(Arrays.asList("Apple", "Banana", "Cherry"), db.searchKeysAndValues("e"));
        assertEquals(Collections.emptyList(), db.searchKeysAndValues("zzz"));
    }

    @Test
    public void filesThatAreNotNewOrNotDatabases() throws Exception {
        fruit();
        // An existing file name makes createDatabase return "".
        assertEquals("", DictionaryDatabase.createDatabase(root.getPath(), "fruit.db", "x", "1.0", 1, "k", "v"));
        File junk = new File(root, "junk.txt");
        Files.write(junk.toPath(), "plain text".getBytes());
        assertFalse(DictionaryDatabase.isValidDatabase(junk.getPath()));
        // A rejected file is left on disk.
        assertTrue(junk.exists());
        assertNull(DictionaryDatabase.readDbName(new File(root, "missing.db").getPath()));
        assertEquals("fruit.db", DictionaryDatabase.readDbName(new File(root, "fruit.db").getPath()));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, even the valid file is rejected and no new database is made.
        assertFalse(DictionaryDatabase.isValidDatabase(new File(root, "fruit.db").getPath()));
        assertEquals("", DictionaryDatabase.createDatabase(root.getPath(), "new.db", "x", "1.0", 1, "k", "v"));
    }
}
