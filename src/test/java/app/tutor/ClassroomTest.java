/*
 * Drives the classroom for an unlicensed user: the subject list with its completion, the subject
 * screen's browsing and the viewer of each material type, test scoring, the progress report and
 * the rules of LectureSession. A subject is selected on the shared LectureScreen before its screen
 * opens, and the screen shows whatever is selected there. Progress is read and written through
 * ItemProgress callbacks. waitFor covers background work by alternating real sleeps with looper
 * runs. Every media source reports a 2000 ms duration, so audio and video can prepare.
 */
package app.tutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.danalienyi.nicev.NicePdfViewer;
import com.gallatec.distinctionpro.jamb.R;
import com.gallatec.testdriller.ClassroomActivity;
import com.gallatec.testdriller.ClassroomSubjectActivity;
import com.gallatec.testdriller.ProActActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.testdriller.db.AppDB;
import com.testdriller.db.AppSession;
import com.testdriller.db.ItemProgress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.analytics.Analytics;
import app.model.ItemSource;
import app.model.LectureScreen;
import app.numeric.AppConfig;
import app.numeric.HashUtil;
import app.records.AnswerRecord;
import app.storage.StorageManager;
import backend.BackendStub;
import g4.LectureItem;

/** The classroom as the home's classroom card opens it (ClassroomActivity), unlicensed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ClassroomTest {
    /**
     * The catalog's first item, the Mathematics subject, whose materials the tests look up by key.
     */
    private ItemSource maths;

    @Before
    public void loadTheConfig() {
        AppConfig.loadConfig();
        // MediaInfo(2000, 0) gives every media source a 2000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        maths = LectureScreen.getInstance().catalog.items.get(0);
    }

    private static void idle() {
        // Runs every main-looper task that is due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 300 passes of 10 ms, about 3 s of real time. The final assertion turns a timeout
        // into a failure.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static ItemProgress progress(LectureItem item) {
        ItemProgress[] found = new ItemProgress[1];
        // The callback gets a map from item to progress; the single item's entry goes out through
        // a one-element array.
        ItemProgress.loadAll(List.of(item), data -> found[0] = ((Map<LectureItem, ItemProgress>) data).get(item));
        return found[0];
    }

    private LectureItem item(String key) {
        // Finds a Mathematics material by key; a key not in the subject fails the test, with the
        // key as the message.
        for (LectureItem item : maths.items) if (item.key.equals(key)) return item;
        throw new AssertionError(key);
    }

    /** The subject screen on Mathematics, as a tap in the classroom opens it. */
    private ClassroomSubjectActivity openMaths() {
        // Selecting first is what makes the new screen open on Mathematics.
        maths.select();
        ClassroomSubjectActivity subject = Robolectric.setupActivity(ClassroomSubjectActivity.class);
        idle();
        return subject;
    }

    private static String label(Activity subject) {
        // The label reads "position/total: title", for example "1/10: Linear Equations".
        return ((TextView) subject.findViewById(R.id.topic_label)).getText().toString();
    }

    private static View shown(Activity subject) {
        // The current material's viewer is the first child of viewer_container.
        return ((LinearLayout) subject.findViewById(R.id.viewer_container)).getChildAt(0);
    }

    private static void show(ClassroomSubjectActivity subject, LectureItem item) {
        subject.selectMaterial(item);
        idle();
    }

    private static String html(View view) {
        // A viewer is either a WebView or a layout that holds one under the id webview. The shadow
        // returns the HTML last passed to loadDataWithBaseURL.
        WebView web = view instanceof WebView ? (WebView) view : view.findViewById(R.id.webview);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void subjectsShowTheirCompletionAndOneOpens() {
        // One of the ten Mathematics materials is saved as fully mastered, which should show as 10
        // percent for the subject.
        ItemProgress done = progress(maths.items.get(0));
        done.mastery = 100;
        ItemProgress.save(done, null);
        ClassroomActivity classroom = Robolectric.setupActivity(ClassroomActivity.class);
        RecyclerView list = classroom.findViewById(R.id.recyclerView);
        // The RecyclerView binds rows only after it is measured and laid out, here at 720x1280 px,
        // which is enough for both subject rows.
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        assertEquals(2, list.getChildCount());
        SubjectAdapter adapter = (SubjectAdapter) list.getAdapter();
        assertEquals("one of ten items mastered", 10, adapter.progressByName.get("Mathematics").percent);
        assertEquals(0, adapter.progressByName.get("Physics").percent);
        assertEquals("Physics", ((TextView) list.getChildAt(1).findViewById(R.id.name_box)).getText().toString());

        // Tapping the Physics row starts the subject screen with Physics set as the pager's
        // source.
        list.getChildAt(1).performClick();
        assertEquals(ClassroomSubjectActivity.class.getName(), shadowOf(classroom).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Physics", LectureScreen.getInstance().pager.source.name);
    }

    @Test
    public void materialsAreBrowsedWithTheirProgressSavedAndTheChatOpensOnThem() throws Exception {
        ClassroomSubjectActivity subject = openMaths();
        // Next, previous and next again step one material at a time, so two more nexts from the
        // first material reach the third.
        assertEquals("1/10: Linear Equations", label(subject));
        subject.findViewById(R.id.next_button).performClick();
        assertEquals("2/10: Summary", label(subject));
        subject.findViewById(R.id.previous_button).performClick();
        subject.findViewById(R.id.next_button).performClick();
        subject.findViewById(R.id.next_button).performClick();
        assertEquals("3/10: Worked Examples", label(subject));

        subject.findViewById(R.id.show_menu_button).performClick();
        // The menu opens a bottom sheet of topics. Each topic row is laid out at 720x2560 px so
        // every row binds, and lists its materials in material_container. The fourth material of
        // the second topic is the seventh overall, and choosing it closes the sheet.
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        RecyclerView topics = sheet.findViewById(R.id.recyclerView);
        topics.measure(0, 0);
        topics.layout(0, 0, 720, 2560);
        ViewGroup graphs = topics.getChildAt(1).findViewById(R.id.material_container);
        graphs.getChildAt(3).performClick();
        idle();
        assertFalse(sheet.isShowing());
        assertEquals("7/10: Formula Note", label(subject));

        // Browsing reached the summary twice, so it has two visits, and reading a text material
        // marks it fully mastered.
        ItemProgress summary = progress(item("summary"));
        assertEquals("a text read is mastered", 100, summary.mastery);
        assertEquals(2, summary.visits);

        int port = Uri.parse(subject.getString(R.string.backend_url)).getPort();
        BackendStub backend = BackendStub.start(port);
        try {
            show(subject, item("summary"));
            // A user message is stored as the session's answer before the chat opens. The chat
            // dialog's tutor thread is the session's default key.
            subject.getSession().submitAnswers(List.of(new StoredMessage("user", "Why subtract 3?")), "", null);
            subject.findViewById(R.id.chat_button).performClick();
            LectureTutor tutor = ((LectureMaterialFragment) subject.getSupportFragmentManager().findFragmentById(R.id.material_frame)).tutor;
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(subject.getSession().defaultKey(), tutor.getThreadId());
            // Restart asks for confirmation first. Robolectric's WebView runs no script, so the
            // page's answer to the last evaluation is given by hand. The sync that follows must
            // reach the stub and carry the stored message.
            dialog.findViewById(R.id.restart_button).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            shadowOf((WebView) dialog.findViewById(R.id.webview)).getLastEvaluatedJavascriptCallback().onReceiveValue("<html></html>");
            waitFor(() -> !backend.answerSyncs.isEmpty());
            assertTrue(backend.answerSyncs.get(0).toString(), backend.answerSyncs.get(0).toString().contains("Why subtract 3?"));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void eachMaterialIsShownByItsViewer() throws Exception {
        // Progress stored ahead of opening: page 3 for the PDF and 1.5 s for the video, both as
        // JSON in the item's data.
        ProgressRecord stored = new ProgressRecord("");
        stored.pageNumber = 3;
        ItemProgress pdf = progress(item("pdf"));
        pdf.data = stored.toJson();
        ItemProgress.save(pdf, null);
        ItemProgress video = progress(item("video"));
        video.data = "{\"video_time\": 1.5}";
        ItemProgress.save(video, null);

        ClassroomSubjectActivity subject = openMaths();
        // The first material is the PDF, so the screen opens on a NicePdfViewer.
        assertTrue(shown(subject) instanceof NicePdfViewer);
        // Robolectric has no PDF renderer (no pages): the stored page stays for the device to resume at.
        assertEquals(3, subject.getSession().getStats().pageNumber);

        // Text, examples, graph and audio materials become HTML. The graph's image is embedded as
        // a PNG data URI and the audio page points at its mp3 file with the audio/mpeg type.
        show(subject, item("summary"));
        assertTrue(html(shown(subject)).contains("An equation such as 2x + 3 = 7"));
        show(subject, item("examples"));
        assertTrue(html(shown(subject)).contains("<h3>Worked examples</h3>"));
        show(subject, item("graph"));
        assertTrue(html(shown(subject)).contains("src=\"data:image/png;base64,iVBOR"));
        show(subject, item("audio"));
        assertTrue(html(shown(subject)).contains("lecture/maths/lecture_intro.mp3\" type=\"audio/mpeg\""));
        // A note is shown as an ImageView with its drawable loaded.
        show(subject, item("note"));
        assertNotNull(((ImageView) shown(subject)).getDrawable());

        show(subject, item("video"));
        VideoView videoView = shown(subject).findViewById(R.id.videoView);
        // The shadow VideoView never prepares on its own, so its listener is fired by hand; the
        // viewer then seeks to the stored 1.5 s, which reads back as 1500 ms.
        shadowOf(videoView).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals("resumed at the stored 1.5 s", 1500, videoView.getCurrentPosition());

        show(subject, item("data"));
        // Save asks for a target document named Data_Table.csv. Returning a file URI as the result
        // makes the viewer write the table there as CSV, one row per line with a trailing line
        // break.
        shown(subject).findViewById(R.id.save_button).performClick();
        Intent save = shadowOf(subject).getNextStartedActivityForResult().intent;
        assertEquals("Data_Table.csv", save.getStringExtra(Intent.EXTRA_TITLE));
        File target = new File(subject.getCacheDir(), "saved.csv");
        shadowOf(subject).receiveResult(save, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        assertEquals("x,y\n0,1\n1,3\n2,5\n", new String(Files.readAllBytes(target.toPath())));

        show(subject, item("locked"));
        // A locked material shows an activate button that starts ProActActivity.
        shown(subject).findViewById(R.id.activate_button).performClick();
        assertEquals(ProActActivity.class.getName(), shadowOf(subject).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anAudioPollBeforeItsPageLoadsIsSkippedAndThePlayerStopsWithTheScreen() {
        maths.select();
        // The controller is kept so the screen can be taken through pause, stop and destroy later.
        ActivityController<ClassroomSubjectActivity> screen = Robolectric.buildActivity(ClassroomSubjectActivity.class).setup();
        ClassroomSubjectActivity subject = screen.get();
        show(subject, item("audio"));
        WebView audio = shown(subject).findViewById(R.id.webview);
        // Five seconds of virtual time let the audio page's poll run. Answering it with "null", as
        // a page not yet loaded would, must be skipped without error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        shadowOf(audio).getLastEvaluatedJavascriptCallback().onReceiveValue("null");

        show(subject, item("video"));
        VideoView video = shown(subject).findViewById(R.id.videoView);
        video.start();
        // Video is started and the screen is then closed; leaving the screen must stop playback.
        screen.pause().stop().destroy();
        assertFalse("the video stops when the screen goes", video.isPlaying());
    }

    @Test
    public void aTestIsScoredNotifiedAndStored() throws Exception {
        ReflectionHelpers.setStaticField(AppSession.class, "instance", null); // a fresh install's session, whatever another test saved
        ClassroomSubjectActivity subject = openMaths();
        LectureItem test = item("test");
        // The test comes right after the locked material, so Next from there opens it, and 300 ms
        // of virtual time let its page appear.
        show(subject, item("locked"));
        subject.findViewById(R.id.next_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        View page = subject.findViewById(R.id.test_frame);
        // Options picked by index, one per question, with Next between questions; after the last
        // pick the answers are submitted, which scores 2 of 3.
        int[] picks = {1, 0, 0};
        for (int i = 0; i < picks.length; i++) {
            RadioGroup options = page.findViewById(R.id.option_group);
            ((RadioButton) options.getChildAt(picks[i])).setChecked(true);
            if (i < picks.length - 1) page.findViewById(R.id.next_button).performClick();
        }
        page.findViewById(R.id.submit_button).performClick();
        idle();
        assertEquals("Score: 2/3", ((TextView) page.findViewById(R.id.score_text)).getText().toString());
        // The result is stored in the background under hashKey of the test's key. Once it is
        // there, the first analytics post must report the new high score and must not contain
        // "null", since no user name is saved.
        waitFor(() -> StorageManager.getResultStorage().contains(LectureSession.hashKey(test.getKey())));
        String posted = Analytics.readAll().get(0);
        assertTrue(posted.contains("new high score (2) in Linear Equations Test"));
        assertFalse("no name saved yet", posted.contains("null"));
        // The answer table keeps 2 as the best score, and the session marks the test fully
        // mastered.
        AnswerRecord record = AppDB.getInstance().answerDao().findByKeys(List.of(test.getKey())).get(0);
        assertEquals(2, record.bestScore);
        assertEquals(100, subject.getSession().getProgressByItem().get(test).mastery);

        page.findViewById(R.id.close_button).performClick();
        idle();
        // Closing the test leaves the label on it. A newly opened Mathematics screen returns to
        // the test's page as well, and Previous from there reaches the ninth material.
        assertEquals("10/10: Linear Equations Test", label(subject));
        ClassroomSubjectActivity reopened = openMaths();
        reopened.findViewById(R.id.test_frame).findViewById(R.id.close_button).performClick();
        idle();
        assertEquals("10/10: Linear Equations Test", label(reopened));
        reopened.findViewById(R.id.previous_button).performClick();
        assertEquals("9/10: Advanced Summary", label(reopened));
    }

    @Test
    public void theProgressReportShowsTheClass() throws Exception {
        ClassroomSubjectActivity subject = openMaths();
        show(subject, item("summary"));
        // The report is opened from the options menu and builds in the background, so the test
        // waits until its dialog shows.
        shadowOf(subject).clickMenuItem(R.string.progress_report);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
        // Three parents up from title_view is the container of the stat boxes; the first and
        // second boxes are read by position.
        ViewGroup boxes = (ViewGroup) ((ViewGroup) report.findViewById(R.id.title_view).getParent().getParent().getParent());
        String first = ((TextView) boxes.getChildAt(0).findViewById(R.id.value_view)).getText().toString();
        String files = ((TextView) boxes.getChildAt(1).findViewById(R.id.value_view)).getText().toString();
        // After browsing to the summary, two of the ten materials count as mastered, so the first
        // box shows 20%.
        assertEquals("two materials of ten mastered", "20%", first);
        assertEquals("2/9", files);
    }

    @Test
    public void masteryKeysTimersAndSummaryFollowTheirRules() throws Exception {
        LectureSession session = new LectureSession(LectureScreen.getInstance(), maths);
        session.loadProgress(null);
        LectureItem first = maths.getCurrentItem(), second = maths.items.get(1);
        // updateMastery returns true only when mastery rises: 80 raises it, 70 does not, and 120
        // raises it again but is stored as 100.
        assertTrue(session.updateMastery(80));
        assertFalse("mastery only rises", session.updateMastery(70));
        assertTrue(session.updateMastery(120));
        assertEquals(100, session.getProgressByItem().get(first).mastery);

        String key = session.defaultKey();
        // The default key is the first 20 characters of the hash of the user key followed by the
        // item key. hashKey keeps the first 15 characters of the hash of the key alone, and
        // buildKey("q1") gives a key that is not the default.
        assertEquals(HashUtil.hash(session.getUserKey() + first.getKey()).substring(0, 20), key);
        assertNotEquals(key, session.buildKey("q1"));
        assertEquals(HashUtil.hash(first.getKey()).substring(0, 15), LectureSession.hashKey(first.getKey()));

        // Study time counts only between startTimer and stopTimer, about 1 s here, while page time
        // counts the whole stay of about 2 s. Both are saved on the item left by moveTo, so the
        // new item starts at 0.
        session.startTimer();
        Thread.sleep(1100);
        session.stopTimer();
        Thread.sleep(1100);
        session.moveTo(second);
        ItemProgress left = progress(first);
        assertTrue("study time runs only while timed: " + left.studyTime, left.studyTime >= 1 && left.studyTime <= 2);
        assertTrue("page time runs on while stopped: " + left.pageTime, left.pageTime >= left.studyTime + 1);
        assertEquals("the time goes to the item left", 0, progress(second).pageTime);

        Map<LectureItem, ItemProgress> progress = new HashMap<>();
        progress.put(first, left);
        ItemProgress half = new ItemProgress();
        half.mastery = 50;
        progress.put(second, half);
        LectureSummary[] summary = new LectureSummary[2];
        // Completion averages mastery over the given items and counts an item with no progress as
        // 0: (100 + 50 + 0) / 3 = 50. An empty list gives 0. Both callbacks arrive in the
        // background, so the test waits for them.
        LectureSession.loadSummary(maths.items.subList(0, 3), "Mathematics", progress, result -> summary[0] = result);
        LectureSession.loadSummary(List.of(), "Nothing", progress, result -> summary[1] = result);
        waitFor(() -> summary[0] != null && summary[1] != null);
        assertEquals("(100 + 50 + 0) / 3", 50, summary[0].completionLevel);
        assertEquals(0, summary[1].completionLevel);
    }
}
