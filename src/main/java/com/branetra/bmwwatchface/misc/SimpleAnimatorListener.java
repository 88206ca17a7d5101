package com.branetra.bmwwatchface.misc;

import android.animation.Animator;

/**
 * An AnimatorListener that only reports the end of an animation, once, through
 * onAnimationFinished.
 */
public abstract class SimpleAnimatorListener implements Animator.AnimatorListener {

    protected abstract void onAnimationFinished(Animator animation);

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        onAnimationFinished(animation);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
