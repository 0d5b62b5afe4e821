/*
 * Shows the user's recent chat records as a paged list and opens a chat screen when a record is
 * tapped. Pages come from ChatRecordViewModel through lastMessagePageResult, which the adapter and
 * lastRecordData both consume. While the screen is resumed, a main-thread timer fires after 60
 * seconds and showTimerDialog offers a reward ad that raises intimacy for the first record. Any
 * intimacy result reloads from page 1 and opens AginUnlockDialog, which can offer another
 * reward ad and so repeat the cycle. Nearly every user action or dialog event is also reported
 * through behaviorAdd.
 */
package com.prisavik.studio.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.cssky.adadapter.model.AdEcpmInfo
import com.prisavik.studio.App
import com.prisavik.studio.ad.AdIdGenerator
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.ad.adaction.IntersAdStateDelegate
import com.prisavik.studio.ad.adaction.NativeAdStateDelegate
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.data.model.remote.chat.LastMessageData
import com.prisavik.studio.data.model.remote.chat.LastRecordData
import com.prisavik.studio.databinding.ActivityChatRecordBinding
import com.prisavik.studio.manage.FeedbackManage
import com.prisavik.studio.ui.activity.chat.MainChatActivity
import com.prisavik.studio.ui.adapter.ChatRecordAdapter
import com.prisavik.studio.ui.dialog.chat.AginUnlockDialog
import com.prisavik.studio.ui.dialog.chat.TimerDialog
import com.prisavik.studio.viewmodel.ChatRecordViewModel
import com.prisavik.studio.viewmodel.ads.AdsViewModel

class ChatRecordActivity : BaseActivity<ActivityChatRecordBinding, ChatRecordViewModel>() {

    private companion object {
        /**
         * Delay in seconds before the timer dialog appears; startDialogTimer multiplies it by
         * 1000L, so 60 becomes 60000 ms, computed as a Long.
         */
        private const val DIALOG_TIMER_SECONDS = 60
        /** 聊天记录顶部返回/反馈行在状态栏以下的额外间距（dp） */
        private const val CHAT_RECORD_TOP_GAP_DP = 10
    }

    override fun getViewBinding(): ActivityChatRecordBinding {
        return ActivityChatRecordBinding.inflate(layoutInflater)
    }

    override fun getViewModelClass(): Class<ChatRecordViewModel> {
        return ChatRecordViewModel::class.java
    }

    private val tag = "ChatRecordActivity"
    /**
     * Taken from App on first use, so every ad delegate created in this activity shares the same
     * instance.
     */
    private val adsViewModel: AdsViewModel by lazy { App.adsViewModel }
    override fun initObserver() {
        super.initObserver()
        // Keeps the page in lastRecordData for showTimerDialog to read, unless it is an empty later
        // page. A page shorter than pageSize turns off further loading (for example, 7 records
        // against a pageSize of 10), and a full page turns it back on.
        // Page 1 replaces the list, and any other page number appends.
        viewModel.lastMessagePageResult.observe(this, {
            if (pageNo == 1 || it.records.size > 0) {
                lastRecordData = it
            }
            binding.classicsFooter.setNoMoreData(it.records.size<pageSize)
            // Captured before addData, so it is the old item count, and a null list counts as 0.
            // For example, 10 old rows plus 10 new rows gives the values 10 and 20.
            val size = chatRecordAdapter.dataBean?.size
            if (pageNo == 1) {
                chatRecordAdapter.setData(it.records)
                chatRecordAdapter.notifyDataSetChanged()
            } else {
                chatRecordAdapter.addData(it.records)
                chatRecordAdapter.notifyItemRangeInserted(size ?: 0, it.records.size)
            }
        })
        // Only a true result shows the toast; a false result shows nothing.
        viewModel.submitUserFeedbackResult.observe(this,{
            if (it){
                ToastUtil.showMessage("反馈成功")
            }
        })
        // Reloads from page 1, as the pull-down does, so the list reflects the new intimacy, then
        // opens the follow-up dialog with the added amount as text.
        viewModel.aiIntimacyAddResult.observe(this,{
            pageNo = 1
            viewModel.lastMessagePage(pageNo,pageSize)
            showAginUnlockDialog(it.intimacyAdd.toString())
        })
    }
    /**
     * 1-based page index sent with every lastMessagePage call; 1 selects the replace branch in the
     * page observer.
     */
    private var pageNo = 1
    /**
     * Also the threshold below which the footer is marked as having no more data.
     */
    private val pageSize = 10
    /**
     * Assigned in initData. The item listener in initClick and the page observer both use it, so
     * reading it before initData runs throws UninitializedPropertyAccessException.
     */
    private lateinit var chatRecordAdapter: ChatRecordAdapter
    override fun initData() {
        super.initData()
        setupWindowInsetsForTopBar()
        // Pushes the top row below the status bar plus the extra CHAT_RECORD_TOP_GAP_DP gap.
        applyStatusBarTopInset(binding.topView, CHAT_RECORD_TOP_GAP_DP)
        // 初始化RecyclerView和Adapter
        chatRecordAdapter = ChatRecordAdapter(this@ChatRecordActivity)
        val layoutManager = LinearLayoutManager(
            this@ChatRecordActivity,
            LinearLayoutManager.VERTICAL,
            false
        )
        binding.recyclerView.adapter = chatRecordAdapter
        binding.recyclerView.layoutManager = layoutManager
        // Every behaviorAdd call here passes nine positional strings, with empty strings in the
        // slots an event does not use.
        viewModel.behaviorAdd(
            BehaviorTrigger.AI_CHAT_SHOW.value, "other", "userInto", "聊天页",
            "聊天页展示", "", "", "首页", ""
        )
    }

