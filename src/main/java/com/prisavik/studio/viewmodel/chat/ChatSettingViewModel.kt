/*
 * Backs a role's chat settings page. It reads and updates settings, lists and previews TTS voices,
 * reads, saves and unlocks the reply mode, clears memory for normal or self-created roles, and
 * saves an outfit change. Every method starts a launchRequest whose block writes the repository
 * result to a dedicated LiveData. The update, preview, custom-role list and outfit save also pass
 * a failure lambda that writes the error string to a matching Error LiveData; the other methods
 * pass no failure lambda.
 */
package com.prisavik.studio.viewmodel.chat

import androidx.lifecycle.MutableLiveData
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.data.api.ChatModeUnlockRequest
import com.prisavik.studio.data.api.ChatSettingsUpdateRequest
import com.prisavik.studio.data.api.DressChangeSaveRequest
import com.prisavik.studio.data.model.remote.chat.ChatModeUnlockData
import com.prisavik.studio.data.model.remote.chat.ChatSettingsData
import com.prisavik.studio.data.model.remote.role.AlbumListData
import com.prisavik.studio.data.model.remote.square.CustomRoleCreateData
import com.prisavik.studio.data.model.remote.square.TtsSpeakerData
import com.prisavik.studio.data.repository.ChatRepository
import com.prisavik.studio.data.repository.SquareRepository

/**
 * 聊天设置页 ViewModel：设置、音色、回复模式、换装、清除记忆
 */
class ChatSettingViewModel : BaseViewModel() {

    private val chatRepository by lazy { ChatRepository() }
    /**
     * Used only for the custom-role list and for clearing a custom role's memory.
     */
    private val squareRepository by lazy { SquareRepository() }

    val chatSettingsGetResult = MutableLiveData<ChatSettingsData>()
    val chatSettingsUpdateResult = MutableLiveData<ChatSettingsData>()
    /**
     * Fed by the failure lambda of chatSettingsUpdate with the error string from launchRequest.
     */
    val chatSettingsUpdateError = MutableLiveData<String>()
    val ttsSpeakerListResult = MutableLiveData<List<TtsSpeakerData>?>()
    /** 试听结果：音色 code 与试听地址 */
    val ttsSpeakerDemoResult = MutableLiveData<Pair<String, String>>()
    val ttsSpeakerDemoError = MutableLiveData<String>()
    val chatModeGetResult = MutableLiveData<ChatModeUnlockData>()
    val chatModeSaveResult = MutableLiveData<ChatModeUnlockData>()
    val chatModeUnlockResult = MutableLiveData<ChatModeUnlockData>()
    val clearMemoryResult = MutableLiveData<Boolean>()
    val customRoleClearMemoryResult = MutableLiveData<String>()
    val customRoleListResult = MutableLiveData<List<CustomRoleCreateData>>()
    val customRoleListError = MutableLiveData<String>()
    val privateAlbumListResult = MutableLiveData<List<AlbumListData>>()
    val dressChangeSaveResult = MutableLiveData<Boolean>()
    val dressChangeSaveError = MutableLiveData<String>()

    fun chatSettingsGet(roleId: Int) {
        // The Int id is widened to Long for the repository, while chatModeGet and chatModeSave
        // pass the Int as is.
        launchRequest({ chatSettingsGetResult.value = chatRepository.chatSettingsGet(roleId.toLong()) })
    }

    /** 只更新传入的一项设置；失败写入 chatSettingsUpdateError */
    fun chatSettingsUpdate(roleId: Int, voiceType: String? = null, musicEnabled: Boolean? = null) {
        launchRequest(
            {
                // Omitted arguments stay null in the request. For example, chatSettingsUpdate(5,
                // musicEnabled = false) sends ChatSettingsUpdateRequest(5L, null, false).
                chatSettingsUpdateResult.value = chatRepository.chatSettingsUpdate(
                    ChatSettingsUpdateRequest(roleId.toLong(), voiceType, musicEnabled)
                )
            },
            { chatSettingsUpdateError.value = it }
        )
    }

    /** 音色列表，需带音色解锁的凭证 */
    fun ttsSpeakerList(resourceId: String, operationId: String) {
        launchRequest({ ttsSpeakerListResult.value = chatRepository.ttsSpeakers(resourceId, operationId) })
    }

    /** 音色试听；失败写入 ttsSpeakerDemoError */
    fun ttsSpeakerPlayDemo(code: String) {
        launchRequest(
            {
                val demo = chatRepository.ttsSpeakerPlayDemo(code)
                // A null demoUrl becomes an empty string, and the code travels with it so the
                // observer knows which voice the URL belongs to. For example, code "A" with no URL
                // yields ("A", "").
                ttsSpeakerDemoResult.value = code to demo.demoUrl.orEmpty()
            },
            { ttsSpeakerDemoError.value = it }
        )
    }

    fun chatModeGet(roleId: Int) {
        launchRequest({ chatModeGetResult.value = chatRepository.chatModeGet(roleId) })
    }

    fun chatModeSave(roleId: Int, chatMode: Int) {
        launchRequest({ chatModeSaveResult.value = chatRepository.chatModeSave(roleId, chatMode) })
    }

    fun chatModeUnlock(roleId: Int, groupId: String, chatMode: Int, isFree: Int) {
        launchRequest({
            chatModeUnlockResult.value = chatRepository.chatModeUnlock(ChatModeUnlockRequest(roleId, groupId, chatMode, isFree))
        })
    }

    /** 清除记忆（非自建角色） */
    fun clearMemory(roleId: Int) {
        // Publishes only a Boolean, unlike customRoleClearMemory, which publishes a String.
        launchRequest({ clearMemoryResult.value = chatRepository.clearMemory(roleId.toLong()) })
    }

    /** 清除自建角色记忆，需带解锁凭证 */
    fun customRoleClearMemory(roleCharacterId: String, operationId: String, resourceId: String) {
        launchRequest({
            // Arguments are passed in signature order: character id, then operation id, then
            // resource id.
            customRoleClearMemoryResult.value = squareRepository.customRoleClearMemory(roleCharacterId, operationId, resourceId)
        })
    }

    fun customRoleList() {
        launchRequest(
            { customRoleListResult.value = squareRepository.customRoleList() },
            { customRoleListError.value = it }
        )
    }

    fun privateAlbumList(roleId: String) {
        launchRequest({ privateAlbumListResult.value = chatRepository.privateAlbumList(roleId) })
    }

    fun dressChangeSave(roleId: Int, bgUrl: String, resourceId: String, operationId: String) {
        launchRequest(
            {
                // The request takes resourceId before operationId, matching the order of this
                // method's parameters.
                dressChangeSaveResult.value =
                    chatRepository.dressChangeSave(DressChangeSaveRequest(roleId, bgUrl, resourceId, operationId))
            },
            { dressChangeSaveError.value = it }
        )
    }
}
