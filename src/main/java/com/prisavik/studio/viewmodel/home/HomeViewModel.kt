/*
 * Serves the home page's featured list and rankings, the harem join steps, card click counting and
 * ad-based intimacy boosts. Each method runs one repository call through launchRequest and stores
 * the returned data in its matching LiveData. Only contentAiAdClickStatAdd passes a failure
 * callback; the other methods write nothing to their LiveData when a request fails. The class is
 * open and homeRepository is protected, so subclasses reuse the same repository instance.
 */
package com.prisavik.studio.viewmodel.home

import androidx.lifecycle.MutableLiveData
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.data.model.remote.chat.HaremCheckJoinData
import com.prisavik.studio.data.model.remote.chat.IntimacyBoostData
import com.prisavik.studio.data.model.remote.user.RecordsPageData
import com.prisavik.studio.data.model.remote.user.RoleListPageData
import com.prisavik.studio.data.repository.BehaviorRepository
import com.prisavik.studio.data.repository.ChatRepository
import com.prisavik.studio.data.repository.ContentRepository
import com.prisavik.studio.data.repository.HomeRepository

/**
 * 首页精选与排行榜 ViewModel；加入后宫三步（检查、扩建、加入）与点击统计也供广场、搜索页使用，
 * 看广告加亲密度供角色中心使用
 */
open class HomeViewModel : BaseViewModel() {

    /**
     * Repositories are created lazily on first use. Only homeRepository is visible to subclasses.
     */
    protected val homeRepository by lazy { HomeRepository() }
    private val behaviorRepository by lazy { BehaviorRepository() }
    private val chatRepository by lazy { ChatRepository() }
    private val contentRepository by lazy { ContentRepository() }

    val recommendAllResult = MutableLiveData<RoleListPageData>()
    val contentAiAdConfigPageResult = MutableLiveData<RecordsPageData>()
    val intimacyBoostByAdResult = MutableLiveData<IntimacyBoostData>()
    val haremCheckJoinResult = MutableLiveData<HaremCheckJoinData>()
    val haremExpandResult = MutableLiveData<Boolean>()
    val haremJoinResult = MutableLiveData<Boolean>()

    /** 精选角色分页；gender 0 不限 */
    fun recommendAll(pageNo: Int, pageSize: Int, gender: Int) {
        launchRequest({
            // pageNo, pageSize and gender go to the repository unchanged. Each reply replaces the
            // previous page in recommendAllResult rather than appending to it.
            recommendAllResult.value = homeRepository.recommendAll(pageNo, pageSize, gender)
        })
    }

    /** 排行榜分页；category 空为总榜 */
    fun contentAiAdConfigPage(pageNo: Int, pageSize: Int, gender: Int, category: String) {
        launchRequest({
            // gender and category are non-null here, unlike in IntimacyRankingViewModel, so the
            // overall ranking is requested with an empty category rather than null.
            contentAiAdConfigPageResult.value = contentRepository.contentAiAdConfigPage(pageNo, pageSize, gender, category)
        })
    }

    /** 看完激励广告提升亲密度；adGroupId 为这次广告的组 id */
    fun intimacyBoostByAd(aiId: String, adGroupId: String) {
        // The boost result for each call replaces the previous one, whichever role it was for.
        launchRequest({ intimacyBoostByAdResult.value = chatRepository.intimacyBoostByAd(aiId, adGroupId) })
    }

    /** 卡片点击统计，type 为入口（featured、popularity...），失败不打扰用户 */
    fun contentAiAdClickStatAdd(aiAdConfigId: String, type: String) {
        // The repository's return value is discarded, and the empty failure lambda drops the error
        // message. Neither outcome changes any LiveData in this class.
        launchRequest({ behaviorRepository.contentAiAdClickStatAdd(aiAdConfigId, type) }, {})
    }

    fun haremCheckJoin(aiId: String) {
        launchRequest({
            // The check result is only posted on success. A failed check leaves
            // haremCheckJoinResult as it was, so the page receives no answer for that aiId.
            haremCheckJoinResult.value = chatRepository.haremCheckJoin(aiId)
        })
    }

    /** 扩建宫殿；operationId / resourceId 来自扩建解锁 */
    fun haremExpand(operationId: String, resourceId: String) {
        launchRequest({
            // The expansion result is a Boolean taken straight from the repository, with no
            // failure branch.
            haremExpandResult.value = chatRepository.haremExpand(operationId, resourceId)
        })
    }

    /** 加入后宫；operationId / resourceId 来自入宫解锁 */
    fun haremJoin(aiId: String, operationId: String, resourceId: String) {
        launchRequest({
            // aiId is already a String here, and it goes to the same chatRepository.haremJoin that
            // HaremViewModel reaches after converting an Int.
            haremJoinResult.value = chatRepository.haremJoin(aiId, operationId, resourceId)
        })
    }
}
