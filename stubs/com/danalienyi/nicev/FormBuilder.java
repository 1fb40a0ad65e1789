package com.danalienyi.nicev;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

/**
 * Stand-in for the view library's FormBuilder (outside code that can't be had): views laid out in
 * rows, each taking its weight of a row's width; a row is full at weight 1.
 */
public class FormBuilder {
    private final Context context;
    private final LinearLayout form;
    private LinearLayout row;
    private float rowWeight = 1;

    public FormBuilder(Context context) {
        this.context = context;
        form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        form.setPadding(padding, padding, padding, padding);
    }

    /** Adds the view at the weight, in a new row when asked or when it does not fit the current one. */
    public void addView(View view, float weight, boolean newRow) {
        if (newRow || rowWeight + weight > 1.001f) {
            row = new LinearLayout(context);
            form.addView(row);
            rowWeight = 0;
        }
        rowWeight += weight;
        row.addView(view, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight));
    }

    public LineTextView addLabel(float weight, String text, boolean multiLine, String hint) {
        LineTextView label = new LineTextView(context);
        label.setText(text);
        label.setHint(hint);
        label.setSingleLine(!multiLine);
        addView(label, weight, false);
        return label;
    }

    /** An editable box, or a text shown in its place when not editable. */
    public WrappedInputBox addTextBox(String label, float weight, int height, String value, boolean editable, String hint) {
        TextView input = editable ? new EditText(context) : new TextView(context);
        input.setText(value);
        input.setHint(hint);
        return addInput(label, input, weight, height);
    }

    public WrappedInputBox addSpinner(String label, float weight, int height, String[] choices, String selected,
                                      boolean enabled, String hint, AdapterView.OnItemSelectedListener listener) {
        Spinner spinner = new Spinner(context);
        spinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, choices));
        spinner.setSelection(Math.max(0, Arrays.asList(choices).indexOf(selected)));
        spinner.setEnabled(enabled);
        spinner.setContentDescription(hint);
        spinner.setOnItemSelectedListener(listener);
        return addInput(label, spinner, weight, height);
    }

    private WrappedInputBox addInput(String label, View input, float weight, int height) {
        WrappedInputBox box = new WrappedInputBox(context, label, input, height);
        addView(box, weight, false);
        return box;
    }

    public View build() {
        return form;
    }
}
