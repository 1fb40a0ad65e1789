/*
 * Gives two pass-through text helpers and a SHA-256 digest in hex, which Term.generate uses to
 * derive the product and activation keys.
 */
package app.numeric;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {

    /** The bundled config ships as plain text: it is handed back unchanged. */
    public static String decode(String text) {
        return text;
    }

    /** The map region files ship as plain text too: handed back unchanged, whatever the key. */
    public static String decrypt(String text, String key) {
        return text;
    }

    /** SHA-256 of the UTF-8 text, in lower-case hex. */
    public static String hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // %02x keeps each byte's leading zero and reads a signed byte as unsigned, so -1
                // prints as ff, 10 prints as 0a, and the digest is always 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256; wrapping the checked exception means
            // callers need not handle it.
            throw new IllegalStateException(e);
        }
    }
}
