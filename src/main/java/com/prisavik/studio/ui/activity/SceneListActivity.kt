/*
 * Shows a paged list of AI chat scenes filtered by one of four tabs, lets the user add or swap AI
 * characters in a scene, and opens the two- or three-party chat page once a scene has the required
 * number of characters. Scene pages come from SceneListViewModel through aiSceneListResult. Before
 * display, each record's chats are replaced by any list cached locally under "scene_chats_<id>"
 * when the user picked characters earlier. Tabs, pull-to-refresh and onResume all reset current to
 * 1 and refetch with the current sceneType and the stored GENDER. A main-thread handler shows a
 * timed dialog 60 seconds after resume or after the last tracked tap, and that dialog, the
 * character picker and the feedback dialog all show ads through AdShowManager and log behaviorAdd
 * events.
 */
package com.prisavik.studio.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cssky.adadapter.model.AdEcpmInfo
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.prisavik.studio.App
import com.prisavik.studio.R
import com.prisavik.studio.ad.AdIdGenerator
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.ad.adaction.IntersAdStateDelegate
import com.prisavik.studio.ad.adaction.NativeAdStateDelegate
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.data.model.remote.scene.ChatsData
import com.prisavik.studio.data.model.remote.scene.SceneData
import com.prisavik.studio.databinding.ActivitySceneListBinding
import com.prisavik.studio.manage.FeedbackManage
import com.prisavik.studio.ui.activity.chat.ThereChatActivity
import com.prisavik.studio.ui.activity.chat.TwoChatActivity
import com.prisavik.studio.ui.adapter.SceneListAdapter
import com.prisavik.studio.ui.dialog.chat.TimerDialog
import com.prisavik.studio.ui.dialog.scene.AddAIPeopleDialog
import com.prisavik.studio.viewmodel.SceneListViewModel
import com.prisavik.studio.viewmodel.ads.AdsViewModel

import java.io.Serializable

/**
 * Mutable fields hold the screen state shared by click handlers and observers: current and
 * sceneType choose the page to fetch, aIListData feeds the character picker, and isNoRefresh lets
 * one onResume pass skip the reload.
 */
class SceneListActivity : BaseActivity<ActivitySceneListBinding, SceneListViewModel>() {
    // 列表头部导航栏对齐状态栏的额外间距（dp）
    companion object {
        private const val SCENE_LIST_TOP_GAP_DP = 10
        /** 列表页：1 分钟后弹出定时弹窗 */
        private const val DIALOG_TIMER_SECONDS = 60
    }

