/*
 * Handles two drawer items: About shows AppConfig.aboutText in a dialog titled with the menu
 * item's own title, and Like us opens AppConfig.facebookPage with ACTION_VIEW. Any other item is
 * ignored.
 */
package d5;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import com.gallatec.distinctionpro.jamb.R;
import com.google.android.material.navigation.NavigationView;

import app.numeric.AppConfig;

/**
 * The drawer's items: About shows the product's about text, Like us opens its Facebook page.
 */
public class NavigationHelper {

    public static void navigate(NavigationView navigationView, MenuItem item) {
        Context context = navigationView.getContext();
        if (item.getItemId() == R.id.aboutTestdrillerMenu) {
            new AlertDialog.Builder(context).setTitle(item.getTitle()).setMessage(AppConfig.aboutText)
                    .setPositiveButton(R.string.close, null).show();
        } else if (item.getItemId() == R.id.likeusMenu) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.facebookPage)));
        }
    }
}
