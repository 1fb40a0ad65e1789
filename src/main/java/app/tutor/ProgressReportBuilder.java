/*
 * Builds a scrolling report of a lecture's summary figures and shows it in a dialog with Share and
 * Close actions. show stores the summary and creates the scroll view, the vertical container and
 * the inflater, then adds one box per figure in a fixed order. Every add method reads those
 * fields, so they work only after show has set them. createReportBox fills each box with a title,
 * a value, a description, and a round indicator that takes a fraction from 0 to 1 plus a short
 * label. Share renders the container to a bitmap and passes it to ImageShare.
 */
package app.tutor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.danalienyi.nicev.RoundIndicator;
import com.gallatec.distinctionpro.jamb.R;

import app.numeric.BadgeRenderer;
import app.numeric.Clock;
import app.numeric.ImageShare;
import app.numeric.Numbers;
import app.numeric.Screen;

import d5.HelpLauncher;

public class ProgressReportBuilder {

    private String title;
    ScrollView scrollView;
    LinearLayout container;
    LayoutInflater inflater;
    LectureSummary stats;

    public ProgressReportBuilder(String title) {
        this.title = title;
    }


    private void addCompletionLevelBox(LinearLayout.LayoutParams params){
        String title = "Completion Level";
        String value = "" + stats.completionLevel + "%";
        String description = "Average completion level of all class materials.";
        // The level is stored as a whole percentage, so 75 becomes 0.75 for the indicator and
        // "75%" for its label.
        float percent = stats.completionLevel /100f;
        String desc = "" + stats.completionLevel + "%";

        ViewGroup box = createReportBox(inflater,
                title, value, description, percent, desc);

        container.addView(box, params);
    }

    private void addFirstAttemptBox(LinearLayout.LayoutParams params){
       // Multiplying by 1f forces float division: 45 of 60 gives 0.75, shown as "45/60" with
       // "75%". The cast to int truncates, so 2 of 3 shows 66%.
       float percent = stats.firstAttemptScore  * 1f / stats.maxScore;
       String desc = "" + (int) (percent * 100) + "%",
        title = "First Attempt Score",
        value = "" + stats.firstAttemptScore + "/" + stats.maxScore,
        description = "Sum of all first attempt scores. Unattempted test is taken as 0."
        ;

        ViewGroup box = createReportBox(inflater,
                title, value, description, percent, desc);

        container.addView(box, params);
    }

    private void addBestAttemptBox(LinearLayout.LayoutParams params){
       float percent = stats.bestAttemptScore  * 1f / stats.maxScore;
       String desc = "" + (int) (percent * 100) + "%",
        title = "Best Attempt Score",
        value = "" + stats.bestAttemptScore + "/" + stats.maxScore,
        description = "Sum of all best attempt scores. Unattempted test is taken as 0."
        ;

        ViewGroup box = createReportBox(inflater,
                title, value, description, percent, desc);

        container.addView(box, params);
    }

    private void  addPageViewBox(LinearLayout.LayoutParams params){
       // The box is left out when the pages total one or fewer. Otherwise, 30 viewed of 40 gives
       // 0.75 and "75%".
       if(stats.pageCount <=1) return;
       float percent = stats.pageViewSum  * 1f / stats.pageCount;
       String desc = "" + (int) (percent * 100) + "%",
        title = "Page View Count",
        value = "" + stats.pageViewSum + "/" + stats.pageCount,
        description = "Total number of document/pdf pages viewed."
        ;

        ViewGroup box = createReportBox(inflater,
                title, value, description, percent, desc);

        container.addView(box, params);
    }

    private void addWatchTimeBox(LinearLayout.LayoutParams params){
         // As with the page box, this one is skipped when the video duration is one or less.
         if(stats.videoDuration <= 1) return;
         // Watch time above the duration is capped: 900 of 600 gives 1.5, which is clamped to 1
         // and labelled "100%".
         float
                percent = Math.min(1f, stats.watchTime * 1f / stats.videoDuration);
         String
                desc = "" + (int) (percent * 100) + "%",
                title = "Watch Time",
                value = Numbers.formatDuration( stats.watchTime) ,
                description = "Total time spent watching video materials."
                ;
        ViewGroup box = createReportBox(inflater,
                title, value, description, percent, desc);

        container.addView(box, params);
    }

    private void addTimeSpentBox(LinearLayout.LayoutParams params){
       // Elapsed time has no total to compare against, so the ring is always full and the label
       // carries the short duration instead of a percentage.
       float percent = 1f  ;
       String desc = Clock.formatDurationShort(stats.elapsedTime),
        title = "Time Spent",
        value = Numbers.formatDuration(stats.elapsedTime),
        description = "Total elapsed time while this class is opened. This time includes inactive period."
        ;

        ViewGroup box =  createReportBox(inflater,
                title, value, description, percent, desc);

        container.addView(box, params);
    }

