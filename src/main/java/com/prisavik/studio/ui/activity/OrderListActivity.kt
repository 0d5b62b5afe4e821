/*
 * Shows the member's order records as a paged list with pull-to-refresh and load-more. loadOrders
 * requests page pageNum of pageSize items, and the isLoading flag keeps it to one request at a
 * time. The result observer clears that flag, replaces the rows on page 1 or appends them on later
 * pages, shows the empty view if needed and decides whether more pages remain. The error observer
 * undoes a load-more page step so the next attempt asks for the same page again.
 */
package com.prisavik.studio.ui.activity

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.TimeUtil
import com.prisavik.studio.data.model.remote.member.V5MemberOrderItemData
import com.prisavik.studio.databinding.ActivityOrderListBinding
import com.prisavik.studio.ui.adapter.OrderBean
import com.prisavik.studio.ui.adapter.OrderListAdapter
import com.prisavik.studio.viewmodel.OrderListViewModel

import java.util.Locale

/**
 * 订单记录
 */
class OrderListActivity : BaseActivity<ActivityOrderListBinding, OrderListViewModel>() {

    private val pageSize = 20
    /**
     * This is the page to request. A value of 1 means the adapter's rows are replaced rather than
     * appended.
     */
    private var pageNum = 1
    private var isLoading = false

    private var orderListAdapter: OrderListAdapter? = null

    override fun getViewBinding(): ActivityOrderListBinding {
        return ActivityOrderListBinding.inflate(layoutInflater)
    }

    override fun getViewModelClass(): Class<OrderListViewModel> {
        return OrderListViewModel::class.java
    }

    override fun initData() {
        super.initData()
        setupWindowInsetsForTopBar()
        initOrderList()
        initRefresh()
        loadOrders()
    }

    override fun initObserver() {
        super.initObserver()
        viewModel.memberOrderPageResult.observe(this) { pageResult ->
            isLoading = false
            binding.refreshLayout.finishRefresh()
            binding.refreshLayout.finishLoadMore()

            val orders = pageResult.records.map { it.toOrderBean() }
            if (pageNum == 1) {
                orderListAdapter?.setData(orders.toMutableList())
            } else {
                orderListAdapter?.addData(orders)
            }

            // The empty view appears only when the first page itself is empty; an empty later page
            // leaves the existing rows in place.
            val showEmpty = pageNum == 1 && orders.isEmpty()
            binding.emptyLayout.visibility = if (showEmpty) View.VISIBLE else View.GONE

            val hasMore = hasMore(
                current = pageResult.current,
                pages = pageResult.pages,
                total = pageResult.total,
                currentSize = orders.size
            )
            binding.classicsFooter.setNoMoreData(!hasMore)
        }

        viewModel.errorState.observe(this) {
            // This runs only if a request was in flight. If page 3 fails, pageNum goes back to 2,
            // so the next load-more asks for page 3 again.
            if (isLoading) {
                if (pageNum > 1) pageNum--
                isLoading = false
                binding.refreshLayout.finishRefresh()
                binding.refreshLayout.finishLoadMore()
            }
        }
    }

    override fun initClick() {
        super.initClick()
        binding.back.setOnClickListener {
            finish()
        }
    }

    private fun initOrderList() {
        orderListAdapter = OrderListAdapter()
        binding.recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        binding.recyclerView.adapter = orderListAdapter
    }

    private fun initRefresh() {
        binding.refreshLayout.setOnRefreshListener {
            // A refresh starts again at page 1 and turns the footer's no-more-data state back off,
            // since an earlier last page may have set it.
            pageNum = 1
            binding.classicsFooter.setNoMoreData(false)
            loadOrders()
        }
        binding.refreshLayout.setOnLoadMoreListener {
            // Load-more is ignored while a request is running, so pageNum is not advanced twice
            // for one page.
            if (isLoading) {
                binding.refreshLayout.finishLoadMore()
                return@setOnLoadMoreListener
            }
            pageNum++
            loadOrders()
        }
    }

    private fun loadOrders() {
        if (isLoading) {
            binding.refreshLayout.finishRefresh()
            binding.refreshLayout.finishLoadMore()
            return
        }
        isLoading = true
        viewModel.memberOrderPage(pageNum, pageSize)
    }

    /**
     * The server's page count is checked first, then the total, and last whether this page came
     * back full. For example, with pages 0 and total 45, pageNum 2 gives 40 < 45, so there is
     * more; pageNum 3 gives 60, so there is none.
     */
    private fun hasMore(current: Long, pages: Long, total: Long, currentSize: Int): Boolean {
        return when {
            pages > 0 -> current < pages
            total > 0 -> pageNum * pageSize.toLong() < total
            else -> currentSize >= pageSize
        }
    }

    private fun V5MemberOrderItemData.toOrderBean(): OrderBean {
        // Shows payTime, or orderTime when payTime is null or blank.
        val timeText = payTime?.takeIf { it.isNotBlank() } ?: orderTime
        return OrderBean(
            orderNo,
            packageName,
            orderNo,
            formatTime(timeText),
            String.format(Locale.CHINA, "%.2f", amount),
            statusName,
            comicRechargeUserId,
        )
    }

    private fun formatTime(raw: String?): String {
        if (raw.isNullOrBlank()) return ""
        // A null or blank time becomes an empty string, and if TimeUtil throws, the raw string is
        // shown instead.
        return runCatching { TimeUtil.formatToFullDateTime(raw) }.getOrElse { raw }
    }
}
