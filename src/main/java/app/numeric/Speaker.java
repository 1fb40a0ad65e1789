/*
 * Keeps one text-to-speech engine per application object. getInstance builds a new Speaker when
 * the application changes, and each speak flushes whatever is still queued.
 */
package app.numeric;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.gallatec.testdriller.AppController;

/** Reads text aloud with the device's text-to-speech engine. */
public class Speaker {
    private static Speaker instance;
    private final AppController app = AppController.getInstance();
    private final TextToSpeech speech = new TextToSpeech(app, status -> { });

    public static synchronized Speaker getInstance() {
        // The engine was created with the old application object, so a new one gets a fresh
        // Speaker.
        if (instance == null || instance.app != AppController.getInstance()) instance = new Speaker();
        return instance;
    }

    /** Speaks the text in place of anything still being spoken; the listener, if given, hears its progress. */
    public void speak(String text, UtteranceProgressListener listener) {
        // A listener stays on the engine, so later calls that pass null keep reporting to it.
        if (listener != null) speech.setOnUtteranceProgressListener(listener);
        // Every utterance has the same id, so a listener cannot tell one call from the next by id.
        speech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "tutor");
    }

    public void stop() {
        speech.stop();
    }
}
