/*
 * Exposes the harem screens' server calls as LiveData. Each public method starts one repository
 * call through the base class's launchRequest and writes the returned data into a matching
 * MutableLiveData that the page observes. Some methods pair a result with an error LiveData that
 * the failure callback fills. Others write null on failure, and some write nothing. The class also
 * acts as a V5UnlockHost: unlockQuery and unlockComplete tag every reply with its businessCode,
 * and the operationId and resourceId values that unlocking yields are then passed into actions
 * such as haremJoin, haremPillowTalk and haremBath.
 */
package com.prisavik.studio.viewmodel.harem

import androidx.lifecycle.MutableLiveData
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.data.model.remote.chat.ChatTtsData
import com.prisavik.studio.data.model.remote.coin.CoinBalanceData
import com.prisavik.studio.data.model.remote.harem.HaremDungeonConfigData
import com.prisavik.studio.data.model.remote.harem.HaremDungeonStatusData
import com.prisavik.studio.data.model.remote.harem.HaremSleepListData
import com.prisavik.studio.data.model.remote.chat.MultiChatSendData
import com.prisavik.studio.data.model.remote.square.StoryChatHistoryData
import com.prisavik.studio.data.model.remote.square.StoryChatRoomData
import com.prisavik.studio.data.model.remote.square.StoryDetailData
import com.prisavik.studio.data.model.remote.square.StoryEnterData
import com.prisavik.studio.data.api.V5StoryRoleBinding
import com.prisavik.studio.data.model.remote.harem.HaremSleepUnlockData
import com.prisavik.studio.data.model.remote.harem.HaremBathData
import com.prisavik.studio.data.model.remote.harem.HaremCosmeticData
import com.prisavik.studio.data.model.remote.harem.HaremCosmeticEquipData
import com.prisavik.studio.data.model.remote.harem.HaremJoinData
import com.prisavik.studio.data.model.remote.harem.HaremOverviewData
import com.prisavik.studio.data.model.remote.harem.HaremPillowTalkData
import com.prisavik.studio.data.model.remote.harem.PhotoTogetherRoleData
import com.prisavik.studio.data.model.remote.unlock.V5CosmeticPurchaseData
import com.prisavik.studio.data.model.remote.unlock.V5UnlockCompleteData
import com.prisavik.studio.data.model.remote.unlock.V5UnlockQueryData
import com.prisavik.studio.data.repository.ChatRepository
import com.prisavik.studio.data.repository.HaremRepository
import com.prisavik.studio.data.repository.SceneChatRepository
import com.prisavik.studio.data.repository.UnlockRepository
import com.prisavik.studio.data.repository.UserRepository
import com.prisavik.studio.viewmodel.unlock.V5UnlockHost
import com.prisavik.studio.viewmodel.unlock.V5UnlockResult

/**
 * 后宫 ViewModel；V5UnlockManager 借它做统一解锁的宿主
 */
class HaremViewModel : BaseViewModel(), V5UnlockHost {

    /**
     * Each repository is built lazily on first access, so a page that only calls some methods
     * never constructs the others. Once built, a repository lives as long as this ViewModel.
     */
    private val unlockRepository by lazy { UnlockRepository() }
    private val haremRepository by lazy { HaremRepository() }
    private val sceneChatRepository by lazy { SceneChatRepository() }
    private val chatRepository by lazy { ChatRepository() }
    private val userRepository by lazy { UserRepository() }

