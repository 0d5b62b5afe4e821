package com.prisavik.studio.ui.activity.chat

import com.prisavik.studio.data.model.remote.unlock.UnlockGrant
import com.prisavik.studio.viewmodel.chat.ChatViewModel

import java.util.UUID

import kotlinx.coroutines.delay

internal suspend fun transferAfterDelay(
    viewModel: ChatViewModel,
    roleId: Int,
    amount: Double,
    remark: String,
    unlock: UnlockGrant
) {
    // Waits 500 ms before requesting the completion, which is sent with an empty prompt and
    // carries the amount and remark.
    delay(500)
    viewModel.singleChatCompletions(
        roleId,
        "",
        // Falls back to a fresh id when the grant carries no operation id
        unlock.operationId.ifBlank { UUID.randomUUID().toString() },
        unlock.resourceId,
        2,
        amount,
        remark
    )
}
