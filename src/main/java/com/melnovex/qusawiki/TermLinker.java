/*
 * Turns plain mentions of other dictionary keys in an entry into bracket links. linkTerms loads
 * the key list as lowercase Terms, sorted so that terms with more words come first, and records
 * the spans of links the text already has. For each term it then takes the first whole-word
 * occurrence that overlaps no recorded span. The new spans are written back into the original text
 * in start order as "[text|key]" or "[key]". terms and links are instance fields, cleared and
 * refilled on each call.
 */
package com.melnovex.qusawiki;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Processes links in dictionary entries
 *
 */
final class TermLinker {

    private static final Pattern SPACE_PATTERN = Pattern.compile(" ");

    /**
     * A span of the content, with start inclusive and end exclusive; skipRender marks existing
     * link markup, which blocks overlapping matches but is left unchanged in the output.
     */
    private class Link implements Comparable<Link> {
        final int start;
        final int end;
        String target;
        boolean skipRender = false;

        Link(final int start, final int end, final String target) {
            this.start = start;
            this.end = end;
            this.target = target;
        }

        Link(final int start, final int end, final String target, final boolean skipRender) {
            this.start = start;
            this.end = end;
            this.target = target;
            this.skipRender = skipRender;
        }
        
        @Override
        public int compareTo(Link arg) {
            return Integer.compare(start, arg.start);        	
        }
    }

    /**
     * A candidate key in lowercase; wordCount is the number of pieces after splitting on single
     * spaces.
     */
    private class Term implements Comparable<Term> {
        final String text;
        private final int wordCount;

        Term(final String text) {
            this.text = text;
            String[] parts = SPACE_PATTERN.split(text);
            wordCount = parts.length;
        }

        /**
         * Orders by word count, most first, then alphabetically, e.g. "red fox" before "fox".
         * Longer phrases claim their text first, so a shorter term inside them is rejected as an
         * overlap.
         */
        @Override
        public int compareTo(Term arg) {
            int result = 0;
            if (wordCount > arg.wordCount)
                result = -1;
            else if (wordCount < arg.wordCount)
                result = 1;
            else
                result = text.compareTo(arg.text);
            return result;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    private final ArrayList<Term> terms = new ArrayList<Term>();
    private final ArrayList<Link> links = new ArrayList<Link>();
    private final DictionaryDatabase database;

    /**
     * @param context Current context
     */
    public TermLinker(final Context context) {
        database = new DictionaryDatabase(context);
    }

    /**
     * @return True on success, otherwise false (if the database
     *         returns no key list).
     */
    private boolean loadTerms() {
        // A null key list aborts linking; otherwise the previous terms are replaced.
        final ArrayList<String> keys = database.listKeys(null);
        if (keys == null)
            return false;
        terms.clear();
        for (String s : keys)
            terms.add(new Term(s.toLowerCase(Locale.UK)));
        Collections.sort(terms);
        return true;
    }

    /**
     * @param key
     *            The key for the entry
     * @param content
     *            The content of the given entry
     * @return Content of entry with terms linked, or null if the terms
     *         could not be loaded
     */
    public String linkTerms(final String key, final String content) {
        if (!loadTerms())
            return null;
        links.clear();
        // Existing markup is found with Patterns.linkPattern: the span of group 1 is recorded, and
        // the target is group 3 when present, otherwise group 2.
        final Matcher matcher = Patterns.linkPattern.matcher(content);
        while (matcher.find()) {
            String linkText = matcher.group(2);
            String linkTarget = matcher.group(3);
            Link link = new Link(matcher.start(1), matcher.end(1), "", true);
            if (linkTarget == null)
                link.target = linkText;
            else
                link.target = linkTarget;
            links.add(link);
        }
        boolean skipTerm;
        String text = content.toLowerCase(Locale.UK);
        int index;
        // The entry's own key is never linked within its own entry.
        final String exclude = key.toLowerCase(Locale.UK);
        for (Term term: terms) {
            if (term.text.equals(exclude))
                continue;
            skipTerm = false;
            // A term that is already the target of an existing link is not linked again.
            for (Link link: links) {
                if (link.target.toLowerCase(Locale.UK).equals(term.text)) {
                    skipTerm = true;
                    break;
                }
            }
            index = 0;
            while (!skipTerm) {
                int begin = text.indexOf(term.text, index);
                if (begin != -1) {
                    // The next search starts just after this match.
                    index = begin + 1;
                    skipTerm = (index > text.length());
                    // end is the inclusive index of the last matched character, unlike Link.end.
                    int end = begin + term.text.length() - 1;
                    // Whole-word test. The match must start the text or follow a newline, space,
                    // '(', ',', '.', ':' or ';', and it must end the text or precede the same set
                    // with ')' in place of '('. In "foxes", "fox" fails because 'e' follows, and
                    // the search resumes one character later.
                    boolean start = ((begin == 0)
                            || (text.charAt(begin - 1) == '\n')
                            || (text.charAt(begin - 1) == ' ')
                            || (text.charAt(begin - 1) == '(')
                            || (text.charAt(begin - 1) == ',')
                            || (text.charAt(begin - 1) == '.')
                            || (text.charAt(begin - 1) == ':')
                            || (text.charAt(begin - 1) == ';'));
                    boolean finish = ((end >= text.length() - 1)
                            || (text.charAt(end + 1) == '\n')
                            || (text.charAt(end + 1) == ' ')
                            || (text.charAt(end + 1) == ')')
                            || (text.charAt(end + 1) == ',')
                            || (text.charAt(end + 1) == '.')
                            || (text.charAt(end + 1) == ':')
                            || (text.charAt(end + 1) == ';'));
                    if (start && finish) {
                        if (!skipTerm) {
                            boolean overlaps = false;
                            for (Link link : links) {
                                // A match may not share any character with an existing span.
                                if ((begin < link.end) && (begin + term.text.length() > link.start)) {
                                    overlaps = true;
                                    break;
                                }
                            }
                            if (!overlaps) {
                                // Only one occurrence of each term is linked; later mentions stay
                                // plain.
                                links.add(new Link(begin, begin + term.text.length(), term.text));
                                skipTerm = true;
                            }
                        }
                    }
                } else {
                    skipTerm = true;
                }
            }
        }
        if (!links.isEmpty()) {
            StringBuilder buf = new StringBuilder();
            StringBuilder textBuf = new StringBuilder(content);
            String target;
            String newKey;
            // Sorting by start lets one left-to-right pass track how far earlier replacements have
            // shifted later spans.
            Collections.sort(links);
            int offset = 0;
            for (Link link: links) {
                // Existing links are already in bracket form and are copied as they are.
                if (link.skipRender)
                    continue;
                // offset maps spans from the unchanged content into textBuf. For "see fox now"
                // with span 4..7 and findKey returning "Fox", the text "fox" differs from the key,
                // so "[fox|Fox]" (9 characters) replaces 3 characters and offset becomes 6.
                target = textBuf.substring(link.start + offset, link.end + offset);
                newKey = database.findKey(link.target);
                buf.delete(0, buf.length());
                buf.append('[');
                // When the visible text already equals the key, the short form "[key]" is written.
                if (!newKey.equals(target)) {
                    buf.append(target);
                    buf.append('|');
                }
                buf.append(newKey);
                buf.append(']');
                textBuf.replace(link.start + offset, link.end + offset, buf.toString());
                offset += buf.length();
                offset -= target.length();
            }
            return textBuf.toString();
        } else {
            return content;
        }
    }
}
