/*
 * Holds three ARGB colours for a home card, with a method that builds a set of opaque defaults.
 */
package app.numeric;

/**
 * The colours of a home card: its background, the background of a highlighted card, and its text.
 */
public class CardStyle {
    public int backgroundColor;
    public int highlightColor;
    public int textColor;

    /**
     * This returns a new object and leaves this one's colours unchanged.
     */
    public CardStyle createDefaults() {
        CardStyle style = new CardStyle();
        style.backgroundColor = 0xFFFFFFFF;
        style.highlightColor = 0xFFFFE0B2;
        style.textColor = 0xFF212121;
        return style;
    }
}
