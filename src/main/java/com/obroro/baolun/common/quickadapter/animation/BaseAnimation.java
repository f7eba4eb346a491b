/*
 * Contract for item animations: gives the animators to run on a given view.
 */
package com.obroro.baolun.common.quickadapter.animation;

import android.animation.Animator;
import android.view.View;

public interface BaseAnimation {
    Animator[] getAnimators(View view);
}
