/*
 * ViewPager passes 0 for the centred page and 1 or -1 for a page one width away. Opacity falls
 * linearly and is clamped at 0, so a position of 0.25 gives 0.75.
 */
package app.numeric;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Fades a page in as it slides to the centre and out as it slides away.
 */
public class PageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        page.setAlpha(Math.max(0f, 1f - Math.abs(position)));
    }
}
