/*
 * Tests the main screen's navigation and home lists against the server. It covers tab switching,
 * tabs picked by intent extras at start or through a new intent, paging in two home lists, the
 * more menu and the search entry. Every screen is opened through open(), which records its
 * controller so leave() can finish and destroy it after the test. The more-menu test sets up the
 * ad SDK and counts the server's ad records to confirm that closing the menu after each choice
 * showed one interstitial.
 */
package com.prisavik.studio.ui.activity

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.App
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.pass
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitForStart
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.ui.dialog.home.HomeFlickerDialog
import com.prisavik.studio.ui.fragment.RankingFragment
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun logIn() {
        AppTestSupport.reset()
        val user = server.state.addUser("main-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
    }

    /**
     * Screens in opening order; a test may open several, as the extras test does.
     */
    private val opened = mutableListOf<ActivityController<MainActivity>>()

    /** The main screens of a test close with it, so their interstitial timer stops */
    @After
    fun leave() = opened.forEach { it.get().finish(); it.pause().stop().destroy() }

    /**
     * The intent defaults to a plain start with no extras. pass(100) lets startup work run before
     * the test reads the screen's state.
     */
    private fun open(intent: Intent = Intent(context, MainActivity::class.java)): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { opened += it }.get().also { pass(100) }


    @Test
    fun tabsSwitchBetweenTheFivePages() {
        val main = open()
        // A fresh screen starts on the home tab's all page.
        assertEquals(MainActivity.TAB_HOME, main.currentTab)
        assertEquals(MainActivity.HOME_ALL, main.currentHomeTab)
        assertTrue(main.binding.tabHome.isSelected)

        main.binding.tabMessage.performClick()
        assertEquals(MainActivity.TAB_MESSAGE, main.currentTab)
        assertTrue(main.binding.tabMessage.isSelected)
        assertFalse(main.binding.tabHome.isSelected)
        // The home top bar belongs to the home tab only, so it is hidden on the message tab.
        assertEquals(View.GONE, main.binding.homeTopBar.visibility)

        main.binding.tabHome.performClick()
        main.binding.homeTabStory.performClick()
        assertEquals(MainActivity.HOME_STORY, main.currentHomeTab)
        assertEquals(View.VISIBLE, main.binding.homeTopBar.visibility)

        main.switchToCreateFragment()
        assertEquals(MainActivity.TAB_CREATE, main.currentTab)
        // 从消息页回首页时回到刚才的子页
        main.switchToHomeFragment()
        assertEquals(MainActivity.TAB_HOME, main.currentTab)
        assertEquals(MainActivity.HOME_STORY, main.currentHomeTab)
    }

    @Test
    fun extrasFromOtherScreensPickTheTab() {
        // Each extra picks its tab when the screen is created. The multi-scene extra also selects
        // the matching home sub-tab.
        val square = open(Intent(context, MainActivity::class.java).putExtra("extra_go_to_square", true))
        assertEquals(MainActivity.TAB_SQUARE, square.currentTab)

        val scenes = open(Intent(context, MainActivity::class.java).putExtra("extra_go_to_home_multi_scene", true))
        assertEquals(MainActivity.TAB_HOME, scenes.currentTab)
        assertEquals(MainActivity.HOME_MULTI_SCENE, scenes.currentHomeTab)
        assertTrue(scenes.binding.homeTabMultiScene.isSelected)

        // A second start reaches the open main screen as a new intent
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().also { opened += it }
        controller.get().switchToCreateFragment()
        // newIntent delivers to the screen already created, moving it from the create tab back to
        // home's popularity page.
        controller.newIntent(Intent(context, MainActivity::class.java).putExtra("extra_go_to_home_popularity", true))
        assertEquals(MainActivity.TAB_HOME, controller.get().currentTab)
        assertEquals(MainActivity.HOME_POPULARITY, controller.get().currentHomeTab)
    }

    @Test
    fun pullingUpAppendsAndBothPullsKeepWorking() {
        val main = open()
        // Both home pages that have a refresh layout are driven the same way.
        for (page in listOf(MainActivity.HOME_ALL, MainActivity.HOME_POPULARITY)) {
            main.selectHomeTab(page)
            val view = main.currentFragment!!.requireView()
            val refresh = view.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
            val list = view.findViewById<RecyclerView>(R.id.recyclerView)
            // The server's first page holds 10 items, and loading more adds 2, giving 12.
            AppTestSupport.waitUntil("the first page") { pass(50); list.adapter!!.itemCount == 10 }
            AppTestSupport.settle()
            // Two rounds show that a refresh after loading more drops back to the first 10 items
            // and that loading more works again after it. Each step waits for the layout to return
            // to RefreshState.None before the next pull.
            repeat(2) {
                refresh.autoLoadMore()
                AppTestSupport.waitUntil("the next page") { list.adapter!!.itemCount == 12 }
                AppTestSupport.waitUntil("the footer to rest") { refresh.state == RefreshState.None }
                refresh.autoRefresh()
                AppTestSupport.waitUntil("the first page again") { list.adapter!!.itemCount == 10 && refresh.state == RefreshState.None }
            }
        }
    }

    @Test
    fun theMoreMenuOpensTheScenesTheHallOfFameAndTheRankingAndItsCloseShowsAnInterstitial() {
        App.instance.initADSDK {}
        val main = open()
        // Opens the more menu each time and taps one entry of the dialog shown last.
        fun choose(id: Int) {
            main.binding.homeFlicker.performClick()
            (ShadowDialog.getLatestDialog() as HomeFlickerDialog).findViewById<View>(id).performClick()
        }
        choose(R.id.scene)
        assertEquals(SceneListActivity::class.java.name, waitForStart(main).component?.className)
        choose(R.id.halloffame)
        assertEquals(HallOfFameActivity::class.java.name, waitForStart(main).component?.className)
        choose(R.id.rank)
        // The ranking entry swaps the main screen's fragment instead of starting another screen.
        assertTrue(main.currentFragment is RankingFragment)
        // Three choices close the menu three times, so three AD_SHOW records of the close
        // interstitial are expected.
        AppTestSupport.waitUntil("the close interstitials") {
            synchronized(server.state) {
                server.state.adRecords.count { it["triggerPoint"] == "AI_DIALOG_CLOSE_SHOW_INTERS" && it["adBehavior"] == "AD_SHOW" }
            } == 3
        }
    }

    @Test
    fun theSearchEntryOpensSearch() {
        val main = open()
        main.binding.homeSearch.performClick()
        assertEquals(SearchActivity::class.java.name, waitForStart(main).component?.className)
    }
}
