package graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import java.util.List;

/**
 * Stand-in for the SVG library's bitmap renderer (outside code that can't be had): draws a
 * document, or some of its shapes, scaled to fit a bitmap and centred in it.
 */
public class BitmapRenderer {
    private final SVGDocument document;

    public BitmapRenderer(String svgText) {
        document = new SVGDocument(svgText);
    }

    public SVGElement getRoot() {
        return document.getRoot();
    }

    /** The whole document, on a transparent bitmap. */
    public Bitmap render(int width, int height, Alignment alignment) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.concat(fit(document.viewBox, width, height));
        document.draw(canvas);
        return bitmap;
    }

    /** Only the regions, fitted by their own extent, then moved by matrix (if any), on background. */
    public static Bitmap render(List<MapRegion> regions, int width, int height, Alignment alignment, Matrix matrix, int background) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(background);
        RectF bounds = new RectF();
        for (MapRegion region : regions) region.addBounds(bounds);
        if (matrix != null) canvas.concat(matrix);
        canvas.concat(fit(bounds, width, height));
        for (MapRegion region : regions) region.draw(canvas);
        return bitmap;
    }

    /** Scales box to fit width by height, centred. */
    public static Matrix fit(RectF box, float width, float height) {
        Matrix matrix = new Matrix();
        if (box.isEmpty()) return matrix;
        float scale = Math.min(width / box.width(), height / box.height());
        matrix.setTranslate(-box.centerX(), -box.centerY());
        matrix.postScale(scale, scale);
        matrix.postTranslate(width / 2, height / 2);
        return matrix;
    }
}
