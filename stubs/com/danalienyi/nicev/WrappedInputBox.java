package com.danalienyi.nicev;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the view library's WrappedInputBox (outside code that can't be had): an input view
 * with its label above and a feedback line below, red while the input is in error.
 */
public class WrappedInputBox extends LinearLayout {
    private final View input;
    private final TextView feedback;
    private boolean inputError;

    public WrappedInputBox(Context context, String label, View input, int height) {
        super(context);
        setOrientation(VERTICAL);
        this.input = input;
        TextView labelView = new TextView(context);
        labelView.setText(label);
        addView(labelView);
        addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, height));
        feedback = new TextView(context);
        feedback.setVisibility(GONE);
        addView(feedback);
    }

    public View getInputBox() {
        return input;
    }

    public boolean hasInputError() {
        return inputError;
    }

    public void setInputError(boolean error) {
        inputError = error;
        feedback.setTextColor(error ? Color.RED : Color.DKGRAY);
    }

    public void setFeedbackText(String text) {
        feedback.setText(text);
        if (!text.isEmpty()) feedback.setVisibility(VISIBLE);
    }

    /** Keeps the feedback line shown even while it is empty. */
    public void setAddFeedback(boolean add) {
        feedback.setVisibility(add ? VISIBLE : GONE);
    }
}
