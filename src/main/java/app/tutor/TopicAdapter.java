package app.tutor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.numeric.FileIcons;
import app.numeric.ResultCallback;

import com.danalienyi.nicev.NoteProgressIndicator;
import com.gallatec.distinctionpro.jamb.R;
import com.testdriller.db.ItemProgress;

import g4.LectureItem;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Lists one row per section name of the session. Each row holds that section's materials and
 * reports a tapped material to listener.
 */
public class TopicAdapter
        extends RecyclerView.Adapter<TopicAdapter.TopicHolder> {
    //session used to fill the data in this adapter
    LectureSession lectureData;
    ResultCallback<LectureItem> listener;

    public TopicAdapter(LectureSession lectureData, ResultCallback<LectureItem> listener) {
        this.lectureData = lectureData;
        this.listener = listener;
    }

    @NonNull
    @Override
    public TopicHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        //inflate the holder
        View holder = inflater.inflate(R.layout.lecture_topic_adapter, parent, false);
        return new TopicHolder(holder);
    }

    @Override
    public int getItemCount() {
        // The row count follows the session's section names and is read fresh on each call.
        return lectureData.getSectionNames().size();
    }


    @Override
    public void onBindViewHolder(@NonNull TopicHolder holder, int position) {
        // A path such as "Algebra>Linear>Slopes" shows "Slopes" as the topic and "Algebra >
        // Linear" as the unit. A path with no ">" has no unit, and its unit line is hidden.
        // Pattern.quote keeps ">" literal, and split drops trailing empty pieces, so "Algebra>"
        // gives the topic "Algebra". Materials are looked up by the full, unsplit path.
        String  path = lectureData.getSectionNames().get(position);

        //split the path by > to extract the unit and topic names
        String[] pathSegments = path.split(Pattern.quote(">"));


        //the topic name
        String topicName = pathSegments[pathSegments.length - 1];

        String unitName = "";
                //if >= 2 segments where found, then there is one or more units here
                if(pathSegments.length > 1){
                    unitName = pathSegments[0];
                    //now run from 1 to second last element to fill the unit string
                    for (int i = 1; i < pathSegments.length - 1; i++) {
                        unitName+= " > " + pathSegments[i];
                    }
                }

        //bind the fields
        holder.unitView.setText( unitName);
        // GONE also removes the space of an empty unit line.
        holder.unitView.setVisibility(unitName.length() == 0 ? View.GONE : View.VISIBLE);
        holder.topicView.setText(topicName);

        //get the materials associated with this topic
        List<LectureItem> materials = lectureData.getItemsBySection().get(path);

        //bind the parent and materials to the holder
        holder.bindMaterials(materials);
    }

    /**
     * Holds the unit, topic and material views of one section row.
     */
    public class TopicHolder extends  RecyclerView.ViewHolder {
        public View rootView;
        public TextView unitView, topicView;
        public LinearLayout materialContainer;

        public TopicHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            this.unitView = rootView.findViewById(R.id.unit_text_view);
            this.topicView = rootView.findViewById(R.id.topic_text_view);
            this.materialContainer = rootView.findViewById(R.id.material_container);

            //add listener
            TopicHolder holder = this;
            this.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = holder.getBindingAdapterPosition();
                    //use the index to lookup the topic
                    String topic = lectureData
                            .getSectionNames().get(index);
                }
            });
        }

        /**
         * Holders are recycled, so the material rows are rebuilt from scratch on every bind.
         */
        public void bindMaterials(List<LectureItem> materials) {

            //clear the existing view
            materialContainer.removeAllViews();

            //loop through the materials
            Context context = this.materialContainer.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            for (LectureItem material : materials) {
                //get the progress record
                ItemProgress progress = lectureData.getProgressByItem().get(material);

                //okay, inflate the view for this material
                View view = inflater.inflate(R.layout.lecture_topic_adapter_material,
                        materialContainer, false);

                //now, bind the material to the view
                TextView nameBox = view.findViewById(R.id.name_box);
                // completion is divided by 100 for the indicator, so 40 becomes 0.4.
                NoteProgressIndicator progressIndicator = view.findViewById(R.id.indicator);
                // The bar shows only on the item that is its source's current one. INVISIBLE keeps
                // its space so the names stay aligned.
                TextView activityIndicator = view.findViewById(R.id.focus_bar);

                //set the icon
                progressIndicator.setIcon(material.isImage() ? FileIcons.noteIcon()
                    : FileIcons.iconFor(material.file.FileExtension)
                        );

                //bind the user's current position in this material
                    progressIndicator.setCompletionLevel((progress.mastery/100f));

                //make the activity indicator visible if the material is currently selected
                activityIndicator.setVisibility(material.getSubject().getCurrentItem().equals(material)? View.VISIBLE : View.INVISIBLE);

                nameBox.setText(material.title);

                //add and set the view as the container instance
                materialContainer.addView(view);
                // The tag carries the material, so the click handler reads it from the tapped
                // view.
                view.setTag(material);

                // After the listener runs, every row is rebound so the current-item bar follows
                // the selection.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LectureItem material = (LectureItem) v.getTag();

                        //notify the listener
                        listener.onResult(material);

                        //refresh clicked cells
                        notifyDataSetChanged();
                    }
                });
            }
        }
    }
}
