package com.danalienyi.nicev;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for the view library's RoundButton (outside code that can't be had): a button with
 * white text on a rounded blue background, faded while disabled.
 */
public class RoundButton extends Button {

    public RoundButton(Context context) {
        this(context, null);
    }

    public RoundButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(24 * getResources().getDisplayMetrics().density);
        shape.setColor(Color.rgb(0x15, 0x65, 0xC0));
        setBackground(shape);
        setTextColor(Color.WHITE);
        setAllCaps(false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.5f);
    }
}
