package com.danalienyi.nicev;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the view library's NicePdfViewer (outside code that can't be had), on Android's
 * PdfRenderer: shows one page at a time, fitted to the width; a tap on the right half turns to
 * the next page, on the left half to the previous one, and a turn runs the page-changed event.
 * Pages are numbered from 0; a file that can't be opened has no pages.
 */
public class NicePdfViewer extends ImageView {
    private PdfRenderer renderer;
    private int currentPage;
    private Runnable onPageChanged;

    public NicePdfViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
        setAdjustViewBounds(true);
    }

    public void setOnPageChangedEvent(Runnable onPageChanged) {
        this.onPageChanged = onPageChanged;
    }

    public void loadFile(String path) {
        close();
        try {
            renderer = new PdfRenderer(ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY));
        } catch (IOException | RuntimeException | LinkageError e) {
            renderer = null;
        }
        currentPage = 0;
        show();
    }

    public int getPageCount() {
        return renderer == null ? 0 : renderer.getPageCount();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /** Shows the page (0-based) without running the page-changed event. */
    public void goToPage(int page) {
        currentPage = Math.max(0, Math.min(page, getPageCount() - 1));
        show();
    }

    private void show() {
        if (currentPage >= getPageCount()) return;
        try (PdfRenderer.Page page = renderer.openPage(currentPage)) {
            int width = Math.max(1, getResources().getDisplayMetrics().widthPixels);
            Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth())), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            setImageBitmap(bitmap);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) return true;
        int page = currentPage + (event.getX() > getWidth() / 2f ? 1 : -1);
        if (page < 0 || page >= getPageCount()) return true;
        goToPage(page);
        if (onPageChanged != null) onPageChanged.run();
        return true;
    }

    public void close() {
        if (renderer != null) renderer.close();
        renderer = null;
    }
}
