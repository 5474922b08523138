/*
 * Converts wiki-style markup into a complete HTML document. toHtml escapes & and < in the source
 * and writes the head and page title through HtmlWriter. parseDocument then reads the source one
 * line at a time and sends each line to the preformatted, rule, list, heading, table or paragraph
 * handler. parseInlineText handles links, images, bold, italic, styled spans and %% monospace. The
 * handlers share source, position and output, and each one moves position past what it consumed; a
 * %% span can carry position across several lines.
 */
package com.melnovex.qusawiki;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class WikiParser {
    /**
     * Applied in list order. & comes first so that the &lt; produced for < is not escaped a second
     * time.
     */
    private static final ArrayList<DictEntry> htmlEscapes = new ArrayList<>();
    private static final ArrayList<DictEntry> urlEscapes = new ArrayList<>();
    private static final Pattern stylePattern;
    private static final Pattern listPattern;
    private static final Pattern headingPattern;
    private static final Pattern tableRowPattern;

    static {
        htmlEscapes.add(new DictEntry("&", "&amp;"));
        htmlEscapes.add(new DictEntry("<", "&lt;"));

        urlEscapes.add(new DictEntry("%", "%25"));
        urlEscapes.add(new DictEntry("#", "%23"));
        urlEscapes.add(new DictEntry("\\", "%5c"));
        urlEscapes.add(new DictEntry("?", "%3f"));

        // Matches name:value; pairs, so "color:red;font-family:serif;" yields (color, red) and
        // then (font-family, serif).
        stylePattern = Pattern.compile("(.*?):\\s*(.*?);");
        // Group 1 is the marker run before the whitespace: "** item" gives "**", and a line that
        // starts with whitespace gives an empty run. "*item" does not match.
        listPattern = Pattern.compile("^([*#]*?)\\s+");  //Start of line, any number of * or # characters followed by whitespace
        headingPattern = Pattern.compile("^(!+)(.*?)$");
        // A row starts with | and ends with |, ignoring surrounding whitespace. Group 1 drops the
        // first |, so "|a|b|" gives "a|b|".
        tableRowPattern = Pattern.compile("^\\s*\\|(.*?\\|)\\s*$");
    }

    private final Stack<StyleState> styleStack = new Stack<>();
    private final Stack<ListState> listStack = new Stack<>();
    /**
     * Open inline tags by code, 3 bold, 5 italic and 7 styled span, sitting above a 0 sentinel.
     */
    private final Stack<Integer> tagStack = new Stack<>();
    /**
     * Four % in a row form one run, so they are never taken as a closing %%.
     */
    private final Pattern percentRunPattern = Pattern.compile("%{2,}");
    /**
     * Group 1 is the file name, so "[img:logo.png]" shows logo.png from the assets.
     */
    private final Pattern imagePattern = Pattern.compile("img:(.*?.png)");
    private String source; //The source to be converted to HTML
    private int position; //The current position in the source
    private StringBuilder output;
    private StyleState currentStyle;
    /**
     * Null allows every link. Otherwise entries are compared against the lower-cased url, so they
     * must be lower case to match.
     */
    private ArrayList<String> allowedLinks = null;

    public WikiParser() {
    }

    private void popStyle() {
        if (!styleStack.isEmpty()) {
            currentStyle = styleStack.pop();
        }
    }

    /**
     * markDepth is the number of ! marks, so "!!Intro" gives an h3. The position step covers the
     * whole line plus its newline: for "!Intro" it is 5 + 1 + 1 = 7.
     */
    private void appendHeadingLine(String innerMarkup, int markDepth) {
        int headingSize = markDepth + 1;          //The page title is h1, so headings start at h2
        final String headingText = innerMarkup.trim();

        HtmlWriter.appendHeading(output, headingText, headingSize);
        position += innerMarkup.length() + markDepth + 1;
    }

    private void appendLinkText(String url, String linkText) {
        HtmlWriter.appendLink(output, url, linkText, isAllowedLink(url) ? null : "newlink");
    }

    private boolean isAllowedLink(String url) {
        // If the list of allowed links isn't specified, everything is allowed.
        if (allowedLinks != null) {
            return allowedLinks.contains(url.toLowerCase(Locale.getDefault()));
        } else {
            return true;
        }
    }

    /**
     * Writes one line of inline markup. It returns false only when a %% span closes past this
     * line; in that case position has been set just beyond the closing %% so the caller continues
     * from there. With multiline true, a true result also advances position over the line and its
     * newline. With multiline false, position is left alone.
     */
    private boolean parseInlineText(String text, boolean multiline) {
        int textLength = text.length();
        int i;      // Position in the string.

        // Tag state restarts on every call, so bold, italic and styled spans never carry into the
        // next line.
        tagStack.removeAllElements();
        tagStack.push(0);  // Sentinel

        for (i = 0; i < textLength; ++i) {
            char c = text.charAt(i);
            char next = (i + 1) < textLength ? text.charAt(i + 1) : 0;

            // A doubled markup character is written out once as plain text

            if ((c == '/' || c == '\"' || c == '[' || c == ']') && next == c) {
                // skip second one...
                ++i;
                // Doubled markup characters print once: "//" gives "/" and "[[" gives "[".
                output.append(c);
            } else {
                int top = tagStack.peek();

                if (c == '[') {
                    // Link

                    final Matcher m = Patterns.linkPattern.matcher(text.substring(i));

                    // Only a link starting exactly at this [ is used; otherwise the [ produces no
                    // output.
                    if (m.find()) {
                        if (m.start(1) == 0) {
                            // Image?
                            Matcher mm = imagePattern.matcher(m.group(1));

                            if (mm.find()) {
                                HtmlWriter.appendImage(output, mm.group(1));
                            } else {
                                // No display text?
                                if (m.group(3) == null) {
                                    // With no | separator, group 2 is the target. A # target links
                                    // within the page and drops the # from the text, so "[#Intro]"
                                    // shows Intro, points at #Intro and skips the allowed-links
                                    // check.
                                    final String url = m.group(2);

                                    // Internal link?
                                    if (url.startsWith("#")) {
                                        HtmlWriter.appendLink(output, url, url.substring(1), null);
                                    } else {
                                        appendLinkText(m.group(2), null);
                                    }
                                }
                                // Ok, there's a split between the url and the display text
                                else {
                                    // Group 2 is the text and group 3 the target, so "[Home
                                    // page|home]" shows Home page and links to home.
                                    appendLinkText(m.group(3), m.group(2));
                                }
                            }

                            // Continue right after the link
                            i += m.group(1).length() - 1;
                        }
                    }
                } else if (c == ']') {
                    //Ignore
                } else if (text.startsWith("@@", i)) {
                    //Stylized text start or end

                    if (top == 7) {
                        // Closing @@ of an open styled span. i += 1 plus the loop step passes both
                        // @ characters.
                        HtmlWriter.closeSpan(output);
                        popStyle();
                        tagStack.pop();
                        i += 1;
                    } else {
                        // Skip this level unless we find a matching delimiter; the loop's ++i
                        // passes the second @
                        i += 1;

                        // The span opens only if a later @@ exists and a ; comes before it, so
                        // "@@color:red;hot@@" gives <span style="color: red;">hot</span>.
                        // Otherwise both @ are dropped and the text stays unstyled.
                        final int end = text.indexOf("@@", i);

                        if (end > i) {
                            final int styleEnd = text.indexOf(';', i);
                            if (styleEnd != -1 && styleEnd < end) {
                                tagStack.push(7);  // Styled span
                                pushStyle(text.substring(i + 1, styleEnd + 1));
                                HtmlWriter.openSpan(output, currentStyle.toCss());
                                i = styleEnd;
                            }
                        }
                    }
                } else if (text.startsWith("%%", i)) {
                    int start = i + 2;
                    int end = -1;

                    // Look for the closing %% on this line
                    {
                        // Only the first % run after the opening is checked here. Exactly two %
                        // close the span on this line; a longer run sends the search on into the
                        // source.
                        final Matcher m = percentRunPattern.matcher(text);
                        if (m.find(i + 2)) {
                            if (m.end() - m.start() == 2) {
                                end = m.start();
                            }
                        }

                        // %%%% is an escaped %%
                        if (end == start) {
                            // The closing run sits right at start, so four % in a row print as %%
                            // and i moves past all of them.
                            output.append("%%");
                            i += 3;
                            continue;
                        }
                    }

                    // Otherwise look for it further on in the source

                    if (end == -1) {
                        final Matcher m = percentRunPattern.matcher(source);
                        // start + position turns the line index into a source index, which holds
                        // when text begins at position.
                        int newStart = start + position;

                        while (m.find(newStart)) {
                            if (m.end() - m.start() == 2) {
                                end = m.start();
                                break;
                            }
                            newStart = m.end();
                        }

                        // With no closing %% anywhere, the %% is written as plain text and both %
                        // are skipped.
                        if (end == -1) {
                            output.append("%%");
                            i += 1;
                            continue;
                        }

                        pushStyle("font-family: 'Courier New', Courier, monospace;");
                        HtmlWriter.openSpan(output, currentStyle.toCss());
                        // The source is already HTML-escaped; line breaks inside the span become
                        // <br />.
                        output.append(source.substring(start + position, end).replace("\n", "<br />")
                                .replace("%%%%", "%%"));
                        HtmlWriter.closeSpan(output);
                        popStyle();
                        // end is a position in the source, which ends this line
                        i = end + 1;
                    } else {
                        // A span within one line: "a%%x%%b" gives a, a monospace x, then b. i
                        // moves to the second % of the closing run, and the loop step passes it.
                        pushStyle("font-family: 'Courier New', Courier, monospace;");
                        HtmlWriter.openSpan(output, currentStyle.toCss());
                        output.append(text.substring(start, end).replace("%%%%", "%%"));

                        HtmlWriter.closeSpan(output);
                        popStyle();
                        i = end + 1;
                    }
                } else if (c == '\"') {
                    // A quote opens bold only when another quote follows later on the line; a
                    // quote with none after it is consumed without output.
                    if (top == 3) {
                        // Matching
                        HtmlWriter.closeBold(output);
                        tagStack.pop();
                    } else {

                        // Match?

                        if (text.indexOf('\"', i + 1) > i + 1) {
                            tagStack.push(3);   // Bold
                            HtmlWriter.openBold(output);
                        }
                    }
                } else if (c == '/') {
                    // Italic follows the same rule with /, so a / with no later / on the line is
                    // consumed without output.
                    if (top == 5) {
                        // Matching
                        HtmlWriter.closeItalic(output);
                        tagStack.pop();
                    } else {

                        // Match?

                        if (text.indexOf('/', i + 1) > i + 1) {
                            tagStack.push(5);   // Italic
                            HtmlWriter.openItalic(output);
                        }
                    }
                }
                else {
                    // Plain character
                    if (top != 1)
                    {
                        // Other characters are copied as they are; toHtml has already HTML-escaped
                        // the source.
                        output.append(c);
                    }
                }
            }
        }

        if (multiline) {
            // Markup that ran past this line moves the position to its end
            if (i > textLength) {
                this.position = i;
                return false;
            } else {
                this.position += textLength + 1;
            }
        }

        return true;
    }

    /**
     * Returns the text from position up to, but not including, the next newline, or the rest of
     * the source; returns null once position reaches the end. It never moves position, so callers
     * must advance it.
     */
    private String readLine() {
        if (position >= source.length()) {
            return null;
        }

        int pos = source.indexOf('\n', position);

        return pos == -1 ? source.substring(position) : source.substring(position, pos);
    }

    /**
     * Replaces each key in order. i skips past each inserted value, so "a&b" becomes "a&amp;b"
     * without the new & being replaced again.
     */
    private static String escapeHtml(String input) {
        final StringBuilder sb = new StringBuilder(input);

        for (DictEntry e : htmlEscapes) {
            final String k = e.getKey();
            final String v = e.getValue();

            int i = 0, len = k.length();
            int lenv = v.length();
            i = sb.indexOf(k);

            while (i != -1) {
                sb.replace(i, i + len, v);
                i += lenv;
                i = sb.indexOf(k, i);
            }
        }

        return sb.toString();
    }

    /**
     * Writes a list that starts at a single-marker line and consumes the list lines that follow. A
     * line one level deeper opens a nested list, and a line that is shallower or changes type
     * unwinds open lists. The list stops at the first non-list line with position at its start,
     * and every list still open is closed.
     */
    private boolean parseList(String text, String tags) {
        boolean multiline = true;
        ListState listState = new ListState(tags);

        if (listState.level != 1) {
            // We only support lists at the upper most level here
            return false;
        }

        listStack.clear();
        listStack.push(listState);

        HtmlWriter.openList(output, listState.listType);

        while (multiline) {
            HtmlWriter.openListItem(output);

            // Drops the markers and one whitespace character, so "* item" gives "item". Position
            // moves by the same amount so that %% searches in the source line up.
            String sub = text.substring(listState.level + 1);
            position += listState.level + 1;

            // Keep reading lines while inline markup continues past the line end
            while (sub != null) {
                if (parseInlineText(sub, true)) {
                    break;
                }

                sub = readLine();
            }

            text = readLine();

            Matcher m = null;

            if (text != null) {
                m = listPattern.matcher(text);
                multiline = m.find();
            } else {
                multiline = false;
            }

            if (multiline) {
                // A line that starts with whitespace but has no marker gives level 0 and no type.
                // It falls to the last branch, which closes every open list.
                listState = new ListState(m.group(1));

                if (!listState.equals(listStack.peek())) {
                    if (listState.listType == listStack.peek().listType) {
                        // Same type and one level deeper: the nested list opens inside the item
                        // that is still open.
                        if (listState.level == listStack.peek().level + 1) {
                            listStack.push(listState);
                            HtmlWriter.openList(output, listState.listType);
                        } else {
                            // Shallower, or deeper by more than one: items and lists close until
                            // the top matches. If none matches, the stack empties and the list
                            // ends, so "*** x" after "* a" ends the list and parseDocument handles
                            // it next.
                            while (true) {
                                HtmlWriter.closeListItem(output);

                                if (listStack.peek().equals(listState)) {
                                    break;
                                } else {
                                    final ListState ls = listStack.pop();
                                    HtmlWriter.closeList(output, ls.listType);

                                    if (listStack.empty()) {
                                        multiline = false;
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        if (listState.level == listStack.peek().level + 1) {
                            listStack.push(listState);
                            HtmlWriter.openList(output, listState.listType);
                        } else {
                            if (listState.level == listStack.peek().level) {
                                // Close every open list
                                while (true) {
                                    HtmlWriter.closeListItem(output);

                                    final ListState ls = listStack.pop();
                                    HtmlWriter.closeList(output, ls.listType);

                                    if (listStack.empty()) {
                                        multiline = false;
                                        break;
                                    }
                                }
                            } else {
                                while (true) {
                                    HtmlWriter.closeListItem(output);

                                    if (listStack.peek().equals(listState)) {
                                        break;
                                    } else {
                                        ListState ls = listStack.pop();
                                        HtmlWriter.closeList(output, ls.listType);
                                        if (listStack.empty()) {
                                            multiline = false;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Just close the primary list item for this item
                    HtmlWriter.closeListItem(output);
                }
            }
        }

        // Closes the item and list for each level still open, innermost first.
        while (!listStack.isEmpty()) {
            HtmlWriter.closeListItem(output);
            ListState s = listStack.pop();
            HtmlWriter.closeList(output, s.listType);
        }

        return true;
    }

    /**
     * Each line goes to the first handler it matches, in this order, and each handler moves
     * position forward, which ends the loop. A blank line matches nothing else and becomes an
     * empty paragraph.
     */
    private void parseDocument() {
        int sourceLen = source.length();
        position = 0;

        while (position < sourceLen) {
            String text = readLine();

            final Matcher listTagsMatch = listPattern.matcher(text);
            final Matcher headingMatcher = headingPattern.matcher(text);
            final Matcher tableRowMatcher = tableRowPattern.matcher(text);

            // Preformatted block
            if (text.startsWith("$$")) {
                parsePreBlock(text);
            }

            // Horizontal rule
            else if (text.trim().equals("----")) {
                appendRuleLine(text);
            }

            // Lists
            else if (listTagsMatch.find()) {
                // Only a single marker starts a list. "** x" at top level, or a line with leading
                // whitespace and no marker, becomes a paragraph.
                if (listTagsMatch.group(1).length() == 1) {
                    if (!parseList(text, listTagsMatch.group(1))) {
                        // This is the fallback for non-conforming lists
                        parseParagraph(text);
                    }
                } else {
                    // Mis-formatted list fallback
                    parseParagraph(text);
                }
            }

            // Headings
            else if (headingMatcher.find()) {
                appendHeadingLine(headingMatcher.group(2), headingMatcher.group(1)
                        .length());
            }

            // Tables
            else if (tableRowMatcher.find()) {
                parseTable(text, tableRowMatcher.group(1));
            }

            // At this point if it hasn't been processed,
            // treat it as text
            else {
                parseParagraph(text);
            }
        }
    }

    /**
     * Text between the opening $$ and the next $$, across lines, goes inside pre with newlines
     * written as <br />. Position then moves past the closing $$, so any text after it on that
     * line is read as the next line.
     */
    private void parsePreBlock(String text) {
        int end = source.indexOf("$$", position + 2);

        if (end != -1) {
            HtmlWriter.openPre(output);
            output.append(source.substring(position + 2, end).replace("\n", "<br />"));
            position = end + 2;
            HtmlWriter.closePre(output);
        } else {
            parseParagraph(text);
        }
    }

    /**
     * The caller has already matched the first row, and each pass moves position over the current
     * row. When a non-row line stops the loop, position sits at that line's start for
     * parseDocument.
     */
    private void parseTable(String text, String tableText) {
        Matcher matcher;
        HtmlWriter.openTable(output);

        boolean multiline = true;

        while (multiline) {
            position += text.length() + 1;
            // A row whose text starts with !, such as "|!Name|!Age|", is a header row and its
            // cells go out as th without inline markup. Ordinary cells go through parseInlineText.
            boolean headerRow = tableText.trim().startsWith("!");
            List<String> cells = splitTableCells(tableText);

            // Output cells if they're not empty
            if (!cells.isEmpty()) {
                if (headerRow) {
                    HtmlWriter.appendHeaderRow(output, cells);
                } else {
                    HtmlWriter.openRow(output);

                    for (String cell : cells) {
                        HtmlWriter.openCell(output);
                        parseInlineText(cell, false);
                        HtmlWriter.closeCell(output);
                    }

                    HtmlWriter.closeRow(output);
                }
            }

            text = readLine();

            // Keep reading table rows until they run out or we hit something we don't recognise
            if (text != null) {
                matcher = tableRowPattern.matcher(text);
                if (matcher.find()) {
                    tableText = matcher.group(1);
                } else {
                    multiline = false;
                }
            } else {
                multiline = false;
            }
        }

        HtmlWriter.closeTable(output);
    }

    private void appendRuleLine(String text) {
        HtmlWriter.appendRule(output);
        position += text.length() + 1;
    }

    /**
     * Each call wraps one source line in a paragraph. It reads further lines only while
     * parseInlineText reports that a %% span carried position past the line.
     */
    private void parseParagraph(String text) {
        // A paragraph is a bunch of contiguous lines

        HtmlWriter.openParagraph(output);

        // Process this bunch of lines
        while (text != null) {
            if (parseInlineText(text, true)) {
                break;
            }
            text = readLine();
        }
        HtmlWriter.closeParagraph(output);
    }

    private void pushStyle(String style) {
        styleStack.push(currentStyle);
        currentStyle = new StyleState(currentStyle);

        final Matcher m = stylePattern.matcher(style);
        while (m.find()) {
            final String name = m.group(1);
            final String value = m.group(2);

            if (name.equalsIgnoreCase("color")) {
                currentStyle.color = value;
            } else if (name.equals("font-family")) {
                currentStyle.fontFamily = value;
            }
        }
    }

    /**
     * Splits at each | outside a link. For "a|[x|y]|b|", the link is skipped up to its closing ],
     * giving the trimmed cells "a", "[x|y]" and "b". The trailing | ends the last cell.
     */
    private static List<String> splitTableCells(String tableText) {
        final ArrayList<String> cells = new ArrayList<>();

        {
            int lastpos = 0, pos, last = 0;
            int len = tableText.length();

            while (lastpos < len) {
                pos = tableText.indexOf("|", lastpos);
                lastpos = tableText.indexOf('[', lastpos);

                // A link in the row
                if (lastpos != -1 && pos >= lastpos) {
                    final Matcher m = Patterns.linkPattern.matcher(tableText
                            .substring(lastpos));

                    // Skip over the link chars
                    if (m.find() && m.start() == 0) {
                        lastpos = lastpos + m.end() - 1;
                    } else {
                        ++lastpos;
                    }

                }
                // Cell divider
                else {
                    if (pos != -1) {
                        String cell = tableText.substring(last, pos);
                        cell = cell.trim();
                        cells.add(cell);
                    }

                    last = pos + 1;
                    lastpos = last;
                }
            }
        }
        return cells;
    }

    /**
     * Returns null for a null or empty title. A null source yields only the head and the closing
     * html tag. customCSS must be non-null.
     */
    public String toHtml(String title, String source, String customCSS,
                         String overrideFormat) {
        if (title == null || title.length() == 0) {
            return null;
        }

        if (output == null) {
            output = new StringBuilder();
        } else {
            output.delete(0, output.length());
        }

        // Escape entities in the code text
        source = source != null ? escapeHtml(source) : null;

        // Formatting state
        styleStack.clear();
        // A fresh style with no color or font, so toCss gives only what later pushes set.
        currentStyle = new StyleState();

        HtmlWriter.appendDocumentHead(output, title, customCSS);

        this.source = source;
        if (source != null) {
            if (overrideFormat != null) {
                HtmlWriter.openStyledPage(output, title, overrideFormat);
            } else {
                HtmlWriter.openPage(output, title);
            }

            parseDocument();

            HtmlWriter.closeBody(output);
        }

        HtmlWriter.closeHtml(output);

        return output.toString();
    }

    public void setAllowedLinks(ArrayList<String> allowedLinks) {
        this.allowedLinks = allowedLinks;
    }

    /**
     * toCss writes only color and fontFamily; the boolean flags are copied into child states but
     * never written.
     */
    class StyleState {
        boolean bold = false;
        boolean italic = false;
        boolean monospace = false;
        boolean highlighted = false;
        String fontFamily = null;
        String color = null;

        StyleState() {
        }

        StyleState(StyleState parentState) {
            fontFamily = parentState.fontFamily;
            color = parentState.color;
            bold = parentState.bold;
            italic = parentState.italic;
            monospace = parentState.monospace;
            highlighted = parentState.highlighted;
        }

        String toCss() {
            StringBuilder sb = new StringBuilder();

            if (color != null) {
                sb.append("color: ");
                sb.append(color);
                sb.append(';');
            }

            if (fontFamily != null) {
                sb.append("font-family: ");
                sb.append(fontFamily);
                sb.append(";");
            }

            return sb.toString();
        }
    }

    private class ListState {
        final int level;                         // Level count
        HtmlWriter.ListType listType;

        /**
         * level is the number of markers and the type comes from the first marker, so "#*" is an
         * ordered list at level 2. An empty or other tag leaves listType null.
         */
        ListState(String tag) {
            // Count the tags
            this.level = tag.length();

            if (tag.startsWith("#")) {
                listType = HtmlWriter.ListType.OL;
            } else if (tag.startsWith("*")) {
                listType = HtmlWriter.ListType.UL;
            } else {
                // not supported
                return;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }

            ListState other = (ListState) o;

            return other.listType == listType && other.level == level;
        }
    }
}
