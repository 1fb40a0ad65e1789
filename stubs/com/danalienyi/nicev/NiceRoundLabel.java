package com.danalienyi.nicev;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Stand-in for the view library's NiceRoundLabel (outside code that can't be had): a text on a
 * rounded light-grey background.
 */
public class NiceRoundLabel extends TextView {

    public NiceRoundLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(16 * getResources().getDisplayMetrics().density);
        shape.setColor(Color.rgb(0xE0, 0xE0, 0xE0));
        setBackground(shape);
        setTextColor(Color.BLACK);
    }
}
