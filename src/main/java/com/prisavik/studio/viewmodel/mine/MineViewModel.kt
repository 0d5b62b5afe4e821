/*
 * Backs the Mine page: user info, the user's roles, banners, coin balance, avatar upload, profile
 * edits, custom role permission and invite codes. Each method runs one repository call through
 * launchRequest and stores the result in its LiveData. Only uploadImage and the two unlock methods
 * write something on failure. As a V5UnlockHost, it answers unlockQuery and unlockComplete with
 * data tagged by businessCode, which the profile edit flow uses alongside profileEditOptions and
 * submitProfileEdit.
 */
package com.prisavik.studio.viewmodel.mine

import androidx.lifecycle.MutableLiveData
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.data.model.remote.coin.CoinBalanceData
import com.prisavik.studio.data.model.remote.square.CustomCreatePermissionData
import com.prisavik.studio.data.model.remote.system.BannerConfigData
import com.prisavik.studio.data.model.remote.unlock.V5UnlockCompleteData
import com.prisavik.studio.data.model.remote.unlock.V5UnlockQueryData
import com.prisavik.studio.data.model.remote.user.InviteBindData
import com.prisavik.studio.data.model.remote.user.InviteRelationData
import com.prisavik.studio.data.model.remote.user.MyRoleListData
import com.prisavik.studio.data.model.remote.user.ProfileEditOptionsData
import com.prisavik.studio.data.model.remote.user.ProfileEditSubmitData
import com.prisavik.studio.data.model.remote.user.UserInfoData
import com.prisavik.studio.data.repository.CpaRepository
import com.prisavik.studio.data.repository.SquareRepository
import com.prisavik.studio.data.repository.SystemRepository
import com.prisavik.studio.data.repository.UnlockRepository
import com.prisavik.studio.data.repository.UserRepository
import com.prisavik.studio.viewmodel.unlock.V5UnlockHost
import com.prisavik.studio.viewmodel.unlock.V5UnlockResult
import java.io.File

/**
 * 我的页 ViewModel：用户信息、我的角色、轮播、余额、昵称头像修改（走 V5 解锁）、自创角色权限、邀请码绑定
 */
class MineViewModel : BaseViewModel(), V5UnlockHost {

    /**
     * Repositories are created lazily, one instance each for the lifetime of this ViewModel.
     */
    private val userRepository by lazy { UserRepository() }
    private val systemRepository by lazy { SystemRepository() }
    private val squareRepository by lazy { SquareRepository() }
    private val cpaRepository by lazy { CpaRepository() }
    private val unlockRepository by lazy { UnlockRepository() }

    val userInfoResult = MutableLiveData<UserInfoData>()
    val myRoleListResult = MutableLiveData<List<MyRoleListData>>()
    val bannerListResult = MutableLiveData<List<BannerConfigData>>()
    val coinBalanceResult = MutableLiveData<CoinBalanceData>()
    val userInfoUpdateResult = MutableLiveData<Boolean>()
    /**
     * Holds the image address returned by the upload.
     */
    val uploadImageResult = MutableLiveData<String>()
    /**
     * Receives the failure message of an upload. It is nullable, but this class only ever writes
     * the String passed to the failure callback.
     */
    val uploadImageError = MutableLiveData<String?>()
    val profileEditOptionsResult = MutableLiveData<ProfileEditOptionsData>()
    val profileEditSubmitResult = MutableLiveData<ProfileEditSubmitData>()
    val customCreatePermissionResult = MutableLiveData<CustomCreatePermissionData>()
    val customRoleUnlockResult = MutableLiveData<Boolean>()
    val inviteRelationResult = MutableLiveData<InviteRelationData>()
    val inviteBindResult = MutableLiveData<InviteBindData>()

    /**
     * Overrides from V5UnlockHost, written by the unlock methods near the end of the class.
     */
    override val unlockQueryResult = MutableLiveData<V5UnlockResult<V5UnlockQueryData>>()
    override val unlockCompleteResult = MutableLiveData<V5UnlockResult<V5UnlockCompleteData>>()

    fun findUserInfo() {
        // No failure callback; a failed load leaves userInfoResult unchanged.
        launchRequest({ userInfoResult.value = userRepository.findUserInfo() })
    }

    fun getMyRoleList() {
        launchRequest({ myRoleListResult.value = userRepository.myRoleList() })
    }

