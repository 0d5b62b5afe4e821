/*
 * Backs both the message page and the moments feed. Each method runs one repository call through
 * launchRequest and writes the result to its own LiveData. Moment actions write a failure value
 * such as false or an unsuccessful MomentLikeResult, so the page always hears back. List loads
 * write nothing on failure. Inviting a role into moments follows an unlock: unlockQuery and
 * unlockComplete return data tagged with its businessCode, and the operationId and resource id
 * from that flow are passed to inviteMoment.
 */
package com.prisavik.studio.viewmodel.message

import androidx.lifecycle.MutableLiveData
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.data.model.remote.chat.IntimacyAddData
import com.prisavik.studio.data.model.remote.message.MessageListData
import com.prisavik.studio.data.model.remote.message.MomentLikeResult
import com.prisavik.studio.data.model.remote.message.MomentPageData
import com.prisavik.studio.data.model.remote.unlock.V5UnlockCompleteData
import com.prisavik.studio.data.model.remote.unlock.V5UnlockQueryData
import com.prisavik.studio.data.model.remote.user.UserInfoData
import com.prisavik.studio.data.repository.ChatRepository
import com.prisavik.studio.data.repository.ContentRepository
import com.prisavik.studio.data.repository.MomentRepository
import com.prisavik.studio.data.repository.SystemRepository
import com.prisavik.studio.data.repository.UnlockRepository
import com.prisavik.studio.data.repository.UserRepository
import com.prisavik.studio.viewmodel.unlock.V5UnlockResult

/**
 * 消息页（最近聊天列表、看广告加亲密度、反馈）与朋友圈（动态列表、点赞、评论、解锁模糊图，
 * 邀请 AI 入驻：解锁查询 / 完成后邀请）共用
 */
class MessageViewModel : BaseViewModel() {

    /**
     * Repositories are created lazily, so the message page never builds moment or unlock
     * repositories it does not call.
     */
    private val contentRepository by lazy { ContentRepository() }
    private val chatRepository by lazy { ChatRepository() }
    private val systemRepository by lazy { SystemRepository() }
    private val userRepository by lazy { UserRepository() }
    private val momentRepository by lazy { MomentRepository() }
    private val unlockRepository by lazy { UnlockRepository() }

    val messageListResult = MutableLiveData<MessageListData>()
    val aiIntimacyAddResult = MutableLiveData<IntimacyAddData>()
    val submitUserFeedbackResult = MutableLiveData<Boolean>()
    val userInfoResult = MutableLiveData<UserInfoData>()
    val momentsFeedResult = MutableLiveData<MomentPageData>()
    val momentsUnlockImageResult = MutableLiveData<Boolean>()
    val momentLikeResult = MutableLiveData<MomentLikeResult>()
    val momentCommentResult = MutableLiveData<Boolean>()
    /**
     * Filled by singleUnlockedRoles. No failure branch writes it.
     */
    val singleUnlockedRolesResult = MutableLiveData<List<AIDetailsData>>()
    /** (aiId, 是否已入驻) */
    val momentInvitationStatusResult = MutableLiveData<Pair<Int, Boolean>>()
    val inviteMomentResult = MutableLiveData<Boolean>()
    /**
     * These two LiveData have the same shape as the V5UnlockHost pair in HaremViewModel and
     * MineViewModel. This class does not implement that interface, so the page observes them
     * directly.
     */
    val unlockQueryResult = MutableLiveData<V5UnlockResult<V5UnlockQueryData>>()
    val unlockCompleteResult = MutableLiveData<V5UnlockResult<V5UnlockCompleteData>>()

    /** 分页获取最近聊天，pageNo 从 1 开始 */
    fun messageList(pageNo: Int, pageSize: Int) {
        launchRequest({
            // Each page replaces the last value, so accumulating pages is left to the observer.
            messageListResult.value = contentRepository.messageList(pageNo, pageSize)
        })
    }

    /** 增加亲密度；type 为 reward_video 等来源 */
    fun aiIntimacyAdd(aiId: String, type: String) {
        launchRequest({
            aiIntimacyAddResult.value = chatRepository.aiIntimacyAdd(aiId, type)
        })
    }

