/*
 * Each colour setter rebuilds both colour state lists, so the pressed swap always uses the latest
 * pair; the text keeps its given case.
 */
package com.danalienyi.nicev;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for the view library's ChatButton (outside code that can't be had): a button with its
 * icon above its text, in the focus colour on the unfocus colour, the two swapped while pressed.
 */
public class ChatButton extends Button {
    private int focusColor = Color.WHITE, unfocusColor = Color.rgb(0x0D, 0x47, 0xA1);

    public ChatButton(Context context) {
        this(context, null);
    }

    public ChatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAllCaps(false);
        tint();
    }

    private void tint() {
        int[][] states = {{android.R.attr.state_pressed}, {}};
        setBackgroundTintList(new ColorStateList(states, new int[]{focusColor, unfocusColor}));
        setTextColor(new ColorStateList(states, new int[]{unfocusColor, focusColor}));
    }

    public void setIcon(Drawable icon) {
        setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
    }

    public void setFocusColor(int color) {
        focusColor = color;
        tint();
    }

    public void setUnfocusColor(int color) {
        unfocusColor = color;
        tint();
    }
}
