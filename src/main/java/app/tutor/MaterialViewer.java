/*
 * Base class for lecture material viewers: getView builds the view once through createView and
 * caches it, bindMaterial fills it with an item, and release frees resources.
 */
package app.tutor;

import android.view.View;

import g4.LectureItem;

public abstract class MaterialViewer {
    protected View view = null;
    protected LectureHost host;

    public MaterialViewer(LectureHost host) {
        this.host = host;
    }

    abstract public View createView();
    public View getView() {
        if (view == null) {
            view = createView();
        }
        return view;
    }

    public abstract void release();

    public abstract void bindMaterial(LectureItem material);
}
