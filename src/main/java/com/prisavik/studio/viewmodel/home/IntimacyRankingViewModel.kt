/*
 * Loads the intimacy ranking page's data: role details, the user's rank, the selectable roles,
 * ranking pages, nickname edits and intimacy increases. Every method starts one repository call
 * through launchRequest and stores the returned value in its own LiveData. None passes a failure
 * callback, so a failed request leaves the last value in place.
 */
package com.prisavik.studio.viewmodel.home

import androidx.lifecycle.MutableLiveData
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.data.model.remote.chat.IntimacyAddData
import com.prisavik.studio.data.model.remote.ranking.RankingResultData
import com.prisavik.studio.data.model.remote.user.RecordsPageData
import com.prisavik.studio.data.model.remote.user.UserInfoDetailData
import com.prisavik.studio.data.repository.ChatRepository
import com.prisavik.studio.data.repository.ContentRepository
import com.prisavik.studio.data.repository.SceneRepository
import com.prisavik.studio.data.repository.UserRepository

/**
 * 亲密度排行 ViewModel：角色信息、我的排名与榜单、冲榜加亲密度、改称呼、换角色
 */
class IntimacyRankingViewModel : BaseViewModel() {

    /**
     * Each repository is built lazily the first time one of the methods needs it.
     */
    private val contentRepository by lazy { ContentRepository() }
    private val chatRepository by lazy { ChatRepository() }
    private val userRepository by lazy { UserRepository() }
    private val sceneRepository by lazy { SceneRepository() }

    val rankingResult = MutableLiveData<RankingResultData>()
    val intimacyListResult = MutableLiveData<MutableList<AIDetailsData>>()
    val getAiAdConfigResult = MutableLiveData<AIDetailsData>()
    val userInfoDetailResult = MutableLiveData<UserInfoDetailData>()
    val userInfoUpdateResult = MutableLiveData<Boolean>()
    val aiIntimacyAddResult = MutableLiveData<IntimacyAddData>()
    val contentAiAdConfigPageResult = MutableLiveData<RecordsPageData>()

    fun ranking(aiId: String, gender: Int?) {
        launchRequest({
            // gender is nullable and forwarded unchanged, so null reaches the repository as it is.
            rankingResult.value = contentRepository.ranking(aiId, gender)
        })
    }

    /** 可选的角色；celebrity 传空 */
    fun intimacyList(celebrity: String, gender: Int?) {
        launchRequest({
            // toMutableList builds a new list from the repository result. The page can therefore
            // add or remove entries without touching the list the repository returned.
            intimacyListResult.value = sceneRepository.intimacyList(celebrity, gender).toMutableList()
        })
    }

    fun getAiAdConfig(id: String) {
        launchRequest({
            // Each reply replaces the previous AIDetailsData, regardless of which id it was
            // requested for.
            getAiAdConfigResult.value = chatRepository.getAiAdConfig(id)
        })
    }

    fun userInfoDetail() {
        launchRequest({
            userInfoDetailResult.value = userRepository.userInfoDetail()
        })
    }

    /** 修改榜上称呼 */
    fun userInfoUpdate(nickname: String?) {
        launchRequest({
            // A null nickname is passed through as it is. The Boolean result comes straight from
            // the repository.
            userInfoUpdateResult.value = userRepository.userInfoUpdate(nickname)
        })
    }

    fun aiIntimacyAdd(aiId: String, type: String) {
        launchRequest({
            // type is forwarded untouched. The IntimacyAddData replaces any earlier result.
            aiIntimacyAddResult.value = chatRepository.aiIntimacyAdd(aiId, type)
        })
    }

    fun contentAiAdConfigPage(current: Int, size: Int, gender: Int?, category: String?) {
        launchRequest({
            // Both gender and category may be null here, unlike HomeViewModel's version of this
            // call.
            contentAiAdConfigPageResult.value = contentRepository.contentAiAdConfigPage(current, size, gender, category)
        })
    }
}
