/*
 * Sets every RecyclerView item's offset to half of space on all four sides, so neighbouring items
 * end up a full space apart and edge items half a space from the border.
 */
package com.obroro.baolun.common.recyclerview;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 每项四周留出space的一半，相邻两项之间正好是space
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;

    public SpaceItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Integer division: an odd space loses a pixel, e.g. space 9 gives 4 per side and 8
        // between items.
        int half = space / 2;
        outRect.set(half, half, half, half);
    }
}
