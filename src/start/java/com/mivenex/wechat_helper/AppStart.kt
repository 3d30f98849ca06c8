package com.mivenex.wechat_helper

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as Android does, with Robolectric as Android: the accessibility service as
 * enabled by the user, then the launcher activity that the manifest declares. Prints what the main
 * screen shows once its service check has run. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val screen = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        ServiceHost.connect()
        val activity = Robolectric.buildActivity(screen, launch).setup().get()
        Thread.sleep(1500)
        shadowOf(Looper.getMainLooper()).idle()
        println("${launch.component!!.className} shows:")
        show(activity.findViewById(android.R.id.content), 1)
    }

    private fun show(view: View, depth: Int) {
        if (view.visibility != View.VISIBLE) return
        val name = if (view.id == View.NO_ID) "" else view.resources.getResourceEntryName(view.id)
        val text = (view as? TextView)?.text?.toString() ?: ""
        if (name.isNotEmpty() || text.isNotEmpty()) {
            println("  ".repeat(depth) + listOf(name, text).filter { it.isNotEmpty() }.joinToString(": "))
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), depth + 1)
    }
}
