/*
 * Tests TermLinker.linkTerms, which turns mentions of existing entry keys in an entry's text into
 * [text|Key] links. openDb opens the database the linker reads its keys from.
 */
package com.melnovex.qusawiki;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** TermLinker's rules, on a database that the app's own code makes and opens. */
public class TermLinkerTest extends AppTest {

    private String link(String key, String text) {
        return new TermLinker(app).linkTerms(key, text);
    }

    /** One linker serves several entries, as each call starts afresh. */
    @Test
    public void longerTermsFirstWholeWordsOnlyAndNoOverlaps() {
        openDb(createDb("terms.db", "New York", "city", "York", "town", "Cat", "pet", "Big New", "x",
                "New York City", "town"), SearchActivity.class);
        TermLinker linker = new TermLinker(app);
        // At the same spot "New York" beats "York"; a separate "york" is linked on its own, and
        // the text keeps its case.
        assertEquals("from [new york|New York] to [york|York]", linker.linkTerms("Trip", "from new york to york"));
        // Only whole words match, so "cats" stays plain.
        assertEquals("cats, [cat|Cat].", linker.linkTerms("Pets", "cats, cat."));
        // When the text equals the key exactly, the short [Cat] form is used.
        assertEquals("[Cat]", linker.linkTerms("Pets", "Cat"));
        // "New York City" is the longest match, and "Big New" overlaps it, so "big" stays plain.
        assertEquals("big [new york city|New York City]", linker.linkTerms("X", "big new york city"));
    }

    @Test
    public void existingLinksAndOwnKeyAreLeftAlone() {
        openDb(createDb("links.db", "Cat", "pet", "Dog", "pet"), SearchActivity.class);
        // The existing link stays as it is, and the later plain "cat" is not linked either.
        assertEquals("[cat|Cat] and a cat", link("Pets", "[cat|Cat] and a cat"));
        // An entry's own key is never linked inside its own text.
        assertEquals("a cat and a [dog|Dog]", link("Cat", "a cat and a dog"));
    }
}
