/*
 * Builds alpha animations that hold a view at a fixed opacity, 45% when dimmed and fully opaque
 * when visible.
 */
package com.lanravex.android.arc.util;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class AnimationFactory {
  
  public static Animation createDimAnimation() {
    AlphaAnimation animation = new AlphaAnimation(0.45f, 0.45f);
    // Fill-after keeps the 0.45 alpha applied after the animation ends.
    animation.setFillAfter(true);
    return animation;
  }
  
  public static Animation createVisibleAnimation() {
    AlphaAnimation animation = new AlphaAnimation(1.0f, 1.0f);
    animation.setFillBefore(true);
    return animation;
  }
}
