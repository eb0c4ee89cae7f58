/*
 * Checks that after a first start, once the terms are accepted and rows are loaded, the first tab
 * shows the expected title.
 */
package net.cynerel.base

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun firstStartAgreesToTermsAndListsTheFirstTab() {
        val activity = AppTest.startMainActivity()
        assertEquals("最新記事一覧", activity.mSiteList!!.getTitle(0))
    }
}
