/*
 * Holds one chat turn and converts it into the role and content map a chat request expects, with
 * "assistant" or "user" as the role.
 */
package app.tutor;

import java.util.HashMap;
import java.util.Map;

public class ChatMessage {
    public String content;
    public boolean fromAssistant;

    public ChatMessage(String content, boolean fromAssistant) {
        this.content = content;
        this.fromAssistant = fromAssistant;
    }

    public Map<String, String> toRequestMap() {
        Map<String, String> map = new HashMap<>();
        map.put("content", content);
        map.put("role", fromAssistant ? "assistant" : "user");
        return map;
    }
}
