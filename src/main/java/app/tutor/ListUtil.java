package app.tutor;

/** A classroom subject's completion, 0 to 100, as SubjectAdapter shows it. */
public class ListUtil {
    public int percent;
}
