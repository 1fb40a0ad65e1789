package app.page;

/** Handed with a test result to the page that shows it; the classroom calls nothing on it yet. */
public interface ResultListener {
}
