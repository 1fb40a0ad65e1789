/*
 * Produces bitmaps for the UI. It draws an icon with an optional round text badge, loads bundled
 * images and drawables, captures a laid-out view, and encodes a bitmap as base64 PNG. Each method
 * works alone on the arguments it is given.
 */
package app.numeric;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BadgeRenderer {

    /**
     * Draws the icon at its own size with a round badge of the given pixel size in its top right
     * corner holding the text. An empty text draws the icon alone.
     */
    public static Bitmap render(Drawable icon, String text, int textColor, int badgeColor, int size) {
        int width = icon.getIntrinsicWidth(), height = icon.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, width, height);
        icon.draw(canvas);
        if (text.length() > 0) {
            // The badge never grows wider than the icon. For size 40 and width 96 the radius is
            // 20, so the circle is centred at (76, 20), touching the top and right edges.
            float radius = Math.min(size, width) / 2f;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(badgeColor);
            canvas.drawCircle(width - radius, radius, radius, paint);
            paint.setColor(textColor);
            // The text is 1.2 times the radius, 24 px in the example above.
            paint.setTextSize(radius * 1.2f);
            paint.setTextAlign(Paint.Align.CENTER);
            // ascent is negative and descent positive, so subtracting half their sum from the
            // circle's centre line puts the text's middle on that line.
            canvas.drawText(text, width - radius, radius - (paint.ascent() + paint.descent()) / 2, paint);
        }
        return bitmap;
    }

    /**
     * The bundled PNG or JPEG at the asset path, or null when it can't be read.
     */
    public static Bitmap loadBitmap(Context context, String assetPath) {
        try (InputStream in = context.getAssets().open(assetPath)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    public static Drawable loadIcon(Context context, int drawableId) {
        return ContextCompat.getDrawable(context, drawableId);
    }

    /**
     * Draws the view, at its laid-out size, into a new bitmap.
     */
    public static Bitmap captureView(View view) {
        // createBitmap rejects a zero width or height, so an unmeasured view still gets a 1×1
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The bitmap as PNG bytes in base64, with no data-URI prefix and no line breaks.
     */
    public static String toBase64(Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }
}
