/*
 * Fetches the square's lists, tag options, banners, announcement and creation permissions. Each
 * method runs one repository call through launchRequest and posts to its own LiveData. The
 * popularity, multi-scene and story lists each have two variants, one filtering by a list of tag
 * ids and one by a single tag id. Both variants of a list post to the same LiveData, so the screen
 * sees whichever answer arrived last. Popularity and multi-scene requests are both built from
 * PlazaPopularityRequest. tagReportClick uses homeRepository, which is inherited from
 * HomeViewModel.
 */
package com.prisavik.studio.viewmodel.square

import androidx.lifecycle.MutableLiveData
import com.prisavik.studio.data.api.PlazaPopularityRequest
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.data.model.remote.square.CustomCreatePermissionData
import com.prisavik.studio.data.model.remote.square.MultiSceneCreatePermissionData
import com.prisavik.studio.data.model.remote.square.MultiSceneListData
import com.prisavik.studio.data.model.remote.square.MultiSceneMyCustomData
import com.prisavik.studio.data.model.remote.square.PlazaPopularityData
import com.prisavik.studio.data.model.remote.square.PlazaTagOptionsData
import com.prisavik.studio.data.model.remote.square.PlazaTagOptionsTreeData
import com.prisavik.studio.data.model.remote.square.StoryAnnouncementData
import com.prisavik.studio.data.model.remote.square.StoryListData
import com.prisavik.studio.data.model.remote.system.BannerConfigData
import com.prisavik.studio.data.repository.SceneRepository
import com.prisavik.studio.data.repository.SquareRepository
import com.prisavik.studio.data.repository.SystemRepository
import com.prisavik.studio.viewmodel.home.HomeViewModel

/**
 * 广场 ViewModel：人气、多人场景、剧情三个列表及其标签，Banner，公告，自定义场景，自创角色解锁；
 * 加入后宫沿用 HomeViewModel
 */
class SquareViewModel : HomeViewModel() {

    private val squareRepository by lazy { SquareRepository() }
    private val systemRepository by lazy { SystemRepository() }
    private val sceneRepository by lazy { SceneRepository() }

    val plazaTagOptionsTreeResult = MutableLiveData<PlazaTagOptionsTreeData>()
    val plazaTagOptionsResult = MutableLiveData<List<PlazaTagOptionsData>>()
    /**
     * plazaPopularityByTagIds and plazaPopularity both write this LiveData.
     */
    val plazaPopularityResult = MutableLiveData<MutableList<PlazaPopularityData>>()
    val plazaGuessYouLikeResult = MutableLiveData<MutableList<PlazaPopularityData>>()
    /**
     * multiSceneListByTagIds and multiSceneList both write this LiveData.
     */
    val multiSceneListResult = MutableLiveData<MultiSceneListData>()
    val storyListResult = MutableLiveData<List<StoryListData>>()
    val bannerListResult = MutableLiveData<List<BannerConfigData>>()
    val storyAnnouncementResult = MutableLiveData<StoryAnnouncementData>()
    val multiSceneCreatePermissionResult = MutableLiveData<MultiSceneCreatePermissionData>()
    val multiSceneMyCustomResult = MutableLiveData<MultiSceneMyCustomData>()
    val intimacyListResult = MutableLiveData<MutableList<AIDetailsData>>()
    val customCreatePermissionResult = MutableLiveData<CustomCreatePermissionData>()
    val customRoleUnlockResult = MutableLiveData<Boolean>()

    /** tab：popularity / multi_scene / story */
    fun plazaTagOptionsTree(tab: String) {
        launchRequest({ plazaTagOptionsTreeResult.value = squareRepository.plazaTagOptionsTree(tab) })
    }

    fun plazaTagOptions(tab: String) {
        launchRequest({ plazaTagOptionsResult.value = squareRepository.plazaTagOptions(tab) })
    }

