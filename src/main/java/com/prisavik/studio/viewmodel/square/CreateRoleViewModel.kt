/*
 * Loads a custom role's detail, saves the role by create or update, and uploads its image, posting
 * each outcome to LiveData. Create and update both post the saved role id to the single
 * customRoleSaveResult, so the screen observes one result in either mode. Only the upload reports
 * failure, on uploadImageError.
 */
package com.prisavik.studio.viewmodel.square

import androidx.lifecycle.MutableLiveData
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.data.api.CustomRoleCreateV5Request
import com.prisavik.studio.data.api.CustomRoleUpdateRequest
import com.prisavik.studio.data.model.remote.square.CustomRoleDetailData
import com.prisavik.studio.data.repository.CpaRepository
import com.prisavik.studio.data.repository.SquareRepository
import java.io.File

/**
 * 创建 / 编辑自建角色，角色形象图走七牛上传
 */
class CreateRoleViewModel : BaseViewModel() {

    private val squareRepository by lazy { SquareRepository() }
    private val cpaRepository by lazy { CpaRepository() }

    val customRoleDetailResult = MutableLiveData<CustomRoleDetailData>()
    /** 保存成功后的角色 id */
    val customRoleSaveResult = MutableLiveData<String>()
    /** 形象图上传后的地址 */
    val uploadImageResult = MutableLiveData<String>()
    val uploadImageError = MutableLiveData<String>()

    fun customRoleDetail(roleId: String) {
        launchRequest({ customRoleDetailResult.value = squareRepository.customRoleDetail(roleId) })
    }

    fun customRoleCreate(request: CustomRoleCreateV5Request) {
        // The create response's id may be null, and orEmpty turns that into an empty string.
        // Update's id, on the next method, is posted as it comes.
        launchRequest({ customRoleSaveResult.value = squareRepository.customRoleCreateV5(request).id.orEmpty() })
    }

    fun customRoleUpdate(request: CustomRoleUpdateRequest) {
        launchRequest({ customRoleSaveResult.value = squareRepository.customRoleUpdate(request).id })
    }

    /** 形象图上传：申请凭证（taskCode=CUSTOM_ROLE）→ 七牛上传 → 返回图片地址；失败写入 uploadImageError */
    fun uploadImage(file: File) {
        launchRequest({
            uploadImageResult.value = cpaRepository.upload(TASK_CODE_ROLE, file)
        }, { uploadImageError.value = it })
    }

    companion object {
        /**
         * Every role image upload is sent with this task code.
         */
        private const val TASK_CODE_ROLE = "CUSTOM_ROLE"
    }
}
