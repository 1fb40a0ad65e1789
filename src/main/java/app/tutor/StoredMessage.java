/*
 * Only the exact role "assistant" sets ChatMessage's flag. Any other role, null included, leaves
 * it false.
 */
package app.tutor;

/** A line of a tutor conversation as it is stored: who wrote it ("user" or "assistant") and its text. */
public class StoredMessage extends ChatMessage {

    public StoredMessage(String role, String content) {
        super(content, "assistant".equals(role));
    }
}
