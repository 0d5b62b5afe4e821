/*
 * Saves the user's persona mask for a role, sending the description, preference and unlock ids in
 * one request, and publishes the mask the server returns.
 */
package com.prisavik.studio.viewmodel.chat

import androidx.lifecycle.MutableLiveData
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.data.api.PersonaMaskSaveRequest
import com.prisavik.studio.data.model.remote.chat.ChatPersonaMaskData
import com.prisavik.studio.data.repository.ChatRepository

/**
 * 人设设置页 ViewModel：保存人设面具
 */
class PersonaSettingViewModel : BaseViewModel() {

    private val chatRepository by lazy { ChatRepository() }

    val personaMaskSaveResult = MutableLiveData<ChatPersonaMaskData>()

    /**
     * Arguments go into PersonaMaskSaveRequest in signature order, with operationId before
     * resourceId.
     */
    fun personaMaskSave(roleId: Long, description: String, preference: String, operationId: String, resourceId: String) {
        launchRequest({
            personaMaskSaveResult.value = chatRepository.personaMaskSave(
                PersonaMaskSaveRequest(roleId, description, preference, operationId, resourceId)
            )
        })
    }
}