    /**
     * Tag for the LogUtil.d calls that log the chosen character's aiId before TwoChatActivity
     * opens.
     */
    val TAG = "SceneListActivity"
    /**
     * Set to true just before a reward ad is shown from the character picker; the next onResume
     * clears it and returns early, so coming back from the ad neither reloads page 1 nor restarts
     * the dialog timer.
     */
    var isNoRefresh = false
    /**
     * Every fetch in this class first resets this to 1; the page observer replaces the list when
     * it is 1 and appends otherwise.
     */
    private var current = 1 // 第几页
    /**
     * Also the threshold for the footer: a page with fewer records than this marks the list as
     * having no more data.
     */
    private var size = 10 // 每页显示多少条
    /**
     * Character catalogue from intimacyList; starts as an empty list and is passed unchanged to
     * AddAIPeopleDialog, so a picker opened before the response arrives receives an empty list.
     */
    private var aIListData = listOf<AIDetailsData>()
    /**
     * Scene category sent with every aiSceneList call; the four tabs set it to crush, close, flirt
     * or love, and it starts on crush to match tab 0.
     */
    private var sceneType = "crush"
    /**
     * Assigned in initData; as a lateinit property, any read before that assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var sceneListAdapter: SceneListAdapter

    override fun getViewBinding(): ActivitySceneListBinding {
        return ActivitySceneListBinding.inflate(layoutInflater)
    }

    override fun getViewModelClass(): Class<SceneListViewModel> {
        return SceneListViewModel::class.java
    }

    override fun initObserver() {
        super.initObserver()
        // Handles each fetched page in three steps: merge cached character choices into the
        // records, update the no-more-data footer, then replace or append the adapter data.
        viewModel.aiSceneListResult.observe(this) { result ->
            result.records.forEach { data ->
                data.id?.let { id ->
                    val raw = SpUtil.getString(this, "scene_chats_$id")
                    if (!raw.isNullOrEmpty()) {
                        // A parse exception is swallowed and a null parse result is skipped, so in
                        // both cases the server's chats for that record stay in place.
                        try {
                            // The TypeToken keeps the List<ChatsData> element type at runtime, so
                            // Gson builds ChatsData objects and not generic maps.
                            val type = object : TypeToken<List<com.prisavik.studio.data.model.remote.scene.ChatsData>>() {}.type
                            Gson().fromJson<List<com.prisavik.studio.data.model.remote.scene.ChatsData>>(raw, type)?.let { cached -> data.chats = cached.toMutableList() }
                        } catch (_: Exception) { }
                    }
                }
            }
            // Example: with size 10, a page of 7 records turns on the no-more-data footer; a page
            // of exactly 10 leaves it off.
            if (result.records.size < size) {
                binding.classicsFooter.setNoMoreData(true)
            } else {
                binding.classicsFooter.setNoMoreData(false)
            }

            // Item count taken before appending, the start of the range inserted for a later page.
            val startPosition = sceneListAdapter.dataBean?.size ?: 0
            // Page 1 replaces everything, which tabs, refresh and onResume rely on after resetting
            // current.
            if (current == 1) {
                sceneListAdapter.setData(result.records)
                sceneListAdapter.notifyDataSetChanged()
            } else {
                sceneListAdapter.addData(result.records)
                sceneListAdapter.notifyItemRangeInserted(startPosition, result.records.size)
            }
        }

        viewModel.intimacyListResult.observe(this) { details ->
            aIListData = details
        }

        // Result of submitUserFeedback, which is called from feedbackListener.sure; a false result
        // shows nothing.
        viewModel.submitUserFeedbackResult.observe(this) { result ->
            if (result) {
                ToastUtil.showMessage("反馈成功")
            }
        }

    }

    /**
     * sceneListAdapter must be set here, before initClick attaches its item listener and before
     * the first page result reaches the observer.
     */
    override fun initData() {
        super.initData()
        setupWindowInsetsForTopBar()
        // Pads the top bar by the status bar inset plus SCENE_LIST_TOP_GAP_DP, which is 10 dp.
        applyStatusBarTopInset(binding.topView, SCENE_LIST_TOP_GAP_DP)


        sceneListAdapter = SceneListAdapter(this)
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        binding.apply {
            recyclerView.adapter = sceneListAdapter
            recyclerView.layoutManager = layoutManager
        }

        // Requests the first page of the default crush category; GENDER falls back to 0 when
        // nothing is stored.
        viewModel.aiSceneList(current, size, sceneType, SpUtil.getInt(this, "GENDER", 0))
        // Fills aIListData with the character catalogue; the first argument is an empty string.
        viewModel.intimacyList("", SpUtil.getInt(this, "GENDER", 0))
    }

    /**
     * The four tab listeners share one sequence: highlight the tab, go back to page 1, switch
     * sceneType, refetch, restart the 60-second timer and log that tab's click event.
     */
    override fun initClick() {
        super.initClick()
        binding.back.setOnClickListener {
            finish() // 关闭当前 Activity
        }

        binding.sceneHeartthrobTab.setOnClickListener {
            selectTab(0)
            current = 1
            sceneType = "crush"
            viewModel.aiSceneList(current, size, sceneType, SpUtil.getInt(this, "GENDER", 0))
            resetDialogTimer()
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_SCENE_HEARTTHROB_LABEL_CLICK.value, "other", "userClick",
                "场景列表", BehaviorTrigger.AI_SCENE_HEARTTHROB_LABEL_CLICK.desc,
                BehaviorTrigger.AI_SCENE_HEARTTHROB_LABEL_CLICK.desc, "", "首页", ""
            )
        }

