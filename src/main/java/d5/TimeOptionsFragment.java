/*
 * Edits two fields of ActiveSession.practice in place: minutes from a number box, and mode from an
 * objective/theory radio group. The group shows only when the practice has both modes. Each change
 * is written through immediately, so no save step is needed, but ActiveSession.practice must be
 * set before this page is created.
 */
package d5;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.gallatec.distinctionpro.jamb.R;

import app.numeric.ActiveSession;
import v4.PracticeSession;

/**
 * The practice setup's second page: the time in minutes (none while the box is empty) and, when
 * the practice has both modes, objective or theory.
 */
public class TimeOptionsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_time_options, container, false);
        PracticeSession practice = ActiveSession.practice;
        EditText time = view.findViewById(R.id.time_box);
        // The text is set before the watcher is added, so filling the box does not write minutes
        // back.
        time.setText(String.valueOf(practice.minutes));
        time.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                // An empty box means 0 minutes, i.e. no time limit; otherwise the whole text is
                // read as a number of minutes.
                practice.minutes = text.length() == 0 ? 0 : Integer.parseInt(text.toString());
            }
        });
        RadioGroup modes = view.findViewById(R.id.mode_group);
        modes.setVisibility(practice.hasModes() ? View.VISIBLE : View.GONE);
        // Any mode other than 1 checks theory. The check happens before the listener is attached,
        // so it changes neither the mode nor the subtitle.
        modes.check(practice.mode == 1 ? R.id.objective : R.id.theory);
        modes.setOnCheckedChangeListener((group, checkedId) -> {
            // The subtitle becomes the practice name and the chosen button's label, e.g. "English
            // - Objective" if those are the name and label.
            practice.mode = checkedId == R.id.objective ? 1 : 2;
            ((AppCompatActivity) requireActivity()).getSupportActionBar().setSubtitle(
                    practice.name + " - " + ((RadioButton) group.findViewById(checkedId)).getText());
        });
        return view;
    }
}
