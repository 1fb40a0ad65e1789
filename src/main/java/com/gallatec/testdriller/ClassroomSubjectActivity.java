/*
 * One subject's study screen. The subject is the pager's current source in the shared
 * LectureScreen. A LectureSession loads its progress, and only then is the material page created.
 * Choosing a material moves the session and either opens a test page in the test frame or hides
 * that frame. Pausing saves the session. The toolbar item builds a progress summary from the
 * session's items and progress and shows it as a report.
 */
package com.gallatec.testdriller;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.gallatec.distinctionpro.jamb.R;

import app.model.ItemSource;
import app.model.LectureScreen;
import app.model.ResultRecord;
import app.numeric.AppConfig;
import app.numeric.ResultCallback;
import app.page.ResultListener;
import app.tutor.LectureFragment;
import app.tutor.LectureMaterialFragment;
import app.tutor.LectureHost;
import app.tutor.LectureSession;
import app.tutor.ProgressReportBuilder;
import g4.LectureItem;

/**
 * The subject chosen in the classroom: its materials in LectureMaterialFragment, a test over them in
 * LectureFragment, and the subject's progress report from the toolbar.
 */
public class ClassroomSubjectActivity extends BaseActivity implements LectureHost {
    private LectureScreen screen;
    private ItemSource source;
    private LectureSession session;
    private LectureMaterialFragment materials;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classroom_subject);
        screen = LectureScreen.getInstance();
        // The subject was chosen before this screen opened; the pager's source at creation is the
        // one used for the screen's whole life.
        source = screen.pager.source;
        setupToolbar(source.name);
        session = new LectureSession(screen, source);
        // The material page is created inside the load callback, so it never exists before
        // progress is loaded. Until then the materials field stays null.
        session.loadProgress(() -> {
            materials = new LectureMaterialFragment();
            // commitNow attaches the page at once, so it is ready when a material is chosen right
            // after loading.
            getSupportFragmentManager().beginTransaction().replace(R.id.material_frame, materials).commitNow();
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so leaving or backgrounding the screen keeps the session's state.
        session.saveState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item's id is the string resource id. onOptionsItemSelected does not check it,
        // because this is the only item added.
        menu.add(Menu.NONE, R.string.progress_report, Menu.NONE, R.string.progress_report).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The summary is built from the session's items and per-item progress when the item is
        // tapped. The report is shown from the callback once the summary is ready.
        LectureSession.loadSummary(session.getItems(), source.name, session.getProgressByItem(),
                summary -> new ProgressReportBuilder(source.name).show(this, summary));
        return true;
    }

    @Override
    public String getScreenName() {
        return "classroom subject";
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public LectureSession getSession() {
        return session;
    }

    @Override
    public LectureScreen getCourseSet() {
        return screen;
    }

    /**
     * Moves the session to the item and shows it in the material page; a test opens on its own page
     * over it, except a locked test, for which the material page shows the activation viewer.
     */
    @Override
    public void selectMaterial(LectureItem material) {
        session.moveTo(material);
        source.setCurrentItem(material);
        materials.showCurrentMaterial();
        // && binds before ||, so the test page is closed for a lecture file, or for a material
        // that is neither free nor licensed. For example, an unlicensed build and a non-free test
        // give true && true, and the page closes. Any other test opens with a fresh ResultRecord
        // over its questions and no listener.
        if (material.isLectureFile() || !AppConfig.isLicensedFlag() && !material.isFree()) {
            closeLecture();
        } else {
            openLecture(new ResultRecord(material.testAttribute.Questions), null);
        }
    }

    @Override
    public void refreshSession() {
        // Reloads progress with no callback, so the existing material page is kept rather than
        // replaced.
        session.loadProgress(null);
    }

    /** A material's progress in percent is its mastery, which only rises. */
    @Override
    public void reportProgress(int percent) {
        // Passes the percent to the session unchanged; any keeping of the higher value is the
        // session's concern.
        session.updateMastery(percent);
    }

    @Override
    public void openLecture(ResultRecord result, ResultListener callback) {
        LectureFragment test = new LectureFragment();
        test.setResultAndListener(result, callback);
        // The frame is made visible first because the commit below runs later, not at once.
        findViewById(R.id.test_frame).setVisibility(View.VISIBLE);
        // replace drops any test already in the frame, so at most one test page is shown.
        getSupportFragmentManager().beginTransaction().replace(R.id.test_frame, test).commit();
    }

    @Override
    public void closeLecture() {
        Fragment test = getSupportFragmentManager().findFragmentById(R.id.test_frame);
        if (test != null) getSupportFragmentManager().beginTransaction().remove(test).commit();
        // Hidden even when no test fragment was present, so the frame ends up gone in every case.
        findViewById(R.id.test_frame).setVisibility(View.GONE);
    }

    @Override
    public void pickFile(ResultCallback<Uri> callback, int requestCode) {
        // Registers the handler only; a later RESULT_OK result with this code passes its data Uri
        // to the callback.
        registerResultHandler(requestCode, data -> callback.onResult(data.getData()));
    }
}
