/*
 * Shows a lecture test page through LecturePageView and, when the current item's test attribute
 * enables it, adds a tutor chat button whose conversations are keyed per question. The host
 * activity must implement LectureHost, and it supplies the LectureSession that stores answers,
 * mastery, results and chat messages. currentResult must be set through setResultAndListener
 * before answers are handled or chat keys are built, since both read it. Each submitted answer
 * goes to the session, whose callback flags decide whether a new-best analytics event is logged
 * and mastery raised, and then the result is persisted. Destroying the view finishes the lecture
 * without sending a submission.
 */
package app.tutor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.danalienyi.nicev.ChatButton;
import com.gallatec.distinctionpro.jamb.R;
import com.testdriller.cqu.LectureTestAttribute;

import app.model.AnswerData;
import g4.LectureItem;
import g4.QuestionData;
import app.model.ResultRecord;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.numeric.BadgeRenderer;
import app.numeric.Numbers;

import app.page.LectureFragmentContract;
import app.page.LecturePageView;
import app.page.ResultListener;

import app.analytics.Analytics;
import app.analytics.AnalyticsEvent;

public class LectureFragment extends Fragment implements LectureFragmentContract {

    LecturePageView lectureView;
    ChatButton chatButton;
    /**
     * Assigned in onAttach; every session, course set and close call goes through it, so onAttach
     * must run before onCreateView.
     */
    LectureHost host;


    /**
     * Stays null when the chat bot is disabled for the current item; askTutor returns early in
     * that case.
     */
    LectureTutor tutor;

    ResultRecord currentResult = null;
    ResultListener resultListener = null;

