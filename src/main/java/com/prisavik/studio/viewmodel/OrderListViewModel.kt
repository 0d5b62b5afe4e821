/*
 * Fetches one page of member orders from ContentRepository into memberOrderPageResult.
 */
package com.prisavik.studio.viewmodel

import androidx.lifecycle.MutableLiveData
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.data.model.remote.member.V5MemberOrderPageData
import com.prisavik.studio.data.repository.ContentRepository

/**
 * 订单记录分页
 */
class OrderListViewModel : BaseViewModel() {

    private val contentRepository by lazy { ContentRepository() }

    val memberOrderPageResult = MutableLiveData<V5MemberOrderPageData>()

    fun memberOrderPage(pageNum: Int, pageSize: Int) {
        // Each call replaces the previous page in the LiveData; pageNum and pageSize are passed on
        // unchanged.
        launchRequest({ memberOrderPageResult.value = contentRepository.memberOrderPage(pageNum, pageSize) })
    }
}
