/*
 * Serves the guide screen: fetches hobby tags for a gender, checks and unlocks custom-role
 * creation through SquareRepository, and submits the guide answers. As a SplashViewModel subclass
 * it reuses the inherited contentRepository for tags and submission and keeps every startup
 * request available.
 */
package com.prisavik.studio.viewmodel

import androidx.lifecycle.MutableLiveData
import com.prisavik.studio.data.api.GuideSubmitV5Request
import com.prisavik.studio.data.model.remote.role.GuideHobbyTagV5Data
import com.prisavik.studio.data.model.remote.square.CustomCreatePermissionData
import com.prisavik.studio.data.repository.SquareRepository

/**
 * 引导页：兴趣标签、自创角色入口与引导提交；配置与用户信息请求沿用启动流程
 */
class GuidanceViewModel : SplashViewModel() {

    private val squareRepository by lazy { SquareRepository() }

    val guideHobbyTagsByGenderResult = MutableLiveData<List<GuideHobbyTagV5Data>>()
    val customCreatePermissionResult = MutableLiveData<CustomCreatePermissionData>()
    val customRoleUnlockResult = MutableLiveData<Boolean>()
    val guideSubmitV5Result = MutableLiveData<Boolean>()

    /** gender：1 男，2 女 */
    fun guideHobbyTagsByGender(gender: Int) {
        // contentRepository is the protected instance from SplashViewModel, the same one the
        // startup requests use.
        launchRequest({ guideHobbyTagsByGenderResult.value = contentRepository.guideHobbyTagsByGender(gender) })
    }

    fun customCreatePermission() {
        launchRequest({ customCreatePermissionResult.value = squareRepository.customCreatePermission() })
    }

    fun customRoleUnlock(groupId: String) {
        launchRequest({ customRoleUnlockResult.value = squareRepository.customRoleUnlock(groupId) })
    }

    fun guideSubmitV5(gender: Int, tagIds: List<Long>?, aesthetic: String, personality: String, setupStep: Int) {
        launchRequest({
            // All five arguments go into one GuideSubmitV5Request; a null tagIds is passed on as
            // null.
            guideSubmitV5Result.value = contentRepository.guideSubmitV5(
                GuideSubmitV5Request(gender, tagIds, aesthetic, personality, setupStep)
            )
        })
    }
}
