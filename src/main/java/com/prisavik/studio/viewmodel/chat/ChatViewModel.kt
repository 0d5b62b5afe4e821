/*
 * Backs the single-role chat screen and the older chat page. It loads role config, details and
 * history, sends messages and transfers, raises intimacy, manages reply mode, outfit, harem and
 * gifts, and unlocks extra turns through ads. Each method runs one repository call inside
 * launchRequest and stores the answer in a LiveData the screen observes; a few also route failures
 * into a String Error LiveData. getAiHistoryInfoResult is written by two methods, and
 * finalChatRecord is the same object as chatCompletionsFullResult. The streaming call writes
 * partial text to chatCompletionsChunk before the full reply is set.
 */
package com.prisavik.studio.viewmodel.chat

import androidx.lifecycle.MutableLiveData
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.data.api.ChatModeUnlockRequest
import com.prisavik.studio.data.api.DressChangeSaveRequest
import com.prisavik.studio.data.api.SingleChatHistoryRequest
import com.prisavik.studio.data.api.SingleChatRequest
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.data.model.remote.chat.CharacterDetailData
import com.prisavik.studio.data.model.remote.chat.ChatModeUnlockData
import com.prisavik.studio.data.model.remote.chat.ChatSettingsData
import com.prisavik.studio.data.model.remote.chat.ChatTtsData
import com.prisavik.studio.data.model.remote.chat.DressChangeData
import com.prisavik.studio.data.model.remote.chat.HaremCheckJoinData
import com.prisavik.studio.data.model.remote.chat.ImageGenerationCreateData
import com.prisavik.studio.data.model.remote.chat.ImageGenerationCreateRequest
import com.prisavik.studio.data.model.remote.chat.IntimacyAddData
import com.prisavik.studio.data.model.remote.chat.IntimacyBoostData
import com.prisavik.studio.data.model.remote.chat.LoveRecordGenerateData
import com.prisavik.studio.data.model.remote.chat.SingleChatData
import com.prisavik.studio.data.model.remote.chat.UndoneCountData
import com.prisavik.studio.data.model.remote.role.AlbumListData
import com.prisavik.studio.data.model.remote.square.CustomRoleCreateData
import com.prisavik.studio.data.model.remote.system.GiftConfigData
import com.prisavik.studio.data.model.remote.unlock.UnlockGrant
import com.prisavik.studio.data.model.remote.user.AIHistoryData
import com.prisavik.studio.data.repository.ChatRepository
import com.prisavik.studio.data.repository.SquareRepository
import com.prisavik.studio.data.api.MessageListRequest
import com.prisavik.studio.data.model.remote.chat.ChatFinalRecordData
import com.prisavik.studio.data.model.remote.chat.VIPConfigData
import com.prisavik.studio.data.repository.AdRepository
import com.prisavik.studio.data.repository.ContentRepository
import com.prisavik.studio.data.repository.SceneChatRepository
import com.prisavik.studio.data.repository.SystemRepository

/**
 * 单人聊天页 ViewModel：角色配置、发消息、历史、亲密度、模式、换装、后宫、礼物等
 */
class ChatViewModel : BaseViewModel() {

    /**
     * Repositories are lazy: each one is created the first time a method needs it, then reused for
     * the life of this ViewModel.
     */
    private val chatRepository by lazy { ChatRepository() }
    private val squareRepository by lazy { SquareRepository() }
    /**
     * Used only for the watch-video VIP tiers and for claiming them.
     */
    private val contentRepository by lazy { ContentRepository() }
    /**
     * Used only by contentAiAdUnlockDetailAdd and getAiHistoryInfo.
     */
    private val sceneChatRepository by lazy { SceneChatRepository() }
    /**
     * Used only by submitUserFeedback.
     */
    private val systemRepository by lazy { SystemRepository() }
    /**
     * Used only by addMemberCount.
     */
    private val adRepository by lazy { AdRepository() }

