/*
 * Shows a horizontally paging carousel of hall entries loaded from HallOfFameViewModel. The
 * carousel snaps one card to the centre, and that card becomes currentHallData, whose introduction
 * and index are shown below it. Adapter positions are treated as indexes into a large virtual
 * range and folded back onto the real list with a modulo, so scrolling appears to wrap around.
 * Unlocked entries open ChatActivity, while locked ones are unlocked through reward ads handled by
 * the adapter's lookAds callback. A feedback dialog listener is registered only while the activity
 * is resumed, and user actions are reported through behaviorAdd.
 */
package com.prisavik.studio.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.cssky.adadapter.model.AdEcpmInfo
import com.prisavik.studio.App
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.ad.adaction.IntersAdStateDelegate
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.data.model.remote.ranking.HallData
import com.prisavik.studio.databinding.ActivityHallOfFameBinding
import com.prisavik.studio.manage.FeedbackManage
import com.prisavik.studio.ui.adapter.CarouselAdapter
import com.prisavik.studio.viewmodel.HallOfFameViewModel
import com.prisavik.studio.viewmodel.ads.AdsViewModel

class HallOfFameActivity : BaseActivity<ActivityHallOfFameBinding, HallOfFameViewModel>() {
    private val tag = "HallOfFameActivity"

    /**
     * Sent with pageSize as the paging arguments in initData; the shown code only ever requests
     * page 1.
     */
    private var pageNo = 1

    private val pageSize = 10

    /**
     * Set by updateCenterContent to the entry at the snapped centre. It is null until the first
     * data has loaded and settled, so the chat button treats that case as locked.
     */
    private var currentHallData: HallData? = null

    /**
     * These lateinit fields are assigned in initCarousel, which must run before
     * updateCarouselData, updateItemScale or updateCenterContent touch them, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var carouselAdapter: CarouselAdapter
    private lateinit var snapHelper: PagerSnapHelper
    private lateinit var layoutManager: LinearLayoutManager

    // 轮播图数据列表
    private var carouselDataList = mutableListOf<HallData>()

    override fun getViewBinding(): ActivityHallOfFameBinding {
        return ActivityHallOfFameBinding.inflate(layoutInflater)
    }

    override fun getViewModelClass(): Class<HallOfFameViewModel> {
        return HallOfFameViewModel::class.java
    }

    /**
     * Resolved on first use from the application-wide instance and passed into both ad state
     * delegates.
     */
    private val adsViewModel: AdsViewModel by lazy {
        App.adsViewModel
    }

    override fun initObserver() {
        super.initObserver()

        // An empty or null records list leaves the current carousel unchanged, so a failed refresh
        // does not blank the cards already shown.
        viewModel.celebrityHallResult.observe(this) { hallData ->
            LogUtil.d(tag, "celebrityHallResult records size: ${hallData.records?.size ?: 0}")
            if (!hallData.records.isNullOrEmpty()) {
                updateCarouselData(hallData.records)
            } else {
                LogUtil.d(tag, "celebrityHallResult records is empty!")
            }
        }

        viewModel.submitUserFeedbackResult.observe(this) { result ->
            if (result) {
                ToastUtil.showMessage("反馈成功")
            }
        }

        viewModel.contentAiAdUnlockDetailAddResult.observe(this) { result ->

        }
    }

    override fun initData() {
        super.initData()

        // The carousel must exist before the request below, because its result reaches
        // updateCarouselData, which uses carouselAdapter.
        initCarousel()

        // Reads the stored gender, with 0 when nothing is saved, and passes it to the request
        // together with an empty final argument.
        val gender = SpUtil.getInt(this, "GENDER", 0)
        viewModel.celebrityHall(pageNo, pageSize, gender, "")
    }

