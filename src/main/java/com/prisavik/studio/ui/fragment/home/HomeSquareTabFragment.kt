/*
 * Shows one square tab in a two-column grid: popular characters, multi-person scenes, or plot
 * stories, chosen by an int argument. A horizontal tag strip sits above the grid, and the matching
 * list is loaded through SquareViewModel. Requests return nothing directly. Their results arrive
 * through the LiveData observers registered in initObserver, which fill the adapters, replacing
 * the list on page 1 and appending on later pages. Click handlers store state first (page, the tag
 * selection, currentPosition, the open role dialog), and the observers read that state when
 * results come back. Tag changes run applyTagSelection before requestTabList, onResume always
 * restarts from page one, and gated actions run inside V5UnlockManager.unlock callbacks.
 */
package com.prisavik.studio.ui.fragment.home

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.App
import com.prisavik.studio.ad.AdIdGenerator
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.base.BaseFragment
import com.prisavik.studio.common.utils.FontManager
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.data.model.remote.square.MultiSceneData
import com.prisavik.studio.data.model.remote.square.PlazaPopularityData
import com.prisavik.studio.data.model.remote.square.PlazaTagOptionsTreeData
import com.prisavik.studio.data.model.remote.square.PlazaTagParentData
import com.prisavik.studio.data.model.remote.square.StoryListData
import com.prisavik.studio.data.model.remote.system.BannerConfigData
import com.prisavik.studio.data.model.remote.unlock.V5UnlockPoint
import com.prisavik.studio.databinding.FragmentHomeSquareTabBinding
import com.prisavik.studio.manage.AnnouncementJumpManage
import com.prisavik.studio.manage.V5UnlockManager
import com.prisavik.studio.ad.adaction.IntersAdStateDelegate
import com.prisavik.studio.ad.adaction.NativeAdStateDelegate
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.ui.activity.chat.GroupChatActivity
import com.prisavik.studio.ui.activity.chat.MainChatActivity
import com.prisavik.studio.ui.activity.chat.PlotChatActivity
import com.prisavik.studio.ui.activity.chat.ThereChatActivity
import com.prisavik.studio.ui.activity.chat.TwoChatActivity
import com.prisavik.studio.ui.activity.harem.HaremGameListActivity
import com.prisavik.studio.ui.activity.role.RoleCenterActivity
import com.prisavik.studio.ui.activity.square.CreatePlotChatActivity
import com.prisavik.studio.ui.activity.square.CreateSceneActivity
import com.prisavik.studio.ui.adapter.square.SquarePlotAdapter
import com.prisavik.studio.ui.adapter.square.SquareRightLabelTreeAdapter
import com.prisavik.studio.ui.adapter.square.SquareRoleAdapter
import com.prisavik.studio.ui.adapter.square.SquareSceneAdapter
import com.prisavik.studio.ui.adapter.square.SquareSceneRoleAdapter
import com.prisavik.studio.ui.dialog.chat.SpacesItemDecoration
import com.prisavik.studio.ui.dialog.square.SelectRoleDialog
import com.prisavik.studio.ui.dialog.square.SquareTagTreeBottomDialog
import com.prisavik.studio.viewmodel.ads.AdsViewModel
import com.prisavik.studio.viewmodel.square.SquareViewModel

/**
 * Each instance serves exactly one tab, fixed from its arguments in initData, and every per-tab
 * branch below switches on that value.
 */
class HomeSquareTabFragment : BaseFragment<FragmentHomeSquareTabBinding, SquareViewModel>() {

    companion object {
        private const val ARG_TAB = "tab"
        const val TAB_POPULARITY = 0
        const val TAB_MULTI_SCENE = 1
        const val TAB_PLOT_STORY = 2

        /**
         * The tab index goes into the arguments Bundle so it survives recreation. An index outside
         * 0..2 falls back to popularity behaviour in the adapter choice and in tabType.
         */
        fun newInstance(tab: Int) = HomeSquareTabFragment().apply {
            arguments = Bundle().apply { putInt(ARG_TAB, tab) }
        }
    }

