/*
 * A one-method callback; AnswerRecord.update uses it both to change a record and to return it.
 */
package app.numeric;

/** Receives the result of a piece of work. */
public interface ResultCallback<T> {
    void onResult(T result);
}