    /**
     * A result LiveData is assigned only after its repository call returns. A failed request
     * therefore changes it only when that method's failure branch writes to it explicitly.
     */
    val haremOverviewResult = MutableLiveData<HaremOverviewData>()
    val haremJoinResult = MutableLiveData<Boolean>()
    val haremColdPalaceResult = MutableLiveData<HaremJoinData>()
    val haremPillowTalkResult = MutableLiveData<HaremPillowTalkData>()
    /**
     * Nullable, because the repository's list result is stored as it is returned.
     */
    val haremHeadwearListResult = MutableLiveData<List<HaremCosmeticData>?>()
    /**
     * Error fields receive the message string handed to launchRequest's failure callback. They are
     * kept apart from the result so the page can tell a failed load from an empty list.
     */
    val haremHeadwearListError = MutableLiveData<String>()
    val haremPalaceListResult = MutableLiveData<List<HaremCosmeticData>?>()
    val haremPalaceListError = MutableLiveData<String>()
    /**
     * The purchase error is not posted for insufficient-coin failures. See cosmeticPurchase.
     */
    val cosmeticPurchaseResult = MutableLiveData<V5CosmeticPurchaseData>()
    val cosmeticPurchaseError = MutableLiveData<String>()
    val haremCosmeticEquipResult = MutableLiveData<HaremCosmeticEquipData>()
    val haremCosmeticEquipError = MutableLiveData<String>()
    val coinBalanceResult = MutableLiveData<CoinBalanceData>()
    /**
     * Nullable because photoTogetherRoles writes null when the request fails.
     */
    val photoTogetherRolesResult = MutableLiveData<List<PhotoTogetherRoleData>?>()
    val haremBathResult = MutableLiveData<HaremBathData>()
    val haremBathError = MutableLiveData<String>()
    val haremDungeonStatusResult = MutableLiveData<HaremDungeonStatusData>()
    /**
     * Nullable so that a failure in haremDungeonConfig reaches observers as an explicit null
     * instead of no update at all.
     */
    val haremDungeonConfigResult = MutableLiveData<HaremDungeonConfigData?>()
    val storyDetailResult = MutableLiveData<StoryDetailData>()
    val storySelectRolesResult = MutableLiveData<Boolean>()
    val storySelectRolesError = MutableLiveData<String>()
    val storyEnterResult = MutableLiveData<StoryEnterData>()
    val storyEnterError = MutableLiveData<String>()

    /** 限时副本状态 */
    fun haremDungeonStatus() {
        // No failure callback is passed, so a failed request leaves haremDungeonStatusResult
        // unchanged.
        launchRequest({ haremDungeonStatusResult.value = haremRepository.haremDungeonStatus() })
    }

    /** 限时副本配置；失败时回传空 */
    fun haremDungeonConfig() {
        launchRequest({
            haremDungeonConfigResult.value = haremRepository.haremDungeonConfig()
        }, { haremDungeonConfigResult.value = null })
    }

    /** 副本剧情详情 */
    fun storyDetail(storyId: String) {
        launchRequest({ storyDetailResult.value = sceneChatRepository.storyDetail(storyId) })
    }

    /** 副本选角 */
    fun storySelectRoles(
        operationId: String,
        resourceId: String,
        storyId: Long,
        bindings: List<V5StoryRoleBinding>,
        selectSource: String
    ) {
        launchRequest({
            // storyId is a Long here, while storyDetail and storyEnter take it as a String, so
            // callers convert between the two. The bindings list and selectSource are forwarded
            // unchanged. A failure message goes to storySelectRolesError instead of the Boolean
            // result.
            storySelectRolesResult.value = sceneChatRepository.storySelectRoles(operationId, resourceId, storyId, bindings, selectSource)
        }, { storySelectRolesError.value = it })
    }

    /** 进入副本剧情，得到聊天房间 */
    fun storyEnter(storyId: String) {
        // Success and failure go to separate LiveData, so an observer of storyEnterResult only
        // ever sees a real StoryEnterData.
        launchRequest({ storyEnterResult.value = sceneChatRepository.storyEnter(storyId) }, { storyEnterError.value = it })
    }

    /**
     * These fields serve the three room methods below, each keyed by roomId. Only the send call
     * has an error LiveData; room and history write nothing on failure.
     */
    val storyChatRoomResult = MutableLiveData<StoryChatRoomData>()
    val storyChatHistoryResult = MutableLiveData<List<StoryChatHistoryData>>()
    val storyChatSendResult = MutableLiveData<MultiChatSendData>()
    val storyChatSendError = MutableLiveData<String>()

    /** 副本聊天房间 */
    fun storyChatRoom(roomId: String) {
        launchRequest({ storyChatRoomResult.value = sceneChatRepository.storyChatRoom(roomId) })
    }

