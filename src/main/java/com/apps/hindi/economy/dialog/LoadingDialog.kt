/*
 * Sets up a loading dialog. It tints the progress spinner with the dark primary color and then
 * fills in the title and message text.
 */
package com.apps.hindi.economy.dialog

import android.app.Activity
import android.graphics.PorterDuff
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.apps.hindi.economy.R

class LoadingDialog(
    mContext: Activity
) : AppDialog(mContext, R.layout.dialog_loading) {

    fun setDialog(title: String, message: String) {
        val progressBar = findViewById<ProgressBar>(R.id.progressBarDialog)
        // mutate() gives this drawable its own state, so the color filter does not tint other
        // views that share the same drawable resource.
        val drawable = progressBar.indeterminateDrawable.mutate()
        drawable.setColorFilter(
            ContextCompat.getColor(activity, R.color.colorPrimaryDark),
            PorterDuff.Mode.SRC_IN
        )

        // The same tinted drawable is also set as the bar's progress drawable.
        progressBar.progressDrawable = drawable

        findViewById<TextView>(R.id.titleDialogTxt).text = title
        findViewById<TextView>(R.id.descDialogTxt).text = message
    }
}
