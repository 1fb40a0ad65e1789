package com.danalienyi.nicev;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the view library's NoteProgressIndicator (outside code that can't be had): a
 * RoundIndicator whose icon is a short label of the material's kind in the middle of the ring.
 */
public class NoteProgressIndicator extends RoundIndicator {

    public NoteProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIcon(String label) {
        setText(label);
    }
}
