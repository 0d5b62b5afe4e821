/*
 * Runs a square screen with two header tabs and three content categories: popularity, multi-person
 * scenes and stories. All three categories share one two-column grid, and the grid's adapter is
 * swapped when the category changes. Click handlers and lifecycle callbacks call SquareViewModel
 * request methods, and the LiveData observers registered in initObserver put the results into the
 * adapters. The fields tabPosition, currentTagId and page hold the query state that fetches read:
 * tag and category changes reset page to 1, and observers check page to either replace or append
 * rows. Entry to chats, harem and scenes goes through V5UnlockManager.unlock, and the target
 * screen or request only runs in its callback.
 */
package com.prisavik.studio.ui.fragment.square

import android.content.Intent
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cssky.adadapter.model.AdEcpmInfo
import com.prisavik.studio.App
import com.prisavik.studio.R
import com.prisavik.studio.ad.AdIdGenerator
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.ad.adaction.IntersAdStateDelegate
import com.prisavik.studio.ad.adaction.NativeAdStateDelegate
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.base.BaseFragment
import com.prisavik.studio.common.utils.CustomerUtils
import com.prisavik.studio.common.utils.FontManager
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.config.AppDataManager
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.data.model.remote.square.MultiSceneData
import com.prisavik.studio.data.model.remote.square.PlazaPopularityData
import com.prisavik.studio.data.model.remote.square.PlazaTagOptionsData
import com.prisavik.studio.data.model.remote.square.StoryListData
import com.prisavik.studio.data.model.remote.unlock.V5UnlockPoint
import com.prisavik.studio.databinding.FragmentSquareBinding
import com.prisavik.studio.manage.V5UnlockManager
import com.prisavik.studio.ui.activity.ChatRecordActivity
import com.prisavik.studio.ui.activity.chat.GroupChatActivity
import com.prisavik.studio.ui.activity.chat.MainChatActivity
import com.prisavik.studio.ui.activity.chat.PlotChatActivity
import com.prisavik.studio.ui.activity.chat.ThereChatActivity
import com.prisavik.studio.ui.activity.chat.TwoChatActivity
import com.prisavik.studio.ui.activity.harem.HaremGameListActivity
import com.prisavik.studio.ui.activity.role.FriendActivity
import com.prisavik.studio.ui.activity.role.RoleCenterActivity
import com.prisavik.studio.ui.activity.square.CreatePlotChatActivity
import com.prisavik.studio.ui.activity.square.CreateRoleActivity
import com.prisavik.studio.ui.activity.square.CreateSceneActivity
import com.prisavik.studio.ui.adapter.square.SquareClassTabAdapter
import com.prisavik.studio.ui.adapter.square.SquarePlotAdapter
import com.prisavik.studio.ui.adapter.square.SquareRightLabelAdapter
import com.prisavik.studio.ui.adapter.square.SquareRoleAdapter
import com.prisavik.studio.ui.adapter.square.SquareSceneAdapter
import com.prisavik.studio.ui.adapter.square.SquareSceneRoleAdapter
import com.prisavik.studio.ui.adapter.square.SquareTopRecommendAdapter
import com.prisavik.studio.ui.dialog.chat.SpacesItemDecoration
import com.prisavik.studio.ui.dialog.square.SelectRoleDialog
import com.prisavik.studio.viewmodel.square.SquareViewModel

/**
 * The adapter listeners in initClick use ?. on adapters created in initData. If initClick ran
 * before initData, those listeners would not be attached and nothing would report it.
 */
class SquareFragment : BaseFragment<FragmentSquareBinding, SquareViewModel>() {


    /**
     * The adapters are nullable and only created in initData. Observers and listeners reach them
     * through ?., so a result that arrives before creation does not call setData.
     */
    private var squareRoleAdapter: SquareRoleAdapter? = null
    private var squareSceneAdapter: SquareSceneAdapter? = null
    private var squareSceneRoleAdapter: SquareSceneRoleAdapter? = null
    private var rightLabelAdapter: SquareRightLabelAdapter? = null
    private var squarePlotAdapter: SquarePlotAdapter? = null
    private var topRecommendAdapter: SquareTopRecommendAdapter? = null
    private var classTabAdapter: SquareClassTabAdapter? = null
    /**
     * This is the 1-based page for the popularity and scene lists. Tag changes, category changes,
     * pull-to-refresh and onResume set it back to 1, and only load-more increments it. The
     * observers compare it with 1 to choose between replacing and appending rows.
     */
    private var page: Int = 1
    /**
     * Page size passed to plazaPopularity and multiSceneList; storyList is called without it.
     */
    private var size: Int = 10
    /**
     * True while the drop-down tag list is shown and the horizontal rightLabel strip is hidden;
     * the pull button flips it.
     */
    private var isPull: Boolean = false
    /**
     * Tag id sent with every content fetch. It is set to the first tag on each tag-options result,
     * updated by tag clicks, and set to 0 when the tag list is empty.
     */
    private var currentTagId: Int = 0
    /**
     * Every new SelectRoleDialog receives this list when it is built. The intimacy observer
     * replaces the reference instead of mutating the list, so an open dialog only sees newer data
     * through onRoleListUpdated.
     */
    private var aIDetailsDatas: MutableList<AIDetailsData> = mutableListOf()
    /**
     * Set by the host through setOnTabSelectedListener. It is invoked after selectTab on
     * header-tab clicks with TAB_LIKE or TAB_CREATE.
     */
    private var onTabSelectedListener: ((Int) -> Unit)? = null
    /**
     * Copy of the latest tag-options list. The drop-down label listener indexes into it by click
     * position, so its order must match the labels given to setLabels.
     */
    private var tagOptionsList: MutableList<PlazaTagOptionsData> = mutableListOf()
    private var currentAiId: String? = null
    /**
     * The SelectRoleDialog currently showing, kept so the intimacy-list observer can push fresh
     * roles into it. It is cleared on dismiss only while it still points at that same dialog.
     */
    private var currentSelectRoleDialog: SelectRoleDialog? = null


    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentSquareBinding =
        FragmentSquareBinding.inflate(inflater, container, false)

