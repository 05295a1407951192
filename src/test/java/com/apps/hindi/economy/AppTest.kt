package com.apps.hindi.economy

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.apps.hindi.economy.cdn.CdnServer
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Base of the app's tests: Robolectric with real graphics, the content server's stand-in and a few helpers. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {

    companion object {
        private var cdn: CdnServer? = null

        fun cdnUp() { if (cdn == null) cdn = CdnServer.start() }

        fun cdnDown() { cdn?.stop(); cdn = null }
    }

    /** Each test starts with the content server down; a test that needs it brings it up. */
    @Before
    fun cdnReset() = cdnDown()

    val app: ReaderApplication get() = RuntimeEnvironment.getApplication() as ReaderApplication

    val pref get() = app.getSharedPreferences("whiture.reader.pref", Context.MODE_PRIVATE)

    /** Runs the main looper until [done] holds, letting background threads (network, downloads) work. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** Starts LaunchActivity as the launcher does, with [extras] as a notification would add them. */
    fun launch(vararg extras: Pair<String, String>): ActivityController<LaunchActivity> {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(app, LaunchActivity::class.java)
        extras.forEach { intent.putExtra(it.first, it.second) }
        return Robolectric.buildActivity(LaunchActivity::class.java, intent).setup()
    }

    /** Starts the activity that [from] asked for last. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertTrue("no ${type.simpleName} started", intent?.component?.className == type.name)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    fun Dialog.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun Dialog.click(id: Int) { findViewById<View>(id).performClick(); waitFor { true } }

    /** Every text shown below [view], in order. */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> if (view.isShown) listOf(view.text.toString()) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun screenshot(activity: Activity, name: String) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
