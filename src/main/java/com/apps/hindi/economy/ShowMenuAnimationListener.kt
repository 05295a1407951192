/*
 * Acts only when a menu animation ends: if autoHide was set, it asks the activity to hide the
 * menu, passing 750L. The repeat, cancel and start callbacks do nothing.
 */
package com.apps.hindi.economy

import android.animation.Animator

class ShowMenuAnimationListener(private val autoHide: Boolean, private val activity: BookReaderActivity): Animator.AnimatorListener {

    override fun onAnimationRepeat(animation: Animator?) {
    }

    override fun onAnimationEnd(animation: Animator?) {
        if (autoHide) {
            activity.hideMenu(750L)
        }
    }

    override fun onAnimationCancel(animation: Animator?) {
    }

    override fun onAnimationStart(animation: Animator?) {
    }

}
