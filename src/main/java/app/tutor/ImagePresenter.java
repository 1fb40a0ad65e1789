/*
 * Shows an image item in one ImageView scaled with FIT_CENTER. createView builds the view,
 * bindMaterial decodes the item's stream into it and reports full progress, and release drops the
 * drawable.
 */
package app.tutor;

import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import g4.LectureItem;

/** Shows an image item (a picture note) on its own, fitted to the screen. */
public class ImagePresenter extends MaterialViewer {
    ImageView imageView;

    public ImagePresenter(LectureHost host) {
        super(host);
    }

    @Override
    public View createView() {
        imageView = new ImageView(host.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return imageView;
    }

    @Override
    public void release() {
        // Clearing the drawable lets the view drop its bitmap before another material takes the
        // container.
        imageView.setImageDrawable(null);
    }

    @Override
    public void bindMaterial(LectureItem material) {
        // Progress jumps straight to 100 because decoding finishes within this call.
        imageView.setImageBitmap(BitmapFactory.decodeStream(material.openStream()));
        host.reportProgress(100);
    }
}
