package com.melnovex.qusawiki;

/**
 * A dictionary entry: a key and the text stored under it.
 */
final class DictEntry {
    private final String key;
    private final String value;

    DictEntry(final String key, final String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
