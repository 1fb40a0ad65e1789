/*
 * Maps a classroom material to the short label its indicator shows.
 */
package app.numeric;

import java.util.Locale;

/** The label a classroom material's indicator shows for its kind: the file's extension, or NOTE for an image item. */
public class FileIcons {
    public static String noteIcon() {
        return "NOTE";
    }

    public static String iconFor(String extension) {
        // Every dot is removed before upper-casing, so ".pdf" gives "PDF".
        return extension.replace(".", "").toUpperCase(Locale.US);
    }
}