    override fun getViewModelClass(): Class<SquareViewModel> =
        SquareViewModel::class.java

    /**
     * Position chosen in classTabAdapter: 0 popularity, 1 multi-person scenes, 2 stories. Every
     * fetch branch switches on it, and only the category click listener changes it.
     */
    private var tabPosition = TAB_LIKE

    companion object {
        private const val TAB_LIKE = 0  //点赞
        private const val TAB_CREATE = 1  //创建

        /**
         * These companion fields are shared by all instances and overwritten by each
         * multiSceneMyCustom result. sceneStartChat sends RoomId, so it opens the room from the
         * last result, or 0 if no result has arrived yet.
         */
        var RoomId: Int = 0
        var SceneId: Int = 0

        // requestCode 常量
        val MINE_REQUEST_CODE: Int = 90
    }

    /**
     * Registers one observer per ViewModel result, with the fragment as lifecycle owner. Besides
     * updating views, observers only start follow-up work in three places: the content fetch after
     * tag options, multiSceneMyCustom after a positive create permission, and activity starts
     * after a harem join or role unlock.
     */
    override fun initObserver() {
        super.initObserver()

        // Each tag-options result replaces the tag list and selects the first tag, then fetches
        // content for the current class tab. If the list is empty, currentTagId goes back to 0.
        viewModel.plazaTagOptionsResult.observe(this) { data ->
            LogUtil.d("plazaTagOptionsResult", "$data")
            // 更新标签列表和右侧标签列表
            tagOptionsList = data.toMutableList()
            // 更新下方标签列表
            binding.downLabelRecyclerView.setLabels(data.map { it.tagName }.toMutableList())

            FontManager.applyFont(binding.downLabelRecyclerView, 0)
            // 更新右侧标签列表
            rightLabelAdapter?.setData(data)
            rightLabelAdapter?.notifyDataSetChanged()
            // 设置默认选中第一项
            if (data.isNotEmpty()) {
                currentTagId = data[0].id  // 设置默认的 currentTagId

                // 选中第一个标签
                binding.downLabelRecyclerView.setSelects(listOf(0))
                // Both tag views are set to index 0 so that they agree with currentTagId. Later
                // tag clicks keep them aligned by position.
                rightLabelAdapter?.setSelectedPosition(0)
                rightLabelAdapter?.notifyItemChanged(0)
            } else {
                currentTagId = 0
            }
            // Reset before the fetch so that the result observer replaces rows instead of
            // appending to rows from the previous tag or category.
            page = 1
            // 根据当前标签ID触发对应的内容刷新
            when (tabPosition) {
                // Compared with 0/1/2 as class-tab positions. TAB_LIKE only matches here because
                // it is also 0. The page is reset to 1 above.
                TAB_LIKE -> viewModel.plazaPopularity(currentTagId, page, size)
                // The category click sets tabPosition before it requests plazaTagOptions. By the
                // time this result arrives, the fetch therefore targets the newly chosen category.
                1 -> viewModel.multiSceneList(currentTagId, page, size) // 多人场景
                2 -> viewModel.storyList(currentTagId) // 剧情
            }
        }



        viewModel.plazaGuessYouLikeResult.observe(this) { data ->
            LogUtil.d("plazaGuessYouLikeResult", "$data")
            // The guess-you-like strip is always fully replaced; it has no paging.
            topRecommendAdapter?.setData(data)
            topRecommendAdapter?.notifyDataSetChanged()
        }

        // The popularity and scene lists page: page 1 replaces the rows and later pages append. The
        // story observer always replaces its data.
        viewModel.plazaPopularityResult.observe(this) { data ->
            if (page == 1) {
                squareRoleAdapter?.setData(data)
            } else {
                // This branch is only reached after load-more has raised page above 1.
                squareRoleAdapter?.addData(data)
            }
            squareRoleAdapter?.notifyDataSetChanged()
        }
        viewModel.haremJoinResult.observe(this) {
            ToastUtil.showMessage("加入后宫成功")
            // currentPosition is the index that addHarem saved when the join started. getOrNull
            // turns an out-of-range index, including the initial -1, into a no-op; otherwise that
            // row is marked joined and the harem game list opens.
            val item = squareRoleAdapter?.dataBean?.getOrNull(currentPosition)
            if (item != null) {
                item.joinedHarem = true
                squareRoleAdapter?.notifyItemChanged(currentPosition)
                HaremGameListActivity.start(
                    requireContext(),
                    item.aiId,
                    item.aiName,
                    item.avatar
                )
            }
        }
        viewModel.multiSceneListResult.observe(this) { data ->
            LogUtil.d("storyListResult", "$data")
            if (page == 1) {
                // Scene results wrap their rows in records. They follow the same page rule as the
                // popularity list.
                squareSceneAdapter?.setData(data.records)
            } else {
                squareSceneAdapter?.addData(data.records)
            }
            squareSceneAdapter?.notifyDataSetChanged()
        }
        viewModel.storyListResult.observe(this) { data ->
            LogUtil.d("storyListResult", "$data")
            squarePlotAdapter?.setData(data)
            squarePlotAdapter?.notifyDataSetChanged()
        }
        // A true result confirms the unlock requested once enough rewarded ads were watched. The
        // counter returns to 0 and the tip is hidden before CreateRoleActivity opens; a false
        // result changes nothing.
        viewModel.customRoleUnlockResult.observe(this) { result ->
            if (result) {
                roleAdsNum = 0
                binding.createRoleTip.text = "$roleAdsNum/$createRoleNum  完成${createRoleNum} 个视频任务，则解锁新增"
                binding.createRoleTip.visibility = View.INVISIBLE
                requireActivity().startActivity(
                    Intent(
                        requireActivity(),
                        CreateRoleActivity::class.java
                    )
                )
            }
        }
        // This observer decides whether role creation is free or gated by ads. The topCreate click
        // handler checks createRoleTip visibility, and needUnlock is what makes the tip visible.
        viewModel.customCreatePermissionResult.observe(this) { result ->
            if (result.needUnlock) {
                binding.createRoleTip.visibility = View.VISIBLE

            } else {
                binding.createRoleTip.visibility = View.INVISIBLE
            }
        }
        viewModel.multiSceneCreatePermissionResult.observe(this) { result ->
            LogUtil.d("multiSceneCreatePermissionResult", "$result")
            // created means the user already has a custom scene. The create prompt is swapped for
            // the scene panel, and that scene's characters are requested.
            if (result.created) {
                binding.createCustomScene.visibility = View.GONE
                binding.showCustomScene.visibility = View.VISIBLE
                viewModel.multiSceneMyCustom() // 调用多场景接口
            } else {
                binding.createCustomScene.visibility = View.VISIBLE
                binding.showCustomScene.visibility = View.GONE
            }
        }

        viewModel.multiSceneMyCustomResult.observe(this) { data ->
            squareSceneRoleAdapter?.setData(data.characterList)
            squareSceneRoleAdapter?.notifyDataSetChanged()
            RoomId = data.roomId
            SceneId = data.sceneId
        }

        viewModel.intimacyListResult.observe(this) {
            LogUtil.d("intimacyListResult", "$it")
            // The dialogs' refresh callbacks request intimacyList, and this observer delivers the
            // answer. It replaces the list for future dialogs and forwards it to the open one.
            aIDetailsDatas = it
            currentSelectRoleDialog?.onRoleListUpdated(it)
        }
    }


