/*
 * All static fields must be set, charset included, before generate runs. generate hashes the four
 * product fields into a 12-character product key, then hashes that key with charset into a
 * 16-character activation key.
 */
package app.numeric;

/**
 * The product's licence terms: generate derives the product key from the four product fields, and
 * the activation key expected for it, both written in the characters of charset.
 */
public class Term {
    public static String productName;
    public static String productShortName;
    public static String productVersion;
    public static String authorId;
    public static String charset;
    public static String productKey;
    public static String activationKey;

    public static void generate() {
        // The "|" separators keep field boundaries apart, so the fields "ab" and "c" hash
        // differently from "a" and "bc".
        productKey = inCharset(HashUtil.hash(productName + "|" + productShortName + "|" + productVersion + "|" + authorId), 12);
        activationKey = inCharset(HashUtil.hash(productKey + "|" + charset), 16);
    }

    /** One character of charset per byte of the hex digest. */
    private static String inCharset(String hex, int length) {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // Each pair of hex digits is one digest byte, 0 to 255, taken modulo the charset
            // length. With a 36-character charset, a byte of 200 picks index 20. Sixteen
            // characters use only 32 of the 64 hex digits.
            key.append(charset.charAt(Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16) % charset.length()));
        }
        return key.toString();
    }
}
