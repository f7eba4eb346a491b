/*
 * Adds vertical spacing in a list: only the item at adapter position 0 gets space above it, and
 * every item gets space below, so all gaps, including both ends, equal space.
 */
package com.obroro.baolun.common.recyclerview;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 竖直列表：第一项上方和每项下方留出space
 */
public class VerticalSpaceDecoration extends RecyclerView.ItemDecoration {
    private final int space;

    public VerticalSpaceDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Example with space 10: the first item gets top 10 and bottom 10, and the others get top
        // 0 and bottom 10. A view being removed reports NO_POSITION, so it gets no top space.
        outRect.set(0, parent.getChildAdapterPosition(view) == 0 ? space : 0, 0, space);
    }
}