    /**
     * Styles the header tabs, builds every adapter and layout manager, then sends the first
     * requests. The popularity tag-options request leads, through its observer, to the first
     * content fetch using the first tag's id.
     */
    override fun initData() {
        super.initData()
        // Runs before any adapter exists. selectTab only touches header views, so the order is
        // harmless here.
        selectTab(TAB_LIKE)

        classTabAdapter = SquareClassTabAdapter(mContext)
        // The order of these labels defines tabPosition: index 0 popularity, 1 multi-scene, 2
        // story. Every when (tabPosition) branch depends on it.
        classTabAdapter?.updateData(mutableListOf("人气榜", "多人场景", "剧情故事"))
        binding.classTab.layoutManager = LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false)
        binding.classTab.adapter = classTabAdapter

        topRecommendAdapter = SquareTopRecommendAdapter(mContext)
        binding.topRecommend.layoutManager =
            LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false)
        binding.topRecommend.adapter = topRecommendAdapter

        squareRoleAdapter = SquareRoleAdapter(mContext)
        squareSceneAdapter = SquareSceneAdapter(mContext)
        squarePlotAdapter = SquarePlotAdapter(mContext)
        // Two columns for all three categories; only the adapter changes between them.
        binding.recyclerView.layoutManager = GridLayoutManager(
            mContext,
            2,
            RecyclerView.VERTICAL,
            false
        )
        // The popularity adapter is attached first, which matches tabPosition starting at 0.
        binding.recyclerView.adapter = squareRoleAdapter

        rightLabelAdapter = SquareRightLabelAdapter(mContext)
        binding.rightLabelRecyclerView.layoutManager = LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false)
        binding.rightLabelRecyclerView.adapter = rightLabelAdapter

        squareSceneRoleAdapter = SquareSceneRoleAdapter(mContext)
        binding.sceneRoleRecyclerView.layoutManager = LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false)
        binding.sceneRoleRecyclerView.adapter = squareSceneRoleAdapter

        // 间距使用 dp 单位
        val horizontalSpacing = 0 // 0dp
        val verticalSpacing = 8   // 8dp

        // 将 dp 转换为像素
        val horizontalSpacingPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            horizontalSpacing.toFloat(),
            mContext.resources.displayMetrics
        ).toInt()

        // applyDimension multiplies dp by the display density. For example, 8dp at density 2.75
        // gives 22.0, and toInt truncates it to 22px. The 0dp horizontal value stays 0 at any
        // density.
        val verticalSpacingPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            verticalSpacing.toFloat(),
            mContext.resources.displayMetrics
        ).toInt()

        // Only the scene-role strip gets a spacing decoration; the other lists get none here.
        binding.sceneRoleRecyclerView?.addItemDecoration(
            SpacesItemDecoration(horizontalSpacingPx, verticalSpacingPx)
        )

        // createRoleNum is already resolved when this runs, so with an adCount of 3 the tip starts
        // as 0/3.
        binding.createRoleTip.text = "0/$createRoleNum  完成${createRoleNum} 个视频任务，则解锁新增"
        binding.sceneTip.visibility = View.GONE

        viewModel.plazaTagOptions("popularity")
        viewModel.plazaGuessYouLike()
        viewModel.customCreatePermission()
        viewModel.multiSceneCreatePermission()
        // The empty string and null are the same arguments the dialog refresh callbacks pass, so
        // the first list and later refreshes use the same query.
        viewModel.intimacyList("", null)
        // 调用行为添加接口
        viewModel.behaviorAdd(
            BehaviorTrigger.AI_SQUARE_EVENT.value,
            "other",
            "userInto",
            "广场页面",
            BehaviorTrigger.AI_SQUARE_EVENT.desc,
            BehaviorTrigger.AI_SQUARE_EVENT.desc,
            "广场页面展示",
            "首页",
            ""
        )

        FontManager.applyFont(binding.labelTitleText)
        FontManager.applyFont(binding.createCustomSceneTip)
        FontManager.applyFont(binding.sceneTip)

    }

    /**
     * Wires all click, refresh and adapter listeners. Each adapter listener is attached to the
     * instance created in initData, so replacing an adapter would require setting its listener
     * again.
     */
    override fun initClick() {
        super.initClick()

        // The header tabs only restyle the header and notify the host. They do not change
        // tabPosition and do not fetch content.
        binding.tabLike.setOnClickListener {
            selectTab(TAB_LIKE)
            onTabSelectedListener?.invoke(TAB_LIKE)
        }
        binding.tabCreate.setOnClickListener {
            selectTab(TAB_CREATE)
            onTabSelectedListener?.invoke(TAB_CREATE)
        }

        binding.pull.setOnClickListener {
            if (isPull) {
                isPull = false
                // A rotation of 180 marks the expanded state; 0 means the strip is showing.
                binding.pull.rotation = 0f
                binding.downLabelRecyclerView.visibility = View.GONE
                binding.rightLabel.visibility = View.VISIBLE
            } else {
                isPull = true
                binding.pull.rotation = 180f
                binding.downLabelRecyclerView.visibility = View.VISIBLE
                binding.rightLabel.visibility = View.GONE
            }
        }

        // The featured strip and the popularity grid share one entry path. Each records
        // currentAiId, reports a click stat, then hands over to V5UnlockManager. MainChatActivity
        // opens only from the unlock callback, with the aiId passed as the string extra
        // aiAdConfigId.
        topRecommendAdapter?.setOnItemClickListener(object : SquareTopRecommendAdapter.OnItemClickListener{
            override fun onItemClick(view: View?, position: Int, dataBean: PlazaPopularityData) {
                currentAiId = dataBean.aiId.toString()
                viewModel.contentAiAdClickStatAdd(dataBean.aiId.toString(), "featured")
                V5UnlockManager.unlock(
                    activity = requireActivity(),
                    point = V5UnlockPoint.AI_V5_CHAT_WITH_CHARACTER,
                    aiId = dataBean.aiId,
                    resourceId = dataBean.aiId.toString(),
                    adTrigger = AdTrigger.AI_ALL_FIRST_UNLOCK.value
                ) {
                    requireActivity().apply {
                        val i = Intent(this, MainChatActivity::class.java)
                        i.putExtra("aiAdConfigId", dataBean.aiId.toString())
                        startActivity(i)
                    }
                }
            }
        })

        // 切换分类
        classTabAdapter?.setOnItemClickListener(object : SquareClassTabAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int, text: String?) {
                // Swaps the grid adapter before requesting tags, so the resulting fetch fills the
                // adapter now visible. The previous adapter keeps its rows until it is next
                // fetched at page 1. The customScene panel is shown only for multi-person scenes.
                tabPosition = position
                when (position) {
                    0 -> {
                        binding.recyclerView.adapter = squareRoleAdapter
                        binding.customScene.visibility = View.GONE
                        viewModel.plazaTagOptions("popularity")
                    }
                    1 -> {
                        binding.recyclerView.adapter = squareSceneAdapter
                        binding.customScene.visibility = View.VISIBLE
                        viewModel.plazaTagOptions("multi_scene")
                    }
                    2 -> {
                        binding.recyclerView.adapter = squarePlotAdapter
                        binding.customScene.visibility = View.GONE
                        viewModel.plazaTagOptions("story")
                    }
                }
            }
        })

        squareRoleAdapter?.setOnItemClickListener(object :
            SquareRoleAdapter.OnItemClickListener {
            // Uses the same unlock-then-open path as the featured strip.
            override fun onItemClick(view: View?, position: Int, dataBean: PlazaPopularityData) {
                currentAiId = dataBean.aiId.toString()
                // 上报点击事件
                viewModel.contentAiAdClickStatAdd(dataBean.aiId.toString(), "featured")
                V5UnlockManager.unlock(
                    activity = requireActivity(),
                    point = V5UnlockPoint.AI_V5_CHAT_WITH_CHARACTER,
                    aiId = dataBean.aiId,
                    resourceId = dataBean.aiId.toString(),
                    adTrigger = AdTrigger.AI_ALL_FIRST_UNLOCK.value
                ) {
                    requireActivity().apply {
                        val i = Intent(this, MainChatActivity::class.java)
                        i.putExtra("aiAdConfigId", dataBean.aiId.toString())
                        startActivity(i)
                    }
                }

            }

            // Opens the role center for this aiId directly, without going through unlock.
            override fun friend(view: View?, position: Int, dataBean: PlazaPopularityData) {
                requireActivity().apply {
                    val intent = Intent(this, RoleCenterActivity::class.java)
                    intent.putExtra("aiAdConfigId", dataBean.aiId.toString())
                    intent.putExtra("extra_tab_position", 3)
                    startActivity(intent)
                }
            }

            // Saves the position for the haremJoin observer. A row already in the harem goes
            // straight to the game list; any other row runs the unlock flow, which then requests
            // the join.
            override fun addHarem(view: View?, position: Int, dataBean: PlazaPopularityData) {
                currentPosition = position
                if (dataBean.joinedHarem) {
                    ToastUtil.showMessage("已在后宫中")
                    HaremGameListActivity.start(
                        requireContext(),
                        dataBean.aiId,
                        dataBean.aiName,
                        dataBean.avatar
                    )
                } else {
                    showAddHaremDialog(dataBean.aiId.toString())
                }
            }


        })

        squareSceneAdapter?.setOnItemClickListener(object :
            SquareSceneAdapter.OnItemClickListener {
            // The last character of sceneType selects the dialog: '2' builds it with 0 and '3'
            // with 1. Any other suffix, or a null sceneType, leaves selectRole null and nothing is
            // shown. For example, a sceneType ending in '3' builds the dialog with 1, and its
            // sure() later opens ThereChatActivity.
            override fun onItemClick(view: View?, position: Int, dataBean: MultiSceneData) {
                // 选择角色
                var selectRole: SelectRoleDialog? = null
                if (dataBean.sceneType?.takeLast(1) == "2") {
                    selectRole =
                        SelectRoleDialog(requireActivity(), dataBean, aIDetailsDatas, 0) {
                            // The refresh callback only re-requests intimacyList. The fresh roles
                            // reach this dialog through the observer and currentSelectRoleDialog.
                            viewModel.intimacyList("", null)
                        }
                } else if (dataBean.sceneType?.takeLast(1) == "3") {
                    selectRole = SelectRoleDialog(requireActivity(), dataBean, aIDetailsDatas, 1) {
                        viewModel.intimacyList("", null)
                    }
                }

                // The listener is attached before show(). role() deliberately does nothing.
                selectRole?.setTipListener(object : SelectRoleDialog.TipListener {
                    override fun role(dataBean: AIDetailsData?, position: Int) {


                    }
                    override fun close() {
                        // Closing the dialog shows an interstitial ad. isVip is passed through so
                        // that AdShowManager can treat VIP users differently.
                        AdShowManager.showIntersAd(
                            requireActivity(),
                            object : IntersAdStateDelegate(
                                viewModel = adsViewModel,
                                triggerPoint = AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value
                            ) {},
                            isVip = App.isVIP()
                        )
                    }

                    // Re-checks the suffix to choose the two-person or three-person chat screen.
                    // resourceId is null when id is null or not positive.
                    override fun sure(dataBean: MultiSceneData) {
                        V5UnlockManager.unlock(
                            activity = requireActivity(),
                            point = V5UnlockPoint.AI_V5_MULTI_SCENE_ENTER,
                            resourceId = dataBean.id?.takeIf { it > 0 }?.toString(),
                            adTrigger = AdTrigger.AI_MAIN_CHAT_LOVE_RECORD_UNLOCK.value
                        ) {
                            if (dataBean.sceneType?.takeLast(1) == "2") {
                                requireActivity().apply {
                                    val i = Intent(this, TwoChatActivity::class.java)
                                    i.putExtra("SceneData", dataBean)
                                    startActivity(i)
                                }
                            } else if (dataBean.sceneType?.takeLast(1) == "3") {
                                requireActivity().apply {
                                    val i = Intent(this, ThereChatActivity::class.java)
                                    i.putExtra("SceneData", dataBean)
                                    startActivity(i)
                                }
                            }
                        }
                    }

                    override fun lookAds(dataBean: AIDetailsData?, position: Int) {

                        // VIP users skip the ad and call lookAds on the dialog at once. For
                        // everyone else, selectRole.lookAds runs only from the reward callback.
                        // selectRole is captured here, so the callback always targets the dialog
                        // built in this click.
                        if (App.isVIP()) {
                            selectRole?.lookAds(dataBean, position)
                            return
                        }
                        // A fresh group id is generated on each tap, so every reward ad in this
                        // dialog gets its own group.
                        val unlockRewardGroupId = AdIdGenerator.generateIdForAdGroupId()

                        AdShowManager.showRewardAd(
                            requireActivity(),
                            object : RewardAdStateDelegate(
                                viewModel = adsViewModel,
                                triggerPoint = AdTrigger.AI_SCENE_PEOPLE_UNLOCK.value,
                                unlockRewardGroupId, false, 0,
                                (activity as BaseActivity<*, *>).loadingDialog,
                                {
                                    // 回调完成后的操作
                                    selectRole?.lookAds(dataBean, position)
                                },
                            ) {},
                            isVip = false
                        )
                    }

                    override fun showNativeAdView(nativeAdView: FrameLayout?) {
                        // Loads a native ad into the frame the dialog supplies, with the VIP flag
                        // passed through.
                        AdShowManager.showNativeAd(
                            requireActivity(),
                            nativeAdView!!,
                            delegate = object : NativeAdStateDelegate(
                                adsViewModel, AdTrigger.AI_TIP_DIALOG_BOTTOM.value
                            ) {},
                            isVip = App.isVIP()
                        )
                    }

                })

                // The dialog is registered before show() so that intimacy updates reach it. The
                // identity check stops an older dialog's late dismiss from clearing a newer one.
                if (selectRole != null) {
                    currentSelectRoleDialog = selectRole
                    selectRole.setOnDismissListener {
                        if (currentSelectRoleDialog === selectRole) {
                            currentSelectRoleDialog = null
                        }
                    }
                    selectRole.show()
                }
            }
        })


        squarePlotAdapter?.setOnItemClickListener(object :
            SquarePlotAdapter.OnItemClickListener {
            // A roomId of 0 means no room exists yet, so the story id goes to
            // CreatePlotChatActivity; any other roomId opens PlotChatActivity. Both ids are sent
            // as strings.
            override fun onItemClick(view: View?, position: Int, dataBean: StoryListData) {
                // 点击进入
                if (dataBean.roomId != 0) {
                    requireActivity().apply {
                        val i = Intent(this, PlotChatActivity::class.java)
                        i.putExtra("roomId", dataBean.roomId.toString())
                        startActivity(i)
                    }
                } else {
                    requireActivity().apply {
                        val i = Intent(this, CreatePlotChatActivity::class.java)
                        i.putExtra("storyId", dataBean.storyId.toString())
                        startActivity(i)
                    }
                }
            }
        })

        // 点击切换 rightLabel
        rightLabelAdapter?.setOnItemClickListener(object : SquareRightLabelAdapter.OnItemClickListener {
            // Re-fetches page 1 for the clicked tag and moves the drop-down selection to the same
            // index. This relies on both views being built from the same tag list.
            override fun onItemClick(view: View?, position: Int, dataBean: PlazaTagOptionsData) {
                // 选择对应的内容展示
                currentTagId = dataBean.id  // 更新当前选中的数据ID
                // 上报点击事件
                viewModel.tagReportClick(dataBean.id.toString())

                page = 1  // 重置页码
                when (tabPosition) {
                    0 -> viewModel.plazaPopularity(currentTagId, page, size)
                    1 -> viewModel.multiSceneList(currentTagId, page, size) // 多人场景
                    2 -> viewModel.storyList(currentTagId) // 剧情
                }
                // 更新选中的下标
                binding.downLabelRecyclerView.setSelects(listOf(position))
            }
        })

        // 点击切换 downLabelRecyclerView
        binding.downLabelRecyclerView.setOnLabelClickListener { view, data, position ->
            // 同样处理点击效果
            if (position >= 0 && position < tagOptionsList.size) {  // 确保 position 有效
                // The bounds check means a position outside tagOptionsList is ignored entirely: no
                // fetch, report or selection change.
                val selectedTag = tagOptionsList[position]  // 获取选中的标签
                currentTagId = selectedTag.id  // 更新 currentTagId
                // 上报点击事件
                viewModel.tagReportClick(selectedTag.id.toString())
                page = 1

                when (tabPosition) {
                    0 -> viewModel.plazaPopularity(currentTagId, page, size)
                    1 -> viewModel.multiSceneList(currentTagId, page, size)
                    2 -> viewModel.storyList(currentTagId)
                }

                // 更新 rightLabelAdapter 的选中状态
                rightLabelAdapter?.setSelectedPosition(position)
                // A full refresh rebinds every strip item, so both the old and the new selection
                // redraw.
                rightLabelAdapter?.notifyDataSetChanged()
            }
        }

        // Pull-to-refresh reloads page 1 of the current category.
        binding.refreshLayout.setOnRefreshListener {
            page = 1
            when (tabPosition) {
                0 -> viewModel.plazaPopularity(currentTagId, page, size)
                1 -> viewModel.multiSceneList(currentTagId, page, size) // 多人场景
                2 -> viewModel.storyList(currentTagId) // 剧情
            }
            // finishRefresh runs straight after the request is sent, so the spinner stops before
            // data arrives; the observer fills the rows later.
            binding.refreshLayout.finishRefresh()
        }
        // page grows on every load-more. storyList takes no page, so tab 2 refetches the same
        // list.
        binding.refreshLayout.setOnLoadMoreListener {
            // For example, after two load-mores on tab 0 the page is 3. The next tag change,
            // refresh or onResume sets it back to 1.
            page++
            when (tabPosition) {
                0 -> viewModel.plazaPopularity(currentTagId, page, size)
                1 -> viewModel.multiSceneList(currentTagId, page, size) // 多人场景
                2 -> viewModel.storyList(currentTagId) // 剧情
            }
            // As with refresh, the footer closes as soon as the request is sent.
            binding.refreshLayout.finishLoadMore()
        }

        binding.topCreate.setOnClickListener {
            // 调用行为添加接口
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_SQUARE_EVENT.value,
                "other",
                "userClick",
                "广场页面",
                BehaviorTrigger.AI_SQUARE_EVENT.desc,
                BehaviorTrigger.AI_SQUARE_EVENT.desc,
                "点击创建无限制角色",
                "首页",
                ""
            )
            // The tip's visibility acts as the gate. If it is visible and enough ads were watched,
            // or the user is VIP, creation opens. If it is visible otherwise, a rewarded ad plays.
            // If it is hidden, creation opens directly.
            if (binding.createRoleTip.visibility == View.VISIBLE) {
                if (roleAdsNum >= createRoleNum || App.isVIP()) {
                    requireActivity().apply {
                        startActivity(
                            Intent(
                                this,
                                CreateRoleActivity::class.java
                            )
                        )
                    }
                    return@setOnClickListener
                } else {

                    // Every ad in this flow uses the same roleGroupId, so the count and the later
                    // customRoleUnlock request refer to one group.
                    AdShowManager.showRewardAd(
                        requireActivity(),
                        object : RewardAdStateDelegate(
                            viewModel = adsViewModel,
                            triggerPoint = AdTrigger.AI_SQUARE_CREATE_ROLE_UNLOCK.value,
                            groupId = roleGroupId,
                            loadingDialog = (activity as BaseActivity<*, *>).loadingDialog,
                            rewardCallback = {
                                // 回调完成后的操作
                                roleAdsNum++
                                binding.createRoleTip.text =
                                    "$roleAdsNum/$createRoleNum  完成${createRoleNum} 个视频任务，则解锁新增"
                                if (roleAdsNum >= createRoleNum) {
                                    // For example, with createRoleNum 2: the first reward sets
                                    // roleAdsNum to 1 and the tip to 1/2. The second reward
                                    // reaches 2, logs success and requests the unlock. Its true
                                    // result then opens CreateRoleActivity.
                                    viewModel.behaviorAdd(
                                        BehaviorTrigger.AI_SQUARE_EVENT.value,
                                        "other",
                                        "other",
                                        "广场页面",
                                        BehaviorTrigger.AI_SQUARE_EVENT.desc,
                                        BehaviorTrigger.AI_SQUARE_EVENT.desc,
                                        "自创角色解锁成功",
                                        "首页",
                                        ""
                                    )
                                    viewModel.customRoleUnlock(roleGroupId)
                                }
                            }
                        ) {
                            // Logs a failure only when the ad closes without a reward.
                            // isRewardArrived is checked after the super call.
                            override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
                                super.onAdClose(adEcpmInfo, transId)
                                if (isRewardArrived()) return

                                viewModel.behaviorAdd(
                                    BehaviorTrigger.AI_SQUARE_EVENT.value,
                                    "other",
                                    "other",
                                    "广场页面",
                                    BehaviorTrigger.AI_SQUARE_EVENT.desc,
                                    BehaviorTrigger.AI_SQUARE_EVENT.desc,
                                    "自创角色解锁失败",
                                    "首页",
                                    ""
                                )
                            }
                        },
                        isVip = false
                    )
                    return@setOnClickListener
                }
            } else {
                // 直接创建
                requireActivity().apply {
                    startActivity(
                        Intent(
                            this,
                            CreateRoleActivity::class.java
                        )
                    )
                }
            }

        }

        // 创建自定义场景
        binding.createCustomScene.setOnClickListener {
            // 调用行为添加接口
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_SQUARE_EVENT.value,
                "other",
                "userClick",
                "广场页面",
                BehaviorTrigger.AI_SQUARE_EVENT.desc,
                BehaviorTrigger.AI_SQUARE_EVENT.desc,
                "点击创建自定义场景",
                "首页",
                ""
            )
            requireActivity().apply {
                startActivity(
                    Intent(
                        this,
                        CreateSceneActivity::class.java
                    )
                )
            }
        }

        // 创建自定义场景
        binding.createScene.setOnClickListener {
            requireActivity().apply {
                startActivity(
                    Intent(
                        this,
                        CreateSceneActivity::class.java
                    )
                )
            }
        }
        // Sends the companion RoomId, which is set by the latest multiSceneMyCustom result.
        binding.sceneStartChat.setOnClickListener {
            requireActivity().apply {
                val i = Intent(this, GroupChatActivity::class.java)
                i.putExtra("roomId", RoomId.toString())
                startActivity(i)
            }
        }

        binding.goMessage.setOnClickListener {
            requireActivity().apply {
                startActivity(
                    Intent(
                        this,
                        ChatRecordActivity::class.java
                    )
                )
            }
        }

        binding.goCustomer.setOnClickListener {
            // Opens online customer service through CustomerUtils.
            CustomerUtils.onLineCustomer(requireActivity())

        }

        binding.goFriend.setOnClickListener {
            requireActivity().apply {
                val intent = Intent(
                    this,
                    FriendActivity::class.java
                )
                startActivity(intent)
            }
        }

    }

    /**
     * Holds only one listener; a later call replaces the earlier one.
     */
    fun setOnTabSelectedListener(listener: (Int) -> Unit) {
        this.onTabSelectedListener = listener
    }

    /**
     * Only restyles the header tabs and swaps topRecommend with topCreate; any position other than
     * the two constants changes nothing. It uses binding and requireContext, so it must only be
     * called while the view exists.
     */
    fun selectTab(position: Int) {
        when (position) {
            TAB_LIKE -> { // 点赞 TAB
                binding.tvTabLike.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
                FontManager.applyFont(binding.tvTabLike, 2)
                binding.indicatorLike.visibility = View.VISIBLE
                binding.tvTabCreate.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_bab9be))
                FontManager.applyFont(binding.tvTabCreate, 0)

                binding.indicatorCreate.visibility = View.INVISIBLE

                binding.topRecommend.visibility = View.VISIBLE
                binding.topCreate.visibility = View.GONE
            }
            TAB_CREATE -> { // 创建 TAB
                binding.tvTabCreate.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))

                FontManager.applyFont(binding.tvTabCreate, 2)

                binding.indicatorCreate.visibility = View.VISIBLE
                binding.tvTabLike.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_bab9be))
                FontManager.applyFont(binding.tvTabLike, 0)

                binding.indicatorLike.visibility = View.INVISIBLE

                binding.topRecommend.visibility = View.GONE
                binding.topCreate.visibility = View.VISIBLE
            }
        }
    }

    /**
     * -1 until addHarem sets it, and getOrNull(-1) returns null.
     */
    private var currentPosition: Int = -1 // 记录当前点击的position


    /**
     * Reloads page 1 of the current category with the current tag, so rows are fresh after
     * returning from another screen. The multi-scene category also reloads the user's own scene.
     * Both permission checks run again so the create gates are up to date.
     */
    override fun onResume() {
        super.onResume()
        page = 1
        // 刷新
        when (tabPosition) {
            0 -> viewModel.plazaPopularity(currentTagId, page, size)
            1 -> {
                viewModel.multiSceneMyCustom()
                viewModel.multiSceneList(currentTagId, page, size)
            } // 多人场景
            2 -> viewModel.storyList(currentTagId) // 剧情
        }

        viewModel.customCreatePermission()
        viewModel.multiSceneCreatePermission()
    }

    /**
     * Called when a fragment transaction shows or hides this fragment rather than on resume. Only
     * the permission checks run again when it becomes visible; content is not refetched.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if (!hidden) {
            viewModel.customCreatePermission()
            viewModel.multiSceneCreatePermission()
        }
    }

    /**
     * Runs the harem unlock for this aiId. On grant it requests haremJoin with the grant's
     * operation id and resource id, falling back to aiId when the resource id is blank. A
     * non-numeric aiId becomes a null aiId for the unlock call.
     */
    private fun showAddHaremDialog(aiId: String) {
        V5UnlockManager.unlock(
            activity = requireActivity(),
            point = V5UnlockPoint.AI_V5_HAREM_ENTER_PALACE_UNLOCK,
            aiId = aiId.toIntOrNull(),
            resourceId = aiId,
            adTrigger = AdTrigger.AI_SQUARE_ADD_HAREM_UNLOCK.value
        ) { grant ->
            viewModel.haremJoin(
                aiId = aiId,
                operationId = grant.operationId,
                resourceId = grant.resourceId.ifBlank { aiId }
            )
        }
    }



    // 广场ads
    private val adsViewModel by lazy {
        // Resolved on first use from App, so every ad delegate on this screen reports to the same
        // ViewModel.
        App.adsViewModel
    }

    // 广场解锁创建自定义角色已看 ads 数量
    private var roleAdsNum: Int = 0

    /**
     * Read once when the fragment is constructed. A missing config or a null adCount yields 1, so
     * one ad is required; an adCount of 3 requires three.
     */
    private val createRoleNum: Int =
        AppDataManager.getUnlockConfigByCode("CUSTOM_ROLE_CREATE")?.adCount ?: 1

    // 广场解锁创建自定义角色 ads
    val roleGroupId = AdIdGenerator.generateIdForAdGroupId()
}
