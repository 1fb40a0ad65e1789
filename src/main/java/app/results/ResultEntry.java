/*
 * Holds one stored result: a string key, an int kind and a value, which the constructor only
 * accepts as a map even though the field is typed Object.
 */
package app.results;

import java.util.Map;

/** A stored test result: its key, the result as a map, and its kind. */
public class ResultEntry {
    public String key;
    public Object value;
    public int kind;

    public ResultEntry(String key, Map<String, Object> value, int kind) {
        this.key = key;
        this.value = value;
        this.kind = kind;
    }
}
