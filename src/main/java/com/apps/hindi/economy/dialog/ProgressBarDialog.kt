/*
 * Shows a determinate progress dialog. setDialog fills in the text, turns off cancelling and tints
 * the bar with the primary color. setProgress then updates the bar together with its percent and
 * count labels.
 */
package com.apps.hindi.economy.dialog

import android.app.Activity
import android.graphics.PorterDuff
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.apps.hindi.economy.R

class ProgressBarDialog(
    mContext: Activity
) : AppDialog(mContext, R.layout.dialog_progress_bar) {

    fun setDialog(title: String, message: String) {
        findViewById<TextView>(R.id.titleDialogTxt).text = title
        findViewById<TextView>(R.id.descDialogTxt).text = message
        // With setCancelable(false), the back key does not close the dialog, so the caller must
        // dismiss it when the work ends.
        setCancelable(false)

        val colorPrimary = ContextCompat.getColor(activity, R.color.colorPrimary)
        val drawable = findViewById<ProgressBar>(R.id.progressBarDialog).progressDrawable
            drawable.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN)

    }

    /**
     * The value is read as a percentage out of 100. For example, 40 moves the bar to 40 and shows
     * "40%" and "40/100".
     */
    fun setProgress(value: Int) {
        findViewById<ProgressBar>(R.id.progressBarDialog).progress = value
        findViewById<TextView>(R.id.percTextView).text = "$value%"
        findViewById<TextView>(R.id.countTextView).text = "$value/100"
    }
}
