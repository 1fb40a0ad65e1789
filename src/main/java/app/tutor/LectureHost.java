package app.tutor;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import app.numeric.ResultCallback;

import app.course.LectureItem;
import app.course.LectureScreen;
import app.course.ResultRecord;

import app.events.ResultListener;

/**
 * Implemented by the activity that hosts LectureFragment2. The fragment rejects any other context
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

    void openMaterialSource(ResultRecord material, ResultListener callback);
    void pickFile(ResultCallback<Uri> callback, int requestCode);
}
