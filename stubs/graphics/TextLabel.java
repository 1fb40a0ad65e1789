package graphics;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Stand-in for the SVG library's text element (outside code that can't be had): its text drawn at
 * x, y, centred there once aligned MiddleCenter.
 */
public class TextLabel extends SVGElement {
    public String text;
    private Alignment alignment;

    TextLabel(Attributes parsed, String text) {
        attributes.putAll(parsed);
        attributes.id = parsed.id;
        this.text = text;
    }

    public void setAlignment(Alignment alignment) {
        this.alignment = alignment;
    }

    @Override
    public void draw(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ColorUtils.parseColor(attributes.getOrDefault("fill", "black")));
        paint.setTextSize(number("font-size", 16));
        float y = number("y", 0);
        if (alignment == Alignment.MiddleCenter) {
            paint.setTextAlign(Paint.Align.CENTER);
            y -= (paint.ascent() + paint.descent()) / 2;
        }
        canvas.drawText(text, number("x", 0), y, paint);
    }
}