    /**
     * Role config keyed by aiAdConfigId as a String, whereas characterDetail converts that id to
     * an Int.
     */
    val getAiAdConfigResult = MutableLiveData<AIDetailsData>()
    val characterDetailResult = MutableLiveData<CharacterDetailData>()
    /** 单聊历史（singleChatHistory 的结果） */
    val getAiHistoryInfoResult = MutableLiveData<AIHistoryData>()
    val singleChatResult = MutableLiveData<SingleChatData>()
    val aiIntimacyAddResult = MutableLiveData<IntimacyAddData>()
    val intimacyBoostByAdResult = MutableLiveData<IntimacyBoostData>()
    val getUndoneCountResult = MutableLiveData<UndoneCountData>()
    val customRoleListResult = MutableLiveData<List<CustomRoleCreateData>>()
    /**
     * Receives the failure message of customRoleList only.
     */
    val customRoleListError = MutableLiveData<String>()
    val giftConfigListResult = MutableLiveData<GiftConfigData>()
    val chatInspireRepliesResult = MutableLiveData<List<String>>()
    val chatTtsResult = MutableLiveData<ChatTtsData>()
    val imageGenerationCreateResult = MutableLiveData<ImageGenerationCreateData>()
    val chatModeGetResult = MutableLiveData<ChatModeUnlockData>()
    val chatModeSaveResult = MutableLiveData<ChatModeUnlockData>()
    val chatModeUnlockResult = MutableLiveData<ChatModeUnlockData>()
    val chatSettingsResult = MutableLiveData<ChatSettingsData>()
    val privateAlbumListResult = MutableLiveData<List<AlbumListData>>()
    val dressChangeGetResult = MutableLiveData<DressChangeData>()
    val dressChangeSaveResult = MutableLiveData<Boolean>()
    val dressChangeSaveError = MutableLiveData<String>()
    val loveRecordGenerateResult = MutableLiveData<LoveRecordGenerateData>()
    val haremCheckJoinResult = MutableLiveData<HaremCheckJoinData>()
    val haremJoinResult = MutableLiveData<Boolean>()
    val haremExpandResult = MutableLiveData<Boolean>()
    /**
     * Holds the unlock outcome as a Boolean only; no updated counts come back with it.
     */
    val contentAiAdUnlockDetailAddResult = MutableLiveData<Boolean>()

    /** 获取角色配置 */
    fun getAiAdConfig(aiAdConfigId: String) {
        launchRequest({ getAiAdConfigResult.value = chatRepository.getAiAdConfig(aiAdConfigId) })
    }

    /** 角色详情；非数字 id 按 0 发送 */
    fun characterDetail(aiAdConfigId: String) {
        // toIntOrNull also returns null past the Int range. So "12" is sent as 12, while "12a" and
        // "3000000000" are both sent as 0.
        launchRequest({ characterDetailResult.value = chatRepository.characterDetail(aiAdConfigId.toIntOrNull() ?: 0) })
    }

    /** 单聊历史，结果写入 getAiHistoryInfoResult */
    fun singleChatHistory(pageNo: Int, pageSize: Int, aiAdConfigId: String, openingRemarks: String?) {
        launchRequest({
            // The request is built from page number and size; openingRemarks may be null and is
            // forwarded as is.
            getAiHistoryInfoResult.value = chatRepository.singleChatHistory(
                SingleChatHistoryRequest(pageNo, pageSize, aiAdConfigId, openingRemarks)
            )
        })
    }

    /** 单聊发消息；转账时 contentType 为 2 并带金额与备注 */
    fun singleChatCompletions(
        aiRoleId: Int,
        text: String,
        operationId: String,
        resourceId: String,
        contentType: Int? = null,
        transferAmount: Double? = null,
        transferRemark: String? = null
    ) {
        launchRequest({
            // The transfer fields default to null, so an ordinary text message sends a request
            // whose last three fields are null.
            singleChatResult.value = chatRepository.singleChatCompletions(
                SingleChatRequest(aiRoleId, text, operationId, resourceId, contentType, transferAmount, transferRemark)
            )
        })
    }

    /** 给角色转账：以转账消息（contentType 2）发出，AI 的回复同样写入 singleChatResult */
    fun aiTransfer(aiRoleId: Int, transferAmount: Double, transferRemark: String?, grant: UnlockGrant) {
        // The amount and remark carry the content, so the text is empty, and the grant fills the
        // id slots an ordinary message uses. For example, aiTransfer(7, 5.0, null, grant) sends
        // SingleChatRequest(7, "", grant.operationId, grant.resourceId, 2, 5.0, null).
        singleChatCompletions(aiRoleId, "", grant.operationId, grant.resourceId, 2, transferAmount, transferRemark)
    }

