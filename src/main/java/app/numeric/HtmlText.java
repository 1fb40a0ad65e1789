/*
 * Parses reply HTML in Android's legacy mode, then trims the surrounding white space, such as the
 * line breaks the parser adds after blocks.
 */
package app.numeric;

import android.text.Html;

public class HtmlText {

    /** The plain text of a reply's HTML, for reading aloud: tags dropped, entities decoded. */
    public static String toPlainText(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }
}
