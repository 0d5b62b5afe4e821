/*
 * Each public method runs one repository call through launchRequest and posts its result to a
 * dedicated LiveData that the role center screen observes. Only a few calls also post their
 * failure message to an error LiveData. The class implements both V5UnlockHost and
 * MomentInviteHost, so the unlock flows call unlockQuery and unlockComplete and read the answers
 * from unlockQueryResult and unlockCompleteResult, which the two interfaces share. apiException
 * and errorState, which both interfaces require, are not declared here and come from
 * BaseViewModel. Each repository is created lazily on first use.
 */
package com.prisavik.studio.viewmodel.role

import androidx.lifecycle.MutableLiveData
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.data.model.remote.chat.HaremCheckJoinData
import com.prisavik.studio.data.model.remote.chat.IntimacyBoostData
import com.prisavik.studio.data.model.remote.message.MomentsStatusData
import com.prisavik.studio.data.model.remote.square.CustomRoleCreateData
import com.prisavik.studio.data.model.remote.unlock.V5UnlockCompleteData
import com.prisavik.studio.data.model.remote.unlock.V5UnlockQueryData
import com.prisavik.studio.data.model.remote.user.UserInfoData
import com.prisavik.studio.data.repository.BehaviorRepository
import com.prisavik.studio.data.repository.ChatRepository
import com.prisavik.studio.data.repository.MomentRepository
import com.prisavik.studio.data.repository.SquareRepository
import com.prisavik.studio.data.repository.SystemRepository
import com.prisavik.studio.data.repository.UnlockRepository
import com.prisavik.studio.data.repository.UserRepository
import com.prisavik.studio.viewmodel.unlock.MomentInviteHost
import com.prisavik.studio.viewmodel.unlock.V5UnlockHost
import com.prisavik.studio.viewmodel.unlock.V5UnlockResult

/**
 * 角色中心：角色详情、是否自建角色、朋友圈状态、后宫、看广告涨亲密度、反馈，
 * 自建角色的删除与清除记忆；也是 V5UnlockFlow 与 MomentInviteFlow 的宿主
 */
class RoleCenterViewModel : BaseViewModel(), V5UnlockHost, MomentInviteHost {

    /**
     * Each repository is built only when it is first accessed, and this ViewModel then keeps that
     * instance.
     */
    private val chatRepository by lazy { ChatRepository() }
    private val squareRepository by lazy { SquareRepository() }
    private val momentRepository by lazy { MomentRepository() }
    private val userRepository by lazy { UserRepository() }
    private val behaviorRepository by lazy { BehaviorRepository() }
    private val systemRepository by lazy { SystemRepository() }
    private val unlockRepository by lazy { UnlockRepository() }

    val getAiAdConfigResult = MutableLiveData<AIDetailsData>()
    val customRoleListResult = MutableLiveData<List<CustomRoleCreateData>>()
    /**
     * Only customRoleList and momentsGet post failures, to customRoleListError and
     * momentsGetError; no other method in this class writes anything on failure.
     */
    val customRoleListError = MutableLiveData<String>()
    val customRoleDeleteResult = MutableLiveData<String>()
    val customRoleClearMemoryResult = MutableLiveData<String>()
    val momentsGetResult = MutableLiveData<MomentsStatusData>()
    val momentsGetError = MutableLiveData<String>()
    val momentsUnlockResult = MutableLiveData<Boolean>()
    val userInfoResult = MutableLiveData<UserInfoData>()
    val haremCheckJoinResult = MutableLiveData<HaremCheckJoinData>()
    val haremJoinResult = MutableLiveData<Boolean>()
    val haremExpandResult = MutableLiveData<Boolean>()
    val intimacyBoostByAdResult = MutableLiveData<IntimacyBoostData>()
    val submitUserFeedbackResult = MutableLiveData<Boolean>()

    /**
     * One property satisfies both host interfaces because they declare it with the same type. Each
     * value carries the businessCode it was requested with, so an observer can match it to its own
     * request.
     */
    override val unlockQueryResult = MutableLiveData<V5UnlockResult<V5UnlockQueryData>>()
    override val unlockCompleteResult = MutableLiveData<V5UnlockResult<V5UnlockCompleteData>>()
    /**
     * Required by MomentInviteHost. inviteMoment posts true or false from the repository on
     * success and false on failure.
     */
    override val inviteMomentResult = MutableLiveData<Boolean>()

    fun getAiAdConfig(aiAdConfigId: String) {
        launchRequest({ getAiAdConfigResult.value = chatRepository.getAiAdConfig(aiAdConfigId) })
    }

    fun customRoleList() {
        launchRequest({ customRoleListResult.value = squareRepository.customRoleList() }, { customRoleListError.value = it })
    }

    fun customRoleDelete(roleId: String, operationId: String, resourceId: String) {
        launchRequest({ customRoleDeleteResult.value = squareRepository.customRoleDelete(roleId, operationId, resourceId) })
    }

