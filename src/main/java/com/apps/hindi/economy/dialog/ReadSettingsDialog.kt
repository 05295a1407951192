/*
 * Builds a reading-settings dialog. setDialog preselects the font size, font face and background
 * spinners from stored indices. setHandlers reports each later spinner choice by position, and
 * setBrightness places the brightness seek bar and forwards the user's changes to it. Handlers
 * receive positions rather than values, so turning a position into a size, face or mode is left to
 * the caller.
 */
package com.apps.hindi.economy.dialog

import android.app.Activity
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.SeekBar
import android.widget.Spinner
import com.apps.hindi.economy.R

class ReadSettingsDialog(mContext: Activity) : AppDialog(mContext, R.layout.dialog_read_settings) {

    /**
     * Each index is a position in that spinner's adapter; for example, fontSizeIndex 2 selects the
     * third font size entry.
     */
    fun setDialog(fontSizeIndex: Int, fontFaceIndex: Int, backgroundIndex: Int){
        // Back presses can close this dialog, and closeDialogBtn also dismisses it.
        setCancelable(true)
        findViewById<Button>(R.id.closeDialogBtn).setOnClickListener {
            dismiss()
        }

        //initialize configs in dialog
        findViewById<Spinner>(R.id.spinnerFontSize).setSelection(fontSizeIndex)
        findViewById<Spinner>(R.id.spinnerFontFace).setSelection(fontFaceIndex)
        findViewById<Spinner>(R.id.spinnerMode).setSelection(backgroundIndex)
    }

    fun setHandlers(fontSizeHandler: (Int) -> Unit, fontFaceHandler: (Int) -> Unit, backgroundHandler: (Int) -> Unit){
        //Text size switch listener
        findViewById<Spinner>(R.id.spinnerFontSize).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                // pos is the zero-based adapter position and is passed straight to the handler;
                // the views and id are ignored.
                override fun onItemSelected(aView: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                    fontSizeHandler(pos)
                }
                override fun onNothingSelected(view: AdapterView<*>?) { /*do nothing */ }
            }

        //FontFaceChanged
        findViewById<Spinner>(R.id.spinnerFontFace).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(aView: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                    fontFaceHandler(pos)
                }
                override fun onNothingSelected(view: AdapterView<*>?) { /*do nothing */ }
            }

        findViewById<Spinner>(R.id.spinnerMode).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(aView: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                    backgroundHandler(pos)
                }
                override fun onNothingSelected(view: AdapterView<*>?) { /*do nothing */ }
            }
    }

    /**
     * The starting progress is set before the listener is attached, so this first change never
     * reaches handler.
     */
    fun setBrightness(progress: Int, handler: (Int) -> Unit, permissionHandler: () -> Unit){
        // Brightness switch listener
        findViewById<SeekBar>(R.id.seekbarBrightness).progress = progress
        findViewById<SeekBar>(R.id.seekbarBrightness).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progressValue: Int, fromUser: Boolean) {
                // The fromUser check stops programmatic progress changes from calling handler;
                // only touches on the bar do.
                if (fromUser) {
                    handler(progressValue)
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // Runs each time the user lifts off the bar, after that drag's values have already
                // been sent to handler.
                permissionHandler()
            }
        })
    }
}
