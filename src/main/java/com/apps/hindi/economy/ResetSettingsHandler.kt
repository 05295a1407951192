/*
 * Serves as a no-argument callback that overwrites the last-read reading settings with fixed
 * defaults, then shows a success dialog. Closing that dialog reopens the last-read page in the
 * activity.
 */
package com.apps.hindi.economy

import android.content.Context
import android.content.SharedPreferences

class ResetSettingsHandler(private val activity: BookReaderActivity): () -> Unit {

    override fun invoke() {
        // Same preference file as the shelf.
        val pref: SharedPreferences = activity.getSharedPreferences("whiture.reader.pref", Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = pref.edit()

        editor.putInt("LastReadChapterId", 1)
        editor.putInt("LastReadPageId", 0)
        editor.putInt("LastReadFontSize", 2)
        editor.putInt("LastReadFontFace", 0)
        editor.putInt("LastReadBackground", 1)
        editor.putBoolean("LastReadOrientation", false)

        // apply updates the in-memory values at once, so openLastReadPage, which runs later from
        // the dialog, can read the reset values.
        editor.apply()

        // Show message dialog
        activity.runOnUiThread {
            showMessageDialog(activity, "Success", "Settings have been successfully reset to default.", handler = {
                activity.openLastReadPage()
            })
        }
    }

}