    /** 首页人气页：按选中的多个标签筛选，null 为不筛 */
    fun plazaPopularityByTagIds(tagIds: List<Int>?, pageNo: Int, pageSize: Int) {
        // tagIds is passed as a named argument, so tagId keeps the request's default. A null
        // tagIds is passed through as is.
        launchRequest({
            plazaPopularityResult.value =
                squareRepository.plazaPopularity(PlazaPopularityRequest(pageNo, pageSize, tagIds = tagIds)).toMutableList()
        })
    }

    /** 广场页：按单个标签筛选 */
    fun plazaPopularity(tagId: Int, pageNo: Int, pageSize: Int) {
        // Sets tagId instead of tagIds on the same request type. The result goes to the same
        // plazaPopularityResult as the multi-tag variant.
        launchRequest({
            plazaPopularityResult.value =
                squareRepository.plazaPopularity(PlazaPopularityRequest(pageNo, pageSize, tagId = tagId)).toMutableList()
        })
    }

    fun plazaGuessYouLike() {
        launchRequest({ plazaGuessYouLikeResult.value = squareRepository.plazaGuessYouLike().toMutableList() })
    }

    fun multiSceneListByTagIds(tagIds: List<Int>?, pageNo: Int, pageSize: Int) {
        launchRequest({
            // The multi-scene list reuses PlazaPopularityRequest for its paging and tag fields.
            multiSceneListResult.value = squareRepository.multiSceneList(PlazaPopularityRequest(pageNo, pageSize, tagIds = tagIds))
        })
    }

    fun multiSceneList(tagId: Int, pageNo: Int, pageSize: Int) {
        launchRequest({
            multiSceneListResult.value = squareRepository.multiSceneList(PlazaPopularityRequest(pageNo, pageSize, tagId = tagId))
        })
    }

    /**
     * tagIds is passed straight to the repository, null included.
     */
    fun storyListByTagIds(tagIds: List<Int>?) {
        launchRequest({ storyListResult.value = squareRepository.storyList(tagIds) })
    }

    /** 广场页剧情；tagId 0 为不筛 */
    fun storyList(tagId: Int) {
        // A positive tagId becomes a one-element list, so 7 becomes [7]. A tagId of 0 or below is
        // filtered out, and ifEmpty turns the empty list into null, the same null that
        // storyListByTagIds passes when no tag is picked.
        launchRequest({ storyListResult.value = squareRepository.storyList(listOf(tagId).filter { it > 0 }.ifEmpty { null }) })
    }

    fun bannerList(bannerPosition: String?) {
        launchRequest({ bannerListResult.value = systemRepository.bannerList(bannerPosition) })
    }

    fun storyAnnouncement() {
        launchRequest({ storyAnnouncementResult.value = squareRepository.storyAnnouncement() })
    }

    fun multiSceneCreatePermission() {
        launchRequest({ multiSceneCreatePermissionResult.value = squareRepository.multiSceneCreatePermission() })
    }

    fun multiSceneMyCustom() {
        launchRequest({ multiSceneMyCustomResult.value = squareRepository.multiSceneMyCustom() })
    }

    /** 选角弹窗用的角色列表 */
    fun intimacyList(celebrity: String, gender: Int?) {
        launchRequest({ intimacyListResult.value = sceneRepository.intimacyList(celebrity, gender).toMutableList() })
    }

    /** 标签点击上报，失败不打扰用户 */
    fun tagReportClick(tagId: String) {
        // The empty failure lambda drops any error, and nothing is posted on success either.
        launchRequest({ homeRepository.tagReportClick(tagId) }, {})
    }

    fun customCreatePermission() {
        launchRequest({ customCreatePermissionResult.value = squareRepository.customCreatePermission() })
    }

    /** groupId 为看完激励广告的广告组 id */
    fun customRoleUnlock(groupId: String) {
        // Posts the repository's Boolean answer for the unlock.
        launchRequest({ customRoleUnlockResult.value = squareRepository.customRoleUnlock(groupId) })
    }
}
