package com.elromex.family;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid-like layout manager which automatically computes the best number of spanCount
 * for the columns so as to approximate the specified nominal value.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The nominal number of columns, as last set on this layout manager from outside; the count
     * applied is computed from it.
     */
    protected int requestedSpanCount;

    /**
     * Weak, so the manager does not keep a detached RecyclerView alive. Empty until
     * onAttachedToWindow.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);


    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns spanCount unchanged when detached or not yet laid out. In the latter case a listener
     * recomputes the count after layout. spanCount must be positive, since it divides the screen
     * width.
     */
    protected final int computeSpanCount (int spanCount) {
        int computedSpanCount = spanCount;
        RecyclerView rv = recyclerViewRef.get();
        if (rv != null) {
            if (rv.getWidth() == 0) {
                // if rv.getWidth() is zero, the rv has not been laid out yet, and the spanCount
                // should be recomputed after the rv has been laid out
                rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(rv));
            } else {
                Context context = rv.getContext();
                if (DisplayHelper.shouldAdjustColumns(context)) {
                    // picks the number of columns whose width is closest to the nominal column width
                    int usedWidth = rv.getWidth();
                    // Example: a 1080 px screen with spanCount 2 gives a nominal 540 px column. In
                    // a 2000 px RecyclerView, 2, 3, 4 and 5 columns give differences of 460, 126,
                    // 40 and 140. The loop stops at 5 and picks 4.
                    int minWidth = DisplayHelper.getScreenWidth(context) / spanCount;
                    int better_estimate=spanCount;
                    int min_difference = Integer.MAX_VALUE;
                    int prev_difference = Integer.MAX_VALUE;
                    // Tries at most nine counts, from spanCount to spanCount + 8, and never fewer
                    // than spanCount. It stops once the difference grows.
                    for (int i = 0; i < 9; i++) {
                        int est = spanCount + i;
                        int estwidth = usedWidth / est;
                        int difference = Math.abs(estwidth - minWidth);
                        if (difference < min_difference) {
                            //current estimate is more accurate
                            better_estimate = est;
                            min_difference = difference;
                        } else {
                            //error change is increasing
                            if (difference > prev_difference)
                                break;
                        }
                        prev_difference = difference;
                    }
                    computedSpanCount = better_estimate;
                } else {
                    computedSpanCount = spanCount;
                }
            }
        }
        return computedSpanCount;
    }

    /** Updates the number of columns when the RecyclerView is attached to a window **/
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // super.setSpanCount applies the computed count and keeps requestedSpanCount nominal, so
        // each recompute starts from the nominal count.
        super.setSpanCount(computeSpanCount(requestedSpanCount));
    }

    /** Releases the reference to the RecyclerView when it is detached from a window **/
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }


    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        requestedSpanCount = spanCount;
    }



    /**
     * Listener responsible for triggering a call to {@link #computeSpanCount}
     * when the RecyclerView is finally laid out and its getWidth() method is bound to return an
     * actual number of pixels.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView view;

        public SpanCountUpdater(RecyclerView view) {
            this.view = view;
        }
        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // The listener removes itself before recomputing, so it runs once per registration.
            // removeGlobalOnLayoutListener is the name of the same call before Jelly Bean.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(requestedSpanCount));
        }
    }
}
