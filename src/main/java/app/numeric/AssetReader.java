package app.numeric;

import android.content.Context;

import com.gallatec.testdriller.AppController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class AssetReader {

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
        try (InputStream in = AppController.getInstance().getAssets().open(path)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
