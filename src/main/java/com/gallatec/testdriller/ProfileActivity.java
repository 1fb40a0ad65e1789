/*
 * Edits the profile name and photo. The name is read from and saved to AppSession. The photo is
 * read from a file that AssetReader resolves from a resource name. Picking a photo goes through
 * BaseActivity's result handlers: a RESULT_OK pick is decoded and, if it is a valid image, written
 * to that file as PNG and shown at once.
 */
package com.gallatec.testdriller;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.gallatec.distinctionpro.jamb.R;
import com.testdriller.db.AppSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.numeric.AssetReader;
import app.numeric.ImageUtils;

/**
 * Edits the user's name and photo, which the home's drawer header shows. A picked photo is saved
 * at once to the photo file; the name is saved with Save.
 */
public class ProfileActivity extends BaseActivity {
    /**
     * Request code that ties the picker launched here to the handler registered in onCreate.
     */
    private static final int PICK_PHOTO = 1;
    private ImageView picture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setupToolbar(getString(R.string.edit_profile));
        picture = findViewById(R.id.profile_picture);
        File photo = photoFile();
        // A missing or empty file has length 0, so no decode is tried and the layout's default
        // image stays.
        if (photo.length() > 0) picture.setImageBitmap(ImageUtils.decodeFile(photo));
        EditText name = findViewById(R.id.user_name);
        name.setText(AppSession.getInstance().getUserName());

        // Registered before the picker can be started, so any RESULT_OK pick finds its handler.
        registerResultHandler(PICK_PHOTO, data -> savePhoto(data.getData()));
        findViewById(R.id.pick_photo).setOnClickListener(view -> startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PHOTO));
        findViewById(R.id.save_button).setOnClickListener(view -> {
            AppSession session = AppSession.getInstance();
            session.userName = name.getText().toString().trim();
            // Saved with no callback, and the screen closes right after without waiting for the
            // save.
            AppSession.save(session, null);
            finish();
        });
    }

    private File photoFile() {
        return AssetReader.resolveFile(this, getString(R.string.photo_file_name));
    }

    /**
     * Only a readable image replaces the stored photo.
     */
    private void savePhoto(Uri uri) {
        // try-with-resources closes the input stream whether decoding succeeds, returns early, or
        // throws.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // Data that is not an image decodes to null. The method returns before opening the
            // file, so the old photo stays.
            if (bitmap == null) return;
            // Opening the file truncates it, so the new image fully replaces the old one.
            try (OutputStream out = new FileOutputStream(photoFile())) {
                // PNG is lossless, so the quality value of 100 has no effect on the result.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            picture.setImageBitmap(bitmap);
        } catch (IOException e) {
            Toast.makeText(this, R.string.photo_not_saved, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public String getScreenName() {
        return "profile";
    }
}
