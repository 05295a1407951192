/*
 * Offers three choices: rate now, rate later or no rating. Each button dismisses the dialog and
 * then calls its matching handler.
 */
package com.apps.hindi.economy.dialog

import android.app.Activity
import android.widget.Button
import com.apps.hindi.economy.R

class RateNowDialog(
    mContext: Activity
) : AppDialog(mContext, R.layout.dialog_rate_now) {

    /**
     * Handlers are attached only to the three buttons; closing the dialog in any other way calls
     * none of them.
     */
    fun setDialog(rateNowHandler: () -> Unit, rateLaterHandler: () -> Unit, notRatingHandler: () -> Unit) {
        findViewById<Button>(R.id.rateNowDialogBtn).setOnClickListener {
            dismiss()
            rateNowHandler()
        }

        findViewById<Button>(R.id.rateLaterDialogBtn).setOnClickListener {
            dismiss()
            rateLaterHandler()
        }

        findViewById<Button>(R.id.notRatingDialogBtn).setOnClickListener {
            dismiss()
            notRatingHandler()
        }
    }
}