    /** 增加亲密度，type：send_message / reward_video / online_duration */
    fun aiIntimacyAdd(aiId: String, type: String) {
        // type is forwarded as a plain string; this method does not check it against the three
        // listed values.
        launchRequest({ aiIntimacyAddResult.value = chatRepository.aiIntimacyAdd(aiId, type) })
    }

    /** 看激励广告提升亲密度 */
    fun intimacyBoostByAd(aiId: String, adGroupId: String) {
        launchRequest({ intimacyBoostByAdResult.value = chatRepository.intimacyBoostByAd(aiId, adGroupId) })
    }

    /** 陪伴任务剩余次数 */
    fun getUndoneCount(aiId: String) {
        launchRequest({ getUndoneCountResult.value = chatRepository.getUndoneCount(aiId) })
    }

    /** 自建角色列表；失败写入 customRoleListError */
    fun customRoleList() {
        launchRequest(
            { customRoleListResult.value = squareRepository.customRoleList() },
            { customRoleListError.value = it }
        )
    }

    /** 礼物与惩罚游戏配置 */
    fun giftConfigList() {
        launchRequest({ giftConfigListResult.value = chatRepository.giftConfigList() })
    }

    /** 灵感推荐回复 */
    fun chatInspireReplies(aiAdConfigId: String) {
        launchRequest({ chatInspireRepliesResult.value = chatRepository.chatInspireReplies(aiAdConfigId) })
    }

    /** 文字转语音 */
    fun chatTts(aiAdConfigId: String, content: String, msgId: String) {
        launchRequest({ chatTtsResult.value = chatRepository.chatTts(aiAdConfigId, content, msgId) })
    }

    /** 为一条消息生成图片 */
    fun imageGenerationCreate(recordId: Long, aiId: Int, operationId: String, resourceId: String) {
        launchRequest({
            imageGenerationCreateResult.value = chatRepository.imageGenerationCreate(
                ImageGenerationCreateRequest(recordId, aiId, operationId, resourceId)
            )
        })
    }

    fun chatModeGet(aiId: Int) {
        // chatModeGet, chatModeSave and chatModeUnlock each fill their own LiveData, all of type
        // ChatModeUnlockData.
        launchRequest({ chatModeGetResult.value = chatRepository.chatModeGet(aiId) })
    }

    fun chatModeSave(aiId: Int, chatMode: Int) {
        launchRequest({ chatModeSaveResult.value = chatRepository.chatModeSave(aiId, chatMode) })
    }

    fun chatModeUnlock(aiId: Int, groupId: String, chatMode: Int, isFree: Int) {
        launchRequest({
            // The request takes role id, ad group id, mode and free flag, in that order.
            chatModeUnlockResult.value = chatRepository.chatModeUnlock(ChatModeUnlockRequest(aiId, groupId, chatMode, isFree))
        })
    }

    fun chatSettingsGet(aiRoleId: Long) {
        // Takes the role id as Long, unlike the Int id used by the mode methods.
        launchRequest({ chatSettingsResult.value = chatRepository.chatSettingsGet(aiRoleId) })
    }

    /** 私密相册（换装可选图） */
    fun privateAlbumList(aiId: String) {
        // Takes the id as a String, while dressChangeSave takes an Int for the same role.
        launchRequest({ privateAlbumListResult.value = chatRepository.privateAlbumList(aiId) })
    }

    fun dressChangeGet(aiId: String) {
        launchRequest({ dressChangeGetResult.value = chatRepository.dressChangeGet(aiId) })
    }

    /** 保存换装；失败写入 dressChangeSaveError */
    fun dressChangeSave(aiId: Int, bgUrl: String, resourceId: String, operationId: String) {
        launchRequest(
            {
                // The resourceId, operationId parameter order is kept in the request.
                dressChangeSaveResult.value =
                    chatRepository.dressChangeSave(DressChangeSaveRequest(aiId, bgUrl, resourceId, operationId))
            },
            { dressChangeSaveError.value = it }
        )
    }

    /** 生成恋爱记录卡 */
    fun loveRecordGenerate(aiId: Int, operationId: String, resourceId: String) {
        // Here operationId comes before resourceId, the reverse of dressChangeSave.
        launchRequest({ loveRecordGenerateResult.value = chatRepository.loveRecordGenerate(aiId, operationId, resourceId) })
    }

