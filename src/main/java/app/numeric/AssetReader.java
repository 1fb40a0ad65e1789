/*
 * Reads and writes app files. It opens bundled assets, reads text from assets or from the app's
 * files folder, and copies a stream into that folder. resolvePath copies an asset out to a real
 * file so code needing a file path can use it, and save writes the bytes in 8 KB chunks. Every
 * read or write failure becomes null, false or a deleted file rather than an exception.
 */
package app.numeric;

import android.content.Context;

import com.gallatec.testdriller.AppController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class AssetReader {

    /**
     * A file of this name in the app's own files folder. It may not exist yet.
     */
    public static File resolveFile(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }

    /**
     * The path of a bundled asset as a plain file: the asset is copied out of the APK into the
     * files folder under the same name. A missing asset leaves no file at the path.
     */
    public static String resolvePath(Context context, String assetPath) {
        File file = resolveFile(context, assetPath);
        // Asset paths can hold folders, such as "lecture/x.png", so the matching folders are made
        // under the files folder first.
        file.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(assetPath)) {
            // save resolves the same name against AppController's files folder, not against the
            // context passed in.
            save(in, assetPath);
        } catch (IOException e) {
            // Reached only when the asset can't be opened. The copy itself handles its own
            // failures in save.
            file.delete();
        }
        // The path is returned even when no file was written, so callers check that the file
        // exists.
        return file.getPath();
    }

    /**
     * Reads a bundled asset (fromAssets) or a file under the app's files folder as UTF-8 text.
     * Gives null when it can't be read.
     */
    public static String readAsset(Context context, String path, boolean fromAssets) {
        try (InputStream in = fromAssets ? context.getAssets().open(path)
                : new FileInputStream(new File(context.getFilesDir(), path))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static String readText(Context context, String path) {
        return readAsset(context, path, true);
    }

    public static boolean assetExists(String path) {
        // Opening the asset and closing it at once is the existence check. Any IOException counts
        // as missing.
        try (InputStream in = AppController.getInstance().getAssets().open(path)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes the stream to a file of this name in the app's files folder; a failure leaves no file. */
    public static void save(InputStream in, String name) {
        File file = resolveFile(AppController.getInstance(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // Copies up to 8192 bytes per read, stopping once read returns no more bytes.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } catch (IOException e) {
            file.delete();
        }
    }
}