    public static String defaultType = "test";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        lectureView = new LecturePageView(this, inflater, container);
        lectureView.setPagingEnabled(false);
        setupChatButton();
        // The refresh is posted 200 ms later on the main looper, so it runs after onCreateView has
        // returned the root view.
        new Handler(getActivity().getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                lectureView.refresh();
            }
        }, 200);
        return lectureView.getRoot();
    }

    @Override
    public void onDestroyView() {
        // Passing false finishes without a submission; finishLecture may still raise mastery to
        // 100 for study-mode or non-objective items.
        finishLecture(false);
        super.onDestroyView();
    }

    private void setupChatButton() {
        // The button, the tutor and its callbacks are only created when the current item's
        // EnableChatBot flag is true.
        LectureTestAttribute attribute = host.getSession().getSource().getCurrentItem().testAttribute;
        if (attribute.EnableChatBot == false) return;

        chatButton = new ChatButton(getContext());
        chatButton.setIcon(BadgeRenderer.loadIcon(getContext(), R.drawable.tutur_bot));
        chatButton.setFocusColor(Color.WHITE);
        chatButton.setTypeface(null, Typeface.BOLD);
        int color = ContextCompat.getColor(getContext(), R.color.colorPrimaryDark);
        chatButton.setUnfocusColor(color);

        chatButton.setText("Tutor");
        int iconWidth = getContext().getResources().getDimensionPixelSize(
                R.dimen.chat_button_size);
        int pad = getContext().getResources().getDimensionPixelSize(R.dimen.small_padding);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iconWidth, iconWidth);

        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

        // place it at the bottom
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

        // add right and bottom margin to the chat button
        params.setMargins(0, 0, pad, pad);

        // add it to pager container
        lectureView.getRoot().addView(chatButton, params);

        // prepare tutor
        tutor = new LectureTutor(getActivity(), this::submitItems, new Runnable() {
            @Override
            public void run() {
                // This callback re-syncs the stored chat thread for the current question's key.
                getLecture().syncWithKey(buildKey(), null);
            }
        });

        chatButton.setOnClickListener(this::onChatClick);
    }

    /**
     * Builds a per-question chat key: the lowercased current question id is passed as the extra
     * part to the session's 20-character hash of user key plus item key.
     */
    private String buildKey() {
        String tag = getResult().getNavigator().getCurrentQuestion().id.toLowerCase();
        return getLecture().buildKey(tag);
    }

    private void askTutor() {
        if (tutor == null) return;

        tutor.showTutorDialog(getActivity());

        String key = buildKey();
        // Reopening the chat on the same question only shows the dialog; the prompt reset and
        // history load below run only when the question key differs from the tutor's thread id.
        if (key.equals(tutor.getThreadId())) {
            // do nothing if key value unchanged
            return;
        }
        QuestionData question = currentResult.getNavigator().getCurrentQuestion();
        LectureItem item = host.getCourseSet().pager.getCurrentItem();
        ResultRecord res = getResult();
        String message;
        // && binds tighter than ||, so this reads (submitted and not scored) or (not started and
        // not answered); either case uses buildQuizPrompt, every other state uses
        // buildAnsweredQuizPrompt.
        if (res.isSubmitted() && !res.isScored() || !getResult().isStarted() && !getResult().isAnswered()) {
            message = PromptBuilder.buildQuizPrompt(item, question, getLecture().getUserKey());
        } else {
            message = PromptBuilder.buildAnsweredQuizPrompt(item, question, getLecture().getUserKey());
        }

        // The session is reset with the new prompt before the stored history for this key arrives
        // asynchronously.
        tutor.resetSession(message);

        getLecture().fetchAnswers(
                (tutorItems) -> {
                    // Uses the key captured before the fetch, so the history is tied to the
                    // question that was current when the chat opened.
                    showTutorItems(key, tutorItems);
                },
                buildKey()
        );
    }

    /**
     * Passed to the tutor as its submit callback; messages are uploaded under the current
     * question's key.
     */
    private void submitItems(List items) {
        getLecture().submitAnswers(items, buildKey(), null);
    }

    private void onChatClick(View v) {
        askTutor();
    }

    private void showTutorItems(String key, List items) {
        tutor.loadHistory(items, key);
    }

    public LectureSession getLecture() {
        return host.getSession();
    }

    public void finishLecture(boolean sendSubmission) {
        LectureTestAttribute attribute = host.getSession().getSource().getCurrentItem().testAttribute;
        // Study-mode and non-objective items count as fully mastered once the lecture is finished.
        if (attribute.IsStudyMode() || attribute.IsObjective == false) {
            host.getSession().updateMastery(100);
        }

        lectureView.finish(sendSubmission);
    }

    @Override
    public AppCompatActivity getHostActivity() {
        return (AppCompatActivity) getActivity();
    }

    public void setResultAndListener(ResultRecord result, ResultListener listener) {
        currentResult = result;
        resultListener = listener;
    }

    @Override
    public ResultRecord getResult() {
        return currentResult;
    }

    @Override
    public ResultListener getResultListener() {
        return resultListener;
    }

    @Override
    public void onQuestionShown(QuestionData question) { }

    @Override
    public void onAnswerSubmitted(AnswerData ans) {
        // Review mode shows answers without recording a new attempt or persisting anything.
        if (currentResult.isReview()) {
            return;
        }
        // A null item makes the session use its current item; the callback receives the
        // first-attempt and new-best flags.
        getLecture().submitAnswer(ans, null, (flags) -> onAnswerRecorded(ans, flags));
    }

    @Override
    public Bitmap getSnapshot() {
        return null;
    }

    @Override
    public void onFinished() {
        host.closeLecture();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement LectureHost makes attachment fail with
        // ClassCastException.
        if (context instanceof LectureHost) {
            host = (LectureHost) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement the appropriate interface");
        }
    }

    /* private helpers */

    private void onAnswerRecorded(AnswerData answer, Boolean[] flags) {
        // flags[1] is set by LectureSession.submitAnswer when this attempt is the first or an
        // improvement on the best.
        boolean bestTry = flags[1];
        ResultRecord res = currentResult;
        // A new best counts when the result is either submitted and scored or not submitted yet; a
        // submitted but unscored result never logs the event.
        if ((res.isSubmitted() && res.isScored() || !res.isSubmitted()) && bestTry) {
            String sectionTitle = getLecture().getSource().getCurrentItem().getTitle();
            String format =
                    "\uD83D\uDE80 Whoa, Nailed it %1$s! \uD83C\uDF1F\n\n" +
                            "Guess what? You're now the proud owner of a shiny new high score (%2$s) in %3$s! \uD83D\uDCDA" +
                            " Your score of %2$s is absolutely dazzling, and you did it all in %4$s! \uD83D\uDD52 High-five to you!\n\n" +
                            "Keep riding this wave of awesomeness and let the good times of learning roll! \uD83C\uDF89\uD83C\uDF88";
            // %2$s appears twice and receives the score both times; for example a score of 80
            // fills both places with 80, and the duration is formatted by Numbers.formatDuration.
            String message = String.format(format,
                    getLecture().getUserKey(),
                    answer.getScore(),
                    sectionTitle,
                    Numbers.formatDuration(answer.getDuration()));

            Map<String, String> cardAttributes = new HashMap<String, String>();
            cardAttributes.put("ClassroomActivity", "Classroom");
            Analytics.log("Classroom", message, AnalyticsEvent.NEW_SCORE.toString(), cardAttributes);

            getLecture().updateMastery(100);
        }
        // Review results and non-objective items get full mastery on every recorded answer,
        // whether or not it is a new best.
        if (res.isReview() || !getLecture().getSource().getCurrentItem().testAttribute.IsObjective) {
            getLecture().updateMastery(100);
        }
        // Runs on every recorded answer and stores the result under the current item's hashed key.
        getLecture().persistResult(currentResult, getLecture().getSource().getCurrentItem());
    }
}
