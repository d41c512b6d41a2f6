/*
 * Subclass of RecyclerView that, once removed from its window, drops its adapter so views and
 * adapter are not kept past detachment.
 */
package com.garrilia.mp3.lagu.sunda.offline;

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
		// Passing true removes and recycles the current item views along with the adapter, after
		// the superclass has finished its own detach handling.
		swapAdapter(null, true);
	}
}
