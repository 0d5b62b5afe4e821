/*
 * Drives SearchActivity and the SearchFragment it holds under the tag "search" in Robolectric. The
 * helpers type into etSearch, tap tvSearch, and read results from the fragment's recycler_view.
 * Every activity that open builds is collected in opened, so leave finishes and destroys all of
 * them; historyIsKeptAndCanBeCleared opens two. Search history is kept through
 * SearchHistoryManager and cleared in logIn, so each test starts with no chips. Tests cover a name
 * search, the popularity fallback and its empty-result report, history, a scene search leading
 * through SelectRoleDialog to a chat, and the banner.
 */
package com.prisavik.studio.ui.fragment.search

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.App
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.find
import com.prisavik.studio.AppTestSupport.pass
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitForStart
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.SearchHistoryManager
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.data.model.remote.square.MultiSceneData
import com.prisavik.studio.data.model.remote.unlock.V5UnlockPoint
import com.prisavik.studio.ui.activity.SearchActivity
import com.prisavik.studio.ui.adapter.square.SquareRoleAdapter
import com.prisavik.studio.ui.dialog.square.SelectRoleDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import server.UnlockOperation

@RunWith(RobolectricTestRunner::class)
class SearchFragmentTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User
    /**
     * Kept as a list rather than one controller, so a test can open several pages and all of them
     * are still torn down.
     */
    private val opened = mutableListOf<ActivityController<SearchActivity>>()

    @Before
    fun logIn() {
        AppTestSupport.reset()
        // History is cleared separately from the server reset, so chips from earlier tests do not
        // show.
        SearchHistoryManager.clear(context)
        user = server.state.addUser("search-page-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
        App.instance.initADSDK {}
    }

    @After
    fun leave() = opened.forEach { it.get().finish(); it.pause().stop().destroy() }

    private fun open(): SearchActivity =
        Robolectric.buildActivity(SearchActivity::class.java).setup().also { opened += it }.get().also { AppTestSupport.settle() }

    /**
     * The fragment is looked up by the tag "search"; a failed cast means the activity holds some
     * other fragment under it.
     */
    private fun SearchActivity.page() = supportFragmentManager.findFragmentByTag("search") as SearchFragment

    private fun SearchActivity.results(): RecyclerView = page().requireView().findViewById(R.id.recycler_view)

    private fun SearchActivity.search(text: String) {
        binding.etSearch.setText(text)
        binding.tvSearch.performClick()
    }

    /**
     * find collects every TextView under flHistory, one per chip, in layout order.
     */
    private fun SearchActivity.historyChips(): List<String> =
        find(page().requireView().findViewById(R.id.flHistory), TextView::class.java).map { it.text.toString() }

    @Test
    fun aSearchFindsACharacterByName() {
        val search = open()
        search.search("晚晴")
        val list = search.results()
        waitUntil("the result") { pass(50); list.childCount > 0 }
        // Exactly one character's name matches the query.
        assertEquals(listOf("林晚晴"), (list.adapter as SquareRoleAdapter).dataBean.map { it.aiName })
        assertEquals(View.GONE, search.page().requireView().findViewById<View>(R.id.tvNoResults).visibility)
        assertEquals(View.VISIBLE, search.binding.categoryBar.visibility)
    }

    @Test
    fun nothingFoundFallsBackToPopularity() {
        val search = open()
        search.search("不存在的名字")
        val page = search.page().requireView()
        val list = search.results()
        // With no match the list still fills, here with roles in popularity order, and tvNoResults
        // shows above them.
        waitUntil("the fallback") { pass(50); list.childCount > 0 }
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.tvNoResults).visibility)
        val names = (list.adapter as SquareRoleAdapter).dataBean.map { it.aiName }
        // The most popular role leads the fallback list.
        assertEquals("林晚晴", names.first())
        assertTrue(names.size > 1)
        // 空结果上报一次
        waitUntil("the empty report") {
            synchronized(server.state) { server.state.behaviours.any { it["triggerPoint"] == "AI_SEARCH_EMPTY_SHOW" } }
        }
    }

    @Test
    fun historyIsKeptAndCanBeCleared() {
        val first = open()
        first.search("晚晴")
        // The second query is typed with surrounding spaces to check that it is trimmed.
        first.search("  江南  ")
        // 前后空格去掉后写进历史，输入框也跟着改
        assertEquals("江南", first.getSearchText())

        // A second SearchActivity reads the stored history, newest first: "江南", searched last,
        // comes before "晚晴".
        val again = open()
        assertEquals(listOf("江南", "晚晴"), again.historyChips())
        // 点历史直接搜
        find(again.page().requireView().findViewById(R.id.flHistory), TextView::class.java)
            .first { it.text == "晚晴" }.let { (it.parent as View).performClick() }
        // The chip's parent carries the click, and tapping it fills the search box with that
        // entry.
        assertEquals("晚晴", again.getSearchText())

        val page = again.page().requireView()
        page.findViewById<View>(R.id.ivHistoryTrash).performClick()
        // The trash icon puts the page into edit mode before delete-all is tapped.
        assertTrue(again.isEditMode())
        page.findViewById<View>(R.id.tvDeleteAll).performClick()
        assertEquals(emptyList<String>(), again.historyChips())
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.tvHistoryEmpty).visibility)
        // Delete-all empties both the chips and the stored history.
        assertEquals(emptyList<String>(), SearchHistoryManager.getHistory(context))
    }

    @Test
    fun aFoundSceneGoesThroughTheRoleDialogToItsChat() {
        synchronized(server.state) {
            // A scene-enter operation for scene 101 is stored already unlocked, so confirming the
            // role dialog leads straight to the chat.
            server.state.unlockOperations += UnlockOperation("op_101", user.id, V5UnlockPoint.AI_V5_MULTI_SCENE_ENTER.code, "101", "grp_101", 1, 30)
                .also { it.unlocked = true }
        }
        val search = open()
        search.binding.tabMultiScene.performClick()
        search.search("图书馆")
        val list = search.results()
        // The wait also requires the adapter to be something other than SquareRoleAdapter. Results
        // on the scene tab use a different adapter, so this keeps the role list from being
        // mistaken for them.
        waitUntil("the scene") { pass(50); list.childCount > 0 && list.adapter !is SquareRoleAdapter }
        list.getChildAt(0).performClick()

        var dialog: SelectRoleDialog? = null
        waitUntil("the role dialog") {
            dialog = ShadowDialog.getShownDialogs().filterIsInstance<SelectRoleDialog>().lastOrNull { it.isShowing }
            dialog != null
        }
        dialog!!.findViewById<View>(R.id.sure).performClick()
        val started = waitForStart(search)
        assertEquals("com.prisavik.studio.ui.activity.chat.TwoChatActivity", started.component?.className)
        // The scene travels as the Serializable extra "SceneData", read through the deprecated
        // getter.
        @Suppress("DEPRECATION")
        assertEquals(101, (started.getSerializableExtra("SceneData") as MultiSceneData).id)
    }

    @Test
    fun theSearchBannerJumps() {
        val search = open()
        val banner = search.page().requireView().findViewById<View>(R.id.bannerView)
        // The banner's items sit in an inner RecyclerView; the wait needs the banner visible with
        // at least one child in it.
        waitUntil("the banner") { pass(50); banner.visibility == View.VISIBLE && find(banner, RecyclerView::class.java)[0].childCount > 0 }
        find(banner, RecyclerView::class.java)[0].getChildAt(0).performClick()
        // The first banner item leads to CurrencyActivity.
        assertEquals("com.prisavik.studio.ui.activity.CurrencyActivity", waitForStart(search).component?.className)
    }
}
