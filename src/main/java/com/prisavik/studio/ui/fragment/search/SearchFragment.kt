/*
 * Runs the search page inside SearchActivity. It has an idle view with history chips, suggested
 * keywords and a banner, and a results view with a two-column grid. The grid swaps between role,
 * multi-scene and story adapters according to the category. The activity drives it through
 * submitSearch and the edit-mode and show-idle callbacks registered here, and SearchViewModel
 * LiveData brings responses back through the observers. The shared fields page and emptyStateShown
 * decide whether a response replaces or appends to the grid, and whether load-more calls keyword
 * search or the popularity-list fallback. recommendCurrencyBean holds the role chosen for the
 * harem across the check, expand and join round trips. The listeners in initClick use the adapters
 * and refresh views that initData assigns.
 */
package com.prisavik.studio.ui.fragment.search

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.prisavik.studio.App
import com.prisavik.studio.R
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.common.base.BaseFragment
import com.prisavik.studio.common.utils.GradientTextUtil
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.common.utils.SearchHistoryManager
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.data.model.remote.square.MultiSceneData
import com.prisavik.studio.data.model.remote.square.PlazaPopularityData
import com.prisavik.studio.data.model.remote.square.StoryListData
import com.prisavik.studio.data.model.remote.system.BannerConfigData
import com.prisavik.studio.data.model.remote.unlock.V5UnlockPoint
import com.prisavik.studio.databinding.FragmentSearchBinding
import com.prisavik.studio.manage.AnnouncementJumpManage
import com.prisavik.studio.manage.PageEventTrack
import com.prisavik.studio.manage.TrackPage
import com.prisavik.studio.manage.V5UnlockManager
import com.prisavik.studio.ui.activity.SearchActivity
import com.prisavik.studio.ui.activity.chat.MainChatActivity
import com.prisavik.studio.ui.activity.chat.PlotChatActivity
import com.prisavik.studio.ui.activity.harem.HaremGameListActivity
import com.prisavik.studio.ui.activity.role.RoleCenterActivity
import com.prisavik.studio.ui.activity.square.CreatePlotChatActivity
import com.prisavik.studio.ui.adapter.square.SquarePlotAdapter
import com.prisavik.studio.ui.adapter.square.SquareRoleAdapter
import com.prisavik.studio.ui.adapter.square.SquareSceneAdapter
import com.prisavik.studio.ui.dialog.square.SelectRoleDialog
import com.prisavik.studio.viewmodel.ads.AdsViewModel
import com.prisavik.studio.viewmodel.search.SearchCategory
import com.prisavik.studio.viewmodel.search.SearchViewModel

import kotlin.jvm.internal.Ref

/**
 * The view binding and view model types are handed to BaseFragment through getViewBinding and
 * getViewModelClass.
 */
class SearchFragment : BaseFragment<FragmentSearchBinding, SearchViewModel>() {

