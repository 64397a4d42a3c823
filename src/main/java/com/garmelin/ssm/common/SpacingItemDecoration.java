/*
 * Adds a fixed bottom gap under every RecyclerView item; equality and hash depend only on the gap,
 * so decorations compare by value.
 */
package com.garmelin.ssm.common;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves a gap of the given pixels below every list item. Two decorations with the same gap are
 * equal, so a new one can remove the one added before.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public SpacingItemDecoration(int px) {
        this.spacing = px;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the bottom is set, so the last item gets the gap as well.
        outRect.bottom = spacing;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SpacingItemDecoration && ((SpacingItemDecoration) o).spacing == spacing;
    }

    @Override
    public int hashCode() {
        return spacing;
    }
}
