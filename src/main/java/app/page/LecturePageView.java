/*
 * Inflates the test page and draws it from the ResultRecord the contract holds, so the fragment
 * and the view share one record: index, picks, and the submitted, scored and review flags. Every
 * change (a page move, a pick or a submit) writes to that record and then calls refresh, which
 * redraws everything from it. submit scores the picks and reports them as an AnswerData before
 * switching the record to review.
 */
package app.page;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallatec.distinctionpro.jamb.R;

import app.model.AnswerData;
import app.model.ResultRecord;
import app.numeric.Clock;
import g4.QuestionData;

/**
 * The test page LectureFragment drives: one question of its result at a time with its options,
 * Previous / Next, Submit, which scores the picks and turns the page to a review that marks the
 * right options, and Close.
 */
public class LecturePageView {
    private final LectureFragmentContract contract;
    private final RelativeLayout root;
    private final TextView questionView, scoreView;
    private final RadioGroup optionGroup;
    private final View previousButton, nextButton, submitButton;
    /**
     * Taken when the view is built, so the reported duration counts from page creation.
     */
    private final long startedAt = Clock.now();
    /** Without paging, Next waits for the question shown to be answered. */
    private boolean pagingEnabled = true;

    public LecturePageView(LectureFragmentContract contract, LayoutInflater inflater, ViewGroup container) {
        this.contract = contract;
        root = (RelativeLayout) inflater.inflate(R.layout.lecture_page_view, container, false);
        questionView = root.findViewById(R.id.question_text);
        scoreView = root.findViewById(R.id.score_text);
        optionGroup = root.findViewById(R.id.option_group);
        previousButton = root.findViewById(R.id.previous_button);
        nextButton = root.findViewById(R.id.next_button);
        submitButton = root.findViewById(R.id.submit_button);
        previousButton.setOnClickListener(v -> move(-1));
        nextButton.setOnClickListener(v -> move(1));
        submitButton.setOnClickListener(v -> submit());
        // Close hands control to the contract without submitting.
        root.findViewById(R.id.close_button).setOnClickListener(v -> contract.onFinished());
    }

    private void move(int step) {
        // No range check is done here. refresh disables Previous at the first question and Next at
        // the last, and that keeps index in range.
        contract.getResult().index += step;
        refresh();
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    public RelativeLayout getRoot() {
        return root;
    }

    /** Shows the result's current question. */
    public void refresh() {
        ResultRecord result = contract.getResult();
        QuestionData question = result.getNavigator().getCurrentQuestion();
        int pick = result.picks.get(result.index);
        // Numbering is 1-based: index 0 of 20 questions shows "1/20".
        questionView.setText((result.index + 1) + "/" + result.questions.size() + ". " + question.text);
        // The listener is detached first. Otherwise adding checked buttons would fire it as a user
        // pick and recurse into refresh.
        optionGroup.setOnCheckedChangeListener(null);
        optionGroup.removeAllViews();
        for (int i = 0; i < question.options.size(); i++) {
            RadioButton option = new RadioButton(root.getContext());
            // Ids are the option index plus one, which the listener undoes with id - 1: the third
            // option, index 2, has id 3.
            option.setId(i + 1);
            // In review, the option at question.answer, a zero-based index, gets a tick.
            option.setText(question.options.get(i) + (result.review && i == question.answer ? "  \u2713" : ""));
            option.setChecked(i == pick);
            // Options are locked in review, so picks cannot change after submit.
            option.setEnabled(!result.review);
            optionGroup.addView(option);
        }
        // A pick is stored and the page is redrawn at once, which also re-evaluates Next when
        // paging is off.
        optionGroup.setOnCheckedChangeListener((group, id) -> {
            result.picks.set(result.index, id - 1);
            refresh();
        });
        previousButton.setEnabled(result.index > 0);
        // Next needs a later question and, with paging off, an answer to this one unless in
        // review. At index 3 of 10, with pick -1 and paging off, Next stays disabled.
        nextButton.setEnabled(result.index < result.questions.size() - 1 && (pagingEnabled || pick >= 0 || result.review));
        submitButton.setEnabled(!result.submitted);
        contract.onQuestionShown(question);
    }

    /** Scores one mark a right pick and hands the answers on; the page then shows the score and reviews. */
    private void submit() {
        ResultRecord result = contract.getResult();
        int score = 0;
        // A pick below 0, which refresh treats as unanswered, equals no option index, so that
        // question scores nothing.
        for (int i = 0; i < result.questions.size(); i++) if (result.picks.get(i) == result.questions.get(i).answer) score++;
        // submitted and scored are set before the contract is told, so onAnswerSubmitted sees a
        // finished record whose review flag is still false.
        result.submitted = true;
        result.scored = true;
        contract.onAnswerSubmitted(new AnswerData(score, (int) (Clock.now() - startedAt), result));
        result.review = true;
        // Seven right picks out of 10 questions show "Score: 7/10".
        scoreView.setText("Score: " + score + "/" + result.questions.size());
        // Redraws in review mode, with ticks and locked options.
        refresh();
    }

    /** Ends the page; with sendSubmission, answers not yet submitted are submitted first. */
    public void finish(boolean sendSubmission) {
        // Does nothing once the record is submitted, so calling it twice never reports the answers
        // twice.
        if (sendSubmission && !contract.getResult().submitted) submit();
    }
}
