/*
 * Fills a shared dialog layout with an optional title, an optional message and up to two labelled
 * buttons. The number of buttons given decides which button views receive them.
 */
package com.apps.hindi.economy.dialog

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import com.apps.hindi.economy.R

// btn1 & btn2 - Pair(String /* Btn Name*/, () -> Unit /* Btn Handler*/)
class CustomDialog(mContext: Activity) : AppDialog(mContext, R.layout.dialog_custom) {

    fun setDialog(title: String? = null, message: String? = null, btn1: Pair<String, () -> Unit>? = null, btn2: Pair<String, () -> Unit>? = null){
        // A null title or message leaves the layout's existing text as it is.
        if (title != null) findViewById<TextView>(R.id.titleDialogTxt).text = title
        if (message != null) findViewById<TextView>(R.id.descDialogTxt).text = message
        
        // Counts the supplied buttons. A single button, whether btn1 or btn2, goes to
        // maybeDialogBtn. With two, btn1 takes btn_dialog_ok and btn2 takes btn_dialog_cancel.
        // With none, no button is prepared.
        val btnSum = (if(btn1!= null) 1 else 0) + (if(btn2!= null) 1 else 0)
        if (btnSum == 1){
            if (btn1 != null) prepareButton(findViewById<Button>(R.id.maybeDialogBtn), btn1.first, btn1.second)
            if (btn2 != null) prepareButton(findViewById<Button>(R.id.maybeDialogBtn), btn2.first, btn2.second)
        } else {
            if (btn1 != null) prepareButton(findViewById<Button>(R.id.btn_dialog_ok), btn1.first, btn1.second)
            if (btn2 != null) prepareButton(findViewById<Button>(R.id.btn_dialog_cancel), btn2.first, btn2.second)
        }
    }
}
