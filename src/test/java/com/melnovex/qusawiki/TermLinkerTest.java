package com.melnovex.qusawiki;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** TermLinker's rules, on a database that the app's own code makes and opens. */
public class TermLinkerTest extends AppTest {

    private String link(String key, String text) {
        return new TermLinker(app).linkTerms(key, text);
    }

    @Test
    public void longerTermsFirstAndWholeWordsOnly() {
        openDb(createDb("terms.db", "New York", "city", "York", "town", "Cat", "pet"), SearchActivity.class);
        assertEquals("from [new york|New York] to [york|York]", link("Trip", "from new york to york"));
        assertEquals("cats, [cat|Cat].", link("Pets", "cats, cat."));
        assertEquals("[Cat]", link("Pets", "Cat"));
    }

    @Test
    public void existingLinksAndOwnKeyAreLeftAlone() {
        openDb(createDb("links.db", "Cat", "pet", "Dog", "pet"), SearchActivity.class);
        assertEquals("[cat|Cat] and a cat", link("Pets", "[cat|Cat] and a cat"));
        assertEquals("a cat and a [dog|Dog]", link("Cat", "a cat and a dog"));
    }
}
