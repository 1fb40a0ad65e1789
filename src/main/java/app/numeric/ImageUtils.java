/*
 * Decodes an image file by its path; BitmapFactory returns null when the file is missing or cannot
 * be decoded.
 */
package app.numeric;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class ImageUtils {

    public static Bitmap decodeFile(File file) {
        return BitmapFactory.decodeFile(file.getPath());
    }
}
