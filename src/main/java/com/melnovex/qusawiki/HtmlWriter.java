/*
 * Builds XHTML by appending tags to a StringBuilder that the caller supplies. The only state kept
 * is the default stylesheet, which setCss sets and every document shares. Callers pair open and
 * close calls themselves in document order: appendDocumentHead, then openPage or openStyledPage,
 * then body content, then closeBody and closeHtml. Values written into attributes pass through
 * escapeAttribute, while element text is appended as given.
 */
package com.melnovex.qusawiki;

import java.util.List;

final class HtmlWriter {
    /**
     * Stylesheet shared by every document that passes an empty customCSS. Until setCss is called
     * it is null, and appending null to a StringBuilder writes the text "null".
     */
    static private String css; //The default CSS

    /**
     * Writes the doctype, the opening html tag and the whole head; the html element stays open
     * until closeHtml. customCSS must be non-null, and an empty value selects the shared default.
     */
    static void appendDocumentHead(StringBuilder output, String title, String customCSS) {
        output.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n");
        output.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">\n");
        output.append("<head>\n");

        //Scale the layout to the device width
        output.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" />");

        // CSS
        {
            output.append("<style>\n");

            if (customCSS.isEmpty()) {
                output.append(css);
            } else {
                output.append(customCSS);
            }
            output.append("</style>");
        }

        // Page title
        {
            output.append("<title>");
            output.append(title);
            output.append("</title>\n");
        }

        output.append("</head>\n");
    }

    /**
     * The id is the heading text with quotes escaped, so the heading "Setup" gets id="Setup" and a
     * link whose href is "#Setup" jumps to it.
     */
    static void appendHeading(StringBuilder output, String text, int headingSize) {
        output.append("<h");
        output.append(headingSize);
        output.append(" id=\"");
        output.append(escapeAttribute(text));
        output.append("\">");

        output.append(text);

        output.append("</h");
        output.append(headingSize);
        output.append(">");
    }

    /**
     * A null className leaves out the class attribute, and a null text shows the url itself as the
     * link text.
     */
    static void appendLink(StringBuilder output, String url, String text, String className) {
        output.append("<a ");
        if (className != null) {
            output.append(" class=\"");
            output.append(className);
            output.append("\" ");
        }
        output.append("href=\"");
        output.append(escapeAttribute(url));
        output.append("\">");
        output.append(text != null ? text : url);
        output.append("</a>");
    }

    static void appendRule(StringBuilder output) {
        output.append("<hr />");
    }

    /**
     * Wraps each cell in the given tag inside one row. Cells are written as given, with no inline
     * markup processing. For th a single leading ! is dropped, so "!Name" becomes <th>Name</th>.
     */
    private static void appendCells(StringBuilder output, String tag, List<String> cells) {
        openRow(output);

        for (String cell : cells) {
            // Trim off leading ! markers so we don't see them in the output
            if (tag.equals("th")) {
                if (cell.startsWith("!")) {
                    cell = cell.substring(1);
                }
            }

            output.append("<");
            output.append(tag);
            output.append(">");
            output.append(cell);
            output.append("</");
            output.append(tag);
            output.append(">");
        }

        closeRow(output);
    }

    static void appendHeaderRow(StringBuilder output, List<String> cells) {
        appendCells(output, "th", cells);
    }

    static void appendImage(StringBuilder output, String imageFile) {
        output.append("<img src=\"file:///android_asset/");
        output.append(escapeAttribute(imageFile));
        output.append("\" alt=\"\" style=\"vertical-align: middle;\"/>");
    }

    static void closeSpan(StringBuilder output) {
        output.append("</span>");
    }

    static void openSpan(StringBuilder output, String style) {
        output.append("<span style=\"");
        output.append(escapeAttribute(style));
        output.append("\">");
    }

    static void closeHtml(StringBuilder output) {
        output.append("</html>\n");
    }

    static void closeBody(StringBuilder output) {
        output.append("</body>\n");
    }

    /**
     * Opens the body and writes the page title as h1, which is why wiki headings start at h2.
     */
    static void openPage(StringBuilder output, String title) {
        output.append("<body>\n");

        // Page title
        output.append("<h1>");
        output.append(title);
        output.append("</h1>");
    }

    /**
     * Same as openPage, but the given style is applied inline to the body element.
     */
    static void openStyledPage(StringBuilder output, String title, String style) {
        output.append("<body");
        // Override default style
        output.append(" style=\"");
        output.append(escapeAttribute(style));
        output.append("\">\n");

        // Page title
        output.append("<h1>");
        output.append(title);
        output.append("</h1>");
    }

    static void openPre(StringBuilder output) {
        output.append("<pre>");
    }

    static void closePre(StringBuilder output) {
        output.append("</pre>");
    }

    static void openBold(StringBuilder output) {
        output.append("<b>");
    }

    static void closeBold(StringBuilder output) {
        output.append("</b>");
    }

    static void openItalic(StringBuilder output) {
        output.append("<i>");
    }

    static void closeItalic(StringBuilder output) {
        output.append("</i>");
    }

    static void openParagraph(StringBuilder output) {
        output.append("<p>");
    }

    static void closeParagraph(StringBuilder output) {
        output.append("</p>");
    }

    static void openListItem(StringBuilder output) {
        output.append("<li>");
    }

    static void closeListItem(StringBuilder output) {
        output.append("</li>");
    }

    static void openCell(StringBuilder output) {
        output.append("<td>");
    }

    static void closeCell(StringBuilder output) {
        output.append("</td>");
    }

    static void closeRow(StringBuilder output) {
        output.append("</tr>");
    }

    static void openRow(StringBuilder output) {
        output.append("<tr>");
    }

    static void openTable(StringBuilder output) {
        output.append("<table border=\"1\">");
    }

    static void closeTable(StringBuilder output) {
        output.append("</table>");
    }

    /**
     * Replaces the default stylesheet for all later documents, because the field is static.
     */
    static public void setCss(String css) {
        HtmlWriter.css = css;
    }

    /**
     * Replaces each double quote with &quot; so the value stays inside its double-quoted
     * attribute; other characters pass through unchanged.
     */
    private static String escapeAttribute(String value) {
        return value.replace("\"", "&quot;");
    }

    static void closeList(StringBuilder output, ListType listType) {
        switch (listType) {
            case OL:
                output.append("</ol>\n");
                break;
            case UL:
                output.append("</ul>\n");
                break;
            default:
                break;
        }
    }

    /**
     * ListType has only OL and UL, so the default branch never writes anything; closeList works
     * the same way.
     */
    static void openList(StringBuilder output, ListType listType) {
        switch (listType) {
            case OL:
                output.append("<ol>\n");
                break;
            case UL:
                output.append("<ul>\n");
                break;
            default:
                break;
        }
    }

    public enum ListType {UL, OL}
}
