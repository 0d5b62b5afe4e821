/*
 * Creating a multi-character scene (CreateSceneActivity) and casting a plot story
 * (CreatePlotChatActivity): the characters to pick from, the scene creation and the story's
 * detail, role selection and entry. Failures of creation and selection also go to their own
 * error LiveData so the screens can close their loading dialog. The create tab (CreateFragment)
 * lists my own roles.
 */
package com.prisavik.studio.viewmodel.square

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.data.api.V5StoryRoleBinding
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.data.model.remote.square.MultiSceneCreateData
import com.prisavik.studio.data.model.remote.square.StoryDetailData
import com.prisavik.studio.data.model.remote.square.StoryEnterData
import com.prisavik.studio.data.model.remote.user.MyRoleListData
import com.prisavik.studio.data.repository.SceneChatRepository
import com.prisavik.studio.data.repository.SceneRepository
import com.prisavik.studio.data.repository.UserRepository

class CreateViewModel : BaseViewModel() {

    private val repository by lazy { SceneChatRepository() }
    private val sceneRepository by lazy { SceneRepository() }
    private val userRepository by lazy { UserRepository() }

    /**
     * Filled by intimacyList with a mutable copy of the repository list.
     */
    val intimacyListResult = MutableLiveData<MutableList<AIDetailsData>>()
    val multiSceneCreateResult = MutableLiveData<MultiSceneCreateData>()
    val multiSceneCreateError = MutableLiveData<String>()
    val storyDetailResult = MutableLiveData<StoryDetailData>()
    val storySelectRolesResult = MutableLiveData<Boolean>()
    val storySelectRolesError = MutableLiveData<String>()
    val storyEnterResult = MutableLiveData<StoryEnterData>()
    /**
     * This is private and exposed read-only through getMyRoleListResult, so only getMyRoleList
     * writes it. Its value may be null.
     */
    private val myRoleListResult = MutableLiveData<List<MyRoleListData>?>()

    fun getMyRoleListResult(): LiveData<List<MyRoleListData>?> = myRoleListResult

    /** 我创建的角色 */
    fun getMyRoleList() {
        launchRequest({ myRoleListResult.value = userRepository.myRoleList() })
    }

    /** 可选角色列表 */
    fun intimacyList(celebrity: String, gender: Int?) {
        launchRequest({ intimacyListResult.value = sceneRepository.intimacyList(celebrity, gender).toMutableList() })
    }

    /** 创建多人场景 */
    fun multiSceneCreate(sceneDescription: String, aiIds: List<Int>, operationId: String, resourceId: String) {
        launchRequest({
            // aiIds, operationId and resourceId pass to the repository unchanged.
            multiSceneCreateResult.value = repository.multiSceneCreate(sceneDescription, aiIds, operationId, resourceId)
        }, { multiSceneCreateError.value = it })
    }

    /**
     * storyDetail and storyEnter have no failure lambda, so nothing is posted here when they fail.
     */
    fun storyDetail(storyId: String) {
        launchRequest({ storyDetailResult.value = repository.storyDetail(storyId) })
    }

    /** 绑定剧情角色 */
    fun storySelectRoles(
        operationId: String,
        resourceId: String,
        storyId: Long,
        roleBindingList: List<V5StoryRoleBinding>,
        selectSource: String
    ) {
        // storyId is a Long here, while storyDetail and storyEnter take it as a String, so the
        // caller must convert between the two forms.
        launchRequest({
            storySelectRolesResult.value =
                repository.storySelectRoles(operationId, resourceId, storyId, roleBindingList, selectSource)
        }, { storySelectRolesError.value = it })
    }

    fun storyEnter(storyId: String) {
        launchRequest({ storyEnterResult.value = repository.storyEnter(storyId) })
    }
}
