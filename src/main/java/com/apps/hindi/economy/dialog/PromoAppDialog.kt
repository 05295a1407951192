/*
 * Shows details for a promoted app: its title, a scrollable description and an image taken from a
 * URL. The install button runs the caller's handler, and the cancel image only closes the dialog.
 */
package com.apps.hindi.economy.dialog

import android.app.Activity
import android.text.method.ScrollingMovementMethod
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.apps.hindi.economy.R
import com.apps.hindi.economy.showImage

class PromoAppDialog(
    val mContext: Activity,
    val appTitle: String,
    val appDescription: String,
    val appImgUrl: String
) : AppDialog(mContext, R.layout.dialog_promo_app) {

    fun setDialog(okBtnHandler: () -> Unit) {
        findViewById<TextView>(R.id.dialog_promo_app_title).text = appTitle
        findViewById<TextView>(R.id.dialog_promo_app_description).text = appDescription
        // ScrollingMovementMethod lets a long description scroll inside its TextView.
        findViewById<TextView>(R.id.dialog_promo_app_description).movementMethod = ScrollingMovementMethod()
        showImage(mContext, appImgUrl , findViewById(R.id.dialog_promo_app_img))

        findViewById<Button>(R.id.btn_promo_install).setOnClickListener {
            // Here the handler runs before dismiss, the reverse of the order used in the other
            // dialogs.
            okBtnHandler()
            dismiss()
        }
        findViewById<ImageView>(R.id.btn_dialog_cancel).setOnClickListener {
            dismiss()
        }
    }
}
