/*
 * Shows the user's coin flow records as a list that loads one page at a time, with pull-to-refresh
 * and load-more. initData builds the list, wires the refresh listeners and asks the view model for
 * the first page. The coinFlowPageResult observer turns the records into CurrencyDetailsBean rows
 * and either replaces or appends them, then shows or hides the empty layout, sets the footer's
 * no-more-data flag and ends both refresh animations. pageNum is shared by the listeners, the
 * observer and the failure handler, and it must always name the page that is being requested.
 */
package com.prisavik.studio.ui.activity

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.FontManager
import com.prisavik.studio.common.utils.TimeUtil
import com.prisavik.studio.data.model.remote.coin.CoinFlowRecordData
import com.prisavik.studio.databinding.ActivityCurrencyDetailsBinding
import com.prisavik.studio.ui.adapter.CurrencyDetailsAdapter
import com.prisavik.studio.ui.adapter.CurrencyDetailsBean
import com.prisavik.studio.viewmodel.CurrencyDetailsViewModel

/**
 * 钱币明细页面
 */
class CurrencyDetailsActivity : BaseActivity<ActivityCurrencyDetailsBinding, CurrencyDetailsViewModel>() {

    /**
     * Created in initDetailsList; the observer reaches it only through safe calls.
     */
    private var currencyDetailsAdapter: CurrencyDetailsAdapter? = null
    /**
     * This page number is 1-based and the observer reads it to choose between replacing and
     * appending rows, so it is changed before each request and rolled back on failure.
     */
    private var pageNum = 1
    /**
     * A page that returns fewer rows than this is taken as the last page.
     */
    private val pageSize = 20

    override fun getViewBinding() = ActivityCurrencyDetailsBinding.inflate(layoutInflater)

    override fun getViewModelClass() = CurrencyDetailsViewModel::class.java

    override fun initData() {
        super.initData()
        setupWindowInsetsForTopBar()
        // 为标题使用特殊字体
        FontManager.applyFont(binding.title, 2)
        // 初始化明细列表
        initDetailsList()
        initRefresh()
        loadDetails()
    }

    override fun initObserver() {
        super.initObserver()
        viewModel.coinFlowPageResult.observe(this) { result ->
            result ?: return@observe
            // Null records count as an empty page, so a null first page shows the empty layout.
            val records = result.records.orEmpty()
            val details = buildDetailsList(records)
            if (pageNum == 1) {
                currencyDetailsAdapter?.setData(details)
            } else {
                currencyDetailsAdapter?.addData(details)
            }
            // An empty later page leaves the rows already loaded on screen and keeps the empty
            // layout hidden.
            binding.emptyLayout.visibility = if (pageNum == 1 && details.isEmpty()) View.VISIBLE else View.GONE
            // For example, 20 rows leave load-more enabled and 7 rows end it. If the last page
            // holds exactly 20 rows, it takes one more empty request to end it.
            if (records.size < pageSize) {
                binding.classicsFooter.setNoMoreData(true)
            }
            // Both calls are made because this one observer answers refresh as well as load-more.
            binding.refreshLayout.finishRefresh()
            binding.refreshLayout.finishLoadMore()
        }
        viewModel.apiException.observe(this) { onRequestFailed() }
        viewModel.errorState.observe(this) { onRequestFailed() }
    }

    private fun initDetailsList() {
        currencyDetailsAdapter = CurrencyDetailsAdapter()
        binding.recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        binding.recyclerView.adapter = currencyDetailsAdapter
    }

    private fun initRefresh() {
        binding.refreshLayout.setOnRefreshListener {
            pageNum = 1
            // This clears the no-more-data flag that a short page set, so load-more works again
            // after a refresh.
            binding.classicsFooter.setNoMoreData(false)
            loadDetails()
        }
        binding.refreshLayout.setOnLoadMoreListener {
            // The page is incremented before the request, and onRequestFailed reverts it.
            pageNum++
            loadDetails()
        }
    }

    private fun loadDetails() {
        viewModel.coinFlowPage(pageNum, pageSize)
    }

    private fun onRequestFailed() {
        // Stepping back lets the next load-more retry the page that failed; page 1 is never
        // reduced.
        if (pageNum > 1) pageNum--
        binding.refreshLayout.finishRefresh()
        binding.refreshLayout.finishLoadMore()
    }

    private fun buildDetailsList(records: List<CoinFlowRecordData>): List<CurrencyDetailsBean> {
        val list = mutableListOf<CurrencyDetailsBean>()
        for (item in records) {
            // Records map one-to-one in order. The title uses sceneDesc, then bizTypeDesc, then an
            // empty string.
            list.add(
                CurrencyDetailsBean(
                    item.flowId.toString(),
                    item.sceneDesc ?: item.bizTypeDesc ?: "",
                    formatCreateTime(item.createTime),
                    item.changeAmount,
                    item.coinType.toString()
                )
            )
        }
        return list
    }

    /**
     * If the formatter throws any exception, the raw createTime is shown, or an empty string when
     * it is null.
     */
    private fun formatCreateTime(createTime: String?): String {
        return try {
            TimeUtil.formatToFullDateTime(createTime)
        } catch (e: Exception) {
            createTime ?: ""
        }
    }

    override fun initClick() {
        super.initClick()
        binding.back.setOnClickListener {
            finish()
        }
    }
}