    fun customRoleClearMemory(roleId: String, operationId: String, resourceId: String) {
        launchRequest({
            customRoleClearMemoryResult.value = squareRepository.customRoleClearMemory(roleId, operationId, resourceId)
        })
    }

    fun momentsGet(aiId: String) {
        launchRequest({ momentsGetResult.value = momentRepository.momentsGet(aiId) }, { momentsGetError.value = it })
    }

    fun momentsUnlock(aiId: String, groupId: String) {
        launchRequest({ momentsUnlockResult.value = momentRepository.momentsUnlock(aiId, groupId) })
    }

    fun findUserInfo() {
        launchRequest({ userInfoResult.value = userRepository.findUserInfo() })
    }

    /**
     * Sent through launchWork under the name "contentAiAdClickStatAdd" instead of launchRequest,
     * and it posts no result.
     */
    fun contentAiAdClickStatAdd(aiAdConfigId: String, type: String) {
        launchWork("contentAiAdClickStatAdd") { behaviorRepository.contentAiAdClickStatAdd(aiAdConfigId, type) }
    }

    fun haremCheckJoin(aiId: String) {
        launchRequest({ haremCheckJoinResult.value = chatRepository.haremCheckJoin(aiId) })
    }

    fun haremJoin(aiId: String, operationId: String, resourceId: String) {
        launchRequest({ haremJoinResult.value = chatRepository.haremJoin(aiId, operationId, resourceId) })
    }

    fun haremExpand(operationId: String, resourceId: String) {
        launchRequest({ haremExpandResult.value = chatRepository.haremExpand(operationId, resourceId) })
    }

    fun intimacyBoostByAd(aiId: String, adGroupId: String) {
        launchRequest({ intimacyBoostByAdResult.value = chatRepository.intimacyBoostByAd(aiId, adGroupId) })
    }

    /** 举报 / 反馈的一段文字 */
    fun submitUserFeedback(content: String) = submitUserFeedback(content, "", "")

    /**
     * The one-argument overload sends its text here as aiTask, with interactiveScene and
     * chatCelebrity left empty.
     */
    fun submitUserFeedback(aiTask: String, interactiveScene: String, chatCelebrity: String) {
        launchRequest({
            submitUserFeedbackResult.value = systemRepository.submitUserFeedback(aiTask, interactiveScene, chatCelebrity)
        })
    }

    /**
     * aiId arrives as Int? and is widened with toLong for the repository, and a null aiId or
     * resourceId is passed on as null. The failure lambda still posts a result, with null data
     * under the same businessCode, so a flow waiting on that code also hears back on failure.
     */
    override fun unlockQuery(requestId: String, businessCode: String, aiId: Int?, resourceId: String?) {
        launchRequest({
            val data = unlockRepository.unlockQuery(requestId, businessCode, aiId?.toLong(), resourceId)
            unlockQueryResult.value = V5UnlockResult(businessCode, data)
        }, { unlockQueryResult.value = V5UnlockResult(businessCode, null) })
    }

    /**
     * This works like unlockQuery. Every argument passes through unchanged except aiId, which is
     * widened to Long. A failure posts null data under the same businessCode.
     */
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
            val data = unlockRepository.unlockComplete(
                requestId, operationId, businessCode, aiId?.toLong(), resourceId, methodCode, optionCode, adGroupId
            )
            unlockCompleteResult.value = V5UnlockResult(businessCode, data)
        }, { unlockCompleteResult.value = V5UnlockResult(businessCode, null) })
    }

    /** MomentInviteFlow 的查询：businessType 为角色 id，businessId 为资源 id */
    override fun unlockQuery(requestId: String, actionCode: String, businessType: Int, businessId: String) =
        unlockQuery(requestId, actionCode, businessType as Int?, businessId as String?)

    /**
     * The casts to Int? and String? make the call resolve to the nullable V5UnlockHost overload.
     * Without them Kotlin would pick this non-null overload as the more specific one, and the
     * method would call itself forever. actionCode fills businessCode, businessType fills aiId and
     * businessId fills resourceId, exactly as the unlockQuery overload above maps them.
     */
    override fun unlockComplete(
        requestId: String,
        operationId: String,
        actionCode: String,
        businessType: Int,
        businessId: String,
        methodCode: String,
        optionCode: String,
        adGroupId: String?
    ) = unlockComplete(requestId, operationId, actionCode, businessType as Int?, businessId as String?, methodCode, optionCode, adGroupId)

    /**
     * Unlike the unlock methods, aiId is already a Long here. A failure posts false, so the invite
     * flow's observer gets an answer either way.
     */
    override fun inviteMoment(aiId: Long, operationId: String, resourceId: String, groupId: String?) {
        launchRequest({
            inviteMomentResult.value = momentRepository.inviteMoment(aiId, operationId, resourceId, groupId)
        }, { inviteMomentResult.value = false })
    }
}