    private val TAG = "SearchFragment"
    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?) =
        FragmentSearchBinding.inflate(inflater, container, false)

    override fun getViewModelClass() = SearchViewModel::class.java

    private lateinit var squareRoleAdapter: SquareRoleAdapter
    private lateinit var squareSceneAdapter: SquareSceneAdapter
    private lateinit var squarePlotAdapter: SquarePlotAdapter

    /**
     * Latest intimacy role list. It is handed to each new SelectRoleDialog and pushed to a dialog
     * that is already open whenever it refreshes.
     */
    private var aIDetailsDatas: List<AIDetailsData> = mutableListOf()

    /** 当前操作加入后宫的角色数据 */
    private var recommendCurrencyBean: PlazaPopularityData? = null
    /**
     * -1 means no role is selected. addHarem sets it, and the idle reset puts it back to -1.
     */
    private var recommendCurrentPosition = -1

    /**
     * One-based page of the list now shown. Observers replace the grid on page 1 and append to it
     * on any higher page.
     */
    private var page: Int = 1
    private lateinit var classicsFooter: ClassicsFooter
    private lateinit var refreshLayout: SmartRefreshLayout
    /**
     * The SelectRoleDialog currently showing, kept so that intimacy updates reach it. Its dismiss
     * listener clears it only while it is still this exact instance.
     */
    private var currentSelectRoleDialog: SelectRoleDialog? = null

    /** 无结果态：展示人气榜时置 true，供加载更多走人气榜接口 */
    private var emptyStateShown = false

    /**
     * Resolved on first access to the instance exposed by App.
     */
    internal val adsViewModel: AdsViewModel by lazy {
        App.adsViewModel
    }

    /** 初始化视图 */
    override fun initData() {
        super.initData()
        val llResults = binding.llResults
        // Two spans per row. The role adapter is attached first, and searchQueryResult or
        // plazaPopularityResult swap adapters on page 1.
        llResults.findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = GridLayoutManager(mContext, 2, RecyclerView.VERTICAL, false)

            squareRoleAdapter = SquareRoleAdapter(mContext)
            squareSceneAdapter = SquareSceneAdapter(mContext)
            squarePlotAdapter = SquarePlotAdapter(mContext)
            adapter = squareRoleAdapter
        }

        // The refresh layout and footer sit inside the results container. The footer's
        // no-more-data flag decides whether load-more can fire again.
        refreshLayout = llResults.findViewById<SmartRefreshLayout>(R.id.refresh_layout)
        classicsFooter = llResults.findViewById<ClassicsFooter>(R.id.classicsFooter)
        // 历史区编辑态 ↔ SearchActivity
        val activity = requireActivity() as? SearchActivity
        // SearchActivity reports every edit-mode toggle here, so the history pills and header
        // actions follow it without the chips being rebuilt.
        activity?.setOnEditModeChanged { editMode ->
            applyEditModeToPills(editMode)
        }
        val activityIdle = requireActivity() as? SearchActivity
        // Returns to the idle view and resets paging, the footer, the empty-state flag and the
        // role grid. The next search then starts from page 1 with load-more enabled and no
        // leftover cards.
        activityIdle?.setOnRequestShowIdle {
            binding.llIdle.visibility = View.VISIBLE
            binding.llResults.visibility = View.GONE
            binding.tvNoResults.visibility = View.GONE
            emptyStateShown = false
            page = 1
            classicsFooter.setNoMoreData(false)
            squareRoleAdapter.setData(mutableListOf())
            squareRoleAdapter.notifyDataSetChanged()
            // 清掉遗留的选中角色状态
            recommendCurrencyBean = null
            recommendCurrentPosition = -1
        }

        // Fills the history chips before any network data arrives.
        loadHistoryIntoLayout()

        // Fires the suggestion, "search" banner and intimacy requests. Each result comes back
        // through its observer in initObserver.
        viewModel.fetchSuggest()
        // 搜索页 Banner
        viewModel.bannerList("search")

        // 获取亲密角色列表
        viewModel.intimacyList("", null)
        // Paints the finish button's text with a two-colour gradient.
        GradientTextUtil.applyGradient(binding.tvFinish, "#A246FA", "#F047D7")
    }

    /** Banner 点击跳转 */
    private fun onBannerClick(banner: BannerConfigData) {
        // Empty or null URLs do nothing. External links that contain "http" go to a browser
        // through ACTION_VIEW, and a failure to start one shows a toast. Every other jump is
        // handed to AnnouncementJumpManage.
        val url = banner.jumpUrl
        if (url.isNullOrEmpty()) return
        // contains("http") also matches "https" links.
        if (banner.jumpType == "external" && url.contains("http")) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Exception) {
                ToastUtil.showMessage("未安装浏览器或不支持该操作")
            }
            return
        }
        AnnouncementJumpManage.jump(requireActivity(), url)
    }

    override fun initObserver() {
        super.initObserver()

        // === 亲密角色列表 ===
        viewModel.intimacyListResult.observe(viewLifecycleOwner) { list ->
            LogUtil.d("intimacyListResult", list.toString())
            // Replaces the cache wholesale, and no merging is done.
            aIDetailsDatas = list
            // 若弹窗已打开，把最新数据推送给它
            currentSelectRoleDialog?.onRoleListUpdated(aIDetailsDatas)
        }

        // 猜你想搜：过滤空白关键词后作为标签展示
        viewModel.suggestResult.observe(viewLifecycleOwner) { result ->
            val labels: List<String> = result?.items
                ?.mapNotNull { it.keyword?.takeIf { k -> k.isNotBlank() } }
                ?.toList().orEmpty()
            // Null items give an empty label list, and blank keywords are dropped. A label's index
            // can therefore differ from its item index, so the label click handler repeats the
            // same filter to map a position back to its keyword.
            binding.lvGuess.setLabels(labels)
        }

        // Banner：有数据才显示
        viewModel.bannerListResult.observe(viewLifecycleOwner) { list ->
            if (list.isNotEmpty()) {
                // The click listener is set again on every non-empty emission.
                binding.bannerView.visibility = View.VISIBLE
                binding.bannerView.setData(list)
                binding.bannerView.setOnBannerClickListener { banner -> onBannerClick(banner) }
            } else {
                binding.bannerView.visibility = View.GONE
            }
        }

        // The category is read from the activity when the response arrives, not when the request
        // was sent. When the activity is not a SearchActivity, POPULARITY is used.
        viewModel.searchQueryResult.observe(viewLifecycleOwner) { result ->
            val recyclerView =
                binding.llResults.findViewById<RecyclerView>(R.id.recycler_view) ?: return@observe
            val currentSortType =
                (requireActivity() as? SearchActivity)?.getCurrentCategory() ?: SearchCategory.POPULARITY
            // 当前分类对应的结果列表
            val results = when (currentSortType) {
                SearchCategory.POPULARITY -> result.characters
                SearchCategory.MULTI_SCENE -> result.multiScenes
                SearchCategory.PLOT_STORY -> result.stories
            }

            // A response counts as a hit only if hasResult is true and the list for the current
            // category is non-empty. For example, hasResult with an empty stories list under
            // PLOT_STORY takes the empty branch.
            if (result.hasResult && !results.isNullOrEmpty()) {
                binding.llIdle.visibility = View.GONE
                binding.llResults.visibility = View.VISIBLE
                binding.tvNoResults.visibility = View.GONE
                emptyStateShown = false
                // On page 1 the category's adapter is attached and its data replaced. On later
                // pages data is appended to an adapter that page 1 is expected to have attached
                // already.
                when (currentSortType) {
                    SearchCategory.POPULARITY -> {
                        if (page > 1) {
                            squareRoleAdapter.addData(result.characters)
                        } else {
                            recyclerView.adapter = squareRoleAdapter
                            squareRoleAdapter.setData(result.characters)
                        }
                        squareRoleAdapter.notifyDataSetChanged()
                    }

                    SearchCategory.MULTI_SCENE -> {
                        if (page > 1) {
                            squareSceneAdapter.addData(result.multiScenes)
                        } else {
                            recyclerView.adapter = squareSceneAdapter
                            squareSceneAdapter.setData(result.multiScenes)
                        }
                        squareSceneAdapter.notifyDataSetChanged()
                    }

                    SearchCategory.PLOT_STORY -> {
                        if (page > 1) {
                            squarePlotAdapter.addData(result.stories)
                        } else {
                            recyclerView.adapter = squarePlotAdapter
                            squarePlotAdapter.setData(result.stories)
                        }
                        squarePlotAdapter.notifyDataSetChanged()
                    }
                }
                // 只对"关键词搜索接口"的结果数做上限判断；兜底人气榜单独在 plazaPopularityResult 处理
                if (results.size < 20) {
                    classicsFooter.setNoMoreData(true)
                }
            } else {
                // 关键词搜索走空：分页 >1 标记没有更多；首屏再拉人气榜兜底
                if (page > 1) {
                    classicsFooter.setNoMoreData(true)
                } else {
                    // An empty first page shows the no-results text and clears the grid back to
                    // the role adapter. It then asks for popularity page 1 as a fallback and
                    // records an empty-search behaviour event.
                    binding.llIdle.visibility = View.GONE
                    binding.llResults.visibility = View.VISIBLE
                    binding.tvNoResults.visibility = View.VISIBLE
                    // Must be set before the popularity response arrives, because that observer
                    // drops results while this flag is false.
                    emptyStateShown = true
                    recyclerView.adapter = squareRoleAdapter
                    squareRoleAdapter.setData(mutableListOf())
                    squareRoleAdapter.notifyDataSetChanged()
                    viewModel.plazaPopularity(1)

                    viewModel.behaviorAdd(
                        BehaviorTrigger.AI_SEARCH_EMPTY_SHOW.value,
                        "other",
                        "other",
                        "搜索页",
                        "搜索暂无结果",
                        "",
                        "",
                        "搜索页",
                        ""
                    )
                }
            }
        }

        // 空结果兜底：人气榜数据（仅在处于空结果态时刷新 RecyclerView）
        viewModel.plazaPopularityResult.observe(viewLifecycleOwner) { list ->
            if (!emptyStateShown) return@observe
            // Ignores popularity data unless the empty state is showing. A response that lands
            // after a successful search or an idle reset therefore leaves the grid alone.
            val recyclerView = binding.llResults.findViewById<RecyclerView>(R.id.recycler_view)
            // Pages above 1 come from load-more in the empty state and are appended, while page 1
            // replaces the cleared grid.
            if (page > 1) {
                squareRoleAdapter.addData(list)
            } else {
                recyclerView?.adapter = squareRoleAdapter
                squareRoleAdapter.setData(list)
            }
            squareRoleAdapter.notifyDataSetChanged()
            // Uses the same rule that fewer than 20 items means the last page, applied to the
            // fallback list.
            if (list.size < 20) {
                classicsFooter.setNoMoreData(true)
            }
        }

        // === 后宫操作 ===
        viewModel.haremJoinResult.observe(viewLifecycleOwner) {
            // After a join succeeds, opens the harem list for the remembered role. When no role is
            // remembered, only the toast shows.
            ToastUtil.showMessage("加入后宫成功")
            recommendCurrencyBean?.let { selectBean ->
                HaremGameListActivity.start(
                    requireContext(), selectBean.aiId,
                    selectBean.aiName, selectBean.avatar
                )
            }
        }
        viewModel.haremCheckJoinResult.observe(viewLifecycleOwner) {
            // Result of haremCheckJoin. If the role has already joined, the harem list opens. If
            // the palace is full, the expand unlock runs first and haremExpandResult continues to
            // the join. Otherwise the join unlock runs directly.
            if (it.alreadyJoined) {
                // 已在后宫，直接进入后宫
                ToastUtil.showMessage("已在后宫中")
                recommendCurrencyBean?.let { selectBean ->
                    HaremGameListActivity.start(
                        requireContext(),
                        selectBean.aiId, selectBean.aiName, selectBean.avatar
                    )
                }
                return@observe
            }
            if (it.needExpand) {
                // 宫殿已满，先扩容
                showAddPalaceDialog()
            } else {
                // 未加入且有空位，解锁后加入
                val bean = recommendCurrencyBean ?: return@observe
                showAddHaremDialog("${bean.aiId}")

            }
        }
        // After expanding, continues to the join unlock for the same remembered role. It stops if
        // that role has been cleared.
        viewModel.haremExpandResult.observe(viewLifecycleOwner) {
            ToastUtil.showMessage("宫殿增加成功")
            val bean = recommendCurrencyBean ?: return@observe
            showAddHaremDialog("${bean.aiId}")
        }
    }

    /** 初始化点击事件 */
    override fun initClick() {
        super.initClick()
        // Rebuilds the same filtered keyword list as the suggestion observer, so the clicked
        // position points at the keyword that was displayed. An index out of range becomes empty
        // and is ignored.
        binding.lvGuess.setOnLabelClickListener { _, _, position ->
            val selectedText = viewModel.suggestResult.value?.items
                ?.mapNotNull { it.keyword?.takeIf { k -> k.isNotBlank() } }
                ?.getOrNull(position).orEmpty()
            if (selectedText.isNotEmpty()) {
                (requireActivity() as? SearchActivity)?.requestSearch(selectedText)
            }
        }
        // Only asks the activity to enter edit mode. The UI changes come back through the
        // setOnEditModeChanged callback.
        binding.ivHistoryTrash.setOnClickListener {
            val activity = requireActivity() as? SearchActivity
            activity?.setEditMode(true)
        }

        // Logs the refresh click, then fetches a new batch of suggestions.
        binding.ivRefreshTrash.setOnClickListener {
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_SEARCH_REFRESH_GUESS.value,
                "other",
                "userClick",
                "搜索页",
                "刷新猜你想搜",
                "",
                "",
                "搜索页",
                ""
            )
            viewModel.fetchSuggest()
        }
        binding.tvDeleteAll.setOnClickListener {
            // Clears storage, leaves edit mode and rebuilds the chips. With nothing stored, the
            // rebuild shows the empty-history state.
            SearchHistoryManager.clear(mContext)
            val activity = requireActivity() as? SearchActivity
            activity?.setEditMode(false)
            loadHistoryIntoLayout()

            //搜索历史删除全部点击
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_SEARCH_HISTORY_DELETE_ALL.value,
                "other",
                "userClick",
                "搜索页",
                "删除全部历史",
                "",
                "",
                "搜索页",
                ""
            )
        }

        // Leaves edit mode through the activity, which calls back into applyEditModeToPills.
        binding.tvFinish.setOnClickListener {
            val activity = requireActivity() as? SearchActivity
            activity?.setEditMode(false)
        }

        //搜索结果-人气榜卡片点击
        squareRoleAdapter.setOnItemClickListener(object : SquareRoleAdapter.OnItemClickListener {
            // Logs the card click and an ad click stat tagged "featured", then runs the chat
            // unlock. The block given to unlock opens MainChatActivity with the aiId as the
            // "aiAdConfigId" extra.
            override fun onItemClick(view: View?, position: Int, dataBean: PlazaPopularityData) {
                //搜索结果-人气榜卡片点击
                viewModel.behaviorAdd(
                    BehaviorTrigger.AI_SEARCH_QUERY_RESULT_CHARACTER_CLICK.value,
                    "other",
                    "userClick",
                    "搜索页",
                    "搜索结果-人气榜卡片点击",
                    "点击卡片主体-${dataBean.aiId}-${dataBean.aiName}",
                    "",
                    "搜索页",
                    ""
                )
                // 记录 AI 广告点击统计
                viewModel.contentAiAdClickStatAdd(dataBean.aiId.toString(), "featured")
                V5UnlockManager.unlock(
                    requireActivity(),
                    V5UnlockPoint.AI_V5_CHAT_WITH_CHARACTER,
                    aiId = dataBean.aiId,
                    resourceId = dataBean.aiId.toString(),
                    adTrigger = AdTrigger.AI_ALL_FIRST_UNLOCK.value
                ) {
                    val context = requireActivity()
                    val intent = Intent(context, MainChatActivity::class.java)
                    intent.putExtra("aiAdConfigId", dataBean.aiId.toString())
                    context.startActivity(intent)
                }
            }


            // Remembers the role and position for the harem observers. A role not yet joined goes
            // to the server check, and one already joined opens its harem list straight away.
            override fun addHarem(view: View?, position: Int, dataBean: PlazaPopularityData) {
                //搜索结果-人气榜卡片点击
                viewModel.behaviorAdd(
                    BehaviorTrigger.AI_SEARCH_QUERY_RESULT_CHARACTER_CLICK.value,
                    "other",
                    "userClick",
                    "搜索页",
                    "搜索结果-人气榜卡片点击",
                    "点击加入后宫-${dataBean.aiId}-${dataBean.aiName}",
                    "",
                    "搜索页",
                    ""
                )
                // Has to be stored before haremCheckJoin is called, because every harem observer
                // reads the role from this field.
                recommendCurrencyBean = dataBean
                recommendCurrentPosition = position
                if (!dataBean.joinedHarem) {
                    // 检查加入后宫状态
                    viewModel.haremCheckJoin("${dataBean.aiId}")
                } else {
                    ToastUtil.showMessage("已在后宫中")
                    HaremGameListActivity.start(
                        requireContext(),
                        dataBean.aiId,
                        dataBean.aiName,
                        dataBean.avatar
                    )
                }
            }

            // Goes through the same chat unlock as the card body. Its block opens
            // RoleCenterActivity at tab position 3 for that aiId.
            override fun friend(view: View?, position: Int, dataBean: PlazaPopularityData) {
                viewModel.behaviorAdd(
                    BehaviorTrigger.AI_SEARCH_QUERY_RESULT_CHARACTER_CLICK.value,
                    "other",
                    "userClick",
                    "搜索页",
                    "搜索结果-人气榜卡片点击",
                    "点击朋友圈-${dataBean.aiId}-${dataBean.aiName}",
                    "",
                    "搜索页",
                    ""
                )
                V5UnlockManager.unlock(
                    requireActivity(),
                    V5UnlockPoint.AI_V5_CHAT_WITH_CHARACTER,
                    aiId = dataBean.aiId,
                    resourceId = dataBean.aiId.toString(),
                    adTrigger = AdTrigger.AI_ALL_FIRST_UNLOCK.value
                ) {
                    val context = requireActivity()
                    val intent = Intent(context, RoleCenterActivity::class.java)
                    intent.putExtra("aiAdConfigId", dataBean.aiId.toString())
                    intent.putExtra("extra_tab_position", 3)
                    context.startActivity(intent)
                }
            }

        })

        //搜索结果-多人场景卡片点击
        squareSceneAdapter.setOnItemClickListener(object : SquareSceneAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int, dataBean: MultiSceneData) {
                // Logs the full scene data, including the last character of sceneType, which
                // chooses the dialog mode below.
                LogUtil.d(
                    TAG,
                    "搜索结果-多人场景点击 id=${dataBean.id} sceneName=${dataBean.sceneName} sceneType=${dataBean.sceneType} takeLast=${dataBean.sceneType?.takeLast(1)} chats=${dataBean.chats?.size ?: 0} 全量=$dataBean"
                )
                //搜索结果-多人场景卡片点击
                viewModel.behaviorAdd(
                    BehaviorTrigger.AI_SEARCH_QUERY_RESULT_MULTI_SCENE_CLICK.value,
                    "other",
                    "userClick",
                    "搜索页",
                    "搜索结果-多人场景卡片点击",
                    "点击场景-${dataBean.id}-${dataBean.sceneName}",
                    "",
                    "搜索页",
                    ""
                )
                // The last character of sceneType picks the mode: "2" opens SelectRoleDialog with
                // mode 0, and "3" with mode 1. For example, a sceneType ending in "2" gives mode
                // 0, and one ending in anything else, or null, opens no dialog. Each dialog's
                // callback asks for the intimacy list again.
                var selectRoleDialog: SelectRoleDialog? = null
                if (dataBean.sceneType?.takeLast(1) == "2") {
                    selectRoleDialog = SelectRoleDialog(
                        requireActivity(),
                        dataBean,
                        aIDetailsDatas,
                        0
                    ) {
                        // 弹窗回调：刷新 intimacyList 同步角色列表
                        viewModel.intimacyList("", null)
                    }
                } else if (dataBean.sceneType?.takeLast(1) ?: "" == "3") {
                    selectRoleDialog = SelectRoleDialog(
                        requireActivity(),
                        dataBean,
                        aIDetailsDatas,
                        1
                    ) {
                        // 弹窗回调：刷新 intimacyList 同步角色列表
                        viewModel.intimacyList("", null)
                    }
                }
                // SearchTipListener reads the dialog through a Ref, so it reaches the instance built above.
                selectRoleDialog?.setTipListener(SearchTipListener(this@SearchFragment, Ref.ObjectRef<SelectRoleDialog>().apply { element = selectRoleDialog }))
                val dialog = selectRoleDialog
                if (dialog != null) {
                    // Tracks the open dialog so that intimacy updates reach it. The identity check
                    // on dismiss stops an older dialog from clearing a newer one.
                    currentSelectRoleDialog = dialog
                    dialog.setOnDismissListener {
                        if (currentSelectRoleDialog === dialog) {
                            currentSelectRoleDialog = null
                        }
                    }
                    dialog.show()
                }
            }

        })

        //搜索结果-剧情故事卡片点击
        squarePlotAdapter.setOnItemClickListener(object : SquarePlotAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int, dataBean: StoryListData) {
                //搜索结果-剧情故事卡片点击
                viewModel.behaviorAdd(
                    BehaviorTrigger.AI_SEARCH_QUERY_RESULT_STORY_CLICK.value,
                    "other",
                    "userClick",
                    "搜索页",
                    "搜索结果-剧情故事卡片点击",
                    "点击剧情-${dataBean.storyId}-${dataBean.storyName}",
                    "",
                    "搜索页",
                    ""
                )
                // A non-zero roomId reopens the existing plot chat. A roomId of 0 starts the
                // create flow from the storyId.
                if (dataBean.roomId != 0) {
                    val context = requireActivity()
                    val intent = Intent(context, PlotChatActivity::class.java)
                    intent.putExtra("roomId", dataBean.roomId.toString())
                    context.startActivity(intent)
                } else {
                    val context = requireActivity()
                    val intent = Intent(context, CreatePlotChatActivity::class.java)
                    intent.putExtra("storyId", dataBean.storyId.toString())
                    context.startActivity(intent)
                }
            }

        })

        // Pull-to-refresh resets to page 1, re-enables load-more and reruns the search with the
        // activity's trimmed text, category and stored GENDER value, which defaults to 0. Blank
        // text sends no request. The spinner is finished at once rather than when data returns.
        refreshLayout.setOnRefreshListener {
            page = 1
            classicsFooter.setNoMoreData(false)
            val activity = requireActivity() as? SearchActivity
            val currentText = activity?.getSearchText()?.trim().orEmpty()
            if (currentText.isNotEmpty()) {
                viewModel.search(
                    currentText,
                    activity?.getCurrentCategory() ?: SearchCategory.POPULARITY,
                    page, SpUtil.getInt(mContext, "GENDER", 0)
                )
            }
            refreshLayout.finishRefresh()
        }
        // page is incremented before the request goes out. Popularity data is loaded when the
        // empty state is showing or the text is blank, and keyword search otherwise. For example,
        // in the empty state on page 1, load-more calls plazaPopularity(2), and the observer
        // appends the result.
        refreshLayout.setOnLoadMoreListener {
            val activity = requireActivity() as? SearchActivity
            val currentText = activity?.getSearchText()?.trim().orEmpty()
            page++
            if (emptyStateShown || currentText.isEmpty()) {
                viewModel.plazaPopularity(page)
            } else {
                viewModel.search(
                    currentText,
                    activity?.getCurrentCategory() ?: SearchCategory.POPULARITY,
                    page, SpUtil.getInt(mContext, "GENDER", 0)
                )
            }
            // The footer is finished at once, and the observers handle the response whenever it
            // arrives.
            refreshLayout.finishLoadMore()
        }
    }

    /** 执行搜索并更新历史 */
    fun submitSearch(rawKeyword: String) {
        // Blank or whitespace-only input is ignored. Otherwise paging resets, the keyword is saved
        // to history, edit mode ends, and the input box, search mark, tracking event and page-1
        // search follow in that order.
        val keyword = rawKeyword.trim()
        if (keyword.isEmpty()) return
        page = 1
        classicsFooter.setNoMoreData(false)
        SearchHistoryManager.addKeyword(mContext, keyword)
        loadHistoryIntoLayout()
        val activity = requireActivity() as? SearchActivity
        if (activity?.isEditMode() == true) activity.setEditMode(false)

        // 同步输入框文字与实际搜索关键词
        if (activity?.getSearchText() != keyword) {
            // The input box is written only when its text differs, for example when the keyword
            // came from a chip with spaces trimmed.
            activity?.setSearchText(keyword)
        }

        // 搜索提交埋点：keyword + is_unlocked
        activity?.markSearched()
        val currentType = activity?.getCurrentCategory() ?: SearchCategory.POPULARITY
        PageEventTrack.track(
            TrackPage.SEARCH,
            BehaviorTrigger.PAGE_EVENT_SEARCH_SUBMIT,
            behaviorType = "userClick",
            extra = "keyword=$keyword;is_unlocked=${App.isVIP()}"
        )
        // Always asks for page 1, matching the page reset above.
        viewModel.search(keyword, currentType, 1, SpUtil.getInt(mContext, "GENDER", 0))
    }

    // ======================== 搜索历史 FlowLayout ========================

    private fun loadHistoryIntoLayout() {
        // Rebuilds the chips from stored history each time. An empty history also forces edit mode
        // off and hides both the trash icon and the edit actions.
        binding.flHistory.removeAllViews()
        val history = SearchHistoryManager.getHistory(mContext)
        if (history.isEmpty()) {
            binding.tvHistoryEmpty.visibility = View.VISIBLE
            val activity = requireActivity() as? SearchActivity
            activity?.setEditMode(false)
            binding.ivHistoryTrash.visibility = View.GONE
            binding.llHistoryEditActions.visibility = View.GONE
            applyHistoryEmptyTip(false)
            return
        }
        binding.tvHistoryEmpty.visibility = View.GONE
        applyHistoryEmptyTip(true)
        // Edit mode is read once, so every new chip starts with its delete icon in the matching
        // state.
        val editMode = (requireActivity() as? SearchActivity)?.isEditMode() == true
        for (keyword in history) {
            addHistoryChip(keyword, editMode)
        }
        applyHeaderActionVisibility(editMode)
    }
    private fun applyHistoryEmptyTip(hasHistory: Boolean) {
        // Visible only when there is no history.
        binding.tvHistory.visibility = if (hasHistory) View.GONE else View.VISIBLE
    }

    private fun applyHeaderActionVisibility(editMode: Boolean) {

        // Both header actions hide when history is empty, whatever editMode says. Otherwise
        // exactly one shows: the trash icon outside edit mode, the edit actions inside it.
        if (SearchHistoryManager.getHistory(mContext).isEmpty()) {
            binding.ivHistoryTrash.visibility = View.GONE
            binding.llHistoryEditActions.visibility = View.GONE
            return
        }

        binding.ivHistoryTrash.visibility = if (editMode) View.GONE else View.VISIBLE
        binding.llHistoryEditActions.visibility = if (editMode) View.VISIBLE else View.GONE
    }

    /**
     * Toggles the delete icons on the existing chips without rebuilding them. Any child that is
     * not a LinearLayout is skipped.
     */
    private fun applyEditModeToPills(editMode: Boolean) {
        if (SearchHistoryManager.getHistory(mContext).isEmpty()) {
            binding.tvHistoryEmpty.visibility = View.VISIBLE
            binding.ivHistoryTrash.visibility = View.GONE
            binding.llHistoryEditActions.visibility = View.GONE
            applyHistoryEmptyTip(false)
            return
        }
        binding.tvHistoryEmpty.visibility = View.GONE
        applyHistoryEmptyTip(true)
        applyHeaderActionVisibility(editMode)
        for (i in 0 until binding.flHistory.childCount) {
            val pill = binding.flHistory.getChildAt(i) as? LinearLayout ?: continue
            val del = pill.findViewById<View>(R.id.ivHistoryDelete)
            del?.visibility = if (editMode) View.VISIBLE else View.GONE
        }
    }

    private fun addHistoryChip(keyword: String, editMode: Boolean) {
        // Inflated against flHistory for its layout params but not attached, and added at the end.
        val chip = LayoutInflater.from(mContext)
            .inflate(R.layout.item_search_history, binding.flHistory, false) as LinearLayout
        chip.findViewById<TextView>(R.id.tvKeyword).text = keyword
        val deleteBtn = chip.findViewById<View>(R.id.ivHistoryDelete)
        deleteBtn.visibility = if (editMode) View.VISIBLE else View.GONE
        deleteBtn.setOnClickListener { onHistorySingleDelete(keyword) }
        // In edit mode, tapping a chip deletes it just like its delete icon does. Outside edit
        // mode, the tap asks the activity to search that keyword.
        chip.setOnClickListener {
            val activity = requireActivity() as? SearchActivity
            if (activity?.isEditMode() == true) {
                onHistorySingleDelete(keyword)
            } else {
                (requireActivity() as? SearchActivity)?.requestSearch(keyword)
            }
        }
        binding.flHistory.addView(chip)
    }

    private fun onHistorySingleDelete(keyword: String) {
        // Removes the keyword and rebuilds. Removing the last one brings back the empty state and
        // leaves edit mode.
        SearchHistoryManager.removeKeyword(mContext, keyword)
        loadHistoryIntoLayout()
        //搜索历史删除单条点击
        viewModel.behaviorAdd(
            BehaviorTrigger.AI_SEARCH_HISTORY_DELETE_ALL.value,
            "other",
            "userClick",
            "搜索页",
            "删除单条历史-$keyword",
            "",
            "",
            "搜索页",
            ""
        )
    }

    /**
     * Runs the enter-palace unlock for the role. The unlock aiId is null when targetNo is not numeric.
     * The unlock block calls haremJoin with the grant's operationId and its resourceId, falling
     * back to targetNo when resourceId is blank. Success comes back through haremJoinResult.
     */
    private fun showAddHaremDialog(targetNo: String) {
        V5UnlockManager.unlock(
            requireActivity(),
            V5UnlockPoint.AI_V5_HAREM_ENTER_PALACE_UNLOCK,
            aiId = targetNo.toIntOrNull(),
            resourceId = targetNo,
            adTrigger = AdTrigger.AI_ALL_ADD_HAREM_UNLOCK.value
        ) { grant ->
            viewModel.haremJoin(
                targetNo,
                grant.operationId,
                grant.resourceId.ifBlank { targetNo }
            )
        }
    }
    /**
     * Runs the palace-expand unlock with no aiId, using the unlock point's own code as
     * resourceId. The grant is then passed to haremExpand, whose result arrives in
     * haremExpandResult.
     */
    private fun showAddPalaceDialog() {
        V5UnlockManager.unlock(
            requireActivity(),
            V5UnlockPoint.AI_V5_HAREM_EXPAND_UNLOCK,
            aiId = null,
            resourceId = V5UnlockPoint.AI_V5_HAREM_EXPAND_UNLOCK.code,
            adTrigger = AdTrigger.AI_ALL_ADD_PALACE_UNLOCK.value
        ) { grant ->
            viewModel.haremExpand(grant.operationId, grant.resourceId)
        }
    }
}
