package d5;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.List;

import app.numeric.ActiveSession;
import app.numeric.AppConfig;

/**
 * The practice setup's first page: the product's subjects, any of which can be chosen.
 */
public class SubjectsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        List<String> selected = ActiveSession.practice.subjectSelector.selected;
        ListView list = new ListView(getContext());
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_multiple_choice, AppConfig.dataArray));
        for (int i = 0; i < AppConfig.dataArray.length; i++) list.setItemChecked(i, selected.contains(AppConfig.dataArray[i]));
        list.setOnItemClickListener((parent, view, position, id) -> {
            String subject = AppConfig.dataArray[position];
            if (list.isItemChecked(position)) selected.add(subject);
            else selected.remove(subject);
        });
        return list;
    }
}
