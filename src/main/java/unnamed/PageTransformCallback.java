package unnamed;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager2.widget.ViewPager2;

import java.util.Locale;

public final class PageTransformCallback extends ViewPager2.i {
    public final LinearLayoutManager layoutManager;
    public ViewPager2.k pageTransformer;

    public PageTransformCallback(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void a(int position) {}

    @Override
    public void c(int state) {}

    /**
     * Does nothing while no transformer is set. Each child's offset is currentPosition - position
     * - positionOffset. E.g. position 2, positionOffset 0.25: currentPosition 3 gives 0.75, 2
     * gives -0.25.
     */
    @Override
    public void b(int position, float positionOffset, int positionOffsetPx) {
        if (this.pageTransformer != null) {
            final float oppositeOffset = -positionOffset;

            for (int i = 0; i < this.layoutManager.J(); ++i) {
                final View view = this.layoutManager.I(i);
                // A null child throws instead of being skipped; the message carries the index and
                // the child count.
                if (view == null) {
                    throw new IllegalStateException(String.format(Locale.US, "LayoutManager returned a null child at pos %d/%d while transforming pages", i, this.layoutManager.J()));
                }

                final int currentPosition = this.layoutManager.h0(view);
                final float viewOffset = oppositeOffset + (currentPosition - position);
                this.pageTransformer.a(view, viewOffset);
            }
        }
    }

    public ViewPager2.k getPageTransformer() {
        return this.pageTransformer;
    }

    public void setPageTransformer(ViewPager2.k transformer) {
        this.pageTransformer = transformer;
    }
}
