/*
 * Title, buttons and cancelable pass straight to an AlertDialog.Builder. Added rows wait in a
 * FormBuilder, whose view is built and set as the dialog's content only in show().
 */
package com.danalienyi.nicev;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

/**
 * Stand-in for the view library's DialogBuilder (outside code that can't be had): a form of texts
 * and input boxes (FormBuilder's rows) shown in an alert dialog.
 */
public class DialogBuilder {
    private final Context context;
    private final FormBuilder form;
    private final AlertDialog.Builder builder;

    public DialogBuilder(Context context) {
        this.context = context;
        form = new FormBuilder(context);
        builder = new AlertDialog.Builder(context);
    }

    public TextView addText(float weight, String text, boolean multiLine, String hint) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setHint(hint);
        view.setSingleLine(!multiLine);
        form.addView(view, weight, false);
        return view;
    }

    public WrappedInputBox addInputBox(String label, float weight, int height, String value, boolean editable, String hint) {
        return form.addTextBox(label, weight, height, value, editable, hint);
    }

    public void setTitle(String title) {
        builder.setTitle(title);
    }

    public void setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
    }

    public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(text, listener);
    }

    public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
    }

    public AlertDialog show() {
        builder.setView(form.build());
        return builder.show();
    }
}
