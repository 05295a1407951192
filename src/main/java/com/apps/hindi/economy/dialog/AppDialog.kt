package com.apps.hindi.economy.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.widget.Button

/**
 * Base of the app's dialogs: no title, a transparent window and the given layout as content.
 * The content is set here, so its views can be looked up before show().
 */
open class AppDialog(val activity: Activity, layoutId: Int) : Dialog(activity) {

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(layoutId)
    }

    /**
     * Shows the button with the given text; a tap closes the dialog, then runs handler.
     */
    fun prepareButton(button: Button, text: String, handler: () -> Unit) {
        button.visibility = View.VISIBLE
        button.text = text
        button.setOnClickListener {
            dismiss()
            handler()
        }
    }
}
