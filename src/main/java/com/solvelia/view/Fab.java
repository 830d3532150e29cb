/*
 * A floating action button that meets the materialsheetfab library's AnimatedFab contract by
 * scaling itself in and out with view animations while a property animation moves it to a
 * requested translation. show and hide run the scale animation only when visibility actually
 * changes, and both then set the final visibility at once; all animations share one duration and
 * an interpolator loaded from a resource.
 */
package com.solvelia.view;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;

import com.solvelia.R;
import com.gordonwong.materialsheetfab.AnimatedFab;

public class Fab extends FloatingActionButton implements AnimatedFab {

    /**
     * Duration in milliseconds for the scale and translation animations.
     */
    private static final int FAB_ANIM_DURATION = 200;

    public Fab(Context context) {
        super(context);
    }

    public Fab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Fab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void show() {
        // Showing without a position animates the button back to zero translation.
        show(0, 0);
    }

    @Override
    public void show(float translationX, float translationY) {
        // The translation animation starts on every call, even when the button is already visible.
        setTranslation(translationX, translationY);

        if (getVisibility() != VISIBLE) {
            // The scale pivot is the view's pivot point offset by the target translation: with
            // pivot 28 and translationX 100 it grows from x = 128. If either sum comes out zero it
            // grows from the view's center instead.
            float translateX = getPivotX() + translationX;
            float translateY = getPivotY() + translationY;
            Animation animation;
            if (translateX != 0 && translateY != 0) {
                animation =
                        new ScaleAnimation(0, 1, 0, 1, translateX, translateY);
            } else {
                animation =
                        new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF,
                                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            }

            animation.setDuration(FAB_ANIM_DURATION);
            animation.setInterpolator(getInterpolator());
            startAnimation(animation);

        }
        // Set right after starting the animation, so the button is visible while it scales up.
        setVisibility(VISIBLE);
    }

    @Override
    public void hide() {
        if (getVisibility() == VISIBLE) {
            // Shrinks around the same kind of point as show, using the current translation.
            float translateX = getPivotX() + getTranslationX();
            float translateY = getPivotY() + getTranslationY();
            Animation animation = new ScaleAnimation(1, 0, 1, 0, translateX, translateY);
            animation.setDuration(FAB_ANIM_DURATION);
            animation.setInterpolator(getInterpolator());
            startAnimation(animation);
        }
        // INVISIBLE keeps the button's layout space, unlike GONE.
        setVisibility(INVISIBLE);
    }

    /**
     * Animates the FAB to the specified translation.
     *
     * @param translationX The amount to move the FAB horizontally
     * @param translationY The amount to move the FAB vertically
     */
    private void setTranslation(float translationX, float translationY) {
        animate().setInterpolator(getInterpolator())
                .setDuration(FAB_ANIM_DURATION)
                .translationX(translationX)
                .translationY(translationY);
    }

    /**
     * Loaded from resources on each call.
     */
    private Interpolator getInterpolator() {
        return AnimationUtils.loadInterpolator(getContext(), R.interpolator.msf_interpolator);
    }
}
