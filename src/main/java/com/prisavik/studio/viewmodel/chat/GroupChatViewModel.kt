/*
 * The group chat of the user's own scene: the room, its history and sending; every character
 * of the room answers a message (or only the one addressed).
 */
package com.prisavik.studio.viewmodel.chat

import androidx.lifecycle.MutableLiveData
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.data.model.remote.chat.MultiChatHistoryData
import com.prisavik.studio.data.model.remote.chat.MultiChatRoomData
import com.prisavik.studio.data.model.remote.chat.MultiChatSendData
import com.prisavik.studio.data.repository.SceneChatRepository

/**
 * Each method runs one SceneChatRepository call inside launchRequest and writes the answer to its
 * own LiveData. The room id ties the room, history and send calls together.
 */
class GroupChatViewModel : BaseViewModel() {

    private val repository by lazy { SceneChatRepository() }

    val multiChatRoomResult = MutableLiveData<MultiChatRoomData>()
    val multiChatHistoryResult = MutableLiveData<List<MultiChatHistoryData>>()
    val multiChatSendResult = MutableLiveData<MultiChatSendData>()
    val contentAiAdUnlockDetailAddResult = MutableLiveData<Boolean>()

    fun multiChatRoom(roomId: String) {
        launchRequest({ multiChatRoomResult.value = repository.multiChatRoom(roomId) })
    }

    /**
     * limit is passed through as is; this class neither pages nor checks it.
     */
    fun multiChatHistory(roomId: String, limit: Int) {
        launchRequest({ multiChatHistoryResult.value = repository.multiChatHistory(roomId, limit) })
    }

    fun multiChatSend(roomId: String, content: String, targetRoleId: Long?) {
        // A null targetRoleId is forwarded as null, while a non-null one names the single
        // character the message addresses.
        launchRequest({ multiChatSendResult.value = repository.multiChatSend(roomId, content, targetRoleId) })
    }

    /** 看完激励视频后解锁对话次数，aiId 为群聊的 roomId */
    fun contentAiAdUnlockDetailAdd(aiId: String, type: String, adGroupId: String, unlockType: String) {
        // Calls the same repository method as the single chat page's unlock, so the server
        // receives the room id where a role config id would otherwise go.
        launchRequest({ contentAiAdUnlockDetailAddResult.value = repository.contentAiAdUnlockDetailAdd(aiId, type, adGroupId, unlockType) })
    }
}