    fun submitUserFeedback(aiTask: String, interactiveScene: String, chatCelebrity: String) {
        launchRequest({
            // All three strings go to the repository unchanged. The Boolean result is posted only
            // on success.
            submitUserFeedbackResult.value = systemRepository.submitUserFeedback(aiTask, interactiveScene, chatCelebrity)
        })
    }

    fun findUserInfo() {
        launchRequest({ userInfoResult.value = userRepository.findUserInfo() })
    }

    fun momentsFeed(page: Int, size: Int) {
        // The feed page replaces the previous value. A failed request writes nothing.
        launchRequest({ momentsFeedResult.value = momentRepository.momentsFeed(page, size) })
    }

    fun setMomentLike(postId: Long, liked: Boolean) {
        launchRequest({
            // The repository's Boolean is posted together with postId and the liked flag that was
            // requested. This lets the observer tell which post and which direction the reply
            // concerns, even with several likes outstanding.
            val success = momentRepository.setMomentLike(postId, liked)
            momentLikeResult.value = MomentLikeResult(postId, success, liked)
        }, { momentLikeResult.value = MomentLikeResult(postId, false, liked) })
    }

    fun commentMoment(postId: Long, content: String, operationId: String, businessResourceId: String, parentId: Long?) {
        launchRequest({
            // parentId may be null, and the unlock values are forwarded as given. Failure posts
            // false, which looks the same as the repository itself returning false.
            momentCommentResult.value = momentRepository.commentMoment(postId, content, operationId, businessResourceId, parentId)
        }, { momentCommentResult.value = false })
    }

    fun momentsUnlockImage(postId: Long, operationId: String?, resourceId: String) {
        launchRequest({
            // operationId may be null while resourceId may not. Failure posts false, like the
            // comment call above.
            momentsUnlockImageResult.value = momentRepository.momentsUnlockImage(postId, operationId, resourceId)
        }, { momentsUnlockImageResult.value = false })
    }

    fun singleUnlockedRoles() {
        // No failure branch, so a failed request leaves the previous role list in place.
        launchRequest({ singleUnlockedRolesResult.value = momentRepository.singleUnlockedRoles() })
    }

    fun momentInvitationStatus(aiId: Int) {
        launchRequest({
            // The aiId is paired with the repository's Boolean so the observer knows which role
            // the answer belongs to; for example, aiId 42 with an answer of true posts (42, true).
            // The id is widened to Long only for the repository call.
            momentInvitationStatusResult.value = aiId to momentRepository.momentInvitationStatus(aiId.toLong())
        })
    }

    /** 解锁查询；失败时回传空 data */
    fun unlockQuery(requestId: String, businessCode: String, businessAiId: Int?, businessResourceId: String?) {
        launchRequest({
            // businessAiId?.toLong() keeps null as null. The reply is wrapped with businessCode so
            // it can be matched to the request.
            val data = unlockRepository.unlockQuery(requestId, businessCode, businessAiId?.toLong(), businessResourceId)
            unlockQueryResult.value = V5UnlockResult(businessCode, data)
        }, { unlockQueryResult.value = V5UnlockResult(businessCode, null) })
    }

    /** 解锁完成上报；adBusinessCode 为解锁方式（AD / COIN），rechargeOperationId 为看广告时的广告组 */
    fun unlockComplete(
        requestId: String,
        operationId: String,
        businessCode: String,
        businessAiId: Int?,
        businessResourceId: String?,
        adBusinessCode: String,
        optionCode: String,
        rechargeOperationId: String?
    ) {
        launchRequest({
            // adBusinessCode and rechargeOperationId fill the positions that MineViewModel calls
            // methodCode and adGroupId.
            val data = unlockRepository.unlockComplete(
                requestId, operationId, businessCode, businessAiId?.toLong(), businessResourceId,
                adBusinessCode, optionCode, rechargeOperationId
            )
            // The completion reply is tagged with businessCode; failure posts that code with null
            // data.
            unlockCompleteResult.value = V5UnlockResult(businessCode, data)
        }, { unlockCompleteResult.value = V5UnlockResult(businessCode, null) })
    }

    fun inviteMoment(aiId: Long, operationId: String, businessResourceId: String, unlockGroupId: String?) {
        launchRequest({
            // Failure posts false. unlockGroupId may be null and is forwarded unchanged.
            inviteMomentResult.value = momentRepository.inviteMoment(aiId, operationId, businessResourceId, unlockGroupId)
        }, { inviteMomentResult.value = false })
    }
}
