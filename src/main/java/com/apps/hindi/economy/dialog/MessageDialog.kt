/*
 * Shows a title and a message with a single OK button. The button dismisses the dialog and then
 * calls the given handler.
 */
package com.apps.hindi.economy.dialog

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import com.apps.hindi.economy.R

class MessageDialog(
    mContext: Activity
) : AppDialog(mContext, R.layout.dialog_message) {

    /**
     * The handler is attached only to the OK button, not to the dialog's dismissal.
     */
    fun setDialog(title: String, message: String, handler: () -> Unit) {
        findViewById<TextView>(R.id.titleDialogTxt).text = title
        findViewById<TextView>(R.id.descDialogTxt).text = message

        findViewById<Button>(R.id.okDialogBtn).setOnClickListener {
            dismiss()
            handler()
        }
    }
}
