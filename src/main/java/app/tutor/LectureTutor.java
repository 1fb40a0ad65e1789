/*
 * Shows a chat tutor inside a full-screen dialog, with a WebView page as the transcript and a text
 * box, send button and speech button as input. Typed or spoken text is HTML-escaped, wrapped in a
 * bubble, URL-encoded and handed to the page's AddElement function, then passed to a ChatSession.
 * The session's response and error callbacks put the reply on the page, re-enable input and may
 * speak it aloud. Clearing, restoring history and resetting all work on both the page and
 * session.messages, so the two must be changed together.
 */
package app.tutor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;

import com.danalienyi.nicev.RoundButton;
import com.gallatec.distinctionpro.jamb.R;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.numeric.Speaker;
import app.numeric.AppConfig;
import app.numeric.AssetReader;
import app.numeric.HtmlText;
import app.numeric.TextUtil;
import app.numeric.ResultCallback;
import d5.HelpLauncher;
import com.gallatec.testdriller.BaseActivity;

public class LectureTutor {
    Activity activity;
    AlertDialog dialog;


    private ViewGroup tutorView, headerView;
    private EditText inputBox;
    private ImageButton sendButton;
    private ImageButton speechButton;
    private RoundButton voiceButton, restartButton, settingsButton;
    private WebView webView;

    /**
     * Starts empty and is only replaced by loadHistory; getThreadId reports the thread whose
     * messages were last restored.
     */
    private String threadId = "";

    /**
     * voiceEnabled decides whether agent replies are spoken; awaitingReply chooses whether
     * sendInput shows pendingText instead of sending.
     */
    boolean voiceEnabled = false; boolean awaitingReply = false;
    String pendingText = "";

    ChatSession session;
    ResultCallback<List<StoredMessage>> listCallback;
    Runnable onClearDone;



