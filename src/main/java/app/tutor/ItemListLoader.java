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
 * Opens the tutor dialog for a list and loads its saved history.
 */
public class ItemListLoader {
    public static void showHomeList(final Activity context){
        // The home list uses the exam prompt under category "GENERAL".
        String subject = PromptBuilder.buildExamPrompt(AppSession.getInstance().userName, AppConfig.examName);
        showList(context, "GENERAL", "HOME", subject);
    }

    public static void showList(final Activity context, final String category, String title, String subject){
        // The first callback saves new items under this category and title. The second clears
        // every stored upload for the category.
        LectureTutor tutor = new LectureTutor(context, list -> saveItems(category, title, list), new Runnable(){
            @Override
            public void run()
            {
                AnswerUpload.clearAll(category, null);
            }
        });
        tutor.showTutorDialog(context);
        // The session is reset before history is fetched, so the loaded history lands in a fresh
        // session.
        tutor.resetSession(subject);

        AnswerUpload.fetchAll(category, new AnswerUpload.UploadFetchCallback() {
            @Override
            public void onFetch(List<AnswerUpload> data) {
                refreshView(context, tutor, category, data);
            }
        });
    }

    /**
     * The list is unchecked and is expected to hold only StoredMessage items. A different element type
     * fails with a ClassCastException.
     */
    private static void saveItems(String category, String label, List items) {
        List<AnswerUpload> uploads = new ArrayList<>();
        for (StoredMessage item: (List<StoredMessage>)items) {
            AnswerUpload upload = new AnswerUpload();
            upload.category = category;
            upload.label = label;
            upload.role = item.toRequestMap().get("role");
            upload.text = item.content;
            // Each item is stamped with the time the whole batch is saved.
            upload.timestamp = Clock.now();
            uploads.add(upload);
        }
        AnswerUpload.saveAll(uploads, null);
    }


    private static void refreshView(Activity context, LectureTutor tutor,
                                    final String category, List data) {
        final List<StoredMessage> list = new ArrayList<>();
        for (AnswerUpload item: (List<AnswerUpload>)data) {
            list.add(new StoredMessage(item.role, item.text));
        }
        // loadHistory runs on the main looper 500 ms after the fetch returns, whatever thread
        // delivered it.
        new Handler(context.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                tutor.loadHistory(list, category);
            }
        }, 500);
    }
}