    /**
     * Set only in initData from the arguments. Default 0 is the popularity tab.
     */
    private var tabPosition = 0

    /**
     * 1-based page number. A value of 1 makes the list observers replace adapter data, and any
     * larger value makes them append.
     */
    private var page = 1
    /**
     * Page size sent to the paged popularity and multi-scene queries. The story query takes no
     * paging arguments.
     */
    private var size = 10

    /**
     * Latest role list from intimacyList. Handed to each new SelectRoleDialog at creation and
     * pushed into an already open one when it refreshes.
     */
    private var aIDetailsDatas: List<AIDetailsData> = mutableListOf()
    private var currentAiId: String? = null

    /**
     * Tag tree from plazaTagOptionsTree. Null until that result arrives, and the filter button
     * refuses to open without it.
     */
    private var tagTree: PlazaTagOptionsTreeData? = null          // 树形标签（右侧 label 用）
    /**
     * Flattened ids sent to the list queries. Empty means no filter and becomes null in
     * requestTabList.
     */
    private var currentTagIds: List<Int> = emptyList()            // 当前查询用标签ids（扁平，传给列表接口）
    /**
     * Id of the active top-level tag. 0 means none selected, which is also the value the clear and
     * toggle-off paths write.
     */
    private var selectedParentId = 0
    /**
     * Child ids the user explicitly checked in the bottom dialog. Selecting a parent from the
     * strip leaves this empty even though all of its children are queried.
     */
    private var selectedChildIds: List<Int> = emptyList()

    private var squareRoleAdapter: SquareRoleAdapter?  = null
    private var squareSceneAdapter: SquareSceneAdapter? = null
    private var squarePlotAdapter: SquarePlotAdapter? = null
    private var rightLabelAdapter: SquareRightLabelTreeAdapter? = null
    private var squareSceneRoleAdapter: SquareSceneRoleAdapter? = null

    /**
     * Role dialog currently on screen, kept so intimacyList results can refresh it. Cleared by
     * that dialog's own dismiss listener.
     */
    private var currentSelectRoleDialog: SelectRoleDialog? = null

    /**
     * Room of the user's own custom scene, taken from multiSceneMyCustomResult. It stays 0 until
     * that result arrives, and sceneStartChat sends it as-is.
     */
    private var customRoomId = 0

    private var customSceneId = 0

    /**
     * Adapter index of the character whose harem action is in flight. -1 means none. The harem
     * observers look it up later with getOrNull, so a stale or out-of-range index does nothing.
     */
    private var currentPosition = -1

    private val adsViewModel: AdsViewModel by lazy { App.adsViewModel }

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentHomeSquareTabBinding = FragmentHomeSquareTabBinding.inflate(inflater, container, false)

    override fun getViewModelClass(): Class<SquareViewModel> = SquareViewModel::class.java

