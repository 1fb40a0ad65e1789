/*
 * The page view uses it to reach the host activity, to read and change the shared result, to
 * report each question shown and each submission, and to end the page.
 */
package app.page;

import android.graphics.Bitmap;

import androidx.appcompat.app.AppCompatActivity;

import app.model.AnswerData;
import app.model.ResultRecord;
import g4.QuestionData;

/** What a LecturePageView needs from the fragment that holds it. */
public interface LectureFragmentContract {
    AppCompatActivity getHostActivity();

    ResultRecord getResult();

    ResultListener getResultListener();

    void onQuestionShown(QuestionData question);

    void onAnswerSubmitted(AnswerData answer);

    Bitmap getSnapshot();

    void onFinished();
}
