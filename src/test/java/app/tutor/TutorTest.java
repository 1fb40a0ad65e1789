/*
 * Drives the home tutor chat end to end under Robolectric, against a BackendStub that each test
 * starts on the backend_url port and stops afterwards. Each test opens the dialog through
 * TutorChat.showHome, then types or speaks a question. It reads the result from the last
 * JavaScript the dialog's WebView was asked to evaluate, URL-decoded into HTML. Replies only
 * appear once the backend answers and the main looper runs what was posted, so the helpers poll,
 * sleeping and idling the looper in turn. Saved chat lines are read back through AnswerUpload's
 * GENERAL category, and balances and keys through freshly built LectureSettings.
 */
package app.tutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.gallatec.distinctionpro.jamb.R;
import com.gallatec.testdriller.GameActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.numeric.AppConfig;
import b5.ApiClient;
import b5.ApiResponse;
import backend.BackendStub;
import i4.AnswerUpload;

/** The home tutor chat as StartActivity's tutor icon opens it, talking to the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TutorTest {
    /**
     * Uri.getPort gives the explicit port in the backend_url string, so the stub listens exactly
     * where the app's client sends its requests.
     */
    private final int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.backend_url)).getPort();
    /**
     * JUnit makes a new instance per test, so every test gets its own GameActivity. It hosts the
     * tutor's dialogs and records the activities and results the tests inspect.
     */
    private final Activity activity = Robolectric.setupActivity(GameActivity.class);
    private BackendStub backend;

    /**
     * Runs before each test, so every test starts with the configuration loaded and a live
     * backend.
     */
    @Before
    public void loadTheConfigAndStartTheBackend() throws Exception {
        AppConfig.loadConfig();
        // The field is reassigned when a test restarts the backend, so the @After stop always
        // reaches the stub that is currently running.
        backend = BackendStub.start(port);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Polls up to 500 times with a 10 ms sleep each, about five seconds in all, idling the main
     * looper on every turn so posted callbacks can run. A condition that is already true returns
     * at once without sleeping. The final assertTrue fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Clicks the view and runs what the click posts (a dialog's buttons post their listener). */
    private static void click(View view) {
        // Returns only after the looper has drained, so a listener the click posted has already
        // run when the caller checks its effects.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the tutor as the home's icon does, with its history loaded. */
    private Dialog open() {
        // Advancing the looper clock by 600 ms lets delayed work posted by showHome run before the
        // dialog is read. ShadowDialog.getLatestDialog then returns the tutor, since showHome
        // showed it last.
        TutorChat.showHome(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return ShadowDialog.getLatestDialog();
    }

    /** The HTML the chat page was last handed. */
    private static String page(Dialog tutor) {
        // Only the most recent script is kept, so this reflects the page as last pushed. The
        // script carries the HTML URL-encoded, which is why it is decoded as UTF-8.
        String script = shadowOf((WebView) tutor.findViewById(R.id.webview)).getLastEvaluatedJavascript();
        return URLDecoder.decode(script, StandardCharsets.UTF_8);
    }

    /** Types and sends the question, then waits for the reply to show. */
    private static String ask(Dialog tutor, String question) throws InterruptedException {
        ((EditText) tutor.findViewById(R.id.text_box)).setText(question);
        tutor.findViewById(R.id.send_button).performClick();
        // The "rounded agent" class marks a reply bubble, so the wait ends once an answer has been
        // rendered.
        waitFor(() -> page(tutor).contains("rounded agent"));
        return page(tutor);
    }

    /**
     * Depth-first, pre-order search: the root is tested first, then each child subtree in index
     * order. It returns the first match, or null when nothing in the tree matches.
     */
    private static View find(View root, Predicate<View> test) {
        if (test.test(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View find(Dialog dialog, String text) {
        // Only an exact, whole-text match counts. Buttons are TextViews, so this also finds
        // buttons by their label.
        return find(dialog.getWindow().getDecorView(), v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    /** The account panel's sheet now showing. */
    private static Dialog panel() {
        // Scans the shown dialogs from newest to oldest and returns the newest BottomSheetDialog
        // that is still showing. A showing sheet must exist: otherwise the index drops below zero
        // and get throws, which fails the test.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; ; i--) if (shown.get(i) instanceof BottomSheetDialog && shown.get(i).isShowing()) return shown.get(i);
    }

    private static List<AnswerUpload> stored() {
        // The list is read as soon as fetchAll returns, so this relies on the callback having run
        // by then.
        List<AnswerUpload> stored = new ArrayList<>();
        AnswerUpload.fetchAll("GENERAL", stored::addAll);
        return stored;
    }

    @Test
    public void questionIsAnsweredStoredReloadedAndCleared() throws InterruptedException {
        Dialog tutor = open();
        // The text box is still empty, so the send click must not reach the backend, which records
        // every chat request in backend.chats.
        tutor.findViewById(R.id.send_button).performClick();
        assertTrue("an empty question sends nothing", backend.chats.isEmpty());

        String reply = ask(tutor, "What is a prime number?");
        assertTrue(reply, reply.contains("rounded agent'><p>You asked: <i>What is a prime number?</i>"));
        List<AnswerUpload> lines = stored();
        // One question gives two stored lines: the user's text first, then the assistant's reply.
        assertEquals(2, lines.size());
        assertEquals("What is a prime number?", lines.get(0).text);
        assertEquals("assistant", lines.get(1).role);
        // A new LectureSettings reads back what was saved. The balance must land strictly between
        // 0 and 2000.
        int free = new LectureSettings().freeTokens;
        assertTrue("the balance the reply gives is saved: " + free, free > 0 && free < 2000);

        // Closing and reopening rebuilds the page from storage, so the earlier question and reply
        // must both appear in the reloaded HTML.
        tutor.dismiss();
        tutor = open();
        String history = page(tutor);
        assertTrue(history, history.contains("rounded user'><p>What is a prime number?") && history.contains("You asked:"));

        // The restart button asks for confirmation first. The positive button goes through click
        // because the dialog posts its listener.
        tutor.findViewById(R.id.restart_button).performClick();
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        WebView web = tutor.findViewById(R.id.webview);
        // Robolectric's WebView runs no script, so the callback of the last evaluated script is
        // fed a result by hand; only after that does the chat load ClearAll and empty its storage.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("<html></html>");
        assertEquals("javascript:ClearAll()", shadowOf(web).getLastLoadedUrl());
        assertTrue(stored().isEmpty());
    }

    @Test
    public void drawingsInAReplyAreServedAsPngImages() throws Exception {
        Dialog tutor = open();
        String reply = ask(tutor, "Show plotfunc[y=x^2-1;from -3 to 3] and chartfunc[type:\"bar\",x:\"Rice,Beans\",y:\"10,40\"]"
                + " and mapfunc[location:\"africa\",places:\"nigeria,ghana\",colors:\"orange,#2196F3\"]");
        WebView web = tutor.findViewById(R.id.webview);
        // Group 1 captures the drawing kind; the whole match is the URL the WebView would request.
        Matcher image = Pattern.compile("custom://(plot|chart|map)/\\w+").matcher(reply);
        List<String> kinds = new ArrayList<>();
        while (image.find()) {
            // Each link goes to the WebViewClient's String overload of shouldInterceptRequest, as
            // a page load would send it. It must come back as a PNG that decodes to a bitmap wider
            // than one pixel. NATIVE graphics mode is what lets the bitmap really decode.
            WebResourceResponse png = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, image.group());
            assertEquals("image/png", png.getMimeType());
            assertTrue(image.group(), BitmapFactory.decodeStream(png.getData()).getWidth() > 1);
            kinds.add(image.group(1));
        }
        // Comparing the list checks both that all three kinds were served and that their order
        // matches the question.
        assertEquals(List.of("plot", "chart", "map"), kinds);
    }

    @Test
    public void spokenQuestionIsSentAndTheReplyReadAloud() throws InterruptedException {
        Dialog tutor = open();
        // The speech button must start the recognizer for a result. The test then answers it with
        // RESULT_OK and one heard phrase in EXTRA_RESULTS, as the recognizer would.
        tutor.findViewById(R.id.speech_button).performClick();
        ShadowActivity.IntentForResult speech = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
        ArrayList<String> heard = new ArrayList<>(List.of("what is two plus two"));
        shadowOf(activity).receiveResult(speech.intent, Activity.RESULT_OK, new Intent().putExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        waitFor(() -> page(tutor).contains("rounded agent"));
        // The reply is also spoken: the last TextToSpeech instance must have been given text that
        // starts with the echoed question. voice_btn left selected shows voice mode is on.
        TextToSpeech speaker = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertTrue(shadowOf(speaker).getLastSpokenText(), shadowOf(speaker).getLastSpokenText().startsWith("You asked: what is two plus two"));
        assertTrue(tutor.findViewById(R.id.voice_btn).isSelected());
    }

    @Test
    public void accountPanelVerifiesResetsRefreshesBuysAndSavesSettings() throws Exception {
        // Verify asks for an email address. After OK, the wait ends once a newer alert, the code
        // prompt, has replaced the email dialog.
        open().findViewById(R.id.settings_btn).performClick();
        find(panel(), "Verify").performClick();
        android.app.AlertDialog email = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) find(email.getWindow().getDecorView(), v -> v instanceof EditText)).setText("ada@example.com");
        email.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != email);
        // The client is called directly, with a one-element array capturing the callback's
        // response, so the raw response data can be inspected for the field names.
        ApiResponse[] resent = new ApiResponse[1];
        new ApiClient().requestVerificationCode(r -> resent[0] = r);
        waitFor(() -> resent[0] != null);
        String sent = resent[0].get("data").toString();
        assertFalse("the code and key stay with the backend: " + sent, sent.contains("verify_code") || sent.contains("auth_key"));
        // The code the stub recorded for the entered address is what a real user would receive by
        // email.
        String code = backend.sentCodes.get("ada@example.com");
        // The first pass types the code with an extra digit. That must raise the "Invalid
        // verification code" toast, leave authKey empty and need Verify again to bring back a
        // prompt. The second pass types the correct code and breaks out straight away.
        for (String typed : new String[]{code + "9", code}) {
            android.app.AlertDialog codeDialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) find(codeDialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText(typed);
            codeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            if (typed.equals(code)) break;
            waitFor(() -> "Invalid verification code".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("", new LectureSettings().authKey);
            find(panel(), "Verify").performClick();
        }
        // Verification ends once a non-empty auth key has been saved. The panel then offers
        // Change.
        waitFor(() -> !new LectureSettings().authKey.isEmpty());
        Dialog panel = panel();
        assertNotNull(find(panel, "Change"));

        ((Spinner) find(panel.getWindow().getDecorView(), v -> v instanceof Spinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GPT-4", new LectureSettings().model);

        // The old key is kept so the wait can detect that Reset saved a different one.
        String key = new LectureSettings().authKey;
        find(panel, "Reset").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !key.equals(new LectureSettings().authKey));

        // Buy asks for confirmation and then shows a dialog with Proceed. Proceed goes through
        // click because its listener is posted.
        find(panel(), "Buy").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> find(ShadowDialog.getLatestDialog(), "Proceed") != null);
        click(find(ShadowDialog.getLatestDialog(), "Proceed"));
        // The purchase opens an ACTION_VIEW intent. The test fetches its URL itself and expects
        // the page to report that no payment was made.
        Intent payment = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, payment.getAction());
        String page = new String(new URL(payment.getDataString()).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("Payment not made"));

        // Refresh ends with an alert titled "Refresh Tokens Balance". The balances saved
        // afterwards are 5000 free and 0 paid.
        find(panel(), "Refresh").performClick();
        waitFor(() -> "Refresh Tokens Balance".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals(5000, new LectureSettings().freeTokens);
        assertEquals("the purchase left the balance unchanged", 0, new LectureSettings().paidTokens);
    }

    @Test
    public void requestHoldsTheHistoryLimitAndNotAFailedQuestion() throws Exception {
        // The history limit of 2 is saved before the chat opens so the chat picks it up.
        LectureSettings settings = new LectureSettings();
        settings.maxContext = 2;
        settings.save();
        List<AnswerUpload> history = new ArrayList<>();
        for (int i = 1; i <= 6; i++) {
            AnswerUpload line = new AnswerUpload();
            line.category = "GENERAL";
            line.role = i % 2 == 1 ? "user" : "assistant";
            line.text = "line " + i;
            history.add(line);
        }
        AnswerUpload.saveAll(history, null);
        Dialog tutor = open();

        // With the backend stopped, the first question fails and the page must say the server
        // could not be reached. A new stub on the same port then takes the second question.
        backend.stop();
        String error = ask(tutor, "lost question");
        assertTrue(error, error.contains("could not be reached"));
        backend = BackendStub.start(port);
        ask(tutor, "next question");

        List<Map<String, String>> sent = (List<Map<String, String>>) backend.chats.get(0).get("messages");
        assertEquals("system", sent.get(0).get("role"));
        assertEquals(List.of("line 5", "line 6", "next question"), List.of(sent.get(1).get("content"), sent.get(2).get("content"), sent.get(3).get("content")));
        assertEquals(4, sent.size());
    }
}
