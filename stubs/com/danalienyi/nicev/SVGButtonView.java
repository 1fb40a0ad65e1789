package com.danalienyi.nicev;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.danalienyi.svggraphics.SVGView;

/**
 * Stand-in for the view library's SVGButtonView (outside code that can't be had): an SVG drawn as
 * a button in a chosen colour, its text centred over it in white.
 */
public class SVGButtonView extends SVGView {
    private String text = "";
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SVGButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(18 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public CharSequence getText() {
        return text;
    }

    /** Fills every shape of the button's SVG with the colour (#hex). */
    public void setButtonColor(String color) {
        getDocument().getRoot().setAttributeDeep("fill", color, true);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawText(text, getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2, paint);
    }
}