    private void addActiveTimeBox(LinearLayout.LayoutParams params){
       // The fraction is active time over elapsed time, so 1800 of 3600 fills half the ring. The
       // label shows the active duration rather than a percentage.
       float percent = 1f * stats.activeTime  / stats.elapsedTime;
       int v = stats.activeTime;
       String desc = Clock.formatDurationShort(v);

        ViewGroup box =  createReportBox(inflater,
                "Active Time Spent",
                Numbers.formatDuration(v),
                "Time spent actively interacting with class materials.", percent, desc);

        container.addView(box, params);
    }


    private void addCompletedTestsBox(LinearLayout.LayoutParams params){
       // Counts tests marked completed against all tests: 3 of 4 gives 0.75 and "75%".
       float percent = 1f * stats.completedTests / stats.totalTests;
       String desc = "" + (int) (percent * 100) + "%",
        title = "Completed Tests",
        value = "" + stats.completedTests + "/" + stats.totalTests,
        description = "Total number of tests marked completed."
        ;

        ViewGroup box = createReportBox(inflater,
                title, value, description, percent, desc);

        container.addView(box, params);
    }

    private ViewGroup createReportBox(LayoutInflater inflater,
                                      String title, String value,
                                      String description,
                                      float percentageComplete,
                                      String progressText) {

        //create the view
        ViewGroup box = (ViewGroup) inflater.inflate(R.layout.lecture_report_box1, null);
        ((TextView)box.findViewById(R.id.title_view)).setText(title);
        ((TextView)box.findViewById(R.id.value_view)).setText(value);
        ((TextView)box.findViewById(R.id.desc_view)).setText(description);

        //set the percentage complete
        RoundIndicator indicator = box.findViewById(R.id.completion_bar);
        // The indicator gets the 0 to 1 fraction computed by the caller, and its label is set
        // separately, so a box can show a duration instead of a percentage.
        indicator.setCompletionLevel(percentageComplete);
        indicator.setText(progressText);
            return box;
    }

    /**
     * Only the container holding the boxes is captured, not the scroll view around it, and the
     * image is shared under the report heading.
     */
    private void shareReport(Activity activity, String heading){
        //capture the report as bitmap
        Bitmap bitmap = BadgeRenderer.captureView(container);

        //share the bitmap to other apps
        ImageShare.share(activity, bitmap, heading);
    }

    public void show(Activity activity, LectureSummary stats){

        this.stats = stats;

        //create the scroll view container
         scrollView = new ScrollView(activity);
         container = new LinearLayout(activity);
        // The container fills the width and grows with its content, so the scroll view can scroll
        // through every box.
        scrollView.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
        , ViewGroup.LayoutParams.WRAP_CONTENT));

        //set the orientation to vertical
        container.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.WRAP_CONTENT);

        // The cast applies to the density before the multiply, so a density of 2.75 becomes 2 and
        // the padding becomes 16 pixels.
        int padding =  (int) Screen.density() * 8;
        container.setPadding(padding, padding, padding, padding);
        // The same params object, with these margins, is reused for every box added below.
        layoutParams.setMargins(padding, padding, padding, padding);

        //use the inflater to create the report box
        inflater = LayoutInflater.from(activity);

        //add the boxes
        addCompletionLevelBox(layoutParams);
        // Boxes appear in the order of these calls, and the page view and watch time calls may add
        // nothing.
        addCompletedFilesBox(layoutParams);
        addCompletedTestsBox(layoutParams);
        addFirstAttemptBox(layoutParams);
        addBestAttemptBox(layoutParams);
        addPageViewBox(layoutParams);
        addWatchTimeBox(layoutParams);
        addTimeSpentBox(layoutParams);
        addActiveTimeBox(layoutParams);
        //show the scroll view
        final String heading = title + " Progress Report";
        // The lambda runs only when Share is tapped, capturing the container as it stands with
        // every box added.
        HelpLauncher.show(scrollView, heading, true
                , "Share", () -> shareReport(activity, heading), "Close");
    }

    private void addCompletedFilesBox(LinearLayout.LayoutParams params) {
        // Counts files marked completed against all files: 3 of 4 gives 0.75 and "75%".
        float percent = 1f * stats.completedFiles / stats.totalFiles;
        String desc = "" + (int) (percent * 100) + "%",
                title = "Completed Files",
                value = "" + stats.completedFiles + "/" + stats.totalFiles,
                description = "Total number of files marked completed."
                ;

        ViewGroup box = createReportBox(inflater,
                title, value, description, percent, desc);

        container.addView(box, params);
    }
}
