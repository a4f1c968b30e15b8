/*
 * A RecyclerView that, once removed from its window, swaps its adapter for null so no adapter
 * stays bound to a view that has left the screen; otherwise it behaves like the base class.
 */
package com.mivorio.dev27966.app200789;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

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
        // Passing true removes and recycles the current item views as the adapter is dropped.
        swapAdapter(null, true);
    }
}