    override fun initObserver() {
        super.initObserver()

        // Stores the tree for the bottom dialog and shows its top-level tags in the horizontal
        // strip.
        viewModel.plazaTagOptionsTreeResult.observe(this) { data->
            LogUtil.d("plazaTagOptionsTreeResult", data.toString())
            tagTree = data
            rightLabelAdapter?.setData(data.getParents())
            rightLabelAdapter?.notifyDataSetChanged()
        }

        // Paging merge: page 1 (a refresh, tag change or resume) replaces the grid, while page 2
        // onward from load-more appends.
        viewModel.plazaPopularityResult.observe(this) { data->
            if (page == 1) {
                squareRoleAdapter?.setData(data)
            } else {
                squareRoleAdapter?.addData(data)
            }
            squareRoleAdapter?.notifyDataSetChanged()
        }

        // 加入后宫结果
        viewModel.haremJoinResult.observe(this) {
            ToastUtil.showMessage("加入后宫成功")
            val data = squareRoleAdapter?.dataBean?.getOrNull(currentPosition)
           // getOrNull returns null for -1 or for a position that no longer exists after the list
           // was replaced, so the toast still shows but nothing else happens.
           if (data != null) {
               data.joinedHarem = true
               squareRoleAdapter?.notifyItemChanged(currentPosition)
               HaremGameListActivity.start(requireContext(), data.aiId, data.aiName, data.avatar)
           }
        }
        // 校验是否加入后宫结果
        viewModel.haremCheckJoinResult.observe(this) { result ->
            when {
                result.alreadyJoined -> {
                    ToastUtil.showMessage("已在后宫中")
                    val data = squareRoleAdapter?.dataBean?.getOrNull(currentPosition)
                    if (data != null) {
                        data.joinedHarem = true
                        squareRoleAdapter?.notifyItemChanged(currentPosition)
                        HaremGameListActivity.start(requireContext(), data.aiId, data.aiName, data.avatar)
                    }
                }
                result.needExpand -> showAddPalaceDialog()
                else -> squareRoleAdapter?.dataBean?.getOrNull(currentPosition)?.let { data -> showAddHaremDialog(data.aiId.toString()) }
            }
        }
        // 宫殿增加结果
        viewModel.haremExpandResult.observe(this) {
            ToastUtil.showMessage("宫殿增加成功")
            squareRoleAdapter?.dataBean?.getOrNull(currentPosition)?.let { data ->
                showAddHaremDialog(data.aiId.toString())
            }
        }

        viewModel.multiSceneListResult.observe(this) { data ->
            LogUtil.d("multiSceneListResult", data.toString())
            // Same paging merge as the popularity list, applied to the records of the paged
            // response.
            if (page == 1) {
                squareSceneAdapter?.setData(data.records)
            } else {
                squareSceneAdapter?.addData(data.records)
            }
            squareSceneAdapter?.notifyDataSetChanged()
        }

        // Always replaces the list, because the story query is not paged. Load-more on this tab
        // therefore re-renders the same full list.
        viewModel.storyListResult.observe(this) { data->
            LogUtil.d("storyListResult", data.toString())
            squarePlotAdapter?.setData(data)
            squarePlotAdapter?.notifyDataSetChanged()
        }


        // An empty banner list hides the banner view. The click listener is installed again on
        // every emission, so it always routes through onBannerClick.
        viewModel.bannerListResult.observe(this) { data ->
            LogUtil.d("bannerListResult", data.toString())
            if (data.isNotEmpty()) {
                binding.bannerView.visibility = View.VISIBLE
                binding.bannerView.setData(data)
                binding.bannerView.setOnBannerClickListener { banner ->
                    onBannerClick(banner)
                }
            } else {
                binding.bannerView.visibility = View.GONE
            }
        }

        viewModel.storyAnnouncementResult.observe(this) { data->
            LogUtil.d("storyAnnouncementResult", data.toString())
            binding.tvMarquee.text = data.content
            // Only a non-empty jumpType makes the marquee clickable. Otherwise any earlier
            // listener is removed so a stale announcement cannot still jump.
            if (!data.jumpType.isNullOrEmpty()) {
                binding.tvMarquee.setOnClickListener {
                    AnnouncementJumpManage.jump(requireActivity(), data.jumpType)
                }
            } else {
                binding.tvMarquee.setOnClickListener(null)
            }
        }

        // If the user already has a custom scene, the create entry is swapped for the scene panel
        // and the scene's roles are fetched. Otherwise the create entry shows.
        viewModel.multiSceneCreatePermissionResult.observe(this) {data->
            LogUtil.d("multiSceneCreatePermissionResult", data.toString())
            if (data.created) {
                binding.createCustomScene.visibility = View.GONE
                binding.showCustomScene.visibility = View.VISIBLE
                // 已创建自定义场景时拉取其角色
                viewModel.multiSceneMyCustom()
            } else {
                binding.createCustomScene.visibility = View.VISIBLE
                binding.showCustomScene.visibility = View.GONE
            }
        }

        viewModel.multiSceneMyCustomResult.observe(this) { data ->
            LogUtil.d("multiSceneMyCustomResult",
                "observer fire, fragment=${this.hashCode()}, vm=${viewModel.hashCode()}, " +
                "adapter=${squareSceneRoleAdapter?.hashCode()}, adapterAttached=${squareSceneRoleAdapter === binding.sceneRoleRecyclerView.adapter}, " +
                "characterList=${data.characterList}")

            // A null characterList clears the role row instead of leaving the previous roles. The
            // room and scene ids saved here are what the start-chat button later uses.
            squareSceneRoleAdapter?.setData(data.characterList ?: emptyList())
            squareSceneRoleAdapter?.notifyDataSetChanged()
            customRoomId = data.roomId
            customSceneId = data.sceneId
        }

        viewModel.intimacyListResult.observe(this) { data ->
            LogUtil.d("intimacyListResult", data.toString())
            // Replaces the snapshot used for future dialogs and pushes the new list into a dialog
            // that is already open. Nothing happens if no dialog is open.
            aIDetailsDatas = data
            // 推给当前打开的 dialog 刷新
            currentSelectRoleDialog?.onRoleListUpdated(aIDetailsDatas)
        }

    }