    override fun initClick() {
        super.initClick()
        // Reports the back click before finishing. onDestroy then reports its own close event, so
        // one back press logs two events.
        binding.back.setOnClickListener {
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_CHAT_BACK.value, "other", "userClick", "聊天页",
                "返回按钮点击", "", "", "首页", ""
            )
            finish()
        }
        binding.btnFeedback.setOnClickListener {
            // The dialog's outcome comes back through feedbackListener, which is registered only
            // between onResume and onPause.
            FeedbackManage.showFeedbackDialog(this)
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_RECORD_FEEDBACK_BTN_CLICK.value, "other", "userClick", "场景列表",
                BehaviorTrigger.AI_RECORD_FEEDBACK_BTN_CLICK.desc, BehaviorTrigger.AI_RECORD_FEEDBACK_BTN_CLICK.desc,
                "", "首页", "")
        }
        // Resetting pageNo to 1 makes the observer replace the list instead of appending. The
        // refresh indicator is closed at once, without waiting for the response.
        binding.refreshLayout.setOnRefreshListener { refreshLayout ->
            pageNo = 1
            viewModel.lastMessagePage(pageNo,pageSize)
            // Counts the user's activity by pushing the timer dialog a full 60 seconds into the
            // future.
            resetDialogTimer()
            refreshLayout.finishRefresh()
        }
        // 上拉加载下一页
        binding.refreshLayout.setOnLoadMoreListener { refreshLayout ->
            pageNo++
            viewModel.lastMessagePage(pageNo, pageSize)
            refreshLayout.finishLoadMore()
        }
        chatRecordAdapter.setOnItemClickListener(object : ChatRecordAdapter.OnItemClickListener {
            override fun onItemClick( view: View, position: Int,dataBean: LastMessageData?) {
                val intent = Intent(this@ChatRecordActivity, MainChatActivity::class.java)
                // The value is converted with toString, so a null record or null aid is sent as
                // the text "null".
                intent.putExtra("aiAdConfigId", dataBean?.aid.toString())
                startActivity(intent)
                // onPause stops the timer again once the chat screen covers this one, and onResume
                // restarts it on return.
                resetDialogTimer()
                viewModel.behaviorAdd(BehaviorTrigger.AI_RECORD_CHAT_ITEM_CLICK.value, "other", "userClick", "场景列表",
                    BehaviorTrigger.AI_RECORD_CHAT_ITEM_CLICK.desc, BehaviorTrigger.AI_RECORD_CHAT_ITEM_CLICK.desc,
                    "", "首页", "")

            }

            // Plays a reward ad for the tapped record. The intimacy request is handed over as
            // rewardCallback, so RewardAdStateDelegate decides when it runs; nothing in this
            // subclass reads isComplete.
            override fun lookAds(dataBean: LastMessageData?) {
                // A fresh ad group id is generated for each click.
                val adsGroupId = AdIdGenerator.generateIdForAdGroupId()
                AdShowManager.showRewardAd(
                    this@ChatRecordActivity,
                    object : RewardAdStateDelegate(adsViewModel,
                        AdTrigger.AI_CHAT_RECORD_INTIMACY_UP.value, adsGroupId, false, 0,
                        loadingDialog, rewardCallback = {  viewModel.aiIntimacyAdd(dataBean?.aid.toString(),"reward_video") }){
                        var isComplete = false
                        override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
                            super.onAdClose(adEcpmInfo, transId)
                        }
                        override fun onReward(
                            adEcpmInfo: AdEcpmInfo?,
                            transId: String?,
                            rewardValid: Boolean,
                            rewardType: Int,
                            extraInfo: Bundle?
                        ) {
                            super.onReward(
                                adEcpmInfo,
                                transId,
                                rewardValid,
                                rewardType,
                                extraInfo
                            )
                            if (rewardValid) {
                                isComplete = true
                            }
                        }
                    },
                    false
                )
                viewModel.behaviorAdd(
                    BehaviorTrigger.AI_RECORD_ADD_INTIMAY_CLICK.value, "other", "userClick", "场景列表",
                    BehaviorTrigger.AI_RECORD_ADD_INTIMAY_CLICK.desc, BehaviorTrigger.AI_RECORD_ADD_INTIMAY_CLICK.desc,
                    "", "首页", ""
                )
            }
        })
    }
    /**
     * Bound to the main looper, so the timer runnable runs on the UI thread where the dialog can
     * be shown.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the pending runnable so stopDialogTimer can cancel it. Because startDialogTimer always
     * stops first, at most one is queued at a time.
     */
    private var dialogTimerRunnable: Runnable? = null
    private var isTimerDialogShowing = false
    override fun onResume() {
        super.onResume()
        FeedbackManage.addFeedbackListener(feedbackListener)
        // Reloads from page 1 on every resume, as the pull-down does, so returning from a chat
        // refreshes the list.
        pageNo = 1
        viewModel.lastMessagePage(pageNo,pageSize)
        if (!isTimerDialogShowing) {
            startDialogTimer()
        }

    }

    override fun onPause() {
        super.onPause()
        FeedbackManage.removeFeedbackListener(feedbackListener)
        // Removes the pending runnable so the dialog never appears while the activity is in the
        // background.
        stopDialogTimer()
    }
    override fun onDestroy() {
        super.onDestroy()
        // Cancels any still-queued runnable so the handler does not keep running code for a
        // destroyed activity.
        stopDialogTimer()
        viewModel.behaviorAdd(
            BehaviorTrigger.AI_RECORD_BACK_BTN_CLICK.value, "other", "userClose", "聊天记录",
            BehaviorTrigger.AI_RECORD_BACK_BTN_CLICK.desc, BehaviorTrigger.AI_RECORD_BACK_BTN_CLICK.desc,
            "", "首页", ""
        )
    }

    // 启动定时器
    private fun startDialogTimer() {
        // 先停止之前的定时器，避免重复
        stopDialogTimer()
        // 创建定时任务
        dialogTimerRunnable = Runnable {
            // The timer is one-shot. Only the timer dialog's close path, a refresh, an item click
            // or the next resume schedules it again.
            showTimerDialog()
        }
        // 延迟 60 秒执行（60*1000 毫秒）
        handler.postDelayed(dialogTimerRunnable!!, DIALOG_TIMER_SECONDS * 1000L)
    }

    // 停止定时器
    private fun stopDialogTimer() {
        // With no runnable created yet, nothing is removed. Removing a runnable that has already
        // run is harmless.
        dialogTimerRunnable?.let {
            handler.removeCallbacks(it)
        }
    }
    /**
     * Stops and restarts the timer so the 60 seconds count from this call.
     */
    fun resetDialogTimer() {
        // 停止当前定时器，然后重新开始
        stopDialogTimer()
        startDialogTimer()
    }
    /**
     * Latest non-empty or first page from the observer. It stays null until the first response arrives.
     */
    var lastRecordData : LastRecordData?=null
     /**
      * Has three outcomes. With no page loaded yet, nothing happens and the timer is not
      * rescheduled. With an empty page, only an interstitial ad is shown. Otherwise, the timer
      * dialog opens.
      */
     fun showTimerDialog() {
         // One group id serves every reward ad started from this dialog instance.
         val adsGroupId = AdIdGenerator.generateIdForAdGroupId()
        val timerDialog = TimerDialog(this@ChatRecordActivity)
        lastRecordData?.records?.let { records ->
        if (records.size > 0) {
            timerDialog.setTipListener(object : TimerDialog.TipListener {
                override fun close() {
                    AdShowManager.showIntersAd(
                        this@ChatRecordActivity,
                        object : IntersAdStateDelegate(viewModel = adsViewModel,
                            triggerPoint = AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value
                        ){},
                        App.isVIP
                    )
                    viewModel.behaviorAdd(BehaviorTrigger.AI_RECORD_TIMER_DIALOG_CLOSE.value, "other", "userClose",
                        "定时弹窗", "聊天记录定时弹框弹窗关闭", "聊天记录定时弹框弹窗关闭", "", "聊天记录", "")
                    // Closing the dialog reschedules the timer, so it returns 60 seconds later.
                    // The reward path does not reschedule it.
                    isTimerDialogShowing = false
                    startDialogTimer()

                }
                override fun lookAds() {
                    AdShowManager.showRewardAd(
                        this@ChatRecordActivity,
                        object : RewardAdStateDelegate(adsViewModel,
                            AdTrigger.AI_CHAT_RECORD_TIMER_REWARD_DIALOG.value, adsGroupId, false, 0,
                            loadingDialog){
                            // Set only by a valid reward. It decides in onAdClose whether the
                            // dialog is dismissed and intimacy is granted.
                            var isComplete = false
                            override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
                                super.onAdClose(adEcpmInfo, transId)
                                // When the ad is skipped or the reward is invalid, the dialog
                                // stays open and no request is made.
                                if (isComplete) {
                                    timerDialog.dismiss()
                                    // Targets the row at the top of the list as it is when the ad
                                    // closes.
                                    this@ChatRecordActivity.viewModel.aiIntimacyAdd(chatRecordAdapter.dataBean?.get(0)?.aid.toString(),"reward_video")
                                }
                            }
                            override fun onReward(
                                adEcpmInfo: AdEcpmInfo?,
                                transId: String?,
                                rewardValid: Boolean,
                                rewardType: Int,
                                extraInfo: Bundle?
                            ) {
                                super.onReward(
                                    adEcpmInfo,
                                    transId,
                                    rewardValid,
                                    rewardType,
                                    extraInfo
                                )
                                if (rewardValid) {
                                    isComplete = true
                                }
                            }
                        },
                        false
                    )
                        viewModel.behaviorAdd(
                            BehaviorTrigger.AI_RECORD_TIMER_DIALOG_LOOK_ADS_CLICK.value, "other", "userClick",
                            "定时弹窗", "聊天记录定时弹窗看视频加速按钮点击", "聊天记录定时弹窗看视频加速按钮点击",
                            "", "聊天记录", ""
                        )
                }
                // The !! throws a NullPointerException if the dialog supplies no container.
                override fun showNativeAdView(nativeAdView: FrameLayout?) {
                    AdShowManager.showNativeAd(
                        this@ChatRecordActivity,
                        nativeAdView!!,
                        object : NativeAdStateDelegate(
                            viewModel = adsViewModel,
                            triggerPoint = AdTrigger.AI_TIMER_DIALOG_NATIVE.value
                        ) {
                        },
                        App.isVIP
                    )
                }
            })
            // The listener is attached before show, so the native ad callback has its handler when
            // the dialog first asks for it.
            timerDialog.show()
            isTimerDialogShowing = true

            viewModel.behaviorAdd(
                BehaviorTrigger.AI_RECORD_TIMER_DIALOG_SHOW.value, "other", "userInto", "定时弹窗",
                "聊天记录定时弹框弹窗展示", "聊天记录定时弹框弹窗展示", "", "聊天记录", ""
            )
        } else {
            // An empty page opens no dialog; it shows an interstitial ad and leaves the timer
            // stopped.
            AdShowManager.showIntersAd(
                this@ChatRecordActivity,
                object : IntersAdStateDelegate(viewModel = adsViewModel,
                    triggerPoint = AdTrigger.AI_CHAT_RECORD_TIMER_DIALOG.value
                ){},
                App.isVIP
            )
        }
        }
    }
    /**
     * Callbacks reach this object only while the activity is resumed. The submit result arrives
     * later through submitUserFeedbackResult.
     */
    private val feedbackListener = object :FeedbackManage.FeedbackListener{
        override fun close() {
            AdShowManager.showIntersAd(
                this@ChatRecordActivity,
                object : IntersAdStateDelegate(viewModel = adsViewModel,
                    triggerPoint = AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value
                ){},
                App.isVIP
            )
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_RECORD_FEEDBACK_DIALOG_CLOSE.value,
                "other", "userClose", "聊天记录", "聊天记录反馈弹窗关闭", "聊天记录反馈弹窗关闭", "", "首页", ""
            )
        }

        override fun sure(peopleStr: String?, sceneStr: String?, halloffameStr: String?) {
            // Null answers are sent as empty strings.
            viewModel.submitUserFeedback(peopleStr ?: "", sceneStr ?: ""
                ,halloffameStr ?: "")
            viewModel.behaviorAdd(BehaviorTrigger.AI_RECORD_FEEDBACK_DIALOG_SUBMIT.value,
                "other", "userClick", "聊天记录", "聊天记录反馈弹窗提交成功", "聊天记录反馈弹窗提交成功", "", "首页", ""
            )
        }

        override fun show() {
            viewModel.behaviorAdd(BehaviorTrigger.AI_RECORD_FEEDBACK_DIALOG_SHOW.value,
                "other", "userInto", "聊天记录", "聊天记录反馈弹窗展示", "聊天记录反馈弹窗展示", "", "首页", ""
            )
        }
    }
    private fun hideSoftKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Does nothing when no view has focus.
        currentFocus?.let { imm.hideSoftInputFromWindow(it.windowToken, 0) }
    }

    /**
     * The num argument is the added intimacy as text. A completed reward here calls aiIntimacyAdd
     * again, and that result reopens this dialog, so the loop goes on while the user keeps
     * watching ads.
     */
    fun showAginUnlockDialog(num: String) {
        val adsGroupId = AdIdGenerator.generateIdForAdGroupId()
        val aginUnlockDialog = AginUnlockDialog(this@ChatRecordActivity,num)
        aginUnlockDialog.setTipListener(object : AginUnlockDialog.TipListener {
            override fun showNativeAdView(nativeAdView: FrameLayout?) {
                AdShowManager.showNativeAd(
                    this@ChatRecordActivity,
                    nativeAdView!!,
                    object : NativeAdStateDelegate(
                        viewModel = adsViewModel,
                        triggerPoint = AdTrigger.AI_INTIMACY_UP_DIALOG_NATIVE.value
                    ) {
                    },
                    App.isVIP
                )
            }
            override fun close() {
                AdShowManager.showIntersAd(
                    this@ChatRecordActivity,
                    object : IntersAdStateDelegate(viewModel = adsViewModel,
                        triggerPoint = AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value
                    ){},
                    App.isVIP
                )
                viewModel.behaviorAdd(
                    BehaviorTrigger.AI_RECORD_INTIMAY_CLAIM_DIALOG_CLOSE.value, "other", "userClose", "聊天记录",
                    BehaviorTrigger.AI_RECORD_INTIMAY_CLAIM_DIALOG_CLOSE.desc,
                    BehaviorTrigger.AI_RECORD_INTIMAY_CLAIM_DIALOG_CLOSE.desc, "", "启动页", ""
                )
            }
            override fun lookAds() {
                viewModel.behaviorAdd(
                    BehaviorTrigger.AI_RECORD_INTIMAY_CLAIM_DIALOG_AGAIN_CLICK.value, "other", "userClick", "聊天记录",
                    BehaviorTrigger.AI_RECORD_INTIMAY_CLAIM_DIALOG_AGAIN_CLICK.desc,
                    BehaviorTrigger.AI_RECORD_INTIMAY_CLAIM_DIALOG_AGAIN_CLICK.desc, "", "启动页", ""
                )
                AdShowManager.showRewardAd(
                    this@ChatRecordActivity,
                    object : RewardAdStateDelegate(adsViewModel,
                        AdTrigger.AI_AGAIN_LOOK.value, adsGroupId, false, 0,
                        loadingDialog, rewardCallback = {  }){
                        var isComplete = false
                        override fun onReward(
                            adEcpmInfo: AdEcpmInfo?,
                            transId: String?,
                            rewardValid: Boolean,
                            rewardType: Int,
                            extraInfo: Bundle?
                        ) {
                            super.onReward(
                                adEcpmInfo,
                                transId,
                                rewardValid,
                                rewardType,
                                extraInfo
                            )
                            if (rewardValid) {
                                isComplete = true
                            }
                        }
                        override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
                            super.onAdClose(adEcpmInfo, transId)
                            // Only a valid reward leads to the request; closing the ad early
                            // grants nothing.
                            if (isComplete) {
                                // The again-unlock reward goes to the role the last intimacy add was for.
                                this@ChatRecordActivity.viewModel.aiIntimacyAdd(
                                    this@ChatRecordActivity.viewModel.lastIntimacyAiId.toString(),"reward_video")
                            }
                        }
                    },
                    false
                )
            }
        })
        // Shown before the event is reported, so the show event is logged only after the dialog
        // has been displayed.
        aginUnlockDialog.show()
        viewModel.behaviorAdd(
            BehaviorTrigger.AI_RECORD_INTIMAY_CLAIM_DIALOG_SHOW.value,
            "other", "userInto", "聊天记录", BehaviorTrigger.AI_RECORD_INTIMAY_CLAIM_DIALOG_SHOW.desc,
            BehaviorTrigger.AI_RECORD_INTIMAY_CLAIM_DIALOG_SHOW.desc, "", "启动页", ""
        )
    }


}
