/*
 * Shows a three-choice dialog for rating, mailing or other apps. Each button closes the dialog and
 * then runs the matching handler from the caller.
 */
package com.apps.hindi.economy.dialog

import android.app.Activity
import android.widget.Button
import com.apps.hindi.economy.R

class HelpUsDialog(
    mContext: Activity
) : AppDialog(mContext, R.layout.dialog_help_us) {

    fun setDialog(rateNowHandler: () -> Unit, mailNowHandler: () -> Unit, moreAppsHandler: () -> Unit) {
        findViewById<Button>(R.id.rateNowDialogBtn).setOnClickListener {
            // dismiss is called before the handler, so anything the handler opens starts after
            // this dialog is closed.
            dismiss()
            rateNowHandler()
        }

        findViewById<Button>(R.id.mailNowDialogBtn).setOnClickListener {
            dismiss()
            mailNowHandler()
        }

        findViewById<Button>(R.id.otherAppsDialogBtn).setOnClickListener {
            dismiss()
            moreAppsHandler()
        }
    }
}
