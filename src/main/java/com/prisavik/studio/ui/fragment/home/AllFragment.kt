/*
 * Shows recommended characters in a two-column grid, loaded ten at a time from HomeViewModel, and
 * sends card taps to the chat, detail or harem screens, gating chat and harem joins behind
 * V5UnlockManager. Requests go out from initData, refresh() and the pull listeners, and every
 * response lands in the recommendAllResult observer, which replaces or appends adapter rows
 * depending on pageNo at that moment. The harem flow is a chain of calls: addHarem stores
 * currentPosition and calls haremCheckJoin; its observer opens the harem, expands the palace
 * first, or runs the join unlock, and later observers read the same currentPosition.
 * homeAllAdapter is lateinit and assigned in initData, so observers and initClick need it assigned
 * first.
 */
package com.prisavik.studio.ui.fragment.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.App
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.common.base.BaseFragment
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.data.model.remote.unlock.V5UnlockPoint
import com.prisavik.studio.data.model.remote.user.RoleListData
import com.prisavik.studio.databinding.FragmentHomeAllBinding
import com.prisavik.studio.manage.V5UnlockManager
import com.prisavik.studio.ui.activity.chat.MainChatActivity
import com.prisavik.studio.ui.activity.harem.HaremGameListActivity
import com.prisavik.studio.ui.activity.role.RoleCenterActivity
import com.prisavik.studio.ui.adapter.home.HomeAllAdapter
import com.prisavik.studio.viewmodel.ads.AdsViewModel
import com.prisavik.studio.viewmodel.home.HomeViewModel
import java.io.Serializable

class AllFragment : BaseFragment<FragmentHomeAllBinding, HomeViewModel>() {

    private val TAG = "AllFragment"

    private lateinit var homeAllAdapter: HomeAllAdapter

    /**
     * One-based page number. Pull-to-refresh and refresh() reset it to 1, and load-more increments
     * it; the result observer reads it to choose between replacing and appending.
     */
    private var pageNo = 1

    private val pageSize = 10
    /**
     * Index of the card whose harem button was last tapped, or -1 before any tap. The harem
     * observers read it after their asynchronous replies arrive.
     */
    private var currentPosition = -1
    private val adsViewModel: AdsViewModel by lazy {
        App.adsViewModel
    }

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentHomeAllBinding {
        return FragmentHomeAllBinding.inflate(inflater, container, false)
    }

    override fun getViewModelClass(): Class<HomeViewModel> {
        return HomeViewModel::class.java
    }

    override fun initObserver() {
        super.initObserver()
        // An empty records list changes nothing and sends no exposure event. Otherwise page 1
        // replaces the rows and scrolls to the top, while page 3, for example, appends its up to
        // ten rows after the existing ones.
        viewModel.recommendAllResult.observe(this) {
            LogUtil.d(TAG, "recommendAllResult: $it")
            if (it.records.isNotEmpty()) {
                if (pageNo == 1) {
                    homeAllAdapter.setData(it.records)
                    binding.recyclerView.scrollToPosition(0)
                } else {
                    homeAllAdapter.addData(it.records)
                }
                homeAllAdapter.notifyDataSetChanged()
                // 渲染完进行行为上报
                viewModel.behaviorAdd(
                    BehaviorTrigger.AI_HOME_EXPOSURE.value,
                    "other", //进入方式
                    "other",
                    "精选页",
                    "首页图片曝光",
                    "",
                    "",
                    "启动页",
                    ""
                )
            }
        }
        viewModel.haremJoinResult.observe(this) {
            ToastUtil.showMessage("加入后宫成功")
            // getOrNull means an out-of-range position, such as the initial -1, skips the flag
            // update and the navigation but still shows the toast.
            homeAllAdapter.dataBean.getOrNull(currentPosition)?.let {
                it.inHarem = true
                homeAllAdapter.notifyItemChanged(currentPosition)

                // A null aiId is passed to the harem screen as 0.
                HaremGameListActivity.start(requireContext(), it.aiId ?: 0, it.aiName, it.avatar)
            }
        }

        // Three outcomes: already joined only syncs the card and opens the harem; needExpand buys
        // palace space before any join; anything else goes straight to the join unlock.
        viewModel.haremCheckJoinResult.observe(this) {
            if (it.alreadyJoined) {
                ToastUtil.showMessage("已在后宫中")
                homeAllAdapter.dataBean.getOrNull(currentPosition)?.let { item ->
                    item.inHarem = true
                    homeAllAdapter.notifyItemChanged(currentPosition)
                    HaremGameListActivity.start(requireContext(), item.aiId ?: 0, item.aiName, item.avatar)
                }
                return@observe
            }

            if (it.needExpand) {
                showAddPalaceDialog()
            } else {
                // The dataBean aiId is turned into a String here, so a null id arrives as "null".
                showAddHaremDialog(homeAllAdapter.dataBean[currentPosition].aiId.toString())
            }
        }

        // After a successful expansion the join unlock starts at once for the same stored card,
        // which finishes the flow started by needExpand.
        viewModel.haremExpandResult.observe(this) {
            ToastUtil.showMessage("宫殿增加成功")
            showAddHaremDialog(homeAllAdapter.dataBean[currentPosition].aiId.toString())
        }
    }

