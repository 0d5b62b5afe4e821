/*
 * 场景列表：按类型分页拉取场景、拉取可选角色（亲密列表）、提交反馈。结果写入各自的 LiveData。
 */
package com.prisavik.studio.viewmodel

import androidx.lifecycle.MutableLiveData

import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.data.model.remote.scene.SceneListData
import com.prisavik.studio.data.repository.SceneRepository
import com.prisavik.studio.data.repository.SystemRepository

/**
 * Three unrelated requests, each writing its own LiveData through launchRequest; no result feeds
 * another request.
 */
class SceneListViewModel : BaseViewModel() {

    private val sceneRepository by lazy { SceneRepository() }
    private val systemRepository by lazy { SystemRepository() }

    val aiSceneListResult = MutableLiveData<SceneListData>()
    val intimacyListResult = MutableLiveData<List<AIDetailsData>>()
    val submitUserFeedbackResult = MutableLiveData<Boolean>()

    /** 场景分页；sceneType 为 crush / close / flirt / love */
    fun aiSceneList(current: Int, size: Int, sceneType: String, gender: Int) {
        launchRequest({
            // current and size select the page, and sceneType and gender are passed to the
            // repository as they are.
            aiSceneListResult.value = sceneRepository.aiSceneList(current, size, sceneType, gender)
        })
    }

    /** 可加入场景的角色 */
    fun intimacyList(celebrity: String, gender: Int?) {
        launchRequest({
            // A null gender is passed straight through to the repository as null.
            intimacyListResult.value = sceneRepository.intimacyList(celebrity, gender)
        })
    }

    /** 反馈：想要的角色、场景、名人 */
    fun submitUserFeedback(people: String, scene: String, halloffame: String) {
        launchRequest({
            // Same feedback call as on the hall-of-fame screen, with the three texts in the same
            // order.
            submitUserFeedbackResult.value = systemRepository.submitUserFeedback(people, scene, halloffame)
        })
    }
}
