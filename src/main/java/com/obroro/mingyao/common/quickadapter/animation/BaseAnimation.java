/*
 * Contract for list item animations: returns the animators to run on a view.
 */
package com.obroro.mingyao.common.quickadapter.animation;

import android.animation.Animator;
import android.view.View;

public interface BaseAnimation {
    Animator[] getAnimators(View view);
}
