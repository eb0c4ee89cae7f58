package net.cynerel.base

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.ListView

import androidx.preference.PreferenceManager

import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = AppTest.startServer()
    }

    @Test
    fun firstStartAgreesToTermsAndListsTheFirstTab() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val terms = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppTest.waitUntil("the terms agreed") {
            PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("termAgreed", false)
        }

        AppTest.waitUntil("the site list") { (activity.mSiteList?.count ?: 0) > 3 }
        assertEquals("最新記事一覧", activity.mSiteList!!.getTitle(0))
        AppTest.waitUntil("the first tab's rows") {
            ((activity.mViewPager?.getChildAt(0) as? ListView)?.adapter?.count ?: 0) > 3
        }
    }
}
