/*
 * Keeps a chat history and sends it to the chat API. Callers add a user message and then call
 * sendMessage, which sends the system prompt followed by the most recent messages. The reply is
 * either appended and passed to responseCallback, or the newest message is dropped and
 * errorCallback receives the message. Any token balances in a response are saved to
 * LectureSettings and flagged through isBalanceReported.
 */
package app.tutor;

import b5.ApiClient;
import b5.ApiResponse;
import b5.ApiCallback;
import app.numeric.Numbers;
import app.numeric.ResultCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatSession {
    public List<ChatMessage> messages = new ArrayList<>();
    /**
     * The constructor replaces this with a value taken from the stored setting.
     */
    public int historyLimit = 6;
    private ApiClient api;
    private float temperature = 0.1f;
    public String systemPrompt;
    public ResultCallback<String> errorCallback = null;
    public ResultCallback<String> responseCallback = null;
    private boolean balanceReported = false;

    public ChatSession(String systemPrompt) {
        this.systemPrompt = systemPrompt;
        LectureSettings account = new LectureSettings();
        // The extra one counts the new user message, so maxContext 4 sends up to five messages.
        historyLimit = account.maxContext + 1;
        api = new ApiClient();
    }

    private List<Map<String, String>> buildRequestMessages() {
        List<Map<String, String>> requestMessages = new ArrayList<>();

        // First message is always the system prompt
        Map<String, String> systemMessage = new HashMap<>();
        systemMessage.put("role", "system");
        systemMessage.put("content", systemPrompt);
        requestMessages.add(systemMessage);

        // Last messages (up to historyLimit)
        int start = Math.max(messages.size() - historyLimit, 0);
        for (int i = start; i < messages.size(); i++) {
            ChatMessage msg = messages.get(i);
            requestMessages.add(msg.toRequestMap());
        }

        return requestMessages;
    }

    public void addUserMessage(String text) {
        ChatMessage userMsg = new StoredMessage("user", text);
        messages.add(userMsg);
    }

    /**
     * Returns up to the last two messages, oldest first. Every entry must be a StoredMessage,
     * which is what addUserMessage and sendMessage create.
     */
    public List<StoredMessage> getRecentMessages() {
        List<StoredMessage> recent = new ArrayList<>();
        if (messages.size() > 1) {
            recent.add((StoredMessage) messages.get(messages.size() - 2));
        }
        if (messages.size() > 0) {
            recent.add((StoredMessage) messages.get(messages.size() - 1));
        }
        return recent;
    }

    public void sendMessage() {
        List<Map<String, String>> requestMessages = buildRequestMessages();
        api.chat(requestMessages, temperature, new ApiCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                // Reset on every response so the flag reflects only the latest one.
                balanceReported = false;
                Map<String, Object> data = new HashMap<>();
                if (response.has("data")) {
                    data = (Map<String, Object>) response.get("data");
                    LectureSettings account = new LectureSettings();
                    if (data.containsKey("free_token")) {
                        account.freeTokens = Numbers.toInt(data.get("free_token"));
                        account.paidTokens = Numbers.toInt(data.get("paid_token"));
                        balanceReported = true;
                        account.save();
                    }
                }
                if (!response.isSuccess()) {
                    // Drops the newest message, which after addUserMessage is the unanswered
                    // prompt, so the history holds no prompt without a reply.
                    messages.remove(messages.size() - 1);
                    if (errorCallback != null) {
                        errorCallback.onResult(response.message());
                    }
                    return;
                }
                try {
                    String replyText = data.get("content").toString();
                    // Add new assistant reply
                    ChatMessage assistantMsg = new StoredMessage("assistant", replyText);
                    messages.add(assistantMsg);

                    // Notify session change to any observers
                    if (responseCallback != null) {
                        responseCallback.onResult(replyText);
                    }
                } catch (Exception e) {
                    messages.remove(messages.size() - 1);
                    if (errorCallback != null) {
                        errorCallback.onResult("An error occurred while processing server response");
                    }
                }
            }
        });
    }

    public boolean isBalanceReported() {
        return balanceReported;
    }

    /**
     * Clears the history and swaps the prompt; historyLimit and the callbacks keep their values.
     */
    public void startNewSession(String systemPrompt) {
        messages.clear();
        this.systemPrompt = systemPrompt;
    }
}
