package com.danalienyi.nicev;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for the view library's ChatButton (outside code that can't be had): a button with its
 * icon above its text, on the unfocus colour, turning to the focus colour while pressed.
 */
public class ChatButton extends Button {
    private int focusColor = Color.WHITE, unfocusColor = Color.rgb(0x0D, 0x47, 0xA1);

    public ChatButton(Context context) {
        this(context, null);
    }

    public ChatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(Color.WHITE);
        setAllCaps(false);
        tint();
    }

    private void tint() {
        setBackgroundTintList(new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {}}, new int[]{focusColor, unfocusColor}));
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
