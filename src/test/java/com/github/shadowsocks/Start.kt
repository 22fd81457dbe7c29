package com.github.shadowsocks

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.github.shadowsocks.panel.Panel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The app's start, as its host does it (README): starts the panel stand-in, launches the launcher
 * activity, HomeActivity, runs the main looper while the panel answers, and prints the screen.
 * Not part of the test run (surefire takes *Test classes only).
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        Panel.start()
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val end = System.currentTimeMillis() + 3000
        while (System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(50)
        }
        println("== ${activity.javaClass.simpleName}")
        print(activity.window.decorView, "")
        ShadowDialog.getLatestDialog()?.takeIf(Dialog::isShowing)?.let {
            println("== dialog")
            print(it.window!!.decorView, "")
        }
        ShadowToast.getTextOfLatestToast()?.let { println("== toast: $it") }
    }

    private fun print(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val name = if (view.id == View.NO_ID) "" else view.resources.getResourceEntryName(view.id)
        when {
            view is TextView && view.text.isNotEmpty() -> println("$indent$name: ${view.text}")
            view.contentDescription != null -> println("$indent$name: [${view.contentDescription}]")
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it), "$indent ") }
    }
}
