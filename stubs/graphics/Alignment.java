package graphics;

/**
 * Stand-in for the SVG library's alignment of a drawing in its box (outside code that can't be
 * had): only the value the app uses.
 */
public enum Alignment {
    MiddleCenter
}
