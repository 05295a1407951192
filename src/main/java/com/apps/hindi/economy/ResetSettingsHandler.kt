package com.apps.hindi.economy

import android.content.SharedPreferences

class ResetSettingsHandler(private val activity: BookReaderActivity): () -> Unit {

    override fun invoke() {
        // Same preference file as the shelf; mode 0 is MODE_PRIVATE.
        val vrsPref: SharedPreferences = activity.getSharedPreferences("whiture.reader.pref", 0)
        val vrsEditor: SharedPreferences.Editor = vrsPref.edit()

        // Resets the reading position to chapter 1, page 0, alongside display defaults.
        vrsEditor.putInt("LastReadChapterId", 1)
        vrsEditor.putInt("LastReadPageId", 0)
        vrsEditor.putInt("LastReadFontSize", 2)
        vrsEditor.putInt("LastReadFontFace", 0)
        vrsEditor.putInt("LastReadBackground", 1)
        vrsEditor.putBoolean("LastReadOrientation", false)

        // apply() writes asynchronously, but later reads in this process already see the values.
        vrsEditor.apply()

        // Show message dialog
        activity.runOnUiThread {
            // Reopening the last-read page after the reset shows chapter 1, page 0.
            showMessageDialog(activity, "Success", "Settings have been successfully reset to default.", handler = {
                activity.openLastReadPage()
            })
        }
    }

}
