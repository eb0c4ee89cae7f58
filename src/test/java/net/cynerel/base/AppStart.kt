package net.cynerel.base

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.ListView

import androidx.appcompat.widget.Toolbar

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The app's start (README): Robolectric is the host. The launcher activity is resolved from the
 * manifest and launched with the launcher intent, the terms are accepted, the first screen loads
 * from the content-server stand-in, and what it shows is printed; with native graphics
 * (-Drobolectric.graphicsMode=NATIVE) the window is also written to target/app-start.png.
 * Not part of the test suite: surefire's name patterns leave it out.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        AppTest.startServer()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get() as MainActivity

        val terms = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        println("Dialog: " + terms.getButton(DialogInterface.BUTTON_POSITIVE).text)
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppTest.waitUntil("the first tab's rows") {
            ((activity.mViewPager?.getChildAt(0) as? ListView)?.adapter?.count ?: 0) > 3
        }

        println("Toolbar: " + activity.findViewById<Toolbar>(R.id.tool_bar).title)
        val tabs = activity.mViewPager!!.adapter!!
        println("Tabs: " + (0 until tabs.count).joinToString(" | ") { tabs.getPageTitle(it).toString() })
        val list = activity.mViewPager!!.getChildAt(0) as ListView
        for (i in 0 until list.adapter.count) {
            val item = list.adapter.getItem(i)
            if (item is ListItem) println("  " + item.title + "  (" + item.getmSiteName() + ", " + item.date + ")")
        }

        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) == GraphicsMode.Mode.NATIVE) {
            val window = activity.window.decorView
            val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
            window.draw(Canvas(bitmap))
            val png = File("target/app-start.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: " + png.absolutePath)
        } else {
            println("Screenshot: none (Robolectric's native graphics does not run on this machine)")
        }
    }
}
