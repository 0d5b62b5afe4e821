/*
 * Shows a full-screen panel of four referral tasks, keyed by the codes WATCH_AD, FOLLOW_OFFICIAL,
 * RECOMMEND_COMMENT and ORIGINAL_NOTE, and turns each task's status into a button label. Task data
 * comes from the constructor or from updateTaskState, which reruns initData. The ad task also
 * keeps a local watched-ad counter, which rewardAdComplete advances. Task clicks go to tipListener
 * with an index from 0 to 3, while closing and opening TaskActivity are handled here; with no
 * listener set, clicks and ad completions go unreported.
 */
package com.prisavik.studio.ui.dialog

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.FontManager
import com.prisavik.studio.config.AppDataManager
import com.prisavik.studio.data.model.remote.cpa.ReferralTaskStateData
import com.prisavik.studio.ui.activity.TaskActivity

class NewTaskDialog(context: Context, var referralTaskStateData: ReferralTaskStateData) : Dialog(context, R.style.FullScreenDialog) {

    private var rootView: RelativeLayout? = null
    private var taskCoinNum: TextView? = null

    private var taskButton1: TextView? = null
    private var taskButton2: TextView? = null
    private var taskButton3: TextView? = null
    private var taskButton4: TextView? = null
    private var closeButton: ImageView? = null
    var tipListener: TipListener? = null