    override fun initData() {
        super.initData()
        // Missing arguments fall back to TAB_POPULARITY.
        tabPosition = arguments?.getInt(ARG_TAB, 0) ?: 0

        // All three list adapters are created on every tab so their click listeners in initClick
        // can be attached. Only the one picked below is attached to the grid.
        squareRoleAdapter = SquareRoleAdapter(mContext)
        squareSceneAdapter = SquareSceneAdapter(mContext)
        squarePlotAdapter = SquarePlotAdapter(mContext)
        binding.recyclerView.run {
            layoutManager = GridLayoutManager(mContext, 2, RecyclerView.VERTICAL, false)
            adapter = when(tabPosition) {
                TAB_POPULARITY -> squareRoleAdapter
                TAB_MULTI_SCENE -> squareSceneAdapter
                TAB_PLOT_STORY -> squarePlotAdapter
                else -> squareRoleAdapter
            }
        }

        rightLabelAdapter = SquareRightLabelTreeAdapter(mContext)
        binding.rightLabelRecyclerView.run {
            layoutManager = LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false)
            adapter = rightLabelAdapter
        }

        squareSceneRoleAdapter = SquareSceneRoleAdapter(mContext)
        binding.sceneRoleRecyclerView.run {
            layoutManager = LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false)
            adapter = squareSceneRoleAdapter
        }

        // 0 dp converts to 0 px at any density. 8 dp at a density of 2.0 becomes 16 px. Both
        // values go to SpacesItemDecoration for the role row.
        val spacing = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            0f,
            mContext.resources.displayMetrics
        ).toInt()

        val height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            8f,
            mContext.resources.displayMetrics
        ).toInt()

        binding.sceneRoleRecyclerView.addItemDecoration(SpacesItemDecoration(spacing, height))

        // Banners are requested only on the popularity tab, and the custom scene panel and the
        // marquee are each limited to their own tab.
        if (tabPosition == TAB_POPULARITY) {
            viewModel.bannerList("popularity")
        }
        binding.customScene.visibility = if (tabPosition == TAB_MULTI_SCENE) View.VISIBLE else View.GONE

        binding.tvMarquee.visibility = if (tabPosition == TAB_PLOT_STORY) View.VISIBLE else View.GONE
        // A TextView scrolls its marquee only while selected or focused, so it is selected here.
        binding.tvMarquee.isSelected = true

        if (tabPosition == TAB_PLOT_STORY) {
            viewModel.storyAnnouncement()
        }

        binding.sceneTip.visibility = View.GONE
        binding.createScene.text = "重新创建"

        // Tags are requested for this tab's type string. The list itself is not requested here and
        // first loads from onResume.
        viewModel.plazaTagOptionsTree(tabType())
        // 预拉取角色列表供 dialog 使用
        viewModel.intimacyList("", null)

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

        FontManager.applyFont(binding.createCustomSceneTip)
        FontManager.applyFont(binding.sceneTip)
    }

    override fun initClick() {
        super.initClick()

        // Opens the tag tree dialog seeded with the current parent and checked children. Without
        // tree data it only shows a toast.
        binding.pull.setOnClickListener {
            val tree = tagTree?.getParents()
            if (!tree.isNullOrEmpty()) {
                SquareTagTreeBottomDialog(
                    requireContext(),
                    tree,
                    selectedParentId,
                    selectedChildIds
                ).apply {
                    setOnClearClick {
                        // Clearing resets to no parent and no ids, which also moves the strip
                        // highlight to -1, and then reloads page 1 unfiltered.
                        applyTagSelection(0, emptyList())
                        requestTabList()
                    }
                    // A confirm without a parent or with no checked children is ignored, so the
                    // dialog cannot set an empty filter under a selected parent.
                    setOnConfirmClick { parentItem, checkedIds ->
                        if (parentItem != null && checkedIds.isNotEmpty()) {
                            // 激活该一级标签，并把选中的二级一起带给 adapter 高亮
                            applyTagSelection(parentItem.id, checkedIds, checkedIds)
                            requestTabList()
                        }
                    }
                    show()
                }
            } else {
                ToastUtil.showMessage("暂无标签数据")
            }
        }

        squareRoleAdapter?.setOnItemClickListener(object : SquareRoleAdapter.OnItemClickListener {
            // Records an ad click stat for the character. Chat opens only from the callback passed
            // to V5UnlockManager.unlock, so the navigation depends on that manager invoking it.
            override fun onItemClick(view: View?, position: Int, dataBean: PlazaPopularityData) {
                currentAiId = dataBean.aiId.toString()
                viewModel.contentAiAdClickStatAdd(dataBean.aiId.toString(), "featured")
                V5UnlockManager.unlock(
                    requireActivity(),
                    V5UnlockPoint.AI_V5_CHAT_WITH_CHARACTER,
                    dataBean.aiId,
                    dataBean.aiId.toString(),
                    AdTrigger.AI_ALL_FIRST_UNLOCK.value,
                ) {
                    requireActivity().startActivity(Intent(requireActivity(), MainChatActivity::class.java).putExtra("aiAdConfigId", dataBean.aiId.toString()))
                }


            }

            // currentPosition must be set before haremCheckJoin, because the asynchronous result
            // observers use it to find the character again.
            override fun addHarem(view: View?, position: Int, dataBean: PlazaPopularityData) {
                currentPosition = position
                if (!dataBean.joinedHarem) {
                    viewModel.haremCheckJoin(dataBean.aiId.toString())
                } else {
                    ToastUtil.showMessage("已在后宫中")
                    HaremGameListActivity.start(requireContext(), dataBean.aiId, dataBean.aiName, dataBean.avatar)
                }
            }

            // Uses the same unlock point as a chat, then opens the role center with
            // extra_tab_position 3.
            override fun friend(view: View?, position: Int, dataBean: PlazaPopularityData) {
                V5UnlockManager.unlock(
                    requireActivity(),
                    V5UnlockPoint.AI_V5_CHAT_WITH_CHARACTER,
                    dataBean.aiId,
                    dataBean.aiId.toString(),
                    AdTrigger.AI_ALL_FIRST_UNLOCK.value
                ) {
                    requireActivity().startActivity(Intent(requireActivity(), RoleCenterActivity::class.java).putExtra("aiAdConfigId", dataBean.aiId.toString()).putExtra("extra_tab_position", 3))
                }
            }
        })

        squareSceneAdapter?.setOnItemClickListener(object : SquareSceneAdapter.OnItemClickListener {
            // The last character of sceneType picks the dialog mode: "2" gives mode 0 and "3"
            // gives mode 1. Any other or null type creates no dialog, so the listener and show
            // calls below are skipped.
            override fun onItemClick(view: View?, position: Int, dataBean: MultiSceneData) {
                var dialog: SelectRoleDialog? = null
                if (dataBean.sceneType?.takeLast(1) == "2") {
                    // The completion callback reloads the role list. The new list reaches this
                    // dialog through the intimacyList observer, because the dialog is stored in
                    // currentSelectRoleDialog below.
                    dialog = SelectRoleDialog(requireActivity(), dataBean, aIDetailsDatas, 0) {
                        // 刷新角色列表
                        viewModel.intimacyList("", null)
                    }
                } else if (dataBean.sceneType?.takeLast(1) == "3") {
                    dialog = SelectRoleDialog(requireActivity(), dataBean, aIDetailsDatas, 1) {
                        // 刷新角色列表
                        viewModel.intimacyList("", null)
                    }
                }
                dialog?.setTipListener(object : SelectRoleDialog.TipListener {
                    // Closing the role dialog triggers an interstitial ad request, passing the
                    // current VIP state to AdShowManager.
                    override fun close() {
                        AdShowManager.showIntersAd(
                            requireActivity(),
                            object : IntersAdStateDelegate(
                                adsViewModel,
                                AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value,
                                false,
                                0,
                                null,
                                true
                            ) {},
                            isVip = App.isVIP()
                        )
                    }

                    // Entry is gated by the multi-scene unlock point. A positive scene id is sent
                    // as its string, while 0 or less sends a null resource id.
                    override fun sure(dataBean: MultiSceneData) {
                        V5UnlockManager.unlock(
                            requireActivity(),
                            V5UnlockPoint.AI_V5_MULTI_SCENE_ENTER,
                            resourceId = dataBean.id.takeIf { dataBean.id!! > 0 }?.toString(),
                            adTrigger = AdTrigger.AI_MAIN_CHAT_LOVE_RECORD_UNLOCK.value
                        ) {
                            // The same last-character rule as the dialog choice: "2" opens the
                            // two-person chat and "3" opens the three-person chat, each carrying
                            // the scene data as an extra.
                            if (dataBean.sceneType?.takeLast(1) == "2") {
                                requireActivity().startActivity(
                                    Intent(requireActivity(), TwoChatActivity::class.java)
                                        .putExtra("SceneData", dataBean)
                                )
                            } else if (dataBean.sceneType?.takeLast(1) == "3") {
                                requireActivity().startActivity(
                                    Intent(requireActivity(), ThereChatActivity::class.java)
                                        .putExtra("SceneData", dataBean)
                                )
                            }
                        }
                    }

                    override fun role(dataBean: AIDetailsData?, position: Int) {
                    }

                    override fun lookAds(dataBean: AIDetailsData?, position: Int) {
                        // VIP users skip the reward ad and the dialog's own lookAds runs at once.
                        if (App.isVIP()) {
                            dialog?.lookAds(dataBean, position)
                            return
                        }
                        // Each reward ad request gets a freshly generated ad group id. The result
                        // callback hands control back to the dialog's lookAds with the same role
                        // and position.
                        val adGroupId = AdIdGenerator.generateIdForAdGroupId()
                        AdShowManager.showRewardAd(
                            requireActivity(),
                            object : RewardAdStateDelegate(
                                adsViewModel,
                                AdTrigger.AI_SCENE_PEOPLE_UNLOCK.value,
                                adGroupId,
                                false,
                                0,
                                (activity as BaseActivity<*, *>).loadingDialog,
                                { success ->
                                    dialog?.lookAds(dataBean, position)
                                },
                            ) {},
                            isVip = false
                        )
                    }

                    // The dialog supplies its container for a bottom native ad, and display goes
                    // through AdShowManager with the current VIP state.
                    override fun showNativeAdView(nativeAdView: FrameLayout?) {
                        AdShowManager.showNativeAd(
                            requireActivity(),
                            nativeAdView!!,
                            object : NativeAdStateDelegate(
                                viewModel = adsViewModel,
                                triggerPoint = AdTrigger.AI_TIP_DIALOG_BOTTOM.value,
                            ) {},
                            isVip = App.isVIP()
                        )
                    }
                })
                dialog?.let { selectDialog ->
                    selectDialog.setOnDismissListener {
                        // Cleared only if this dialog is still the tracked one, so dismissing an
                        // older dialog cannot drop the reference to a newer one.
                        if (currentSelectRoleDialog == selectDialog) currentSelectRoleDialog = null
                    }
                    currentSelectRoleDialog = selectDialog
                    selectDialog.show()
                }
            }

        })

        squarePlotAdapter?.setOnItemClickListener(object : SquarePlotAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int, dataBean: StoryListData) {
                // A non-zero roomId means a plot chat already exists and is resumed. Otherwise the
                // story id opens the creation flow.
                if (dataBean.roomId != 0) {
                    requireActivity().startActivity(Intent(requireActivity(), PlotChatActivity::class.java).putExtra("roomId", dataBean.roomId.toString()))
                } else {
                    requireActivity().startActivity(Intent(requireActivity(), CreatePlotChatActivity::class.java).putExtra("storyId", dataBean.storyId.toString()))
                }
            }
        })

        rightLabelAdapter?.setOnItemClickListener(object : SquareRightLabelTreeAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int, dataBean: PlazaTagParentData) {
                page = 1
                // 取消选中传空，用同一套应用逻辑统一重置
                if (dataBean.id == selectedParentId) {
                    applyTagSelection(0, emptyList())
                } else {
                    applyTagSelection(dataBean.id, dataBean.children.map { it.id })
                }
                requestTabList()
            }
        })

        // Pull-to-refresh reloads from page 1. The refresh indicator is finished right after the
        // request is sent, not when data arrives.
        binding.refreshLayout.setOnRefreshListener {
            page = 1
            requestTabList()
            binding.refreshLayout.finishRefresh()
        }

        binding.refreshLayout.setOnLoadMoreListener {
            // The next page is requested. On the story tab the page number is not sent, so the
            // whole list reloads.
            page++
            requestTabList()
            binding.refreshLayout.finishLoadMore()
        }

        // This entry records a behaviour event before opening scene creation. The "重新创建" button
        // below opens the same screen without the event.
        binding.createCustomScene.setOnClickListener {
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
            requireActivity().startActivity(Intent(requireActivity(), CreateSceneActivity::class.java))
        }

        binding.createScene.setOnClickListener {
            requireActivity().startActivity(Intent(requireActivity(), CreateSceneActivity::class.java))
        }

        binding.sceneStartChat.setOnClickListener {
            // Opens the group chat for the user's custom scene, using the room id saved by
            // multiSceneMyCustomResult, which is 0 if that result has not arrived.
            requireActivity().startActivity(Intent(requireActivity(), GroupChatActivity::class.java).putExtra("roomId", customRoomId.toString()))
        }

    }

    /** 更新激活的一级标签/已选二级id，并刷新右侧 label 高亮 */
    private fun applyTagSelection(parentId: Int, childIds: List<Int>, explicitChildIds: List<Int> = emptyList()) {
        // Any selection change restarts paging so the next request replaces the list rather than
        // appending to it.
        page = 1
        selectedParentId = parentId
        currentTagIds = childIds
        selectedChildIds = explicitChildIds
        // Parent 0 means "no selection" and is never reported as a tag click.
        if (parentId != 0) {
            // 上报标签点击
            viewModel.tagReportClick(parentId.toString())
        }
        // Maps the parent id to its index in the strip. For parents with ids [5, 9], id 9 gives 1.
        // An id that matches none, usually 0, gives -1, as does a missing tree.
        val position = tagTree?.getParents()?.indexOfFirst { it.id == parentId } ?: -1
        rightLabelAdapter?.setSelectedPosition(position)
        rightLabelAdapter?.notifyDataSetChanged()
    }

    /** 根据当前 tab 与激活标签ids 拉列表（支持多选） */
    private fun requestTabList() {
        // An empty id list is sent as null, so an empty filter and no filter give the same query.
        val ids = currentTagIds.ifEmpty { null }
        when (tabPosition) {
            TAB_POPULARITY -> viewModel.plazaPopularityByTagIds(ids, page, size)
            TAB_MULTI_SCENE -> viewModel.multiSceneListByTagIds(ids, page, size)
            // The story request takes only tag ids, and page and size are not passed.
            TAB_PLOT_STORY -> viewModel.storyListByTagIds(ids)
        }
    }

    /**
     * Tab type string used by the tag tree query. Any index other than 1 or 2 maps to
     * "popularity", matching the adapter fallback in initData.
     */
    private fun tabType(): String = when (tabPosition) {
        TAB_MULTI_SCENE -> "multi_scene"
        TAB_PLOT_STORY -> "story"
        else -> "popularity"
    }

    /**
     * banner 点击跳转：按 jumpType / jumpUrl 处理
     *  - 外链 http(s)：用 ACTION_VIEW 打开 jumpUrl
     *  - 其它：走 AnnouncementJumpManage
     */
    private fun onBannerClick(item: BannerConfigData) {
        // A null or empty jumpUrl makes the banner do nothing.
        val url = item.jumpUrl
        if (url.isNullOrEmpty()) return

        // Only an "external" banner whose URL contains "http" opens through ACTION_VIEW. An error
        // from startActivity, such as no app to handle the intent, is caught and shown as a toast.
        if (item.jumpType == "external" && url.contains("http")) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Exception) {
                ToastUtil.showMessage("未安装浏览器或不支持该操作")
            }
        } else {
            // Every other banner passes its jumpUrl to AnnouncementJumpManage, while the marquee
            // passes its jumpType.
            AnnouncementJumpManage.jump(requireActivity(), url)
        }
    }

    private fun showAddHaremDialog(aiId: String) {
        // The aiId string is converted with toIntOrNull, so a non-numeric id is passed as null
        // while still being used as the resource id.
        V5UnlockManager.unlock(
            activity = requireActivity(),
            point = V5UnlockPoint.AI_V5_HAREM_ENTER_PALACE_UNLOCK,
            aiId = aiId.toIntOrNull(),
            resourceId = aiId,
            adTrigger = AdTrigger.AI_SQUARE_ADD_HAREM_UNLOCK.value
        ) {
            // The join uses the resource id returned by the unlock result when it is non-blank.
            // Otherwise it falls back to the character id, and the operation id from the result is
            // always sent.
            viewModel.haremJoin(aiId, it.operationId, it.resourceId?.takeIf { value -> value.isNotBlank() } ?: aiId)
        }
    }

    private fun showAddPalaceDialog() {
        // Palace expansion is not tied to a character, so aiId is null and the unlock point's own
        // code is the resource id. The unlock result's ids go to haremExpand, whose observer then
        // continues the join.
        V5UnlockManager.unlock(
            activity = requireActivity(),
            point = V5UnlockPoint.AI_V5_HAREM_EXPAND_UNLOCK,
            aiId = null,
            resourceId = V5UnlockPoint.AI_V5_HAREM_EXPAND_UNLOCK.code,
            adTrigger = AdTrigger.AI_ALL_ADD_PALACE_UNLOCK.value
        ) {
            viewModel.haremExpand(it.operationId, it.resourceId)
        }
    }

    override fun onResume() {
        super.onResume()
        // 页面恢复时刷新广场数据
        page = 1
        if (tabPosition == TAB_MULTI_SCENE) {
            viewModel.multiSceneMyCustom()
        }
        requestTabList()
        // 刷新自定义场景创建权限
        viewModel.multiSceneCreatePermission()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Only the create permission is refreshed when the fragment becomes visible again. The
        // list keeps its current data until the next resume or refresh.
        if (!hidden) {
            // 重新可见时只刷新创建权限
            viewModel.multiSceneCreatePermission()
        }
    }

}