    override fun initData() {
        super.initData()
        homeAllAdapter = HomeAllAdapter(mContext)
        // Two columns, vertical, not reversed: every pair of records fills one row.
        val layoutManager = GridLayoutManager(mContext, 2, RecyclerView.VERTICAL, false)
        binding.recyclerView.layoutManager = layoutManager
        binding.recyclerView.adapter = homeAllAdapter

        // Gender is read from SharedPreferences under "GENDER", defaulting to 0, and is read again
        // on every request rather than cached.
        viewModel.recommendAll(pageNo, pageSize, SpUtil.getInt(mContext, "GENDER", 0))
        // 进入精选页行为上报
        viewModel.behaviorAdd(
            BehaviorTrigger.AI_All_SHOW.value,
            "other", //进入方式
            "userInto",
            "精选页",
            BehaviorTrigger.AI_All_SHOW.desc,
            BehaviorTrigger.AI_All_SHOW.desc,
            "",
            "启动页",
            ""
        )
    }

    override fun initClick() {
        super.initClick()
        homeAllAdapter.setOnItemClickListener(object : HomeAllAdapter.OnItemClickListener {

            override fun onItemClick(view: View, position: Int, dataBean: RoleListData) {
                // 精选页面点击卡片触发弹窗曝光
                viewModel.behaviorAdd(
                    BehaviorTrigger.AI_ALL_CARD_EVENT.value,
                    "other",
                    "userClick",
                    "全部页",
                    BehaviorTrigger.AI_ALL_CARD_EVENT.desc,
                    BehaviorTrigger.AI_ALL_CARD_EVENT.desc,
                    "点击卡片主体-${dataBean.aiId}-${dataBean.aiName}",
                    "启动页",
                    ""
                )
                //点击了首页精选位
                viewModel.contentAiAdClickStatAdd(dataBean.aiId.toString(), "featured")

                // The chat screen is only opened from inside the unlock callback, which first
                // sends the unlock-success event. A null aiId reaches the chat screen as the extra
                // "null".
                V5UnlockManager.unlock(
                    activity = requireActivity(),
                    point = V5UnlockPoint.AI_V5_CHAT_WITH_CHARACTER,
                    aiId = dataBean.aiId,
                    resourceId = dataBean.aiId.toString(),
                    adTrigger = AdTrigger.AI_ALL_FIRST_UNLOCK.value,
                ) {
                    viewModel.behaviorAdd(
                        BehaviorTrigger.AI_RANK_ADS_DIALOG_UNLOCK.value,
                        "other",
                        "other",
                        "精选解锁弹窗",
                        "解锁成功",
                        "",
                        "",
                        "首页",
                        ""
                    )
                    requireActivity().startActivity<MainChatActivity>("aiAdConfigId" to dataBean.aiId.toString())
                }
            }

            // Opens the detail screen directly, with no unlock step, and passes the id as a String
            // extra.
            override fun goInfo(view: View, position: Int, dataBean: RoleListData) {
                viewModel.behaviorAdd(
                    BehaviorTrigger.AI_ALL_CARD_EVENT.value,
                    "other",
                    "userClick",
                    "全部页",
                    BehaviorTrigger.AI_ALL_CARD_EVENT.desc,
                    BehaviorTrigger.AI_ALL_CARD_EVENT.desc,
                    "点击头像进入详情页-${dataBean.aiId}-${dataBean.aiName}",
                    "启动页",
                    ""
                )
                requireActivity().startActivity<RoleCenterActivity>("aiAdConfigId" to dataBean.aiId.toString())
            }

            override fun addHarem(view: View, position: Int, dataBean: RoleListData) {
                viewModel.behaviorAdd(
                    BehaviorTrigger.AI_ALL_CARD_EVENT.value,
                    "other",
                    "userClick",
                    "全部页",
                    BehaviorTrigger.AI_ALL_CARD_EVENT.desc,
                    BehaviorTrigger.AI_ALL_CARD_EVENT.desc,
                    "点击加入后宫-${dataBean.aiId}-${dataBean.aiName}",
                    "启动页",
                    ""
                )
                // Stored before the asynchronous check, because the check's observer has no other
                // way to know which card it refers to.
                currentPosition = position
                // The local inHarem flag lets a card already marked joined skip the server check
                // entirely.
                if (!dataBean.inHarem) {
                    viewModel.haremCheckJoin(dataBean.aiId.toString())
                } else {
                    ToastUtil.showMessage("已在后宫中")
                    HaremGameListActivity.start(requireContext(), dataBean.aiId ?: 0, dataBean.aiName, dataBean.avatar)
                }
            }

            override fun friend(view: View, position: Int, dataBean: RoleListData) {
                viewModel.behaviorAdd(
                    BehaviorTrigger.AI_ALL_CARD_EVENT.value,
                    "other",
                    "userClick",
                    "全部页",
                    BehaviorTrigger.AI_ALL_CARD_EVENT.desc,
                    BehaviorTrigger.AI_ALL_CARD_EVENT.desc,
                    "点击朋友圈-${dataBean.aiId}-${dataBean.aiName}",
                    "启动页",
                    ""
                )
                // 根据 dataBean 进入详情页
                requireActivity().startActivity<RoleCenterActivity>("aiAdConfigId" to dataBean.aiId.toString(), "extra_tab_position" to 3)
            }
        }
        )
        // finishRefresh runs as soon as the request is sent, not when data arrives, so the spinner
        // stops before the list updates.
        binding.refreshLayout.setOnRefreshListener {
            pageNo = 1
            viewModel.recommendAll(pageNo, pageSize, SpUtil.getInt(mContext, "GENDER", 0))
            binding.refreshLayout.finishRefresh()
        }
        binding.refreshLayout.setOnLoadMoreListener {
            // The page advances before the request, so the observer sees the new number and
            // appends rather than replaces.
            pageNo++  // 增加页数
            viewModel.recommendAll(pageNo, pageSize, SpUtil.getInt(mContext, "GENDER", 0))
            // As with refresh, the load-more indicator is closed without waiting for the response.
            binding.refreshLayout.finishLoadMore()
        }
    }

