package com.danalienyi.nicev;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.TextView;

/**
 * Stand-in for the view library's LineTextView (outside code that can't be had): a text with a
 * rule under it, in the text's colour.
 */
public class LineTextView extends TextView {
    private final Paint paint = new Paint();

    public LineTextView(Context context) {
        super(context);
        setPadding(0, 0, 0, 8);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(getCurrentTextColor());
        canvas.drawRect(0, getHeight() - 2, getWidth(), getHeight(), paint);
    }
}
