/*
 * Shows a paged two-column ranking grid and opens a chat screen for the tapped record. Every fetch
 * calls HomeViewModel.contentAiAdConfigPage with the shared pageNo, a pageSize of 10 and the
 * stored GENDER value (default 0). One observer on contentAiAdConfigPageResult reads pageNo when
 * the result arrives: page 1 replaces the adapter data and any later page is appended. The initial
 * load, pull-to-refresh, showing the fragment again and refresh() reset to page 1, while load-more
 * increments it. The initial show, taps and pull-to-refresh are also reported through behaviorAdd.
 */
package com.prisavik.studio.ui.fragment

import android.content.Intent
import android.view.LayoutInflater
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.prisavik.studio.App
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.common.base.BaseFragment
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.data.model.remote.unlock.V5UnlockPoint
import com.prisavik.studio.data.model.remote.user.RecordsData
import com.prisavik.studio.databinding.FragmentRankingBinding
import com.prisavik.studio.manage.V5UnlockManager
import com.prisavik.studio.ui.activity.ChatActivity
import com.prisavik.studio.ui.activity.MainActivity
import com.prisavik.studio.ui.adapter.RankingAdapter
import com.prisavik.studio.viewmodel.ads.AdsViewModel
import com.prisavik.studio.viewmodel.home.HomeViewModel

class RankingFragment : BaseFragment<FragmentRankingBinding, HomeViewModel>() {

    private var rankingAdapter: RankingAdapter? = null

    /**
     * Counts load-more gestures and is never reset, so the feedback dialog can fire only on the
     * fourth one.
     */
    private var showFeedback = 0

    private val TAG = "RankingFragment"

    // 当前页码
    private var pageNo = 1
    // 设置每页显示的数据量
    private val pageSize = 10

    private val adsViewModelDelegate = lazy { (App.adsViewModel) }
    
    private val adsViewModel: AdsViewModel by adsViewModelDelegate
    
    override fun getViewBinding(
        inflater: LayoutInflater,
        container: android.view.ViewGroup?
    ): FragmentRankingBinding {
        return FragmentRankingBinding.inflate(inflater, container, false)
    }

    override fun getViewModelClass(): Class<HomeViewModel> {
        return HomeViewModel::class.java
    }

    override fun initObserver() {
        super.initObserver()
        viewModel.contentAiAdConfigPageResult.observe(this){
            LogUtil.d(TAG,"contentAiAdConfigPageResult: $it")
             // The branch follows pageNo at delivery time, not the page that was requested; page 1
             // replaces the whole list and redraws every item.
             if (pageNo == 1) {
                 rankingAdapter?.setData(it.records)
                 rankingAdapter?.notifyDataSetChanged()
            }else {
                 // Captured before addData so the inserted range can be worked out after the
                 // append.
                 val oldSize = rankingAdapter?.getDataBean()?.size ?: 0
                 rankingAdapter?.addData(it.records)
                 // Stays 0 only when the adapter or its data list is null, and then the count
                 // passed below is also 0.
                 var i = 0
                 if (rankingAdapter?.getDataBean()?.size != null){
                     // The start of the inserted range is the size before the append. For example,
                     // after page 3 with 30 items it marks 20..29.
                     i = oldSize
                 }
                 rankingAdapter?.notifyItemRangeInserted(i, (rankingAdapter?.getDataBean()?.size ?: 0) - i)
             }

        }
    }

    override fun initData() {
        super.initData()
        rankingAdapter = RankingAdapter(mContext)
        val gridLayoutManager = GridLayoutManager(mContext, 2, RecyclerView.VERTICAL,false)
        binding.recyclerView.layoutManager = gridLayoutManager
        binding.recyclerView.adapter = rankingAdapter

        rankingAdapter?.setOnItemClickListener(object : RankingAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int, dataBean: RecordsData?) {
                // The click is recorded as an ad click stat and a behavior event before the unlock
                // flow starts. The chat screen opens only from the unlock callback, with the
                // record id as the aiAdConfigId extra.
                viewModel.contentAiAdClickStatAdd(dataBean?.id.toString(),"ranking")
                viewModel.behaviorAdd(BehaviorTrigger.AI_RANKING_ITEM_CLICK.value,"other","userClick","排行榜","排行榜点击","","","启动页","")
                V5UnlockManager.unlock(
                    requireActivity(),
                    V5UnlockPoint.AI_V5_CHAT_WITH_CHARACTER,
                    dataBean?.id,
                    dataBean?.id.toString(),
                    AdTrigger.AI_RANKING_FIRST_UNLOCK.value,
                ){
                    // context is null once the fragment is detached, and then no screen is opened.
                    context?.let { ctx ->
                        val intent = Intent(ctx, ChatActivity::class.java)
                        intent.putExtra("aiAdConfigId", dataBean?.id.toString())
                        ctx.startActivity(intent)
                    }
                }
            }

        })
        binding.refreshLayout.setOnRefreshListener {
            viewModel.behaviorAdd(BehaviorTrigger.AI_HOME_REFRESH.value,"other","userClick","排行榜","下拉刷新","","","启动页","")
            // Resetting to 1 before the request makes the observer replace the list rather than
            // append to it.
            pageNo = 1
            // 再次调用引擎接口，并传入当前页码和页面大小
            viewModel.contentAiAdConfigPage(pageNo, pageSize,SpUtil.getInt(
                mContext,
                "GENDER",
                0
            ),"")
            // Closes the refresh indicator as soon as the request is issued, without waiting for
            // the result.
            it.finishRefresh()
        }
        binding.refreshLayout.setOnLoadMoreListener {
            // Advanced before the request so the next page is asked for, and so the observer takes
            // the append branch.
            pageNo++
            showFeedback++
            viewModel.contentAiAdConfigPage(pageNo, pageSize,SpUtil.getInt(
                mContext,
                "GENDER",
                0
            ),"")
            it.finishLoadMore()
            // Equality means the dialog appears once, on the fourth load-more. The hosting context
            // must be a MainActivity for the cast to succeed.
            if (showFeedback == 4){
                (context as MainActivity).showFeedbackDialog()
            }
        }

        // 初始化时调用引擎获取数据，指定第一页的页码和页面大小
        viewModel.contentAiAdConfigPage(pageNo, pageSize, SpUtil.getInt(
            mContext,
            "GENDER",
            0
        ),"")
        viewModel.behaviorAdd(BehaviorTrigger.AI_RANKING_SHOW.value,"other","userInto","排行榜","排行榜展示","","","启动页","")
    }


    /**
     * Each time the fragment becomes visible again, the list reloads from page 1.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            refresh()
        }
    }

    /**
     * Unlike pull-to-refresh, this reload sends no behavior event and does not touch the refresh
     * indicator.
     */
    fun refresh() {
        pageNo = 1
        viewModel.contentAiAdConfigPage(pageNo, pageSize,SpUtil.getInt(
            mContext,
            "GENDER",
            0
        ),"")
    }
}
