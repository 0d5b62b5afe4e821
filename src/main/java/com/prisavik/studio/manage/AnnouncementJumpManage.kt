/*
 * Turns an announcement's jump-type string into navigation from the given Activity. Most types
 * start a fixed Activity. POPULARITY and HAREM switch tabs directly when the caller is already
 * MainActivity; otherwise they start MainActivity with a boolean extra. Any unmatched type,
 * including null, shows a "not yet open" toast. The type strings are private, while the banner
 * position keys are public and lower-case.
 */
package com.prisavik.studio.manage

import android.app.Activity
import android.content.Intent

import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.ui.activity.AdventureActivity
import com.prisavik.studio.ui.activity.ChatRecordActivity
import com.prisavik.studio.ui.activity.CurrencyActivity
import com.prisavik.studio.ui.activity.InviteActivity
import com.prisavik.studio.ui.activity.LuckyWheelActivity
import com.prisavik.studio.ui.activity.MainActivity
import com.prisavik.studio.ui.activity.PostActivity
import com.prisavik.studio.ui.activity.SearchActivity
import com.prisavik.studio.ui.activity.TaskActivity
import com.prisavik.studio.ui.activity.VideoActivity
import com.prisavik.studio.ui.activity.VipNewActivity

object AnnouncementJumpManage {

    /**
     * PERSONA_SELECT is listed here instead of getting its own branch, so it lands in the else
     * branch like any unknown type.
     */
    private val pendingTypes = setOf("PERSONA_SELECT")
    private const val JUMP_PENDING_TIP = "该功能暂未开放"

    /**
     * Every branch either starts an Activity, switches a tab on the current MainActivity, or shows
     * a toast, so nothing is returned to the caller.
     */
    fun jump(activity: Activity, jumpType: String?) {
        LogUtil.d("AnnouncementJumpManage", "jumpType: $jumpType")
        // Matching is exact and case-sensitive against the constants below, so "popularity" in
        // lower case falls through to the toast.
        when (jumpType) {
            TYPE_POPULARITY -> {
                // When the caller already is MainActivity, the tab is switched in place instead of
                // stacking a new MainActivity on top.
                if (activity is MainActivity) {
                    activity.switchToHomePopularityTab()
                } else {
                    val intent = Intent(activity, MainActivity::class.java)
                    // The true extra under this key is the only thing that sets this launch apart
                    // from a plain MainActivity start.
                    intent.putExtra("extra_go_to_home_popularity", true)
                    activity.startActivity(intent)
                }
            }
            TYPE_MESSAGE -> activity.startActivity(Intent(activity, ChatRecordActivity::class.java))
            TYPE_SEARCH -> {
                val intent = Intent(activity, SearchActivity::class.java)
                // Tags the search screen's launch with the source "announcement".
                intent.putExtra("source", "announcement")
                activity.startActivity(intent)
            }
            TYPE_MEMBER_RECHARGE -> activity.startActivity(Intent(activity, VipNewActivity::class.java))
            TYPE_INVITE -> activity.startActivity(Intent(activity, InviteActivity::class.java))
            TYPE_CLASSROOM -> activity.startActivity(Intent(activity, VideoActivity::class.java))
            TYPE_HEART_TASK -> activity.startActivity(Intent(activity, TaskActivity::class.java))
            TYPE_COIN_RECHARGE -> activity.startActivity(Intent(activity, CurrencyActivity::class.java))
            TYPE_WHEEL -> activity.startActivity(Intent(activity, LuckyWheelActivity::class.java))
            TYPE_ADVENTURE -> activity.startActivity(Intent(activity, AdventureActivity::class.java))
            TYPE_SEED_PLAN -> activity.startActivity(Intent(activity, PostActivity::class.java))
            TYPE_HAREM -> {
                if (activity is MainActivity) {
                    activity.switchToHaremFragment()
                } else {
                    // This mirrors the POPULARITY case but uses its own extra key,
                    // extra_go_to_harem.
                    val intent = Intent(activity, MainActivity::class.java)
                    intent.putExtra("extra_go_to_harem", true)
                    activity.startActivity(intent)
                }
            }
            else ->
                if (jumpType in pendingTypes) ToastUtil.showMessage(JUMP_PENDING_TIP)
                else ToastUtil.showMessage(JUMP_PENDING_TIP)
        }
    }

    /**
     * These are the jump-type values matched in jump. They are upper-case, unlike the banner
     * position keys.
     */
    private const val TYPE_POPULARITY = "POPULARITY"
    private const val TYPE_MESSAGE = "MESSAGE"
    private const val TYPE_MEMBER_RECHARGE = "MEMBER_RECHARGE"
    private const val TYPE_INVITE = "INVITE"
    private const val TYPE_CLASSROOM = "CLASSROOM"
    private const val TYPE_HEART_TASK = "HEART_TASK"
    private const val TYPE_COIN_RECHARGE = "COIN_RECHARGE"
    private const val TYPE_WHEEL = "WHEEL"
    private const val TYPE_ADVENTURE = "ADVENTURE"
    private const val TYPE_SEED_PLAN = "SEED_PLAN"
    private const val TYPE_PERSONA_SELECT = "PERSONA_SELECT"
    private const val TYPE_HAREM = "HAREM"
    private const val TYPE_SEARCH = "SEARCH"

    /**
     * Banner position keys are public and lower-case, and jump does not match against them.
     */
    const val BANNER_POSITION_POPULARITY = "popularity"
    const val BANNER_POSITION_MEMBER_RECHARGE = "member_recharge"
    const val BANNER_POSITION_INVITE = "invite"
    const val BANNER_POSITION_CLASSROOM = "classroom"
    const val BANNER_POSITION_SEED_PLAN = "seed_plan"
    const val BANNER_POSITION_SEARCH = "search"
}
