package com.danalienyi.svggraphics;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import graphics.BitmapRenderer;
import graphics.MapRegion;
import graphics.SVGDocument;
import graphics.SVGElement;

/**
 * Stand-in for the SVG view library's SVGView (outside code that can't be had): shows an SVG
 * document fitted to the view, with taps, double taps, pan, pinch zoom and an animated zoom to
 * some of its shapes. Rotation is not offered.
 */
public class SVGView extends View {
    public interface OnTapListener {
        void onTap(View view, float x, float y);

        void onDoubleTap(View view, float x, float y);
    }

    private SVGDocument document;
    private final Matrix matrix = new Matrix();
    private boolean zoomEnabled, panEnabled, selectEnabled;
    private OnTapListener tapListener;
    private final GestureDetector gestures;
    private final ScaleGestureDetector pinch;
    private ValueAnimator zoom = new ValueAnimator();

    public SVGView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (selectEnabled && tapListener != null) tapListener.onTap(SVGView.this, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (tapListener != null) tapListener.onDoubleTap(SVGView.this, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (panEnabled) matrix.postTranslate(-dx, -dy);
                invalidate();
                return true;
            }
        });
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (zoomEnabled) matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                invalidate();
                return true;
            }
        });
    }

    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }

    public void setPanEnabled(boolean enabled) {
        panEnabled = enabled;
    }

    public void setSelectEnabled(boolean enabled) {
        selectEnabled = enabled;
    }

    public void setRotationEnabled(boolean enabled) {
    }

    public void setOnTapListener(OnTapListener listener) {
        tapListener = listener;
    }

    public void loadSvg(String svgText) {
        document = new SVGDocument(svgText);
        matrix.set(BitmapRenderer.fit(document.viewBox, getWidth(), getHeight()));
        invalidate();
    }

    public SVGDocument getDocument() {
        return document;
    }

    public void refresh() {
        invalidate();
    }

    /**
     * The shape at the point, the last drawn (topmost) or the first; the point is in the view's
     * coordinates when inView, else in the document's.
     */
    public MapRegion findElementAt(float x, float y, boolean inView, boolean topmost) {
        float[] point = {x, y};
        Matrix inverse = new Matrix();
        if (inView && matrix.invert(inverse)) inverse.mapPoints(point);
        MapRegion found = null;
        for (MapRegion region : regions(document.getRoot(), new ArrayList<>()))
            if (region.contains(point[0], point[1])) {
                found = region;
                if (!topmost) break;
            }
        return found;
    }

    private static List<MapRegion> regions(SVGElement element, List<MapRegion> list) {
        if (element instanceof MapRegion) list.add((MapRegion) element);
        for (SVGElement child : element.children) regions(child, list);
        return list;
    }

    /** Animates to the shapes' extent filling zoom of the view, centred, in place of a zoom under way. */
    public void zoomTo(List<MapRegion> regions, int duration, float zoom) {
        RectF bounds = new RectF();
        for (MapRegion region : regions) region.addBounds(bounds);
        if (bounds.isEmpty() || getWidth() == 0) return;
        Matrix target = BitmapRenderer.fit(bounds, getWidth(), getHeight());
        target.postScale(zoom, zoom, getWidth() / 2f, getHeight() / 2f);
        final float[] from = new float[9], to = new float[9], now = new float[9];
        matrix.getValues(from);
        target.getValues(to);
        this.zoom.cancel();
        this.zoom = ValueAnimator.ofFloat(0, 1).setDuration(duration);
        this.zoom.addUpdateListener(animation -> {
            float f = animation.getAnimatedFraction();
            for (int i = 0; i < 9; i++) now[i] = from[i] + (to[i] - from[i]) * f;
            matrix.setValues(now);
            invalidate();
        });
        this.zoom.start();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        if (document != null) matrix.set(BitmapRenderer.fit(document.viewBox, width, height));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        pinch.onTouchEvent(event);
        gestures.onTouchEvent(event);
        super.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (document == null) return;
        canvas.save();
        canvas.concat(matrix);
        document.draw(canvas);
        canvas.restore();
    }
}
