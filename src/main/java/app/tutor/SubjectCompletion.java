/*
 * A mutable holder; nothing here keeps percent within 0 to 100.
 */
package app.tutor;

/** A classroom subject's completion, 0 to 100, as SubjectAdapter shows it. */
public class SubjectCompletion {
    public int percent;
}
