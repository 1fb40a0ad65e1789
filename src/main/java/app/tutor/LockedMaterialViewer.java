/*
 * Stands in for a lecture item the learner cannot open. It ignores the bound material and shows a
 * fixed locked notice with a button that starts ProActActivity for activation.
 */
package app.tutor;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.danalienyi.nicev.RoundButton;
import com.gallatec.distinctionpro.jamb.R;
import com.gallatec.testdriller.ProActActivity;

import g4.LectureItem;

public class LockedMaterialViewer extends MaterialViewer{
    public LockedMaterialViewer(LectureHost host) {
        super(host);
    }

    @Override
    public void bindMaterial(LectureItem material) {
    }

    @Override
    public View createView() {
        Context context = host.getContext();
        // Inflated without a parent, so the returned view is not yet attached.
        View view = LayoutInflater.from(context).inflate(R.layout.lecture_activate_material_viewer, null);
        RoundButton button = view.findViewById(R.id.activate_button);
        TextView textView = view.findViewById(R.id.detail_box);
        String note = "This study material is currently locked. To access it, you will need an activation key." +
                " Please proceed with activation to unlock and explore this educational content.";
        textView.setText(note);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap starts a new activation screen; nothing here waits for its result or
                // checks the lock again.
                Intent activateIntent = new Intent(host.getActivity(), ProActActivity.class);
                host.getActivity().startActivity(activateIntent);
            }
        });
        return view;
    }

    @Override
    public void release() {
    }
}