    /** 副本聊天记录 */
    fun storyChatHistory(roomId: String) {
        // History is always requested with the fixed value 50 alongside roomId, so this method
        // offers no way to ask for a different amount.
        launchRequest({ storyChatHistoryResult.value = sceneChatRepository.storyChatHistory(roomId, 50) })
    }

    /** 副本聊天发送，回复随结果返回 */
    fun storyChatSend(roomId: String, content: String) {
        // The repository's third argument is always null from here. The MultiChatSendData result
        // is what carries the reply.
        launchRequest({ storyChatSendResult.value = sceneChatRepository.storyChatSend(roomId, content, null) }, { storyChatSendError.value = it })
    }

    val haremSleepListResult = MutableLiveData<List<HaremSleepListData>>()
    val haremSleepUnlockResult = MutableLiveData<HaremSleepUnlockData>()
    val chatTtsResult = MutableLiveData<ChatTtsData>()

    /** 哄睡列表 */
    fun haremSleepList() {
        // No failure callback is passed, so a failed load leaves the previous list in
        // haremSleepListResult.
        launchRequest({ haremSleepListResult.value = haremRepository.haremSleepList() })
    }

    /** 哄睡解锁；resourceId 为角色 id 的字符串形式，服务端只认 aiId */
    fun haremSleepUnlock(groupId: String, resourceId: String, aiId: Int) {
        launchRequest({ haremSleepUnlockResult.value = haremRepository.haremSleepUnlock(groupId, aiId) })
    }

    /** 文字转语音 */
    fun chatTts(aiId: String, content: String, msgId: String, type: String?) {
        // type may be null and is forwarded unchanged. The returned ChatTtsData replaces whatever
        // the last call produced, whichever message it was for.
        launchRequest({ chatTtsResult.value = haremRepository.chatTts(aiId, content, msgId, type) })
    }

    /** 后宫总览 */
    fun haremOverview() {
        // Failures write nothing here, so an observer keeps the last overview it received.
        launchRequest({ haremOverviewResult.value = haremRepository.haremOverview() })
    }

    /** 纳入后宫：operationId / resourceId 来自解锁凭证 */
    fun haremJoin(aiId: Int, operationId: String, resourceId: String) {
        // aiId arrives as an Int, but chatRepository.haremJoin takes a String, so it is converted
        // with toString; for example, 42 becomes "42". HomeViewModel calls the same repository
        // method with an id that is already a String.
        launchRequest({ haremJoinResult.value = chatRepository.haremJoin(aiId.toString(), operationId, resourceId) })
    }

    /** 打入冷宫 */
    fun haremColdPalace(aiId: Int) {
        // Unlike haremJoin, this goes through haremRepository and keeps aiId as an Int. It returns
        // HaremJoinData rather than a Boolean.
        launchRequest({ haremColdPalaceResult.value = haremRepository.haremColdPalace(aiId) })
    }

    /** 枕边话 */
    fun haremPillowTalk(aiId: Int, operationId: String?, resourceId: String?) {
        // Both unlock values are nullable and passed through unchanged. Whether a null is accepted
        // is decided by the repository.
        launchRequest({ haremPillowTalkResult.value = haremRepository.haremPillowTalk(aiId, operationId, resourceId) })
    }

    /** 头饰列表 */
    fun haremHeadwearList(aiId: Int) {
        launchRequest({
            // The headwear and palace lists share haremCosmeticList and differ only in the
            // category constant. Each writes its own result and error LiveData, so both lists can
            // be loaded without their replies mixing.
            haremHeadwearListResult.value = haremRepository.haremCosmeticList(aiId, CATEGORY_HEADWEAR)
        }, { haremHeadwearListError.value = it })
    }

    /** 宫殿样式列表 */
    fun haremPalaceList(aiId: Int) {
        launchRequest({
            haremPalaceListResult.value = haremRepository.haremCosmeticList(aiId, CATEGORY_PALACE)
        }, { haremPalaceListError.value = it })
    }

