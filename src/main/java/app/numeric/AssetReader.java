package app.numeric;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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
        file.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(assetPath);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } catch (IOException e) {
            file.delete();
        }
        return file.getPath();
    }
}
