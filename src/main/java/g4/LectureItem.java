/*
 * Describes one classroom entry, either a material (file set, testAttribute null) or a test
 * (testAttribute set). getKey joins the owning subject's key and the item's key. The file methods
 * all read the asset at lecture/ plus the file name, so they apply only to materials.
 */
package g4;

import com.gallatec.testdriller.AppController;
import com.testdriller.cqu.LectureFileAttribute;
import com.testdriller.cqu.LectureTestAttribute;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import app.model.ItemSource;
import app.numeric.AssetReader;
import app.numeric.TextUtil;

/**
 * A classroom material or test of a subject, as the course config (assets lecture/mconf.tdl)
 * gives it. A material's file is an asset under lecture/.
 */
public class LectureItem {
    public String key, title, section, topic, additionalInfo, additionalRole;
    /** Free items open without a licence; image items are shown as a picture, whatever their file. */
    public boolean free, image;
    /** The file of a material; null for a test. */
    public LectureFileAttribute file;
    /** The questions and settings of a test; null for a material. */
    public LectureTestAttribute testAttribute;
    /** Set by the subject's prepare. */
    public transient ItemSource subject;

    public ItemSource getSubject() {
        return subject;
    }

    public String getTopic() {
        return topic;
    }

    public String getTitle() {
        return title;
    }

    /** Unique in the classroom: the subject's key, then the item's. */
    public String getKey() {
        // subject must be set before this is called. Example: subject key "eng" and item key "t1"
        // give "eng/t1", the form ItemProgress.load matches with "eng/%".
        return subject.key + "/" + key;
    }

    public boolean isImage() {
        return image;
    }

    public boolean isFree() {
        return free;
    }

    public boolean isLectureFile() {
        // A test is recognised only by a non-null testAttribute; the file field is not checked.
        return testAttribute == null;
    }

    private String assetPath() {
        // file is null for a test, so this and the three readers below throw for tests.
        return TextUtil.joinPath("lecture", file.Filename);
    }

    /** The material as a plain file (copied out of the assets). */
    public File getFile() {
        return new File(AssetReader.resolvePath(AppController.getInstance(), assetPath()));
    }

    public InputStream openStream() {
        try {
            // The caller owns the returned stream and must close it. A missing asset surfaces as
            // UncheckedIOException, so callers need no throws clause.
            return AppController.getInstance().getAssets().open(assetPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getText() {
        return AssetReader.readText(AppController.getInstance(), assetPath());
    }
}