    /**
     * 心动币购买装扮；心动币不足的错误另由 apiException 交给页面处理，这里不再 toast
     */
    fun cosmeticPurchase(cosmeticCode: String, requestId: String, aiId: Int) {
        launchRequest({
            // aiId is widened to Long for the unlock repository. requestId and cosmeticCode are
            // forwarded as given.
            cosmeticPurchaseResult.value = unlockRepository.cosmeticPurchase(cosmeticCode, requestId, aiId.toLong())
        }, { msg ->
            val ex = apiException.value
            if (ex == null || !isInsufficientCoin(ex.code, ex.msg)) cosmeticPurchaseError.value = msg
        })
    }

    /** 装扮穿戴到宫殿 */
    fun haremCosmeticEquip(palaceId: Int, cosmeticCode: String) {
        launchRequest({
            // palaceId identifies the target palace. Failure text goes to haremCosmeticEquipError,
            // leaving the last equip result in place.
            haremCosmeticEquipResult.value = haremRepository.haremCosmeticEquip(palaceId, cosmeticCode)
        }, { haremCosmeticEquipError.value = it })
    }

    /** 心动币余额 */
    fun coinBalance() {
        // Balance is read from userRepository, the same call MineViewModel.coinBalance makes.
        // Failures write nothing.
        launchRequest({ coinBalanceResult.value = userRepository.coinBalance() })
    }

    /** 可合影角色 */
    fun photoTogetherRoles() {
        launchRequest({
            // On failure the LiveData is set to null, so the page can end a loading state even
            // when no list arrives.
            photoTogetherRolesResult.value = haremRepository.photoTogetherRoles()
        }, { photoTogetherRolesResult.value = null })
    }

    /** 共沐莲池 */
    fun haremBath(aiId: Int, resourceId: String, operationId: String?) {
        launchRequest({
            // resourceId is required, while operationId may be null. A failure goes to
            // haremBathError, so haremBathResult only ever holds successful data.
            haremBathResult.value = haremRepository.haremBath(aiId, resourceId, operationId)
        }, { haremBathError.value = it })
    }

    /**
     * Both overrides pair the request's businessCode with the response data. That lets the unlock
     * flow match a reply to the business it asked about.
     */
    override val unlockQueryResult = MutableLiveData<V5UnlockResult<V5UnlockQueryData>>()
    override val unlockCompleteResult = MutableLiveData<V5UnlockResult<V5UnlockCompleteData>>()

    /**
     * 解锁查询；失败时回传空 data，解锁流程据此结束本次会话（业务异常另见 apiException）
     */
    override fun unlockQuery(requestId: String, businessCode: String, aiId: Int?, resourceId: String?) {
        launchRequest({
            // aiId?.toLong() keeps null as null and otherwise widens the value, so 7 becomes 7L
            // and null stays null.
            val data = unlockRepository.unlockQuery(requestId, businessCode, aiId?.toLong(), resourceId)
            unlockQueryResult.value = V5UnlockResult(businessCode, data)
        }, {
            // On failure the same businessCode is still posted, with null data, so the waiting
            // flow for that business always gets an answer.
            unlockQueryResult.value = V5UnlockResult(businessCode, null)
        })
    }

    /**
     * 解锁完成上报；失败时回传空 data，弹窗留着可重试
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
            // methodCode, optionCode and adGroupId go to the repository unchanged; adGroupId is
            // null when the method involves no ad group.
            val data = unlockRepository.unlockComplete(
                requestId, operationId, businessCode, aiId?.toLong(), resourceId, methodCode, optionCode, adGroupId
            )
            unlockCompleteResult.value = V5UnlockResult(businessCode, data)
        }, {
            // A failure again posts the businessCode with null data rather than leaving the
            // observer waiting.
            unlockCompleteResult.value = V5UnlockResult(businessCode, null)
        })
    }

    companion object {
        /**
         * Category strings passed to haremCosmeticList by haremHeadwearList and haremPalaceList.
         */
        private const val CATEGORY_HEADWEAR = "HEADWEAR"
        private const val CATEGORY_PALACE = "PALACE"

        /** 心动币不足：520 / 609，或错误信息里提到心动币 / 余额不足 */
        fun isInsufficientCoin(code: Int, msg: String?): Boolean =
            code == 520 || code == 609 || msg?.contains("心动币不足") == true || msg?.contains("余额不足") == true
    }
}