    override fun initClick() {
        super.initClick()

        // 返回按钮
        binding.back.setOnClickListener {
            finish()
        }

        // 跳转聊天页面
        binding.button.setOnClickListener {
            // Checks the centred entry rather than a tapped card; while nothing has settled,
            // currentHallData is null and the toast is shown.
            if (currentHallData?.unlocked == true) {
                val intent = Intent(this, ChatActivity::class.java)
                intent.putExtra("aiAdConfigId", currentHallData?.id.toString())
                startActivity(intent)
            } else {
                ToastUtil.showMessage("需要解锁才能互动哦")
            }
        }

        // 反馈按钮
        binding.btnFeedback.setOnClickListener {
            // Records the button click before opening the dialog; the dialog's own callbacks
            // arrive through feedbackListener.
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_FAME_FEEDBACK_BTN_CLICK.value,
                "other",
                "userClick",
                "名人堂",
                "名人堂反馈按钮点击",
                "名人堂反馈按钮点击",
                "",
                "首页",
                ""
            )
            // 展示反馈弹窗
            FeedbackManage.showFeedbackDialog(this)
        }
    }

    // 反馈监听器
    private val feedbackListener = object : FeedbackManage.FeedbackListener {
        override fun show() {
            // 弹窗show
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_FAME_FEEDBACK_DIALOG_SHOW.value,
                "other",
                "userInto",
                "名人堂",
                "名人堂反馈弹框展示",
                "名人堂反馈弹框展示",
                "",
                "首页",
                ""
            )
        }

        // Null answers from the dialog are sent as empty strings, so the submit call always gets
        // three non-null values.
        override fun sure(peopleStr: String?, sceneStr: String?, halloffameStr: String?) {
            // 弹窗提交
            viewModel.submitUserFeedback(
                people = peopleStr ?: "", scene = sceneStr ?: "", halloffame = halloffameStr ?: ""
            )

            viewModel.behaviorAdd(
                BehaviorTrigger.AI_FAME_FEEDBACK_DIALOG_SUBMIT.value,
                "other",
                "userClick",
                "名人堂",
                "名人堂反馈弹框提交成功",
                "名人堂反馈弹框提交成功",
                "",
                "首页",
                ""
            )
        }

        // Dismissing the dialog first requests an interstitial ad, passing App.isVIP, and then
        // logs the close event.
        override fun close() {
            // 广告展示
            AdShowManager.showIntersAd(this@HallOfFameActivity, object : IntersAdStateDelegate(
                adsViewModel,
                AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value,
                startTimer = true
            ) {}, App.isVIP)

            // 弹窗关闭
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_FAME_FEEDBACK_DIALOG_CLOSE.value,
                "other",
                "userClose",
                "名人堂",
                "名人堂反馈弹框关闭",
                "名人堂反馈弹框关闭",
                "",
                "首页",
                ""
            )
        }
    }

    /**
     * Registration is tied to the resumed state, so dialog callbacks only reach this activity
     * while it is in the foreground.
     */
    override fun onResume() {
        super.onResume()

        // 注册反馈监听
        FeedbackManage.addFeedbackListener(feedbackListener)
    }

    /**
     * Removes the same feedbackListener instance that onResume added, keeping the manager's add
     * and remove calls paired.
     */
    override fun onPause() {
        super.onPause()

        // 移除反馈监听
        FeedbackManage.removeFeedbackListener(feedbackListener)
    }

    /**
     * This back event is logged whenever the activity is destroyed, however it was closed.
     */
    override fun onDestroy() {
        super.onDestroy()

        // 返回按钮点击
        viewModel.behaviorAdd(
            BehaviorTrigger.AI_FAME_BACK_BTN_CLICK.value,
            "other",
            "userClose",
            "名人堂",
            BehaviorTrigger.AI_FAME_BACK_BTN_CLICK.desc,
            BehaviorTrigger.AI_FAME_BACK_BTN_CLICK.desc,
            "",
            "首页",
            ""
        )
    }

    private fun initCarousel() {
        // A non-reversed horizontal layout, so a larger adapter position lies to the right and the
        // delta arithmetic in smoothScrollToPosition holds.
        layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        binding.carouselRecyclerView.layoutManager = layoutManager

        // 设置PagerSnapHelper实现居中对齐
        snapHelper = PagerSnapHelper()
        // The snap helper settles one card at the centre; getCenterView relies on it to find that
        // card.
        snapHelper.attachToRecyclerView(binding.carouselRecyclerView)

        // 初始化适配器
        carouselAdapter = CarouselAdapter(this)
        carouselAdapter.setData(carouselDataList)
        carouselAdapter.setOnItemClickListener(object : CarouselAdapter.OnItemClickListener {
            // The tapped card is scrolled to the centre, and the chat intent below carries the
            // tapped card's id.
            override fun onItemClick(view: View, position: Int, dataBean: HallData?) {
                // 平滑滚动至点击位置
                smoothScrollToPosition(position)

                // 如果已经解锁，则跳转聊天页面
                if (dataBean?.unlocked == true) {
                    val intent = Intent(this@HallOfFameActivity, ChatActivity::class.java)
                    intent.putExtra(
                        "aiAdConfigId",
                        dataBean.id.toString()
                    )
                    startActivity(intent)
                }
            }

            // Shows a reward ad for a locked card. The reward callback counts ads per entry: with adsNum 0
            // the first completed ad only raises it to 1 and refreshes the cards. With adsNum 1
            // the next ad records the unlock on the server, marks the entry unlocked and opens the
            // chat, so two ads unlock a card.
            override fun lookAds(adGroupId: String, dataBean: HallData?) {
                AdShowManager.showRewardAd(
                    this@HallOfFameActivity,
                    object : RewardAdStateDelegate(
                        adsViewModel,
                        AdTrigger.AI_HALL_OF_FAME_UNLOCK.value,
                        adGroupId,
                        false,
                        0,
                        loadingDialog,
                        rewardCallback = {
                            if (dataBean?.adsNum!! < 1) {
                                // 累计具体的广告数量
                                if (dataBean != null) {
                                    dataBean.adsNum = dataBean.adsNum + 1
                                }

                                // Only the visible range is redrawn, so the scale set by
                                // updateItemScale is kept elsewhere; for example first 3 and last
                                // 5 refresh 3 items starting at 3.
                                val first = layoutManager.findFirstVisibleItemPosition()
                                val last = layoutManager.findLastVisibleItemPosition()

                                if (first != RecyclerView.NO_POSITION && last != RecyclerView.NO_POSITION) {
                                    carouselAdapter.notifyItemRangeChanged(first, last - first + 1)
                                } else {
                                    // 退化路径，避免越界导致崩溃
                                    carouselAdapter.notifyDataSetChanged()
                                }
                            } else {
                                //解锁详情信息反馈接口
                                viewModel.contentAiAdUnlockDetailAdd(
                                    dataBean?.id.toString(),
                                    "unlockCelebrity",
                                    adGroupId,
                                    "Celebrity"
                                )
                                // 直接更新卡片为已解锁
                                dataBean?.unlocked = true

                                // Same visible-range refresh as the counting branch, here so the
                                // card redraws in its unlocked state before the chat opens.
                                val first = layoutManager.findFirstVisibleItemPosition()
                                val last = layoutManager.findLastVisibleItemPosition()

                                if (first != RecyclerView.NO_POSITION && last != RecyclerView.NO_POSITION) {
                                    carouselAdapter.notifyItemRangeChanged(first, last - first + 1)
                                } else {
                                    // 退化路径，避免越界导致崩溃
                                    carouselAdapter.notifyDataSetChanged()
                                }

                                val intent = Intent(this@HallOfFameActivity, ChatActivity::class.java)
                                intent.putExtra(
                                    "aiAdConfigId",
                                    dataBean?.id.toString()
                                )
                                startActivity(intent)
                            }
                        }
                    ) {

                        var isComplete = false

                        override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
                            super.onAdClose(adEcpmInfo, transId)
                        }

                        override fun onReward(
                            adEcpmInfo: AdEcpmInfo?, transId: String?,
                            isRewardValid: Boolean, rewardType: Int, extraInfo: Bundle?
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
            }
        })
        binding.carouselRecyclerView.adapter = carouselAdapter

        // 设置初始位置为中间（实现无限循环效果）
        if (carouselDataList.isNotEmpty()) {
            val startPosition = getInfiniteStartPosition()
            // Posting defers the jump until the RecyclerView has been attached and laid out with
            // its adapter.
            binding.carouselRecyclerView.post {
                binding.carouselRecyclerView.scrollToPosition(startPosition)
            }
        }

        // 添加滚动监听
        binding.carouselRecyclerView.addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            // Runs on every scroll frame, so the scale and alpha of the cards follow the drag
            // continuously.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                updateItemScale()
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Content is only switched once scrolling stops, so the text does not flicker
                // through every card passed during a fling.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // 滚动停止时强制获取中心位置
                    updateItemScale()
                    updateCenterContent()
                }
            }
        })
    }

    /**
     * 更新项缩放效果
     */
    private fun updateItemScale() {
        // If no card is snapped yet, the views keep their current scale and alpha.
        val centerView = getCenterView()
        if (centerView != null) {
            val centerPosition = layoutManager.getPosition(centerView)

            // 遍历所有可见视图，统一处理缩放和透明度
            for (i in 0 until binding.carouselRecyclerView.childCount) {
                val child = binding.carouselRecyclerView.getChildAt(i)
                // Compares adapter positions rather than views, so the check still works for any
                // child whose position equals the snapped one.
                val isCenter = layoutManager.getPosition(child) == centerPosition

                // 设置统一的缩放比例和透明度
                val scale = if (isCenter) 1.0f else 0.85f
                child.scaleX = scale
                child.scaleY = scale

                // The centred card is fully opaque at full size; all others are drawn at 85% size
                // and 60% opacity.
                child.alpha = if (isCenter) 1f else 0.6f
            }
        }
    }

    /**
     * 更新中心内容显示
     */
    private fun updateCenterContent() {
        if (carouselDataList.isNotEmpty()) {
            val centerView = getCenterView()
            if (centerView != null) {
                val centerPosition = layoutManager.getPosition(centerView)
                // Folds a virtual position onto the list; for example, position 100003 with 7
                // entries gives index 1, displayed as "2/7". Adding size before the second modulo
                // keeps the result non-negative.
                val realPosition =
                    (centerPosition % carouselDataList.size + carouselDataList.size) % carouselDataList.size

                currentHallData = carouselDataList[realPosition]

                binding.content.text = currentHallData?.introduction ?: ""
                binding.tvCount.text = "${(realPosition + 1)}/${carouselDataList.size}"
                LogUtil.d(tag, "updateCenterContent realPosition=$realPosition, aiName=${currentHallData?.aiName}")
            }
        }
    }

    /**
     * 获取中心视图
     */
    private fun getCenterView(): View? {
        // Returns the child nearest the centre according to the snap helper, or null when the
        // layout has no children.
        return snapHelper.findSnapView(layoutManager)
    }

    /**
     * 获取无限循环的起始位置
     */
    private fun getInfiniteStartPosition(): Int {
        return if (carouselDataList.isNotEmpty()) {
            val listSize = carouselDataList.size
            val totalCount = 200000
            // 让初始位置尽量接近数据中间，减少首尾衔接的频率
            totalCount / 2 - (totalCount / 2) % listSize
        } else {
            0
        }
    }

    /**
     * Scrolls to a real index by the shortest way round the loop. For example, with 10 entries,
     * centre 100003 is real index 3; a target of 9 gives delta 6, which is more than 5, so it
     * becomes -4, and the scroll goes to 99999, which is real index 9 to the left.
     */
    private fun smoothScrollToPosition(targetRealPos: Int) {
        if (carouselDataList.isEmpty()) {
            // With no data there is nothing to fold, so the position is passed through unchanged.
            binding.carouselRecyclerView.smoothScrollToPosition(targetRealPos)
            return
        }
        val listSize = carouselDataList.size
        val currentCenter = getCenterView()
        // If nothing is snapped yet, it measures from the default start position that
        // updateCarouselData scrolls to.
        val currentAdapterPos = currentCenter?.let { layoutManager.getPosition(it) }
            ?: getInfiniteStartPosition()
        val currentRealPos = (currentAdapterPos % listSize + listSize) % listSize
        val delta = (targetRealPos - currentRealPos)
        val alignedDelta = when {
            delta > listSize / 2 -> delta - listSize
            delta < -listSize / 2 -> delta + listSize
            else -> delta
        }
        val targetAdapterPos = currentAdapterPos + alignedDelta
        binding.carouselRecyclerView.smoothScrollToPosition(targetAdapterPos)
    }

    /**
     * 更新轮播图数据
     */
    fun updateCarouselData(dataList: List<HallData>) {
        // Replaces the list in place rather than assigning a new one, so carouselDataList stays
        // the same object handed to the adapter in initCarousel.
        LogUtil.d(tag, "updateCarouselData size: ${dataList.size}")
        carouselDataList.clear()
        carouselDataList.addAll(dataList)
        carouselAdapter.setData(carouselDataList)
        carouselAdapter.notifyDataSetChanged()

        // 重置到中间位置
        if (carouselDataList.isNotEmpty()) {
            val startPosition = getInfiniteStartPosition()
            // The first post jumps once the data change has been laid out. The inner post waits
            // for the jump's own layout so findSnapView sees the new children. A scrollToPosition
            // jump does not pass through the idle scroll state, so the centre text is set
            // explicitly here.
            binding.carouselRecyclerView.post {
                binding.carouselRecyclerView.scrollToPosition(startPosition)
                binding.carouselRecyclerView.post {
                    updateCenterContent()
                }
            }
        }
    }
}
