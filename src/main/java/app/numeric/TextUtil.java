/*
 * Standalone, stateless helpers. The HTML ones work together: escape prepares plain text for a
 * page that loadHtml shows with the app's assets as its base.
 */
package app.numeric;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;
import android.webkit.WebView;
import android.widget.ArrayAdapter;

import java.util.List;

/** Small shared helpers, most of them for text: asset paths, number checks, padding, e-mail checks, HTML escaping and web pages. */
public class TextUtil {

    /** Nigeria's states and the FCT, for the [States] placeholder. */
    public static String states = "Abia, Adamawa, Akwa Ibom, Anambra, Bauchi, Bayelsa, Benue, Borno, Cross River, Delta, "
            + "Ebonyi, Edo, Ekiti, Enugu, Gombe, Imo, Jigawa, Kaduna, Kano, Katsina, Kebbi, Kogi, Kwara, Lagos, "
            + "Nasarawa, Niger, Ogun, Ondo, Osun, Oyo, Plateau, Rivers, Sokoto, Taraba, Yobe, Zamfara and the FCT";

    /** Joins asset path parts with "/"; empty parts are skipped. */
    public static String joinPath(String... parts) {
        StringBuilder path = new StringBuilder();
        for (String part : parts) {
            // A null or empty part is skipped, so ("a", "", "b") gives "a/b". Slashes already in a
            // part are kept, so "a/" and "b" give "a//b".
            if (part == null || part.isEmpty()) continue;
            if (path.length() > 0) path.append('/');
            path.append(part);
        }
        return path.toString();
    }

    /** The items as a spinner's plain text rows. */
    public static ArrayAdapter<String> createAdapter(Context context, List<String> items) {
        // The adapter works on this list itself, so later changes show after notifyDataSetChanged.
        return new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, items);
    }


    public static <T> boolean contains(T[] items, T item) {
        for (T t : items) {
            // Null-safe equality: a null item matches a null entry.
            if (t == null ? item == null : t.equals(item)) return true;
        }
        return false;
    }

    // The first index from start on whose value equals the given one, or -1.
    public static int indexOf(List<Boolean> flags, Boolean value, int start) {
        // A negative start counts as 0, and a start past the end gives -1; null entries never
        // match.
        for (int i = Math.max(start, 0); i < flags.size(); i++) {
            if (value.equals(flags.get(i))) return i;
        }
        return -1;
    }

    // Only an optional minus sign and digits, within the int range.
    public static boolean isInteger(String text) {
        try {
            // parseInt also accepts a leading plus sign. It rejects spaces and values past the int
            // range, such as "2147483648", and a null text also gives false.
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // A plain decimal number such as "2.5" or "-3"; no "NaN", "Infinity" or type suffix.
    public static boolean isDouble(String text) {
        // Also accepts "2.", ".5" and exponents such as "1e5", but rejects a leading plus sign and
        // surrounding spaces.
        return text.matches("-?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
    }

    // Pads text with fill on the left (or right) up to length characters.
    public static String pad(String text, String fill, int length, boolean left) {
        StringBuilder padding = new StringBuilder();
        while (padding.length() + text.length() < length) padding.append(fill);
        return left ? padding + text : text + padding;
    }

    /** Shows the HTML page in the web view. */
    public static void loadHtml(WebView webView, String html) {
        // The asset folder as base URL makes relative links, such as images in the HTML, load from
        // the app's assets.
        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isValidEmail(String text) {
        return Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    /** The text with the characters HTML reads as markup written as entities. */
    public static String escape(String text) {
        // htmlEncode writes <, >, &, " and ' as entities: "a<b & c" gives "a&lt;b &amp; c".
        return TextUtils.htmlEncode(text);
    }
}