    /**
     * The local ad counter defaults to 0 of 3 until a WATCH_AD task supplies its counts;
     * rewardAdComplete never lets hasLookAdNum exceed lookAdNumMax.
     */
    var hasLookAdNum = 0
    var lookAdNumMax = 3

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after setContentView, so the inflated layout is already under the decor view when
        // it is passed to FontManager.
        setContentView(R.layout.dialog_new_task)
        (getWindow()?.getDecorView()).apply {
            FontManager.applyFontByTag(this)
        }
        rootView = findViewById(R.id.rootView)
        taskButton1 = findViewById(R.id.taskButton1)
        taskButton2 = findViewById(R.id.taskButton2)
        taskButton3 = findViewById(R.id.taskButton3)
        taskButton4 = findViewById(R.id.taskButton4)
        closeButton = findViewById(R.id.close)
        taskCoinNum = findViewById(R.id.taskCoinNum)
        tvMore = findViewById(R.id.tv_more)
        tvMore?.paint?.isUnderlineText = true
        // initData fills the labels and counters before init wires the listeners; init then sets
        // the coin text again only when a config amount exists.
        initData()
        init()

    }


    private fun initData() {

        taskCoinNum?.apply {
            // The config amount takes precedence, then the WATCH_AD task's reward, then 0; for
            // example, with no config and a task reward of 50, the text is "50".
            text = (AppDataManager.referralAppConfigData?.taskOne?.rewardCoinAmount
                ?: referralTaskStateData.tasks?.find { it.taskCode == "WATCH_AD" }?.rewardCoinAmount
                ?: 0L).toString()
        }
        // These are server counts, so updateTaskState replaces any increments made locally by
        // rewardAdComplete; without a WATCH_AD task the previous values stay.
        referralTaskStateData.tasks?.find { it.taskCode == "WATCH_AD" }?.let {
            lookAdNumMax = it.requiredAdCount
            hasLookAdNum = it.completedAdCount
        }
        referralTaskStateData.tasks?.find { it.taskCode == "FOLLOW_OFFICIAL" }?.let {
            // A null status becomes an empty string, which falls through to the default label.
            taskButton2?.text = taskStatusLabel(it.taskStatus ?: "")
        }
        referralTaskStateData.tasks?.find { it.taskCode == "RECOMMEND_COMMENT" }?.let {
            taskButton3?.text = taskStatusLabel(it.taskStatus ?: "")
        }
        referralTaskStateData.tasks?.find { it.taskCode == "ORIGINAL_NOTE" }?.let {
            taskButton4?.text = taskStatusLabel(it.taskStatus ?: "")
        }

        updateTaskButtonState()

    }

    private fun init() {

        taskCoinNum?.apply {
            // Keep the fallback amount from initData when no config is available
            AppDataManager.referralAppConfigData?.taskOne?.rewardCoinAmount?.let {
                text = it.toString()
            }

        }

        taskButton1?.apply {
            // The task is looked up at click time, so the status reflects the latest
            // updateTaskState; if the task is missing, the click does nothing.
            setOnClickListener {
                referralTaskStateData.tasks?.find { it.taskCode == "WATCH_AD" }
                    ?.let {
                        tipListener?.sure(0, it.taskStatus ?: "")
                    }
            }
        }
        taskButton2?.apply {
            setOnClickListener {
                referralTaskStateData.tasks?.find { it.taskCode == "FOLLOW_OFFICIAL" }
                    ?.let {
                        tipListener?.sure(1, it.taskStatus ?: "")
                    }
            }
        }
        taskButton3?.apply {
            setOnClickListener {
                referralTaskStateData.tasks?.find { it.taskCode == "RECOMMEND_COMMENT" }
                    ?.let {
                        tipListener?.sure(2, it.taskStatus ?: "")
                    }
            }
        }
        taskButton4?.apply {
            setOnClickListener {
                referralTaskStateData.tasks?.find { it.taskCode == "ORIGINAL_NOTE" }
                    ?.let {
                        tipListener?.sure(3, it.taskStatus ?: "")
                    }
            }
        }
        rootView?.apply {
            // Tapping the root or the close icon dismisses first, then notifies the listener.
            setOnClickListener {
                dismiss()
                tipListener?.close()
            }
        }
        closeButton?.apply {
            setOnClickListener {
                dismiss()
                tipListener?.close()
            }
        }
        tvMore?.apply {
            setOnClickListener {
                val dialogContext = this@NewTaskDialog.context
                // Uses the dialog's context and leaves the dialog open behind the new activity.
                dialogContext.startActivity(
                    Intent(
                        dialogContext,
                        TaskActivity::class.java
                    )
                )
            }
        }


    }

    /**
     * Caps the count at the maximum: with 2 of 3 it becomes 3, and with 3 of 3 it stays 3. It
     * refreshes only the ad button and does not change the task status, which comes from the data.
     */
    fun rewardAdComplete(eventId: String) {
        hasLookAdNum =
            if (hasLookAdNum < lookAdNumMax) {
                hasLookAdNum + 1
            } else {
                lookAdNumMax
            }
        updateTaskButtonState()
        tipListener?.adComplete(eventId)
    }

    interface TipListener {
        fun sure(type: Int, taskStatus: String)  //0是广告 1是关注 2是推荐评论 3是编辑图文
        fun close()
        fun adComplete(eventId: String)

    }

    private var tvMore: TextView? = null

    /**
     * Replacing the data and rerunning initData refreshes every label; click listeners need no
     * rewiring because they read referralTaskStateData on each click.
     */
    fun updateTaskState(it: ReferralTaskStateData) {
        referralTaskStateData = it
        initData()
    }


    private fun updateTaskButtonState() {
        var taskStatus = referralTaskStateData.tasks?.find { "WATCH_AD" == it.taskCode }?.taskStatus
        // A CLAIMED or PENDING_CLAIM status overrides the local count. Otherwise, 0 of 3 shows the
        // to-do label, 1 of 3 shows "1/3", and 3 of 3 shows the pending-claim label.
        var text = when {
            "CLAIMED" == taskStatus -> {
                "已完成"
            }
            "PENDING_CLAIM" == taskStatus -> {
                "待领取"
            }
            else -> {
                if (hasLookAdNum < lookAdNumMax) {
                    if (hasLookAdNum > 0)
                        "$hasLookAdNum/$lookAdNumMax" else "去完成"
                } else {
                    "待领取"
                }
            }
        }
        taskButton1?.text = text
    }
    /**
     * Used for the three non-ad tasks, which have review states; any unknown or empty status maps
     * to the to-do label.
     */
    private fun taskStatusLabel(taskStatus: String): String {
       return when (taskStatus) {
            "CLAIMED" -> {
                "已完成"
            }
            "PENDING_CLAIM" -> {
                "待领取"
            }
            "PENDING_REVIEW" -> {
                "审核中"
            }
            "REJECTED" -> {
                "重新提交"
            }
            else -> {
                "去完成"
            }

        }

    }


}
