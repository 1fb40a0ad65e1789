package graphics;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

/**
 * Stand-in for the SVG library's shape element (outside code that can't be had): a rect, the one
 * shape the placeholder maps use, drawn with its fill and stroke.
 */
public class MapRegion extends SVGElement {
    final Path path;

    MapRegion(Attributes parsed) {
        attributes.putAll(parsed);
        attributes.id = parsed.id;
        path = new Path();
        float x = number("x", 0), y = number("y", 0), rx = number("rx", 0);
        path.addRoundRect(new RectF(x, y, x + number("width", 0), y + number("height", 0)), rx, rx, Path.Direction.CW);
    }

    @Override
    public void draw(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ColorUtils.parseColor(attributes.getOrDefault("fill", "black")));
        canvas.drawPath(path, paint);
        if (attributes.containsKey("stroke")) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(ColorUtils.parseColor(attributes.get("stroke")));
            paint.setStrokeWidth(number("stroke-width", 1));
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public void addBounds(RectF bounds) {
        RectF own = new RectF();
        path.computeBounds(own, true);
        if (bounds.isEmpty()) bounds.set(own);
        else bounds.union(own);
    }

    /** Whether the point lies inside the shape, checked at 16 times the drawing's scale. */
    public boolean contains(float x, float y) {
        Path scaled = new Path(path);
        Matrix scale = new Matrix();
        scale.setScale(16, 16);
        scaled.transform(scale);
        RectF own = new RectF();
        scaled.computeBounds(own, true);
        Region region = new Region();
        region.setPath(scaled, new Region((int) Math.floor(own.left), (int) Math.floor(own.top),
                (int) Math.ceil(own.right), (int) Math.ceil(own.bottom)));
        return region.contains((int) (x * 16), (int) (y * 16));
    }
}
