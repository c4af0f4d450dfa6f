/*
 * A Runnable from the pop view's JavaScript bridge that makes the pop view's content appear with
 * an animation. animationType 11 fades the content in over 300 ms, and any other type slides it in
 * over 1000 ms from the edge chosen by position. In both cases the content view is removed, made
 * visible and re-added to its container before the animation starts, and an AdlibPopView listener
 * handles the animation's events.
 */
package com.rentanix.adlib;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

final class AdlibPopView$AndroidBridge$2 implements Runnable {
    final AdlibPopView$AndroidBridge bridge;

    AdlibPopView$AndroidBridge$2(AdlibPopView$AndroidBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        AdlibManager manager = bridge.view.manager;
        // Does nothing when the manager holds no pop view.
        if (manager.popView != null) {
            AdlibPopView popView = manager.popView;
            if (popView.animationType == 11) {
                // fade in
                AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setDuration(300);
                animation.setAnimationListener(new AdlibPopView$3(popView));
                popView.container.removeView(popView.contentView);
                popView.contentView.setVisibility(View.VISIBLE);
                popView.container.addView(popView.contentView);
                popView.contentView.startAnimation(animation);
            } else {
                int animationType = popView.animationType;
                // slide in from the top, left, right or bottom edge
                TranslateAnimation animation;
                // position 1 starts one parent height above, 4 one parent width to the left, and 3
                // one width to the right; any other value starts one height below. All of them end
                // at offset 0.
                if (popView.position == 1) {
                    animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                            Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
                } else if (popView.position == 4) {
                    animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
                } else if (popView.position == 3) {
                    animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
                } else {
                    animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                            Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
                }
                animation.setDuration(1000);
                // fillAfter keeps the final transform once the animation ends, so the content
                // stays at its resting place.
                animation.setFillAfter(true);
                animation.setAnimationListener(new AdlibPopView$2(popView));
                // Removing and re-adding the view places it last among the container's children,
                // so it is drawn above the others while it animates.
                popView.container.removeView(popView.contentView);
                popView.contentView.setVisibility(View.VISIBLE);
                popView.container.addView(popView.contentView);
                popView.contentView.startAnimation(animation);
            }
        }
    }
}