    fun haremCheckJoin(aiId: String) {
        // Takes the role id, while haremJoin and haremExpand take no role id at all.
        launchRequest({ haremCheckJoinResult.value = chatRepository.haremCheckJoin(aiId) })
    }

    fun haremJoin(adGroupId: String, operationId: String, resourceId: String) {
        // Only the ad group and the two unlock ids reach the repository.
        launchRequest({ haremJoinResult.value = chatRepository.haremJoin(adGroupId, operationId, resourceId) })
    }

    fun haremExpand(operationId: String, resourceId: String) {
        // Takes only unlock ids and publishes a Boolean, like haremJoin.
        launchRequest({ haremExpandResult.value = chatRepository.haremExpand(operationId, resourceId) })
    }

    /** 看广告解锁对话次数 */
    fun contentAiAdUnlockDetailAdd(aiAdConfigId: String, type: String, groupId: String, unlockType: String) {
        launchRequest({
            // Goes to the scene-chat repository, which GroupChatViewModel calls with a room id in
            // the same slot.
            contentAiAdUnlockDetailAddResult.value =
                sceneChatRepository.contentAiAdUnlockDetailAdd(aiAdConfigId, type, groupId, unlockType)
        })
    }

    // ── 聊天页（旧版 ChatActivity）──

    /** 流式回复的每一段 */
    val chatCompletionsChunk = MutableLiveData<String>()
    /** 完整回复 */
    val chatCompletionsFullResult = MutableLiveData<ChatFinalRecordData>()
    /** 完整回复的记录 id、聊天 id：与 chatCompletionsFullResult 是同一个 LiveData */
    val finalChatRecord = chatCompletionsFullResult
    val submitUserFeedbackResult = MutableLiveData<Boolean>()
    /**
     * Filled by aiVipGradeList; aiVipAdd and addMemberCount act on one memberType from these
     * tiers.
     */
    val aiVipGradeListResult = MutableLiveData<VIPConfigData>()
    val aiVipAddResult = MutableLiveData<Boolean>()
    val exclusiveCallNameSaveResult = MutableLiveData<Boolean>()

    /** 聊天页历史，结果写入 getAiHistoryInfoResult */
    fun getAiHistoryInfo(pageNo: Int, pageSize: Int, aiAdConfigId: String) {
        // Uses the scene-chat repository rather than the chat repository behind singleChatHistory,
        // yet writes the same LiveData. Whichever call finishes last is what observers hold.
        launchRequest({ getAiHistoryInfoResult.value = sceneChatRepository.getAiHistoryInfo(pageNo, pageSize, aiAdConfigId) })
    }

    /** 流式聊天：整段对话发出，回复分段写入 chatCompletionsChunk，完整回复写入 chatCompletionsFullResult */
    fun chatCompletions(aiAdConfigId: String, messages: List<MessageListRequest>) {
        launchRequest({
            chatCompletionsFullResult.value =
                chatRepository.chatCompletions(aiAdConfigId, messages) { chatCompletionsChunk.value = it }
        })
    }

    /** 保存专属称呼 */
    fun exclusiveCallNameSave(aiAdConfigId: String, exclusiveCallName: String) {
        launchRequest({ exclusiveCallNameSaveResult.value = chatRepository.exclusiveCallNameSave(aiAdConfigId, exclusiveCallName) })
    }

    /** 反馈：想要的角色、场景、名人 */
    fun submitUserFeedback(people: String, scene: String, halloffame: String) {
        // The three free-text answers are forwarded unchanged, and a Boolean comes back.
        launchRequest({ submitUserFeedbackResult.value = systemRepository.submitUserFeedback(people, scene, halloffame) })
    }

    /** 看视频领会员的各档 */
    fun aiVipGradeList() {
        launchRequest({ aiVipGradeListResult.value = contentRepository.aiVipGradeList() })
    }

    /** 领取看够视频的会员 */
    fun aiVipAdd(memberType: String) {
        launchRequest({ aiVipAddResult.value = contentRepository.aiVipAdd(memberType) })
    }

    /** 为某档会员记一次看完的视频 */
    fun addMemberCount(memberType: String) {
        // launchWork publishes nothing; the call is started under the label "addMemberCount".
        launchWork("addMemberCount") { adRepository.addMemberCount(memberType) }
    }
}
