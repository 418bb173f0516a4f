/*
 * A RecyclerView that lets go of its adapter whenever it is detached from a window, so that the
 * adapter and its views are not kept across detach.
 */
package com.Selbetix.Music.Lamastudio;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The true flag removes and recycles the views currently shown before the null adapter
        // takes over.
        swapAdapter(null, true);
    }
}
