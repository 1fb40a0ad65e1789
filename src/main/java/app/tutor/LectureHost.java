package app.tutor;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import app.numeric.ResultCallback;

import g4.LectureItem;
import app.model.LectureScreen;
import app.model.ResultRecord;

import app.page.ResultListener;

/**
 * Implemented by the activity that hosts LectureMaterialFragment. The fragment rejects any other context
 * in onAttach, and the presenters call back through it.
 */
public interface LectureHost {
    Context getContext();
    Activity getActivity();
    LectureSession getSession();
    LectureScreen getCourseSet();
    void selectMaterial(LectureItem material);
    void refreshSession();
    void reportProgress(int percent);

    void openLecture(ResultRecord result, ResultListener listener);
    void pickFile(ResultCallback<Uri> callback, int requestCode);
    void closeLecture();
}
