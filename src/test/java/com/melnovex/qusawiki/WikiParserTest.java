/*
 * Checks WikiParser.toHtml's output for each markup rule: headings, inline styles, escapes, links,
 * lists, tables, preformatted text, monospace and colour. body() cuts each page down to the part
 * between the h1 title and </body>, so the expected strings hold only the converted source.
 */
package com.melnovex.qusawiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

/** WikiParser's markup rules, as HtmlWriter writes them (between the page title and </body>). */
public class WikiParserTest {

    /**
     * Names passed as allowedLinks become known keys; links to other keys get the newlink class.
     * The +10 skips "<h1>T</h1>", which is 10 characters long.
     */
    private static String body(String source, String... allowedLinks) {
        WikiParser parser = new WikiParser();
        if (allowedLinks.length > 0)
            parser.setAllowedLinks(new ArrayList<>(Arrays.asList(allowedLinks)));
        String html = parser.toHtml("T", source, "", null);
        return html.substring(html.indexOf("<h1>T</h1>") + 10, html.indexOf("</body>"));
    }

    @Test
    public void headingsAndInlineMarkup() {
        // One "!" gives h2 and three give h4, so the level is the count plus one. The heading text
        // is also used as the id.
        assertEquals("<h2 id=\"One\">One</h2><h4 id=\"Three\">Three</h4>", body("! One\n!!! Three"));
        // A doubled marker yields the character itself: "//" becomes "/" and a doubled quote
        // becomes a quote.
        assertEquals("<p><b>bold</b>, <i>italic</i>, a / and a \"</p>", body("\"bold\", /italic/, a // and a \"\""));
        assertEquals("<p>a &amp; b &lt; c</p>", body("a & b < c"));
        // Doubled brackets yield literal brackets, not a link.
        assertEquals("<p>[x] y</p>", body("[[x]] y"));
    }

    @Test
    public void linksImagesAndNewLinks() {
        // "Known" counts as allowed although only "known" is listed. "#Part" links to an anchor,
        // the unknown "Other" gets newlink, and img: loads from the app's assets.
        assertEquals("<p><a href=\"Known\">Known</a> <a href=\"known\">text</a> "
                + "<a href=\"#Part\">Part</a> <a  class=\"newlink\" href=\"Other\">Other</a> "
                + "<img src=\"file:///android_asset/pic.png\" alt=\"\" style=\"vertical-align: middle;\"/></p>",
                body("[Known] [text|known] [#Part] [Other] [img:pic.png]", "known"));
    }

    @Test
    public void nestedAndMixedLists() {
        // "**" nests inside the open item, and plain text closes all lists before its paragraph.
        assertEquals("<ul>\n<li>a<ul>\n<li>b</li><li>c</li></ul>\n</li><li>d</li></ul>\n<p>after</p>",
                body("* a\n** b\n** c\n* d\nafter"));
        assertEquals("<ol>\n<li>one</li></ol>\n<ul>\n<li>two</li></ul>\n", body("# one\n* two"));
        // "**" with no parent item, and "*" with no space after it, both stay plain text.
        assertEquals("<p>** deep</p><p>*word</p>", body("** deep\n*word"));
    }

    @Test
    public void tablesWithHeaderRowAndLinks() {
        // Cells starting with "!" become header cells.
        assertEquals("<table border=\"1\"><tr><th>Name</th><th>Link</th></tr>"
                + "<tr><td>x</td><td><a href=\"key\">text</a></td></tr></table><p>after</p>",
                body("|!Name|!Link|\n|x|[text|key]|\nafter"));
    }

    @Test
    public void preformattedMonospaceAndColour() {
        String mono = "<span style=\"font-family: 'Courier New', Courier, monospace;\">";
        // Between $$ marks, quotes stay literal and line breaks become <br />; an empty paragraph
        // follows the block.
        assertEquals("<pre>a<br />\"b\"</pre><p></p><p>after</p>", body("$$a\n\"b\"$$\nafter"));
        // "%%%%" yields a literal "%%".
        assertEquals("<p>" + mono + "one</span> and %% too</p>", body("%%one%% and %%%% too"));
        assertEquals("<p>x " + mono + "two<br />lines</span> y</p>", body("x %%two\nlines%% y"));
        // After the opening @@, the text up to and including the semicolon becomes the style.
        assertEquals("<p><span style=\"color: #FF0000;\">red</span> plain</p>",
                body("@@color: #FF0000;red@@ plain"));
        // An @@ without a closing one keeps the text behind it.
        assertEquals("<p>ab</p>", body("a@@b"));
    }

    @Test
    public void noTitleGivesNoPage() {
        // A null or empty title gives no page at all.
        assertNull(new WikiParser().toHtml(null, "x", "", null));
        assertNull(new WikiParser().toHtml("", "x", "", null));
    }
}
