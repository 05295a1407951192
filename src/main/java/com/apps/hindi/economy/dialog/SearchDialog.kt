package com.apps.hindi.economy.dialog

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.apps.hindi.economy.R

/**The dialog for searching books pages.
 * The input of the text should have minimum of 4 characters.
 *
 * This dialog handles the search button click by the use of handlers.
 * Set the handler using setDialog method, to perform the set function upon clicking ok button.
 */
class SearchDialog(mContext : Activity) : AppDialog(mContext,R.layout.dialog_search) {


    /**
     * Sets both button listeners; call again after any change, since each call replaces the
     * previous listeners.
     */
    fun setDialog(handler: (String) -> Unit) {
        findViewById<Button>(R.id.cancelDialogBtn).setOnClickListener {
            dismiss()
        }

        findViewById<Button>(R.id.okDialogBtn).setOnClickListener {

            val searchTxt = findViewById<EditText>(R.id.searchEditText).text.toString()
            // Text under 4 characters keeps the dialog open, shows a warning and skips the
            // handler. The text is not trimmed, so spaces count.
            if (searchTxt.length < 4) {

                findViewById<TextView>(R.id.titleDialogTxt).text =
                    context.resources.getString(R.string.search_not_good)

                findViewById<TextView>(R.id.descDialogTxt).text =
                    context.resources.getString(R.string.enter_atleast_four)

                findViewById<TextView>(R.id.descDialogTxt).setTextColor(ContextCompat.getColor(context,R.color.colorPrimaryDark))
                return@setOnClickListener
            }
            // The dialog closes before the handler runs with the accepted text.
            dismiss()
            handler(searchTxt) // for handling the search text function
        }


    }


}
