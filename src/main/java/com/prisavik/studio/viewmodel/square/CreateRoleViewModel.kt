package com.prisavik.studio.viewmodel.square

import androidx.lifecycle.MutableLiveData
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.data.api.CustomRoleCreateV5Request
import com.prisavik.studio.data.api.CustomRoleUpdateRequest
import com.prisavik.studio.data.model.remote.square.CustomRoleDetailData
import com.prisavik.studio.data.repository.SquareRepository

/**
 * 创建 / 编辑自建角色
 */
class CreateRoleViewModel : BaseViewModel() {

    private val squareRepository by lazy { SquareRepository() }

    val customRoleDetailResult = MutableLiveData<CustomRoleDetailData>()
    /** 保存成功后的角色 id */
    val customRoleSaveResult = MutableLiveData<String>()

    fun customRoleDetail(roleId: String) {
        launchRequest({ customRoleDetailResult.value = squareRepository.customRoleDetail(roleId) })
    }

    fun customRoleCreate(request: CustomRoleCreateV5Request) {
        launchRequest({ customRoleSaveResult.value = squareRepository.customRoleCreateV5(request).id.orEmpty() })
    }

    fun customRoleUpdate(request: CustomRoleUpdateRequest) {
        launchRequest({ customRoleSaveResult.value = squareRepository.customRoleUpdate(request).id })
    }
}
