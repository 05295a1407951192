/*
 * Shows an eight-step guided tour as a full-screen dialog that cannot be cancelled, swapping hint
 * images and texts each time the pagination button is pressed. onCreate loads the dialog_tour
 * layout, makes the background transparent and stretches the window to the display size, and
 * onWindowFocusChanged applies that size again. setDialog wires the close and pagination buttons;
 * a step counter captured by the click lambda is the only state it keeps. Call setDialog after
 * show() has run onCreate, because its view lookups need the layout to be set.
 */
package com.apps.hindi.economy.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.apps.hindi.economy.R
import com.apps.hindi.economy.buttonPress
import com.apps.hindi.economy.clickAnimation

class TourDialog(private val activity: Activity) : Dialog(activity) {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The no-title feature has to be requested before any content is added to the window, so
        // this must come before setContentView.
        window?.requestFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)


        setContentView(R.layout.dialog_tour)

        // The transparent window background lets only the layout's own drawing show around the
        // content.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.apply {
            // Copies the current attributes and then overrides only the width and height with the
            // display's pixel size, so the dialog covers the whole screen.
            val params = WindowManager.LayoutParams()
            params.copyFrom(this.attributes)
            params.width = this@TourDialog.context.resources.displayMetrics.widthPixels
            params.height =this@TourDialog.context.resources.displayMetrics.heightPixels
            this.attributes = params
            setGravity(Gravity.CENTER)
        }

        // The back key and touches outside do nothing, so the close button and finishing the tour
        // are the only ways out.
        setCancelable(false)
    }

    /**
     * Skips showing while the activity is finishing, since adding a dialog window to a closing
     * activity can fail with a window token error.
     */
    override fun show() {
        // check whether activity is not finishing, before showing dialog
        if (!activity.isFinishing) {
            super.show()
        }
    }

    /**
     * In both exit paths, dismissHandler runs only after dismiss().
     */
    fun setDialog(dismissHandler: () -> Unit) {

        findViewById<TextView>(R.id.closeBtn).clickAnimation(context) {
            dismiss()
            dismissHandler()
        }


        // count holds the current step from 0 to 7; step 0 is the layout's initial state, and each
        // press moves forward one step. For example, the first press sets count to 1, shows "2 of
        // 8" and the hand_left hint.
        var count = 0
        findViewById<Button>(R.id.paginationBtn).buttonPress(context) {
                count++
                if(count == 8){
                    dismiss()
                    dismissHandler()
                    return@buttonPress
                }
            // The label adds 1 because steps are shown numbered from 1 to 8.
            findViewById<TextView>(R.id.paginationTextView).text = "${count+1} of 8"
                when (count) {

                    1 -> {
                        findViewById<ImageView>(R.id.hintImage).setImageDrawable(ContextCompat.getDrawable(context,R.drawable.hand_left))
                        findViewById<TextView>(R.id.hintDescTextView).text = context.resources.getString(R.string.tour_swipe_to_next_page)
                    }


                    2 -> {
                        findViewById<ImageView>(R.id.hintImage).setImageDrawable(ContextCompat.getDrawable(context,R.drawable.hand_right))
                        findViewById<TextView>(R.id.hintDescTextView).text = context.resources.getString(R.string.tour_swipe_to_previous_page)
                    }

                    3 ->{
                        // From step 3 on, each step hides the previous step's hint view and shows
                        // the next one.
                        findViewById<ImageView>(R.id.hintImage).visibility = View.INVISIBLE
                        findViewById<ImageView>(R.id.hintMenuNavDrawer).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.hintDescTextView).text = context.resources.getString(R.string.tour_menu_click_message)

                    }

                    4 ->{
                        findViewById<ImageView>(R.id.hintMenuNavDrawer).visibility = View.INVISIBLE
                        findViewById<ImageView>(R.id.hintMenuSearch).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.hintDescTextView).text = context.resources.getString(R.string.tour_search_book_message)

                    }

                    5 ->{
                        findViewById<ImageView>(R.id.hintMenuSearch).visibility = View.INVISIBLE
                        findViewById<ImageView>(R.id.hintMenuBookmark).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.hintDescTextView).text = context.resources.getString(R.string.tour_bookmark_message)

                    }

                    6 ->{
                        findViewById<ImageView>(R.id.hintMenuBookmark).visibility = View.INVISIBLE
                        findViewById<ImageView>(R.id.hintMenuRotate).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.hintDescTextView).text = context.resources.getString(R.string.tour_change_orientation_message)

                    }

                    7 ->{
                        findViewById<ImageView>(R.id.hintMenuRotate).visibility = View.INVISIBLE
                        findViewById<ImageView>(R.id.hintMenuTools).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.hintDescTextView).text = context.resources.getString(R.string.tour_change_color_message)
                        // The button is renamed at the last step because the next press, with
                        // count at 8, closes the tour.
                        findViewById<Button>(R.id.paginationBtn).text = "FINISH"
                    }


            }
        }


    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // Whenever focus returns, the window is resized to the current display metrics again.
        if(hasFocus){
            window?.apply {
                val params = WindowManager.LayoutParams()
                params.copyFrom(this.attributes)
                params.width = this@TourDialog.context.resources.displayMetrics.widthPixels
                params.height = this@TourDialog.context.resources.displayMetrics.heightPixels
                this.attributes = params
                setGravity(Gravity.CENTER)
            }
        }
    }

}
