/*
 * Lists lecture subjects in a RecyclerView, each row with a number, name, icon and completion
 * indicator. filterSubjects narrows the list to the given names in catalog order and asks
 * ItemProgress for their progress. The result replaces progressByName and redraws the rows.
 * Tapping a row selects that subject and opens the classroom subject screen.
 */
package app.tutor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.danalienyi.nicev.RoundIndicator;
import com.gallatec.distinctionpro.jamb.R;
import com.gallatec.testdriller.ClassroomSubjectActivity;

import org.jetbrains.annotations.NotNull;

import app.numeric.ImagePlaceholder;
import com.testdriller.db.ItemProgress;
import app.model.ItemSource;
import app.model.LectureScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SubjectAdapter extends RecyclerView.Adapter<SubjectAdapter.SubjectViewHolder>
{
    public class SubjectViewHolder extends RecyclerView.ViewHolder
    {
        public View  rowView;
        public RoundIndicator progressView;
        public ImageView iconView;
        public TextView  nameView, numberView;
        public SubjectViewHolder(View rowView)
        {
            super(rowView);
            this.rowView = rowView;

            iconView = rowView.findViewById(R.id.icon_box);
            numberView = rowView.findViewById(R.id.number_txt);
            progressView = rowView.findViewById(R.id.completion_bar);
            nameView = rowView.findViewById(R.id.name_box);
            SubjectViewHolder holder = this;
            // The click handler reads the holder's current bound position on each tap, so a
            // recycled row always opens the subject it is showing.
            this.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getBindingAdapterPosition();
                    ItemSource current = subjects.get(position);
                    current.select();



                    Intent intent = new Intent(rowView.getContext(), ClassroomSubjectActivity.class );
                    rowView.getContext().startActivity(intent);

                }
            });

        }
    }


    /**
     * Starts as every catalog item; filterSubjects rebuilds it and the progress map together.
     */
    List<ItemSource> subjects;
    Map<String, SubjectCompletion> progressByName = new HashMap<>();

    LectureScreen classroom;

    public SubjectAdapter(LectureScreen classroom)
    {
        super();
        this.classroom = classroom;
        subjects = new ArrayList<>();
        // Items are copied into a separate list, so clearing it in filterSubjects leaves the
        // catalog unchanged.
        subjects.addAll(classroom.catalog.items);
    }
    /**
     * The loaded map replaces the cleared one, and notifyDataSetChanged rebinds every row with its
     * new progress.
     */
    private void onProgressLoaded(Map progressList)
    {
        progressByName = progressList;
        notifyDataSetChanged();
    }
    public void filterSubjects(List<String> subjectNames) {
        subjects.clear();
        Map databaseQuery = new HashMap();
        // Store query list
        for (ItemSource item : classroom.catalog.items) {
            if(subjectNames.contains(item.name))
            {
                // The query maps each kept subject's name to its key, and progress results are
                // later looked up by the same name.
                subjects.add(item); databaseQuery.put(item.name, item.key);
            }
        }
        progressByName.clear();

        ItemProgress.load(databaseQuery,   this::onProgressLoaded);
    }
    @Override
    public void onBindViewHolder(SubjectViewHolder holder, int position)
    {
        // Until progress has loaded, rows are left unbound, so no subject is drawn without its
        // completion value.
        if(progressByName.size() == 0) return;

        ItemSource item = subjects.get(position);

        holder.nameView.setText(item.name);
        holder.numberView.setText(String.format(Locale.US, "#%d", position + 1));

        SubjectCompletion progress = progressByName.get(item.name);

        // Percent is on a 0–100 scale and the indicator takes a fraction, so 45 becomes 0.45 with
        // the text "45%".
        holder.progressView.setCompletionLevel( progress.percent / 100.0f);
        holder.progressView.setText(progress.percent+"%");


        Bitmap icon = item.getIcon();
        if(icon == null) icon = ImagePlaceholder.getDefault();
        holder.iconView.setImageBitmap(icon);
    }

    @NonNull
    @Override
    public SubjectViewHolder onCreateViewHolder(@NonNull @NotNull ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View rowView
                = inflater.inflate(R.layout.class_subject_adapter, parent, false);

        return new SubjectViewHolder(rowView);
    }

    @Override
    public int getItemCount()
    {
        return subjects.size();
    }

}
