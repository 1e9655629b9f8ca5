package com.torvalin.djmonkey;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that, where enabled for the device, picks the column
 * count whose column width comes closest to a preferred column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * A weak reference, so this manager does not keep a detached RecyclerView alive. It is empty
	 * until the manager is attached.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    /**
     * Kept in step with setSpanCount, so it holds the count last asked for; an adjusted count is
     * applied without changing it.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * The count passed in must be positive because it is used as a divisor. It is returned
     * unchanged when there is no view, the width is still 0, or adjustment is off.
     */
    protected final int computeSpanCount(int newSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            // We have no view to base a computation on, just return the span
            // passed in.
            return newSpanCount;
        }

        if (recyclerView.getWidth() == 0) {
            // The listener repeats the computation once layout gives the view a width, then
            // removes itself.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(recyclerView));
            // Wait on resolution of recyclerView's width
            return newSpanCount;
        }
        
        Context context = recyclerView.getContext();

        if (DisplayUtils.shouldAdjustColumns(context)) {
            int recyclerViewWidth = recyclerView.getWidth();

            // Preferred width of one column for the requested span count
            int targetColumnWidth = DisplayUtils.getReferenceWidth(context) / newSpanCount;

            int bestDelta = Integer.MAX_VALUE;
            int bestNumColumns = newSpanCount;
            int prevDelta = Integer.MAX_VALUE;

            // Try column counts from the requested one upwards and keep the one whose
            // column width is closest to the target; stop as soon as the match gets worse.
            for (int i = 0; i < 9; i++) {
                int numColumns = newSpanCount + i;
                int delta = Math.abs(recyclerViewWidth / numColumns - targetColumnWidth);

                if (delta < bestDelta) {
                    bestNumColumns = numColumns;
                    bestDelta = delta;
                } else if (delta > prevDelta) {
                    return bestNumColumns;
                }

                // Remember this delta for next iteration through
                prevDelta = delta;
            }
            return bestNumColumns;
        }

        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // The result bypasses setSpanCount, so later computations start from the count requested,
        // not the adjusted one.
        super.setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
    	super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener only exists from Jelly Bean, so older releases use the
            // earlier name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
