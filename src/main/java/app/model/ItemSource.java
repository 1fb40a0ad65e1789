/*
 * Describes one classroom subject as parsed by Gson from the course config: its name, key and
 * ordered items. A position marks the current item, and LectureScreen's pager saves and restores
 * that position through item keys.
 */
package app.model;

import android.graphics.Bitmap;

import com.gallatec.testdriller.AppController;

import java.util.ArrayList;
import java.util.List;

import app.numeric.BadgeRenderer;
import app.numeric.TextUtil;
import g4.LectureItem;

/** A classroom subject: its items in order, one of them current. */
public class ItemSource {
    public String name, key;
    public List<LectureItem> items = new ArrayList<>();
    /**
     * Being transient, this is skipped by Gson, so every parsed subject starts at its first item.
     */
    private transient int current;

    public LectureItem getCurrentItem() {
        return items.get(current);
    }

    public void setCurrentItem(LectureItem item) {
        // An item not in the list gives indexOf -1, which falls back to the first item.
        current = Math.max(0, items.indexOf(item));
    }

    /** The items whose section starts with the filter; all of them for an empty filter. */
    public List<LectureItem> getItems(String sectionFilter) {
        List<LectureItem> list = new ArrayList<>();
        // startsWith("") is true for every section, so an empty filter keeps all items.
        for (LectureItem item : items) if (item.section.startsWith(sectionFilter)) list.add(item);
        return list;
    }

    /** Ties the items to this subject. */
    public void prepare() {
        // This sets each item's back-reference to this subject. LectureScreen calls it right after
        // parsing.
        for (LectureItem item : items) item.subject = this;
    }

    /** Makes this the subject the classroom opens next. */
    public void select() {
        // This also creates the LectureScreen singleton if it does not exist yet.
        LectureScreen.getInstance().pager.source = this;
    }

    /** The subject's icon, assets lecture/<key>.png, or null when it has none. */
    public Bitmap getIcon() {
        return BadgeRenderer.loadBitmap(AppController.getInstance(), TextUtil.joinPath("lecture", key + ".png"));
    }
}
