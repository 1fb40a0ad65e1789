/*
 * Builds a complete UTF-8 page around a body fragment that is inserted as is, so plain text in the
 * body should be escaped first, for instance with TextUtil.escape.
 */
package app.numeric;

/** Wraps body HTML into a page sized for the phone's width. */
public class HtmlWrapper {
    public static String wrap(String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>body{font-family:sans-serif;margin:8px;word-wrap:break-word;}</style></head><body>" + body + "</body></html>";
    }
}
