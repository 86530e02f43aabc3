package com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that forces the span count so that there are n columns. However,
 * the column count is adjusted within certain bounds in order to stick to a target column size.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Kept in step with setSpanCount. It has no initializer, so a value stored during the
     * superclass constructor is not overwritten.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerView =
            new WeakReference<RecyclerView>(null);

    /**
     * Creates a grid layout manager that manages n columns whose target size
     * (including margins) has to be computed based on the recycler view's size.
     * @param context - the context.
     * @param spanCount - the number of columns.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Computes the actual number of columns based on the target column size.
     * @param columnCount Number of columns.
     */
    protected final int computeSpanCount(int columnCount) {
        RecyclerView rv = recyclerView.get();
        if (rv == null) {
            return columnCount;
        }

        // the recycler is not ready yet (method called too early), let's wait for
        // the next layout pass and try again.
        if (rv.getWidth() == 0) {
            // The listener removes itself after the first layout and recomputes, and the requested
            // count is used until then.
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(rv));
            return columnCount;
        }

        // Obtain the recycler's width
        Context context = rv.getContext();
        if (DisplayUtils.hasScreenWidth(context)) {
            int recyclerWidth = rv.getWidth();

           // Obtain the screen's width
            int screenWidth = DisplayUtils.getScreenWidth(context);
            // screen/desired: desired = column size (including margin); result = desired column count
            int desiredColumnWidth = screenWidth / columnCount;
            int bestSpanCount = columnCount;
            int bestDelta = Integer.MAX_VALUE;
            int spanCount;
            int delta;
            int prevDelta = Integer.MAX_VALUE;
            // Try up to 9 more columns before giving up
            for(int i = 0; i < 9; i++) {
                spanCount = columnCount + i;
                delta = Math.abs(recyclerWidth / spanCount - desiredColumnWidth);
                if(delta < bestDelta) {
                    bestDelta = delta;
                    bestSpanCount = spanCount;
                } else if(delta > prevDelta) {
                    break;
                }
                prevDelta = delta;
            }
            return bestSpanCount;

        } else {
            return columnCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Set before computing, since computeSpanCount reads this reference.
        recyclerView = new WeakReference<RecyclerView>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Clears the reference so a detached view is not kept.
        this.recyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Holds the view strongly until the next global layout fires.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16; older versions need the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager lm = (GridLayoutManager) recyclerView.getLayoutManager();
            // The last applied count, not the constructor's, is the base for the recomputation.
            lm.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
