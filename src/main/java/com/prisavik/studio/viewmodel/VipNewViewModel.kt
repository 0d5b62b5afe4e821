/*
 * Loads the membership packages for an entrance code and refreshes the signed-in user's info,
 * publishing each result to its own LiveData for the membership page to observe. The user-info
 * call also updates the app-wide user and VIP flag.
 */
package com.prisavik.studio.viewmodel

import androidx.lifecycle.MutableLiveData
import com.prisavik.studio.App
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.data.model.remote.member.MemberPackageData
import com.prisavik.studio.data.model.remote.user.UserInfoData
import com.prisavik.studio.data.repository.ContentRepository
import com.prisavik.studio.data.repository.UserRepository

/**
 * 会员页：会员套餐与开通后的用户信息
 */
class VipNewViewModel : BaseViewModel() {

    private val contentRepository by lazy { ContentRepository() }
    private val userRepository by lazy { UserRepository() }

    val memberPackageListResult = MutableLiveData<List<MemberPackageData>>()
    val userInfoResult = MutableLiveData<UserInfoData>()

    fun memberPackageList(code: String) {
        launchRequest({ memberPackageListResult.value = contentRepository.memberPackageList(code) })
    }

    fun findUserInfo() {
        launchRequest({
            val data = userRepository.findUserInfo()
            // The globals are set before userInfoResult, so an observer of that LiveData already
            // reads the updated App.userInfo and App.isVIP.
            App.userInfo = data
            App.isVIP = data.vip
            userInfoResult.value = data
        })
    }
}
