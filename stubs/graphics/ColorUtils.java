package graphics;

import android.graphics.Color;

import java.util.Map;

/**
 * Stand-in for the SVG library's colour parsing (outside code that can't be had): Android's names
 * and #hex forms, a few more SVG names, and "none" as transparent.
 */
public class ColorUtils {
    private static final Map<String, Integer> moreNames = Map.of("orange", 0xFFFFA500, "pink", 0xFFFFC0CB,
            "brown", 0xFFA52A2A, "gold", 0xFFFFD700, "none", Color.TRANSPARENT);

    public static int parseColor(String color) {
        String name = color.trim().toLowerCase();
        return moreNames.containsKey(name) ? moreNames.get(name) : Color.parseColor(name);
    }
}
