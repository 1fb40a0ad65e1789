/*
 * Lists every subject of the shared LectureScreen course in a RecyclerView through SubjectAdapter.
 * The subject names come from the catalog's items and are handed to the adapter each time the
 * screen comes back to the front. That way progress changed on a subject screen shows up on
 * return.
 */
package com.gallatec.testdriller;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gallatec.distinctionpro.jamb.R;

import java.util.ArrayList;
import java.util.List;

import app.model.ItemSource;
import app.model.LectureScreen;
import app.tutor.SubjectAdapter;

/** The home's classroom card: the subjects of the course config with their completion; a tap opens one. */
public class ClassroomActivity extends BaseActivity {
    private SubjectAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classroom);
        setupToolbar(getString(R.string.classroom_title));
        // The adapter is bound to the same LectureScreen singleton that onResume reads the catalog
        // from.
        adapter = new SubjectAdapter(LectureScreen.getInstance());
        RecyclerView list = findViewById(R.id.recyclerView);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }

    /** Every subject, with its completion read again on each return. */
    @Override
    protected void onResume() {
        super.onResume();
        List<String> names = new ArrayList<>();
        // The name list is rebuilt on every resume. It uses the catalog's current items in order,
        // and passes all of them, so the list is never narrowed.
        for (ItemSource subject : LectureScreen.getInstance().catalog.items) names.add(subject.name);
        adapter.filterSubjects(names);
    }

    @Override
    public String getScreenName() {
        return "classroom";
    }
}
