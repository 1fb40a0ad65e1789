package com.gallatec.testdriller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import com.gallatec.distinctionpro.jamb.R;
import com.testdriller.db.AppSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import app.numeric.AssetReader;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    @Test
    public void savesTheNameAndThePickedPhoto() {
        ProfileActivity activity = Robolectric.setupActivity(ProfileActivity.class);
        activity.findViewById(R.id.pick_photo).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri photo = Uri.parse("content://media/photo/1");
        shadowOf(activity.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        assertTrue(AssetReader.resolveFile(activity, activity.getString(R.string.photo_file_name)).length() > 0);

        ((EditText) activity.findViewById(R.id.user_name)).setText("Ada Obi");
        activity.findViewById(R.id.save_button).performClick();
        assertEquals("Ada Obi", AppSession.getInstance().getUserName());
        assertTrue(activity.isFinishing());
    }
}
