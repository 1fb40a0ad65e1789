/*
 * Gathers static helpers for dialogs and buttons. open builds the help dialog from AppConfig's
 * phone numbers and support email. The others wrap AlertDialog, BottomSheetDialog and RoundButton
 * styling so screens share one look. Each dialog helper shows its dialog right away. Button
 * helpers resolve colour resources through the button's own context.
 */
package d5;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.danalienyi.nicev.DialogBuilder;
import com.danalienyi.nicev.RoundButton;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import com.gallatec.distinctionpro.jamb.R;

import app.numeric.AppConfig;

/**
 * Help and contact: the support phone numbers and email from the product config, with buttons
 * that dial the first number or write to the email; and the dialogs, sheets and buttons of the
 * tutor's panels.
 */
public class HelpLauncher {

    public static void open(Activity activity, boolean finishOnClose) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.help);
        // help_contact receives two arguments, the phone list and then the email, in that order.
        builder.setMessage(activity.getString(R.string.help_contact, AppConfig.getPhoneNumbers(false), AppConfig.supportEmail));
        // ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
        builder.setPositiveButton(R.string.call, (dialog, which) -> activity.startActivity(
                new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + AppConfig.getPrimaryPhoneFormatted(false)))));
        // ACTION_SENDTO with a mailto: address limits the chooser to email apps.
        builder.setNeutralButton(R.string.email, (dialog, which) -> activity.startActivity(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + AppConfig.supportEmail))));
        builder.setNegativeButton(R.string.close, null);
        // The dismiss listener fires however the dialog closes, whether through Call, Email, Close
        // or the back key, so with finishOnClose the activity always ends with it.
        if (finishOnClose) builder.setOnDismissListener(dialog -> activity.finish());
        builder.show();
    }

    /** Asks the question; the positive button runs the action. */
    public static void showConfirm(Context context, String message, String title, String positive, Runnable action, String negative) {
        // action is needed only if the positive button is pressed; the negative button simply
        // closes.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(positive, (dialog, which) -> action.run())
                .setNegativeButton(negative, null).show();
    }

    /** Shows the content under the title; the positive button runs the action, the negative one closes. */
    public static void show(View content, String title, boolean cancelable, String positive, Runnable action, String negative) {
        // The builder takes its context from the content view, so the view must already have a
        // context that can show dialogs.
        new AlertDialog.Builder(content.getContext()).setTitle(title).setView(content).setCancelable(cancelable)
                .setPositiveButton(positive, (dialog, which) -> action.run())
                .setNegativeButton(negative, null).show();
    }

    /** A shown dialog that waits for work; the caller dismisses it. */
    public static android.app.AlertDialog createLoadingDialog(Activity activity) {
        // This is the framework AlertDialog, not the AppCompat one used above. Because it cannot
        // be cancelled, the back key will not close it; only the caller's dismiss does.
        return new android.app.AlertDialog.Builder(activity).setView(new ProgressBar(activity))
                .setMessage("Please wait...").setCancelable(false).show();
    }

    public static DialogBuilder newBuilder(Activity activity) {
        return new DialogBuilder(activity);
    }

    /** Puts the icon before the button's text on a background of the colour. */
    public static void setIconAndColor(RoundButton button, int iconId, int colorId) {
        // Only the start drawable is set; passing 0 for the others removes any existing ones.
        button.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
        button.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(button.getContext(), colorId)));
    }

    /** Shows the content in a bottom sheet, opened at full height when expanded; onDismiss runs when it closes. */
    public static BottomSheetDialog showSheet(Activity activity, View content, boolean expanded, Runnable onDismiss) {
        BottomSheetDialog sheet = new BottomSheetDialog(activity);
        sheet.setContentView(content);
        // Without expanded the sheet opens at BottomSheetBehavior's default height.
        if (expanded) sheet.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        // onDismiss is run on every close without a null check, so it must not be null.
        sheet.setOnDismissListener(dialog -> onDismiss.run());
        sheet.show();
        return sheet;
    }

    /** Marks a toggle button on (accent colour) or off (primary colour). */
    public static void setActive(RoundButton button, boolean active) {
        // The selected state and the tint are set together, so a button's state and colour always
        // match.
        button.setSelected(active);
        button.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(button.getContext(),
                active ? R.color.colorAccent : R.color.colorPrimary)));
    }
}