        binding.sceneIntimacyTab.setOnClickListener {
            selectTab(1)
            current = 1
            sceneType = "close"
            viewModel.aiSceneList(current, size, sceneType, SpUtil.getInt(this, "GENDER", 0))
            resetDialogTimer()
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_SCENE_INTIMATE_LABEL_CLICK.value, "other", "userClick",
                "场景列表", BehaviorTrigger.AI_SCENE_INTIMATE_LABEL_CLICK.desc,
                BehaviorTrigger.AI_SCENE_INTIMATE_LABEL_CLICK.desc, "", "首页", ""
            )
        }

        binding.sceneAmbiguousTab.setOnClickListener {
            selectTab(2)
            current = 1
            sceneType = "flirt"
            viewModel.aiSceneList(current, size, sceneType, SpUtil.getInt(this, "GENDER", 0))
            resetDialogTimer()
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_SCENE_AMBIGUOUS_LABEL_CLICK.value, "other", "userClick",
                "场景列表", BehaviorTrigger.AI_SCENE_AMBIGUOUS_LABEL_CLICK.desc,
                BehaviorTrigger.AI_SCENE_AMBIGUOUS_LABEL_CLICK.desc, "", "首页", ""
            )
        }

        binding.sceneLoveTab.setOnClickListener {
            selectTab(3)
            current = 1
            sceneType = "love"
            viewModel.aiSceneList(current, size, sceneType, SpUtil.getInt(this, "GENDER", 0))
            resetDialogTimer()
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_SCENE_LOVE_LABEL_CLICK.value, "other", "userClick",
                "场景列表", BehaviorTrigger.AI_SCENE_LOVE_LABEL_CLICK.desc,
                BehaviorTrigger.AI_SCENE_LOVE_LABEL_CLICK.desc, "", "首页", ""
            )
        }

        // The spinner is finished right away, not when the response arrives; the list itself still
        // updates later through aiSceneListResult.
        binding.refreshLayout.setOnRefreshListener {
            current = 1
            viewModel.aiSceneList(current, size, sceneType, SpUtil.getInt(this, "GENDER", 0))
            resetDialogTimer()
            it.finishRefresh()
        }

        // Opens the shared feedback dialog. Its show, submit and close events come back through
        // feedbackListener, which is registered only between onResume and onPause.
        binding.btnFeedback.setOnClickListener {
            FeedbackManage.showFeedbackDialog(this)
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_SCENE_FEEDBACK_BTN_CLICK.value, "other", "userClick",
                "场景列表", BehaviorTrigger.AI_SCENE_FEEDBACK_BTN_CLICK.desc,
                BehaviorTrigger.AI_SCENE_FEEDBACK_BTN_CLICK.desc, "", "首页", ""
            )
        }

        // addPeople, changePeople1 and changePeople2 all open the same picker, passing slot -1 to
        // append a chat or slot 0 or 1 to replace that chat.
        sceneListAdapter.setOnItemClickListener(object : SceneListAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int, dataBean: SceneData?) {
                // 根据 sceneType 末位进入对应聊天页
                val type = dataBean?.sceneType?.lastOrNull()?.toString()
                // Navigation needs the last character of sceneType to match the chat count: "2"
                // opens TwoChatActivity only with exactly one chat, and "3" opens
                // ThereChatActivity only with exactly two. Example: a type ending in 3 with one
                // chat opens nothing, yet the timer reset and both events below still run.
                if (type == "2" && dataBean != null && dataBean.chats != null && dataBean.chats!!.size == 1) {
                    val intent = Intent(this@SceneListActivity, TwoChatActivity::class.java).putExtras(
                        "SceneData" to dataBean
                    )
                    startActivity(intent)
                }
                if (type == "3" && dataBean != null && dataBean.chats != null && dataBean.chats!!.size == 2) {
                    val intent = Intent(this@SceneListActivity, ThereChatActivity::class.java).putExtras(
                        "SceneData" to dataBean
                    )
                    startActivity(intent)
                }
                resetDialogTimer()
                viewModel.behaviorAdd(
                    BehaviorTrigger.AI_SCENE_SCENE_ITEM_CLICK.value, "other", "userClick",
                    "场景列表", BehaviorTrigger.AI_SCENE_SCENE_ITEM_CLICK.desc,
                    BehaviorTrigger.AI_SCENE_SCENE_ITEM_CLICK.desc, "", "首页", ""
                )
                viewModel.behaviorAdd(
                    BehaviorTrigger.AI_SCENE_SCENE_ITEM_INTRO.value, "other", "userInto",
                    "场景列表", BehaviorTrigger.AI_SCENE_SCENE_ITEM_INTRO.desc,
                    BehaviorTrigger.AI_SCENE_SCENE_ITEM_INTRO.desc, "", "首页", ""
                )
            }

            override fun addPeople(position: Int) {
                if (aIListData.isEmpty()) {
                    ToastUtil.showMessage("配置加载中，请稍后再试！")
                    return
                }
                // Slot -1 makes the picker's result append a new chat instead of replacing one.
                showAddAIPeopleDialog(aIListData, position, -1)
            }

            override fun changePeople1(position: Int) {
                showAddAIPeopleDialog(aIListData, position, 0)
            }

            override fun changePeople2(position: Int) {
                showAddAIPeopleDialog(aIListData, position, 1)
            }
        })
    }

    // 按值类型将键值对写入 Intent
    private fun Intent.putExtras(vararg pairs: Pair<String, Any?>): Intent {
        // Dispatches on the runtime type because Intent.putExtra has a separate overload per type.
        // String, Int and the other specific branches come before Serializable so they use their
        // own overloads. A null value or an unmatched type is skipped without error. A SceneData
        // goes as the MultiSceneData that the two- and three-person chat pages read.
        for ((key, value) in pairs) {
            when (value) {
                is String -> putExtra(key, value)
                is Int -> putExtra(key, value)
                is Long -> putExtra(key, value)
                is Boolean -> putExtra(key, value)
                is Float -> putExtra(key, value)
                is Double -> putExtra(key, value)
                is Bundle -> putExtra(key, value)
                is SceneData -> putExtra(key, value.toMultiSceneData())
                is Serializable -> putExtra(key, value)
            }
        }
        return this
    }

    override fun onResume() {
        super.onResume()
        // Registered before the isNoRefresh check, so feedback events are tracked even on a
        // skipped refresh; the removal in onPause pairs with this call.
        FeedbackManage.addFeedbackListener(feedbackListener)
        // Example: after lookAds in the picker, isNoRefresh is true, so this pass clears it and
        // returns without fetching or starting the timer.
        if (isNoRefresh) {
            isNoRefresh = false
            return
        }
        // Every other resume, the first one included, reloads page 1 and arms the timer unless the
        // timer dialog is open, so returning from a chat page shows the updated scenes.
        current = 1
        viewModel.aiSceneList(current, size, sceneType, SpUtil.getInt(this, "GENDER", 0))
        if (!isTimerDialogShowing) {
            startDialogTimer()
        }
    }

    override fun onPause() {
        super.onPause()
        FeedbackManage.removeFeedbackListener(feedbackListener)
        // Cancelling here keeps the dialog from firing while another activity, such as a chat page
        // or an ad, is in front.
        stopDialogTimer()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any pending show so the handler does not run showTimerDialog after the activity
        // is destroyed.
        stopDialogTimer()
        // Logged on every destroy, not only after the back button is tapped.
        viewModel.behaviorAdd(
            BehaviorTrigger.AI_SCENE_BACK_BTN_CLICK.value, "other", "userClose",
            "场景列表", BehaviorTrigger.AI_SCENE_BACK_BTN_CLICK.desc,
            BehaviorTrigger.AI_SCENE_BACK_BTN_CLICK.desc, "", "首页", ""
        )
    }

    /**
     * Stops any pending run first, so at most one show is queued; the delay is 60 × 1000 = 60000
     * ms.
     */
    private fun startDialogTimer() {
        stopDialogTimer()
        dialogTimerRunnable = Runnable { showTimerDialog() }
        handler.postDelayed(dialogTimerRunnable!!, DIALOG_TIMER_SECONDS * 1000L)
    }

    private fun stopDialogTimer() {
        // removeCallbacks matches the exact Runnable instance, which is why the latest one is kept
        // in dialogTimerRunnable.
        dialogTimerRunnable?.let { handler.removeCallbacks(it) }
    }

    /**
     * Called after user actions so the 60 seconds count from the last tap and not from resume.
     */
    fun resetDialogTimer() {
        stopDialogTimer()
        startDialogTimer()
    }

    /**
     * The currently queued timer Runnable; null until the first start.
     */
    private var dialogTimerRunnable: Runnable? = null
    private var isTimerDialogShowing = false
    /**
     * Bound to the main looper so showTimerDialog runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Runs once each time the timer fires and does not reschedule itself. The next show depends on
     * close() calling startDialogTimer, on a later resume or on a tap that resets the timer.
     */
    fun showTimerDialog() {
        // 在方法内部生成adGroupId
        val adGroupId = AdIdGenerator.generateIdForAdGroupId()

        val timerDialog = TimerDialog(this).apply {
            setTipListener(object : TimerDialog.TipListener {
                // Closing shows an interstitial with App.isVIP passed through, logs the close and
                // rearms the 60-second timer.
                override fun close() {
                    AdShowManager.showIntersAd(
                        this@SceneListActivity,
                        object : IntersAdStateDelegate(
                            adsViewModel,
                            AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value,
                            startTimer = true
                        ) {},
                        App.isVIP
                    )
                    viewModel.behaviorAdd(
                        BehaviorTrigger.AI_SCENE_TIMER_DIALOG_CLOSE.value, "other", "userClose",
                        "定时弹窗", "场景列表定时弹窗关闭", "场景列表定时弹窗关闭", "", "场景列表页", ""
                    )
                    isTimerDialogShowing = false
                    startDialogTimer()
                }

                // Fills the dialog's container with a native ad; the container is asserted
                // non-null with !!.
                override fun showNativeAdView(view: FrameLayout?) {
                    AdShowManager.showNativeAd(
                        this@SceneListActivity, view!!,
                        object : NativeAdStateDelegate(
                            adsViewModel,
                            AdTrigger.AI_TIMER_DIALOG_NATIVE.value
                        ) {}, App.isVIP
                    )
                }

                override fun lookAds() {
                    AdShowManager.showRewardAd(
                        this@SceneListActivity, object : RewardAdStateDelegate(
                            adsViewModel,
                            AdTrigger.AI_CHAT_TIMER_DIALOG.value,
                            adGroupId,
                            loadingDialog = loadingDialog
                        ) {
                            // Becomes true only when onReward reports a valid reward. The dialog
                            // is dismissed on ad close only in that case, so leaving the ad early
                            // keeps the dialog open.
                            var isComplete = false
                            override fun onAdClose(
                                adEcpmInfo: AdEcpmInfo?,
                                transId: String?
                            ) {
                                super.onAdClose(adEcpmInfo, transId)

                                if (isComplete) {
                                    this@apply.dismiss()
                                }
                            }

                            override fun onReward(
                                adEcpmInfo: AdEcpmInfo?,
                                transId: String?,
                                isRewardValid: Boolean,
                                rewardType: Int,
                                extraInfo: Bundle?
                            ) {
                                super.onReward(
                                    adEcpmInfo,
                                    transId,
                                    isRewardValid,
                                    rewardType,
                                    extraInfo
                                )
                                if (isRewardValid) {
                                    isComplete = true
                                }
                            }
                        }, false
                    )
                    // Logged when the button is tapped, before and regardless of the ad outcome.
                    viewModel.behaviorAdd(
                        BehaviorTrigger.AI_SCENE_TIMER_DIALOG_LOOK_ADS_CLICK.value, "other", "userClick",
                        "定时弹窗", "场景列表定时弹窗看视频加速按钮点击", "场景列表定时弹窗看视频加速按钮点击", "", "场景列表页", ""
                    )
                }

            })
        }
        // Tracked as shown right after show() is called.
        timerDialog.show()
        isTimerDialogShowing = true
        viewModel.behaviorAdd(
            BehaviorTrigger.AI_SCENE_TIMER_DIALOG_SHOW.value, "other", "userInto",
            "定时弹窗", "场景列表定时弹框展示", "场景列表定时弹框展示", "", "场景列表页", ""
        )
    }

    /**
     * Taken lazily from App on first use and shared by every ad delegate in this screen.
     */
    private val adsViewModel: AdsViewModel by lazy {
        App.adsViewModel
    }

    // 选中标签的状态管理（索引 0~3 对应四个场景标签）
    private fun selectTab(selectedIndex: Int) {
        // 重置所有标签为未选中状态
        binding.sceneHeartthrobTxt.setTextAppearance(R.style.text_12_white)
        binding.sceneIntimacyTxt.setTextAppearance(R.style.text_12_white)
        binding.sceneAmbiguousTxt.setTextAppearance(R.style.text_12_white)
        binding.sceneLoveTxt.setTextAppearance(R.style.text_12_white)

        // 隐藏所有下划线
        binding.sceneHeartthrobLine.visibility = View.GONE
        binding.sceneIntimacyLine.visibility = View.GONE
        binding.sceneAmbiguousLine.visibility = View.GONE
        binding.sceneLoveLine.visibility = View.GONE

        // 选中指定标签
        when (selectedIndex) {
            // After the reset above, any index outside 0..3 leaves every tab unselected.
            0 -> {
                binding.sceneHeartthrobTxt.setTextAppearance(R.style.text_15_white)
                binding.sceneHeartthrobLine.visibility = View.VISIBLE
            }
            1 -> {
                binding.sceneIntimacyTxt.setTextAppearance(R.style.text_15_white)
                binding.sceneIntimacyLine.visibility = View.VISIBLE
            }
            2 -> {
                binding.sceneAmbiguousTxt.setTextAppearance(R.style.text_15_white)
                binding.sceneAmbiguousLine.visibility = View.VISIBLE
            }
            3 -> {
                binding.sceneLoveTxt.setTextAppearance(R.style.text_15_white)
                binding.sceneLoveLine.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Registered in onResume and removed in onPause, so dialog callbacks are logged only while
     * this screen is in front.
     */
    private val feedbackListener = object : FeedbackManage.FeedbackListener {
        // 监听弹窗展示
        override fun show() {
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_SCENE_FEEDBACK_DIALOG_SHOW.value,
                "other",
                "userInto",
                "场景列表",
                "场景列表反馈弹框展示",
                "场景列表反馈弹框展示",
                "",
                "首页",
                ""
            )
        }

        // 监听弹窗提交
        override fun sure(peopleStr: String?, sceneStr: String?, halloffameStr: String?) {
            // Null answers become empty strings. The server result comes back through
            // submitUserFeedbackResult, which shows a toast on success.
            viewModel.submitUserFeedback(
                peopleStr ?: "",
                sceneStr ?: "",
                halloffameStr ?: ""
            )
            // Logged as submitted immediately, before the server replies.
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_SCENE_FEEDBACK_DIALOG_SUBMIT.value,
                "other",
                "userClick",
                "场景列表",
                "场景列表反馈弹框提交成功",
                "场景列表反馈弹框提交成功",
                "",
                "首页",
                ""
            )
        }

        // 监听弹窗关闭
        override fun close() {
            // Closing the feedback dialog uses the same interstitial trigger as closing the timer
            // dialog.
            AdShowManager.showIntersAd(
                this@SceneListActivity,
                object : IntersAdStateDelegate(
                    adsViewModel,
                    AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value,
                    startTimer = true
                ) {},
                App.isVIP
            )

            viewModel.behaviorAdd(
                BehaviorTrigger.AI_SCENE_FEEDBACK_DIALOG_CLOSE.value,
                "other",
                "userClose",
                "场景列表",
                "场景列表反馈弹框关闭",
                "场景列表反馈弹框关闭",
                "",
                "首页",
                ""
            )
        }
    }

    /**
     * Opens the character picker for the scene at position. positionImg -1 appends the chosen
     * character, and 0 or 1 replaces that chat slot. Choosing directly (sure) applies the change
     * at once, while lookAds applies the same change only after a reward ad with a valid reward
     * closes.
     */
    fun showAddAIPeopleDialog(
        aIListData: List<AIDetailsData>,
        position: Int,
        positionImg: Int
    ) {
        // 在方法内部生成adGroupId
        val adGroupId = AdIdGenerator.generateIdForAdGroupId()
        // aiIds of the scene's current first and second characters, or 0 for an empty slot, passed
        // to the picker. Example: a scene with one chat of aiId 7 gives 7 and 0.
        val firstAiId = sceneListAdapter.dataBean
            ?.get(position)
            ?.chats?.getOrNull(0)  // 获取第一个 chat
            ?.aiId ?: 0
        val secondAiId = sceneListAdapter.dataBean
            ?.get(position)
            ?.chats?.getOrNull(1)  // 获取第二个 chat
            ?.aiId ?: 0

        // The scene type with its last two characters dropped; that end includes the final
        // character that decides which chat page opens.
        val sceneStr = sceneListAdapter.dataBean
            ?.get(position)?.sceneType.toString().dropLast(2)
        val addAIPeopleDialog = AddAIPeopleDialog(
            this@SceneListActivity, aIListData,
            firstAiId,
            secondAiId, sceneStr
        ).apply {
            setTipListener(object : AddAIPeopleDialog.TipListener {
                override fun sure(dataBean: AIDetailsData?) {
                    val newChat = ChatsData(
                        aiId = dataBean?.id,
                        aiName = dataBean?.aiName,
                        avatar = dataBean?.avatar,
                        prompt = dataBean?.prompt,
                        introduction = dataBean?.introduction
                    )

                    // Slot rules: -1 appends, while 0 and 1 overwrite an existing chat. set on a
                    // missing index throws, so changePeople1 and changePeople2 need the scene to
                    // already hold that many chats.
                    when (positionImg) {
                        -1 -> {
                            sceneListAdapter.dataBean?.get(position)
                                ?.chats?.add(newChat)
                        }
                        0 -> {
                            sceneListAdapter.dataBean?.get(position)
                                ?.chats?.set(0,newChat)
                        }
                        1 -> {
                            sceneListAdapter.dataBean?.get(position)
                                ?.chats?.set(1,newChat)
                        }
                    }
                    // Persists the whole chats list under scene_chats_<id>, the key the page
                    // observer reads back, so the choice survives the next reload of page 1.
                    val sceneIdForAddPeople = sceneListAdapter.dataBean?.get(position)?.id
                    if (sceneIdForAddPeople != null) {
                        SpUtil.putObject(this@SceneListActivity, "scene_chats_$sceneIdForAddPeople", sceneListAdapter.dataBean?.get(position)?.chats)
                    }
                    // A full refresh is used because a chat list inside an item changed in place.
                    sceneListAdapter.notifyDataSetChanged()
                    this@apply.dismiss()

                    // 根据当前场景类型跳转对应聊天页
                    val type = sceneListAdapter.dataBean?.get(position)?.sceneType?.lastOrNull()?.toString()
                    // Same count rule as an item click. Example: appending the first character to
                    // a type-2 scene gives size 1 and opens TwoChatActivity, while a type-3 scene
                    // with one chat stays on the list until a second character is added.
                    if (type == "2") {
                        sceneListAdapter.dataBean?.get(position)?.chats?.let { chats ->
                            if (chats.size == 1) {
                                LogUtil.d(TAG, chats[0].aiId.toString())
                                val intent = Intent(this@SceneListActivity, TwoChatActivity::class.java).putExtras(
                                    "SceneData" to sceneListAdapter.dataBean?.get(position)
                                )
                                startActivity(intent)
                            }
                        }
                    }
                    if (type == "3") {
                        sceneListAdapter.dataBean?.get(position)?.chats?.let { chats ->
                            if (chats.size == 2) {
                                val intent = Intent(this@SceneListActivity, ThereChatActivity::class.java).putExtras(
                                    "SceneData" to sceneListAdapter.dataBean?.get(position)
                                )
                                startActivity(intent)
                            }
                        }
                    }
                    viewModel.behaviorAdd(
                        BehaviorTrigger.AI_SCENE_SELECT_PEOPLE_DIALOG_CLICK.value,
                        "other",
                        "userClick",
                        "选人弹窗",
                        "场景列表选择该人物按钮点击",
                        "场景列表选择该人物按钮点击",
                        "",
                        "场景列表页",
                        ""
                    )
                }

                override fun lookAds(dataBean: AIDetailsData?) {
                    // Set before the ad opens so returning from it skips the reload and timer
                    // start in onResume.
                    isNoRefresh = true
                    AdShowManager.showRewardAd(
                        this@SceneListActivity, object : RewardAdStateDelegate(
                            adsViewModel,
                            AdTrigger.AI_SCENE_PEOPLE_UNLOCK.value,
                            adGroupId,
                            loadingDialog = loadingDialog
                        ) {
                            // Set only by a valid reward; onAdClose applies the chosen character
                            // only when it is true.
                            var isComplete = false
                            override fun onAdClose(
                                adEcpmInfo: AdEcpmInfo?,
                                transId: String?
                            ) {
                                super.onAdClose(adEcpmInfo, transId)
                                // Repeats the steps of sure(): slot update, cache write, refresh,
                                // dismiss, navigation and event.
                                if (isComplete) {
                                    val newChat = ChatsData(
                                        aiId = dataBean?.id,
                                        aiName = dataBean?.aiName,
                                        avatar = dataBean?.avatar,
                                        prompt = dataBean?.prompt,
                                        introduction = dataBean?.introduction
                                    )
                                    when (positionImg) {
                                        -1 -> {
                                            sceneListAdapter.dataBean?.get(position)
                                                ?.chats?.add(newChat)
                                        }
                                        0 -> {
                                            sceneListAdapter.dataBean?.get(position)
                                                ?.chats?.set(0,newChat)
                                        }
                                        1 -> {
                                            sceneListAdapter.dataBean?.get(position)
                                                ?.chats?.set(1,newChat)
                                        }
                                    }
                                    val sceneIdForAdUnlock = sceneListAdapter.dataBean?.get(position)?.id
                                    if (sceneIdForAdUnlock != null) {
                                        SpUtil.putObject(this@SceneListActivity, "scene_chats_$sceneIdForAdUnlock", sceneListAdapter.dataBean?.get(position)?.chats)
                                    }
                                    sceneListAdapter.notifyDataSetChanged()
                                    this@apply.dismiss()

                                    // 根据当前场景类型跳转对应聊天页
                                    val type = sceneListAdapter.dataBean?.get(position)?.sceneType?.lastOrNull()?.toString()
                                    if (type == "2") {
                                        sceneListAdapter.dataBean?.get(position)?.chats?.let { chats ->
                                            if (chats.size == 1) {
                                                LogUtil.d(TAG, chats[0].aiId.toString())
                                                val intent = Intent(this@SceneListActivity, TwoChatActivity::class.java).putExtras(
                                                    "SceneData" to sceneListAdapter.dataBean?.get(position)
                                                )
                                                startActivity(intent)
                                            }
                                        }
                                    }
                                    if (type == "3") {
                                        sceneListAdapter.dataBean?.get(position)?.chats?.let { chats ->
                                            if (chats.size == 2) {
                                                val intent = Intent(this@SceneListActivity, ThereChatActivity::class.java).putExtras(
                                                    "SceneData" to sceneListAdapter.dataBean?.get(position)
                                                )
                                                startActivity(intent)
                                            }
                                        }
                                    }
                                    viewModel.behaviorAdd(
                                        BehaviorTrigger.AI_SCENE_SELECT_PEOPLE_DIALOG_CLICK.value,
                                        "other",
                                        "userClick",
                                        "选人弹窗",
                                        "场景列表选择该人物按钮点击",
                                        "场景列表选择该人物按钮点击",
                                        "",
                                        "场景列表页",
                                        ""
                                    )
                                }
                            }

                            override fun onReward(
                                adEcpmInfo: AdEcpmInfo?,
                                transId: String?,
                                isRewardValid: Boolean,
                                rewardType: Int,
                                extraInfo: Bundle?
                            ) {
                                super.onReward(
                                    adEcpmInfo,
                                    transId,
                                    isRewardValid,
                                    rewardType,
                                    extraInfo
                                )
                                if (isRewardValid) {
                                    isComplete = true
                                }
                            }

                        }, false
                    )
                    // Logged on tap, whatever the ad outcome.
                    viewModel.behaviorAdd(
                        BehaviorTrigger.AI_SCENE_SELECT_PEOPLE_LOOK_ADS_CLICK.value,
                        "other",
                        "userClick",
                        "选人弹窗",
                        "看视频解锁按钮点击",
                        "看视频解锁按钮点击",
                        "",
                        "场景列表页",
                        ""
                    )
                }
            })
        }
        // The picker is shown and its display event logged, whether or not aIListData has loaded
        // yet.
        addAIPeopleDialog.show()
        viewModel.behaviorAdd(
            BehaviorTrigger.AI_SCENE_SELECT_PEOPLE_DIALOG_SHOW.value,
            "other",
            "userInto",
            "选人弹窗",
            "场景列表选人弹窗展示",
            "场景列表选人弹窗展示",
            "",
            "场景列表页",
            ""
        )
    }

}
