package com.obvalin.activities

import android.animation.ValueAnimator
import android.view.View

/**
 * Grows a bar of the earnings graph to the animated height.
 */
class BarAnimatorUpdateListener(private val barView: View) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        barView.layoutParams.height = animation.animatedValue as Int
        barView.requestLayout()
    }
}
