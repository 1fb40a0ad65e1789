/*
 * Builds the practice setup's subject list and writes every check and uncheck straight into
 * ActiveSession.practice.subjectSelector.selected, a list shared with the practice. When the key
 * licence is not active, the list shrinks to the practice's own subject and a note shows
 * AppConfig.notActivatedPracticeText above it. ActiveSession.practice must be set before this page
 * is created.
 */
package d5;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;

import app.numeric.ActiveSession;
import app.numeric.AppConfig;
import g4.LicenseManager;

/**
 * The practice setup's first page: the product's subjects, any of which can be chosen. While the
 * licence is not active, as the home reads it, only the practice's own subject is offered, under
 * the not-activated text.
 */
public class SubjectsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        List<String> selected = ActiveSession.practice.subjectSelector.selected;
        // Both checks must hold: a key-type licence that is not active. getType returning anything
        // else leaves every subject offered.
        boolean notActive = LicenseManager.getInstance().getType() == 1
                && !LicenseManager.getInstance().getLicense().isActive();
        String[] subjects = notActive ? new String[]{ActiveSession.practice.name} : AppConfig.dataArray;
        LinearLayout page = new LinearLayout(getContext());
        page.setOrientation(LinearLayout.VERTICAL);
        TextView note = new TextView(getContext());
        note.setText(AppConfig.notActivatedPracticeText);
        note.setPadding(32, 32, 32, 16);
        // The note is always added but only visible when restricted, so the list stays the page's
        // second child either way.
        note.setVisibility(notActive ? View.VISIBLE : View.GONE);
        page.addView(note);
        ListView list = new ListView(getContext());
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_multiple_choice, subjects));
        // Check marks are restored from the shared list, so coming back to this page shows earlier
        // choices. Selected subjects that are not offered here stay in the list unchecked.
        for (int i = 0; i < subjects.length; i++) list.setItemChecked(i, selected.contains(subjects[i]));
        list.setOnItemClickListener((parent, view, position, id) -> {
            String subject = subjects[position];
            // By the time the listener runs, the click has already toggled the item, so
            // isItemChecked gives the new state. Adding a subject that is already present would
            // add it twice.
            if (list.isItemChecked(position)) selected.add(subject);
            else selected.remove(subject);
        });
        page.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return page;
    }
}
