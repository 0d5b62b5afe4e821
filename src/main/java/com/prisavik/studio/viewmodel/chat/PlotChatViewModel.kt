/*
 * The story chat of a plot story: the room with its cast, the history and sending; each
 * character cast in the story answers in turn (or only the one addressed).
 */
package com.prisavik.studio.viewmodel.chat

import androidx.lifecycle.MutableLiveData
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.data.model.remote.chat.MultiChatSendData
import com.prisavik.studio.data.model.remote.square.StoryChatHistoryData
import com.prisavik.studio.data.model.remote.square.StoryChatRoomData
import com.prisavik.studio.data.repository.SceneChatRepository

class PlotChatViewModel : BaseViewModel() {

    private val repository by lazy { SceneChatRepository() }

    val storyChatRoomResult = MutableLiveData<StoryChatRoomData>()
    val storyChatHistoryResult = MutableLiveData<List<StoryChatHistoryData>>()
    val storyChatSendResult = MutableLiveData<MultiChatSendData>()

    fun storyChatRoom(roomId: String) {
        launchRequest({ storyChatRoomResult.value = repository.storyChatRoom(roomId) })
    }

    fun storyChatHistory(roomId: String, limit: Int) {
        launchRequest({ storyChatHistoryResult.value = repository.storyChatHistory(roomId, limit) })
    }

    fun storyChatSend(roomId: String, content: String, targetRoleId: Long?) {
        launchRequest({ storyChatSendResult.value = repository.storyChatSend(roomId, content, targetRoleId) })
    }
}
