/*
 * Hosts single role-center tab fragments inside a bare activity and checks them against
 * server.state. host builds TabHostActivity, adds the fragment to android.R.id.content and commits
 * it with commitNow, so requireView works right after. InfoFragment must show the character's
 * profile lines. AlbumFragment must lock photos by intimacy and unlock one through
 * GlobalUnlockDialog's ad button; the test then checks the row, the server's unlocked set and the
 * image-screen intent.
 */
package com.prisavik.studio.ui.fragment.role

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.App
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.pass
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.R
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.databinding.ActivityImageBinding
import com.prisavik.studio.ui.activity.role.ImageActivity
import com.prisavik.studio.ui.dialog.GlobalUnlockDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A page that holds one role-center tab, as RoleCenterActivity's frame does */
class TabHostActivity : BaseActivity<ActivityImageBinding, BaseViewModel>() {
    /**
     * The image screen's binding is borrowed only to give the activity a layout; fragments go into
     * the window's content view instead.
     */
    override fun getViewBinding(): ActivityImageBinding = ActivityImageBinding.inflate(layoutInflater)
    override fun getViewModelClass(): Class<BaseViewModel> = BaseViewModel::class.java
}

@RunWith(RobolectricTestRunner::class)
class RoleTabsTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("tabs-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
        App.instance.initADSDK {}
    }

    private fun host(fragment: Fragment): TabHostActivity {
        val activity = Robolectric.buildActivity(TabHostActivity::class.java).setup().get()
        // commitNow runs the transaction before returning, so the fragment's view exists when the
        // caller reads it.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return activity
    }

    @Test
    fun infoShowsTheCharacterProfile() {
        val fragment = InfoFragment.newInstance("1001", "林晚晴")
        host(fragment)
        val profile = fragment.requireView().findViewById<TextView>(R.id.roleProfile)
        // The profile text starts empty and fills only after the server answers.
        waitUntil("the profile") { profile.text.isNotEmpty() }
        assertTrue(profile.text.contains("身高：165 cm"))
        assertTrue(profile.text.contains("MBTI：INFJ"))
        assertTrue(fragment.requireView().findViewById<TextView>(R.id.tvInfo).text.contains("中文系学姐"))
    }

    @Test
    fun anAlbumPhotoUnlockedByAnAdShowsUnblurredAndOpens() {
        val fragment = AlbumFragment.newInstance("1001", "林晚晴")
        val activity = host(fragment)
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // pass(50) inside the condition lets the album load and lay out between checks; the album
        // holds 6 photos.
        waitUntil("the album") { pass(50); list.childCount == 6 }
        // 亲密度 0 时前两张公开，第三张要解锁
        assertEquals(View.GONE, list.getChildAt(1).findViewById<View>(R.id.lock).visibility)
        val third = list.getChildAt(2)
        assertEquals(View.VISIBLE, third.findViewById<View>(R.id.lock).visibility)

        third.performClick()
        var dialog: Dialog? = null
        waitUntil("the unlock dialog") {
            dialog = ShadowDialog.getShownDialogs().filterIsInstance<GlobalUnlockDialog>().lastOrNull { it.isShowing }
            dialog != null
        }
        dialog!!.findViewById<View>(R.id.lookAds).performClick()
        waitUntil("the photo unlocked") {
            pass(50)
            list.getChildAt(2)?.findViewById<View>(R.id.lock)?.visibility == View.GONE
        }
        // The server keys the unlock by user id and "<character id>:<photo number>", here photo 3
        // of character 1001.
        assertTrue(user.id to "1001:3" in server.state.role.albumUnlocked)
        // Unlocking one photo leaves the fourth one locked.
        assertEquals(View.VISIBLE, list.getChildAt(3).findViewById<View>(R.id.lock).visibility)

        list.getChildAt(2).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ImageActivity::class.java.name, next.component?.className)
        // The image screen receives the full URL, built on server.baseUrl.
        assertEquals("${server.baseUrl}img/album_1001_3.png", next.getStringExtra("url"))
    }
}
