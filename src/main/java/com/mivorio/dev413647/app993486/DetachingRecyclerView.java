/*
 * Drops the adapter whenever the list leaves its window, so a detached list keeps no adapter; the
 * three constructors only forward to RecyclerView.
 */
package com.mivorio.dev413647.app993486;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that swaps out its adapter when detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the views already shown instead of keeping them for
        // the next adapter.
        swapAdapter(null, true);
    }
}
