/*
 * Writes the bitmap to a fixed cache file, turns that file into a content URI and offers it, with
 * the caption, through the system's app chooser.
 */
package app.numeric;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Hands an image with its caption to another app: the bitmap is saved as a PNG in the cache and
 * shared through the app's file provider.
 */
public class ImageShare {

    public static void share(Context context, Bitmap bitmap, String caption) {
        // Every share reuses this one file name, so each share overwrites the previous image.
        File file = new File(context.getCacheDir(), "shared/share.png");
        // The shared folder may not exist yet; mkdirs leaves an existing one alone.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // When the PNG cannot be written, nothing is shared and the caller is not told.
            return;
        }
        // The authority must name a provider declared as the package name plus .fileprovider that
        // covers this cache folder, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        // The read grant lets the receiving app open the URI without any storage permission of its
        // own.
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_TEXT, caption)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(send, null));
    }
}
