/*
 * Picks a grid column count for a RecyclerView. When the layout manager is attached,
 * computeSpanCount turns the requested span count into a final one. On large screens it picks the
 * count whose columns come closest to the width a column would have if the whole screen were split
 * into the requested number. If the view has no width yet, a one-shot global layout listener
 * repeats the calculation after layout. The setSpanCount override keeps the requested count in the
 * spanCount field, which both paths read again.
 */
package com.mivorio.dev459376.app973202;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Held weakly and pointed at the view only while attached, so a null referent means not
     * attached and computeSpanCount then returns its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(final int spanCount) {
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }

        // A width of 0 means the view is not laid out yet; each such call registers a listener of
        // its own.
        if (recyclerView.getWidth() == 0) {
            GlobalLayoutSpanUpdater listener = new GlobalLayoutSpanUpdater(recyclerView);
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
            return spanCount;
        }

        final int step = 1;
        final int steps = 9;

        Context context = recyclerView.getContext();

        if (ScreenUtils.isLargeScreen(context)) {
            int rvWidth = recyclerView.getWidth();
            int screenWidth = ScreenUtils.getScreenWidth(context);
            // spanCount is a divisor here, so it must not be 0.
            int preferredColumnWidth = screenWidth / spanCount;

            int prevDiff = Integer.MAX_VALUE;
            int minimum = Integer.MAX_VALUE;
            int result = spanCount;
            // Tries spanCount through spanCount + 8, keeps the closest column width and stops once
            // the gap grows. Example: screen 1000, spanCount 4, so preferred width 250, view 1500:
            // 4 gives 375 (gap 125), 5 gives 300 (50), 6 gives 250 (0), 7 gives 214 (36, larger
            // than 0), so 6 is returned.
            for (int i = 0; i < steps; i++) {
                int candidateSpanCount = spanCount + step * i;
                int columnWidth = rvWidth / candidateSpanCount;
                int diff = Math.abs(columnWidth - preferredColumnWidth);
                if (diff < minimum) {
                    minimum = diff;
                    result = candidateSpanCount;
                } else if (diff > prevDiff) {
                    // Started moving away, while we were supposedly getting closer
                    break;
                }
                prevDiff = diff;
            }
            return result;
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<RecyclerView>(view);
        this.setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class GlobalLayoutSpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GlobalLayoutSpanUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removed before recomputing so the listener runs once; below API 16 the older method
            // name is used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager = (GridLayoutManager)this.recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