    @SuppressLint({"SetJavaScriptEnabled"})
    public LectureTutor(Activity activity, ResultCallback<List<StoredMessage>> listCallback, Runnable onClearDone) {
        this.activity = activity;
        this.listCallback = listCallback;
        this.onClearDone = onClearDone;

        // The session callbacks are wired before any button listener exists, so every reply or
        // error reaches the page through onAgentAnswer or onError.
        this.session = new ChatSession("");
        this.session.responseCallback = this::onAgentAnswer;
        this.session.errorCallback = this::onError;

        // Inflate chat views
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated with a null parent so the same view can be attached to each new dialog; the
        // dismiss listener detaches it again.
        tutorView = (ViewGroup) inflater.inflate(R.layout.lecture_tutor_window, null);
        // Find members
        webView = tutorView.findViewById(R.id.webview);
        inputBox = tutorView.findViewById(R.id.text_box);
        sendButton = tutorView.findViewById(R.id.send_button);
        speechButton = tutorView.findViewById(R.id.speech_button);

        // Inflate chat header views
        headerView = (ViewGroup) inflater.inflate(R.layout.lecture_tutor_view_header, null);
        // Find members
        voiceButton = headerView.findViewById(R.id.voice_btn);
        restartButton = headerView.findViewById(R.id.restart_button);
        settingsButton = headerView.findViewById(R.id.settings_btn);

        // Prepare web view
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);


        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendInput();
            }
        });

        speechButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startSpeechRecognition();
            }
        });

        restartButton.setOnClickListener(this::onRestartClicked);

        voiceButton.setOnClickListener(this::onVoiceClicked);

        settingsButton.setOnClickListener(this::onSettingsClicked);


        // Load html page
        webView.setWebViewClient(new InterceptingWebClient());
        // The chat page is loaded from an asset after the intercepting client is set, so image
        // requests from the page's first load already go through it.
        String html = AssetReader.readText(activity, AppConfig.aiChatFile);
        TextUtil.loadHtml(webView, html);

    }

    /**
     * Called through the result handler registered in startSpeechRecognition; the handler is
     * removed after the first result, so each recognition needs a fresh registration.
     */
    private  void onSpeechResult(BaseActivity self, Intent data)
    {
        ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        String textString = results.get(0);
        self.unregisterResultHandler(1915);

        // Recognised speech goes through submitText with voice on, which turns on spoken replies
        // and then follows the normal typed path.
        if(TextUtil.isNullOrEmpty(textString)) return;
        submitText(textString, true);
    }
    private  void onAgentAnswer(String answer)
    {
        showAgentMessage(answer);
    }
    private void onError(String message)
    {
        showErrorMessage(message);
    }
    private void onRestartClicked(View view)
    {
        confirmClear();
    }
    private void onVoiceClicked(View view)
    {
        setVoiceEnabled(!voiceEnabled);
    }
    private void onSettingsClicked(View view)
    {
        openSettings();
    }

    private void clearPage()
    {
        webView.loadUrl("javascript:ClearAll()");
    }
    private void setInputEnabled(boolean enabled)
    {
        inputBox.setEnabled(enabled);
        sendButton.setEnabled(enabled);
        speechButton.setEnabled(enabled);
    }
    /**
     * Turning voice off also stops any speech already playing, not just future replies.
     */
    private void setVoiceEnabled(boolean enabled)
    {
        voiceEnabled = enabled;
        HelpLauncher.setActive(voiceButton, enabled);
        if (!voiceEnabled) { Speaker.getInstance().stop(); }
    }
    /**
     * The whole page markup is read first so CustomMarkupRenderer can delete cached images it
     * refers to; only then are the session list and the page cleared and onClearDone called.
     */
    private  void clearConversation()
    {
        webView.evaluateJavascript("document.documentElement.outerHTML", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String html) {
                if (html != null && !html.isEmpty()) {
                    CustomMarkupRenderer.deleteCachedImagesAsync(html);

                }
                session.messages.clear();
                clearPage();
                if(onClearDone != null) onClearDone.run();
            }
        });


    }


    /**
     * Agent text is trusted as markup and run through CustomMarkupRenderer, while user text is
     * escaped first. URL-encoding the finished bubble turns quotes and line breaks into percent
     * codes, so the result can sit inside the single-quoted JavaScript literal in appendMessage
     * and loadHistory.
     */
    private String encodeMessage(String text, boolean isAgent)
    {
        String messageText = isAgent ? text : escapeHtml(text);
        // CRLF is replaced before the single LF, otherwise "a\r\nb" would become "a\r<br>b".
        messageText = messageText.replace("\r\n", "<br>");
        messageText = messageText.replace("\n", "<br>");

        if(isAgent) messageText = CustomMarkupRenderer.processAllTags(messageText, activity);

        if(isAgent) messageText = agentBubble(messageText);
        else messageText = userBubble(messageText);

        try {
            messageText = URLEncoder.encode(messageText, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {

        }

        return messageText;
    }

    private void showErrorMessage(String message)
    {
        // Enable input controls
        setInputEnabled(true);

        // Errors are shown in an agent bubble, so the message text is handled as markup and not
        // escaped.
        appendMessage(message, true);


        // Settings open by themselves only when the session has reported a balance, the licence
        // flag is set and a fresh LectureSettings shows both token counts at zero.
        if(session.isBalanceReported() && AppConfig.isLicensedFlag())
        {
            LectureSettings settings = new LectureSettings();
            if(settings.freeTokens == 0 && settings.paidTokens == 0)
            {
                openSettings();
            }
        }
    }

    private void showAgentMessage(String message)
    {
        // Enable input controls
        setInputEnabled(true);

        appendMessage(message, true);


        if(voiceEnabled)
        {
            // Strips embedded function tokens before speaking; for example "See plotfunc[x^2] now"
            // becomes "See  now", so the bracketed code is never read aloud.
            String speechMessage = message.replaceAll("[`\r\n]*[a-z]+func\\[([^\\[\\]]+)\\][`\r\n]*", "");
            speechMessage = HtmlText.toPlainText(speechMessage);
            Speaker.getInstance().speak(speechMessage, null);
        }

        // The host receives the session's recent messages after each reply, which lets it store
        // the conversation.
        if(listCallback != null) listCallback.onResult(session.getRecentMessages());
    }
    private void confirmClear()
    {
        // With nothing in the session there is nothing to clear, so no confirmation is shown.
        if(session.messages.size() == 0) return;

        HelpLauncher.showConfirm(tutorView.getContext(), "You are about to clear all conversations in the current thread. This action will delete current conversations. Do you want to go ahead?", "Delete Conversations", "Clear", new Runnable() {
            @Override
            public void run() {
                clearConversation();

            }
        }, "Cancel");
    }







    /**
     * Input is trimmed and blank input is ignored. The user bubble is added to the page before the
     * message goes to the session, and input stays disabled until a reply or error arrives.
     */
    private void sendInput() {
        // Get input text
        String text = inputBox.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        inputBox.setText("");

        // Append user message to UI
        appendMessage(text, false);

        session.addUserMessage(text);
        // Send message if ready
        if(awaitingReply)
        {
            appendMessage(pendingText, true);

        }
        else
        {
            setInputEnabled(false);   // Disable input controls
           session.sendMessage();
        }
    }

    private void openSettings()
    {
        // The tutor dialog is closed before the account panel builds its content, so the two are
        // never shown together.
        AccountPanel panel = new AccountPanel( activity);
        dismissDialog();
        panel.buildContent();
    }

    private void startSpeechRecognition()
    {
        Speaker.getInstance().stop();

        // The cast assumes the host activity is a BaseActivity, because result routing depends on
        // its registerResultHandler.
        BaseActivity self = ((BaseActivity)activity);

        // The handler uses the same request code passed to startActivityForResult below, so the
        // recogniser's result comes back to onSpeechResult.
        self.registerResultHandler(1915, data -> onSpeechResult(self, data));


        Intent speechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak Now");
        // Lets the recogniser finish after 2000 ms of silence.
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 2000);

        activity.startActivityForResult(speechRecognizerIntent, 1915);
    }



    private void appendMessage(String text, boolean isAgent)
    {
        // Add message to page
        String messageText = encodeMessage(text, isAgent);
        // messageText is URL-encoded and so holds no raw quote that could end the JavaScript
        // string literal.
        webView.evaluateJavascript("javascript:AddElement('"+ messageText +"')", null);
    }
    /**
     * Escapes the five characters that could open a tag or break an attribute; for example "a<b"
     * becomes "a&lt;b".
     */
    private static String escapeHtml(String text)
    {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    private static String userBubble(String text)
    {
        return "<div class='row'>"+
                "<div class='col-xs-12'>"+
                "<div  class='rounded user'>"+
                "<p>"+text+"</p>"+
                "</div>"+
                "</div>"+
                "</div>";
    }
    private static String agentBubble(String text)
    {
        return "<div class='row'>"+
                "<div class='col-xs-12'>"+
                "<div class='rounded agent'>"+
                "<p>"+text+"</p>"+
                "</div>"+
                "</div>"+
                "</div>";

    }



    public void dismissDialog() {
        if(dialog != null && dialog.isShowing()) dialog.dismiss();
    }
    public String getThreadId() {
        return threadId;
    }

    /**
     * Starts a new session with the given prompt and clears both the page and the pending-reply
     * state, but keeps threadId as it was.
     */
    public void resetSession(String prompt)
    {
        session.startNewSession(prompt);
        clearPage();
        awaitingReply = false;
        pendingText = "";
    }
    public void submitText(String text, boolean isVoiceInput)
    {
        setVoiceEnabled(isVoiceInput);
        inputBox.setText(text);
        sendInput();
    }
    public void loadHistory(List<StoredMessage> messages, String threadId)
    {
        // Every stored message is drawn on the page, but only the newest historyLimit go back into
        // the session. For example, with 30 messages and a limit of 20, firstKept is 10, so
        // indexes 10 to 29 are kept while all 30 are shown.
        this.threadId = threadId;
        // Restore messages

        int firstKept = Math.max(0, messages.size() - session.historyLimit);


        String messageText = "";
        int i = 0;
        for(StoredMessage message: messages) {
            boolean isAgent = message.fromAssistant;
            if(i >= firstKept)
            {
                session.messages.add(message);
            }
            messageText += encodeMessage(message.content, isAgent);
            i++;
        }




        // All bubbles go in one AddElement call; each piece is encoded on its own, so the joined
        // string is still safe inside the literal.
        webView.evaluateJavascript("javascript:AddElement('"+ messageText +"')", null);
    }



    /**
     * A new dialog is built on every call around the same header and body views; the views are
     * detached on dismiss so they can be added to the next dialog.
     */
    public void showTutorDialog(Activity activity)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCustomTitle(headerView);
        builder.setView(tutorView);
        dialog = builder.create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                Speaker.getInstance().stop();

                if (tutorView.getParent() != null) { ((ViewGroup)tutorView.getParent()).removeView(tutorView); }
                if (headerView.getParent() != null) { ((ViewGroup)headerView.getParent()).removeView(headerView); }
            }
        });

        // The window size is set after show, replacing the default dialog width and height with
        // the full screen.
        dialog.show();
        Window win = dialog.getWindow();
        if (null != win) {
            LayoutParams params = new LayoutParams();
            params.copyFrom(win.getAttributes());
            params.width = LayoutParams.MATCH_PARENT;
            params.height = LayoutParams.MATCH_PARENT;
            win.setAttributes(params);
        }
    }
    /**
     * Any page request that CustomMarkupRenderer can answer is served locally as a PNG; returning
     * null lets the WebView load the URL normally.
     */
    private class InterceptingWebClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // The request-object overload passes its URL to the string overload, so both paths
            // share one lookup.
            return shouldInterceptRequest(view, request.getUrl().toString());
        }


        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (url != null) {
                InputStream imageStream = CustomMarkupRenderer.getImageStream(url, activity);
                if (imageStream != null) {
                    // Return the image stream as a WebResourceResponse
                    return new WebResourceResponse("image/png", "UTF-8", imageStream);
                }
            }
            return null;
        }

    }
}