    /**
     * Reloads page 1 for callers outside this fragment, like pull-to-refresh but without touching
     * the refresh layout.
     */
    fun refresh() {
        pageNo = 1
        viewModel.recommendAll(pageNo, pageSize, SpUtil.getInt(mContext, "GENDER", 0))
    }

    /**
     * aiId is the string form of a nullable Int, so a null id arrives as "null" and toIntOrNull
     * turns it into a null unlock aiId. A blank grant resourceId falls back to aiId.
     */
    private fun showAddHaremDialog(aiId: String) {
        // The haremJoin reply comes back through haremJoinResult, which marks the stored card as
        // joined and opens the harem game list.
        V5UnlockManager.unlock(
            activity = requireActivity(),
            point = V5UnlockPoint.AI_V5_HAREM_ENTER_PALACE_UNLOCK,
            aiId = aiId.toIntOrNull(),
            resourceId = aiId,
            adTrigger = AdTrigger.AI_ALL_ADD_HAREM_UNLOCK.value,
        ) { grant ->
            viewModel.haremJoin(
                aiId = aiId,
                operationId = grant.operationId,
                resourceId = grant.resourceId.ifBlank { aiId },
            )
        }
    }

    /**
     * Reached only when haremCheckJoin reports needExpand. A granted unlock calls haremExpand,
     * whose result observer then continues into showAddHaremDialog.
     */
    private fun showAddPalaceDialog() {
        // No character is involved in expanding, so the unlock aiId is null and the point's own code
        // serves as the resourceId.
        V5UnlockManager.unlock(
            activity = requireActivity(),
            point = V5UnlockPoint.AI_V5_HAREM_EXPAND_UNLOCK,
            aiId = null,
            resourceId = V5UnlockPoint.AI_V5_HAREM_EXPAND_UNLOCK.code,
            adTrigger = AdTrigger.AI_ALL_ADD_PALACE_UNLOCK.value,
        ) { grant ->
            viewModel.haremExpand(
                operationId = grant.operationId,
                resourceId = grant.resourceId,
            )
        }
    }

    // 按值的类型写入 extras 后启动目标页面
    private inline fun <reified T : Activity> Context.startActivity(vararg pairs: Pair<String, Any?>) {
        // The activity class comes from the reified type argument, so each call names its target
        // only as a type parameter.
        val intent = Intent(this, T::class.java)
        for ((key, value) in pairs) {
            // Branch order decides the overload: String, Int and the other primitives match before
            // Serializable, so "extra_tab_position" to 3 is put as an Int extra rather than a
            // Serializable one. A null value, or a type not listed, matches no branch and is left
            // out of the Intent.
            when (value) {
                is String -> intent.putExtra(key, value)
                is Int -> intent.putExtra(key, value)
                is Long -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
                is Float -> intent.putExtra(key, value)
                is Double -> intent.putExtra(key, value)
                is Bundle -> intent.putExtra(key, value)
                is Serializable -> intent.putExtra(key, value)
            }
        }
        // Started from the receiving Context, which every caller in this class provides via
        // requireActivity().
        startActivity(intent)
    }

}
