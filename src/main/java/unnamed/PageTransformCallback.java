/*
 * Drives a ViewPager2.PageTransformer from page scroll events. On each onPageScrolled it walks the
 * children the LinearLayoutManager currently holds and hands each one its offset from the scroll
 * position. The other callbacks do nothing, and with no transformer set, scrolling does no work.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager2.widget.ViewPager2;

import java.util.Locale;

public final class PageTransformCallback extends ViewPager2.OnPageChangeCallback {
    public final LinearLayoutManager layoutManager;
    public ViewPager2.PageTransformer pageTransformer;

    public PageTransformCallback(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onPageSelected(int position) {}

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPx) {
        if (this.pageTransformer != null) {
            final float oppositeOffset = -positionOffset;

            for (int i = 0; i < this.layoutManager.getChildCount(); ++i) {
                final View view = this.layoutManager.getChildAt(i);
                if (view == null) {
                    // A null child stops the pass with its index and the child count.
                    throw new IllegalStateException(String.format(Locale.US, "LayoutManager returned a null child at pos %d/%d while transforming pages", i, this.layoutManager.getChildCount()));
                }

                final int currentPosition = this.layoutManager.getPosition(view);
                // The offset is the page's distance from the current page minus the scroll
                // fraction; with position 2 and positionOffset 0.25, page 2 gets -0.25 and page 3
                // gets 0.75.
                final float viewOffset = oppositeOffset + (currentPosition - position);
                this.pageTransformer.transformPage(view, viewOffset);
            }
        }
    }

    public ViewPager2.PageTransformer getPageTransformer() {
        return this.pageTransformer;
    }

    public void setPageTransformer(ViewPager2.PageTransformer transformer) {
        this.pageTransformer = transformer;
    }
}
