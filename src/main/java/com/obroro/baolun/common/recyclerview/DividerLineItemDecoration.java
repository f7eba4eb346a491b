/*
 * Divider decoration that reports a fixed item height and width of 1 to the parent divider logic.
 */
package com.obroro.baolun.common.recyclerview;

import android.content.Context;

/**
 * 线形分割线
 *
 */
public class DividerLineItemDecoration extends DividerItemDecoration {

    public DividerLineItemDecoration(Context context) {
        super(context);
    }

    @Override
    protected int getItemHeight() {
        return 1;
    }

    @Override
    protected int getItemWidth() {
        return 1;
    }
}
