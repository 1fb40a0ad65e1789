package d5;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.gallatec.distinctionpro.jamb.R;

import app.numeric.AppConfig;

/**
 * Help and contact: the support phone numbers and email from the product config, with buttons
 * that dial the first number or write to the email.
 */
public class HelpLauncher {

    public static void open(Activity activity, boolean finishOnClose) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.help);
        builder.setMessage(activity.getString(R.string.help_contact, AppConfig.getPhoneNumbers(false), AppConfig.supportEmail));
        builder.setPositiveButton(R.string.call, (dialog, which) -> activity.startActivity(
                new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + AppConfig.getPrimaryPhoneFormatted(false)))));
        builder.setNeutralButton(R.string.email, (dialog, which) -> activity.startActivity(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + AppConfig.supportEmail))));
        builder.setNegativeButton(R.string.close, null);
        if (finishOnClose) builder.setOnDismissListener(dialog -> activity.finish());
        builder.show();
    }
}
