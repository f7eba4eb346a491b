/*
 * FragmentTabHost subclass that only passes both constructors to its parent, so it behaves exactly
 * like FragmentTabHost.
 */
package com.obroro.baolun.util;

import android.content.Context;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;

/**
 * 主界面的标签页容器
 */
public class MyFragmentTabHost extends FragmentTabHost {
    public MyFragmentTabHost(Context context) {
        super(context);
    }

    /**
     * The constructor Android calls when the view is inflated from an XML layout.
     */
    public MyFragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