    /** 我的页轮播 */
    fun bannerList() {
        // Banners are always requested for the fixed position "mine".
        launchRequest({ bannerListResult.value = systemRepository.bannerList(BANNER_POSITION) })
    }

    fun coinBalance() {
        // The same userRepository.coinBalance call that HaremViewModel makes, with no failure
        // branch.
        launchRequest({ coinBalanceResult.value = userRepository.coinBalance() })
    }

    /**
     * 头像上传：申请凭证（taskCode=AVATAR）→ 七牛上传 → 返回图片地址；失败写入 uploadImageError
     */
    fun uploadImage(file: File) {
        launchRequest({
            // The task code is always AVATAR, so this method only uploads avatars. The returned
            // String is posted to uploadImageResult.
            uploadImageResult.value = cpaRepository.upload(TASK_CODE_AVATAR, file)
        }, { uploadImageError.value = it })
    }

    /** fieldCode：NICKNAME 或 AVATAR */
    fun profileEditOptions(fieldCode: String) {
        // The options for one field are posted to a single LiveData, so requesting NICKNAME and
        // then AVATAR leaves only the later reply.
        launchRequest({ profileEditOptionsResult.value = userRepository.profileEditOptions(fieldCode) })
    }

    fun submitProfileEdit(requestId: String?, fieldCode: String, value: String, operationId: String?) {
        launchRequest({
            // requestId and operationId may be null and are forwarded unchanged. value is the new
            // nickname or avatar address.
            profileEditSubmitResult.value = userRepository.submitProfileEdit(requestId, fieldCode, value, operationId)
        })
    }

    fun customCreatePermission() {
        // The permission data is posted on success only.
        launchRequest({ customCreatePermissionResult.value = squareRepository.customCreatePermission() })
    }

    /** groupId 为看完激励广告的广告组 id */
    fun customRoleUnlock(groupId: String) {
        // The Boolean result is posted on success only; no failure branch writes it.
        launchRequest({ customRoleUnlockResult.value = squareRepository.customRoleUnlock(groupId) })
    }

    fun inviteRelation() {
        // No failure branch; the previous relation data stays in place if the request fails.
        launchRequest({ inviteRelationResult.value = userRepository.inviteRelation() })
    }

    /** 只有绑定成功才写入 inviteBindResult，未绑上按失败提示 */
    fun inviteBind(inviteCode: String) {
        launchRequest({
            // The rejection message goes to errorState from the base class, not to a field of this
            // class. A request that fails outright writes neither LiveData here.
            val data = userRepository.inviteBind(inviteCode)
            if (data.success) {
                inviteBindResult.value = data
            } else {
                errorState.value = "邀请码无效或已绑定过"
            }
        })
    }

    override fun unlockQuery(requestId: String, businessCode: String, aiId: Int?, resourceId: String?) {
        launchRequest({
            // aiId?.toLong() keeps null as null and otherwise widens, so 5 becomes 5L.
            val data = unlockRepository.unlockQuery(requestId, businessCode, aiId?.toLong(), resourceId)
            unlockQueryResult.value = V5UnlockResult(businessCode, data)
        }, {
            // Failure still posts businessCode, with null data, so the unlock flow can end that
            // query.
            unlockQueryResult.value = V5UnlockResult(businessCode, null)
        })
    }

    override fun unlockComplete(
        requestId: String,
        operationId: String,
        businessCode: String,
        aiId: Int?,
        resourceId: String?,
        methodCode: String,
        optionCode: String,
        adGroupId: String?
    ) {
        launchRequest({
            // All arguments apart from aiId are forwarded as given; adGroupId may be null.
            val data = unlockRepository.unlockComplete(
                requestId, operationId, businessCode, aiId?.toLong(), resourceId, methodCode, optionCode, adGroupId
            )
            unlockCompleteResult.value = V5UnlockResult(businessCode, data)
        }, {
            // Failure posts the businessCode with null data.
            unlockCompleteResult.value = V5UnlockResult(businessCode, null)
        })
    }

    companion object {
        /**
         * BANNER_POSITION selects the banner slot, and TASK_CODE_AVATAR is the upload task code.
         */
        private const val BANNER_POSITION = "mine"
        private const val TASK_CODE_AVATAR = "AVATAR"
    }
}
