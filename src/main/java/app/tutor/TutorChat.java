/*
 * Builds a LectureTutor for one category, shows its dialog, resets it with the prompt, then
 * fetches the category's stored uploads and loads them as history. New messages the tutor reports
 * are saved as AnswerUpload records tagged with the category and title. The tutor's second
 * callback clears all of the category's uploads. showHome is the entry point for the general chat.
 */
package app.tutor;

import android.app.Activity;
import android.os.Handler;

import com.testdriller.db.AppSession;

import app.numeric.AppConfig;
import app.numeric.Clock;

import i4.AnswerUpload;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the tutor dialog for a conversation category and loads its saved history.
 */
public class TutorChat {
    public static void showHome(final Activity context){
        // The home chat uses the exam prompt under category "GENERAL".
        String prompt = PromptBuilder.buildExamPrompt(AppSession.getInstance().userName, AppConfig.examName);
        show(context, "GENERAL", "HOME", prompt);
    }

    public static void show(final Activity context, final String category, String title, String prompt){
        // The first callback saves new items under this category and title. The second clears
        // every stored upload for the category.
        LectureTutor tutor = new LectureTutor(context, list -> saveItems(category, title, list), new Runnable(){
            @Override
            public void run()
            {
                AnswerUpload.clearAll(category, null);
            }
        });
        // The dialog is shown before the reset and the fetch, so it opens empty and fills once the
        // delayed history arrives.
        tutor.showTutorDialog(context);
        // The session is reset before history is fetched, so the loaded history lands in a fresh
        // session.
        tutor.resetSession(prompt);

        AnswerUpload.fetchAll(category, new AnswerUpload.UploadFetchCallback() {
            @Override
            public void onFetch(List<AnswerUpload> data) {
                refreshView(context, tutor, category, data);
            }
        });
    }

    private static void saveItems(String category, String label, List<StoredMessage> items) {
        List<AnswerUpload> uploads = new ArrayList<>();
        for (StoredMessage item: items) {
            AnswerUpload upload = new AnswerUpload();
            upload.category = category;
            upload.label = label;
            // The stored role comes from the message's request map, so it is whatever toRequestMap
            // writes for that message.
            upload.role = item.toRequestMap().get("role");
            upload.text = item.content;
            // Each item is stamped with the time the whole batch is saved.
            upload.timestamp = Clock.now();
            uploads.add(upload);
        }
        AnswerUpload.saveAll(uploads, null);
    }


    private static void refreshView(Activity context, LectureTutor tutor,
                                    final String category, List<AnswerUpload> data) {
        final List<StoredMessage> list = new ArrayList<>();
        for (AnswerUpload item: data) {
            // Roles pass back through StoredMessage, so any stored role other than "assistant"
            // reloads as the user's side.
            list.add(new StoredMessage(item.role, item.text));
        }
        // loadHistory runs on the main looper 500 ms after the fetch returns, whatever thread
        // delivered it.
        new Handler(context.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The category is passed in the thread-id position of loadHistory.
                tutor.loadHistory(list, category);
            }
        }, 500);
    }
}
