/*
 * Lists the chat bubbles available for a role, buys one with coins, and equips it, publishing each
 * server answer to a LiveData.
 */
package com.prisavik.studio.viewmodel.chat

import androidx.lifecycle.MutableLiveData
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.data.model.remote.chat.ChatBubbleItemData
import com.prisavik.studio.data.repository.ChatRepository

/**
 * 聊天气泡设置页 ViewModel：气泡列表、心动币购买、装扮
 */
class ChatBubbleSettingViewModel : BaseViewModel() {

    private val chatRepository by lazy { ChatRepository() }

    val chatBubbleListResult = MutableLiveData<List<ChatBubbleItemData>>()
    /**
     * Holds only a Boolean; no bubble data comes back with a purchase.
     */
    val purchaseResult = MutableLiveData<Boolean>()
    val equipResult = MutableLiveData<Boolean>()

    fun chatBubbleList(roleId: Long) {
        launchRequest({ chatBubbleListResult.value = chatRepository.chatBubbleList(roleId) })
    }

    /** 用心动币购买气泡 */
    fun purchase(cosmeticCode: String, roleId: Long) {
        launchRequest({ purchaseResult.value = chatRepository.chatBubblePurchase(cosmeticCode, roleId) })
    }

    /** 装扮气泡，scopeType：ROLE 当前角色 / GLOBAL 全部角色 */
    fun equip(cosmeticCode: String, scopeType: String, roleId: Long) {
        // roleId is sent even for GLOBAL scope; the repository receives all three values
        // unchanged.
        launchRequest({ equipResult.value = chatRepository.chatBubbleEquip(cosmeticCode, scopeType, roleId) })
    }
}
