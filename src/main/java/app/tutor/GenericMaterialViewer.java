/*
 * Shows a downloadable lecture item's extension and size and lets the user save it through the
 * system create-document picker. The save button launches the picker with request code 83.
 * createView registers a handler for the same code with the host, which copies the item's stream
 * to the chosen URI and records the file as saved in the session progress. Binding reports full
 * progress at once.
 */
package app.tutor;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.danalienyi.nicev.NiceRoundLabel;
import com.danalienyi.nicev.RoundButton;
import com.gallatec.distinctionpro.jamb.R;

import g4.LectureItem;

import java.io.InputStream;
import java.io.OutputStream;

public class GenericMaterialViewer extends MaterialViewer {
    NiceRoundLabel extensionLabel, sizeLabel;
    LectureItem material;
    RoundButton saveButton;

    public GenericMaterialViewer(LectureHost host) {
        super(host);
    }

    /**
     * Copies in 1 KB chunks; any failure while opening or copying shows a toast and leaves
     * fileSaved unchanged.
     */
    private void saveToUri(Uri uri) {
        try (InputStream data = material.openStream();
             OutputStream fp = host.getActivity().getContentResolver().openOutputStream(uri)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = data.read(buffer)) != -1) {
                fp.write(buffer, 0, length);
            }
            fp.close();

            // Mark the material as saved
            ProgressRecord progress = host.getSession().getStats();
            progress.fileSaved = true;
            host.getSession().setProgress(progress);
        } catch (Exception e) {
            Toast.makeText(host.getActivity(), "The file could not be saved", Toast.LENGTH_LONG).show();
        }
    }

    private void launchSaveDialog() {
        // Spaces become underscores and the extension is appended, so "Past Questions" with ".pdf"
        // gives "Past_Questions.pdf".
        String filename = material.title.replace(" ", "_") + material.file.FileExtension;
        Intent saveFileIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        saveFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
        saveFileIntent.setType("application/octet-stream");
        saveFileIntent.putExtra(Intent.EXTRA_TITLE, filename);
        host.getActivity().startActivityForResult(saveFileIntent, 83);
    }

    private void onSaveLocationPicked(Uri uri) {
        saveToUri(uri);
    }

    @Override
    public View createView() {
        View view = LayoutInflater.from(host.getContext()).inflate(R.layout.lecture_generic_material_viewer, null);
        saveButton = view.findViewById(R.id.save_button);
        extensionLabel = view.findViewById(R.id.file_extension_view);
        sizeLabel = view.findViewById(R.id.file_size_view);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchSaveDialog();
            }
        });
        // The code 83 here must match the one in launchSaveDialog for the picked URI to reach this
        // viewer.
        host.pickFile((uri) -> onSaveLocationPicked(uri), 83);
        return view;
    }

    @Override
    public void release() {

    }

    @Override
    public void bindMaterial(LectureItem material) {
        this.material = material;
        extensionLabel.setText("   File Extension: " + material.file.FileExtension + "   ");
        long value = material.file.FileSize;
        String sizeText = value + "";
        String unit = "B";
        // Example: 1,500,000 bytes shows "1.43MB", 2,048 shows "2.0KB" and 900 shows "900B".
        if (value > 1000000) {
            sizeText = String.format("%.2f", value / Math.pow(2, 20));
            unit = "MB";
        } else if (value > 1024) {
            sizeText = String.format("%.1f", value / Math.pow(2, 10));
            unit = "KB";
        }
        sizeLabel.setText("   File Size: " + sizeText + unit);
        host.reportProgress(100);
    }
}
