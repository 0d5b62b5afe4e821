/*
 * Routes a tap on a chat picture: an existing URL opens the full-size viewer; otherwise it starts
 * the private album unlock and passes the resulting grant to onUnlocked.
 */
package com.prisavik.studio.ui.dialog

import android.app.Activity
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.data.model.remote.unlock.UnlockGrant
import com.prisavik.studio.data.model.remote.unlock.V5UnlockPoint
import com.prisavik.studio.manage.V5UnlockManager

/**
 * 聊天配图：已有图片时直接看大图；还没有时先解锁，解锁后交给 onUnlocked 生成图片
 */
fun handleChatPictureClick(
    activity: Activity,
    imageUrl: String?,
    aiId: Int,
    onUnlocked: (UnlockGrant) -> Unit
) {
    if (!imageUrl.isNullOrEmpty()) {
        ChatPictureDialog(activity, imageUrl).show()
        return
    }
    // An aiId of 0 or less is passed as null, both as the id and as its string.
    V5UnlockManager.unlock(
        activity,
        V5UnlockPoint.AI_V5_PRIVATE_ALBUM,
        aiId.takeIf { it > 0 },
        aiId.takeIf { it > 0 }?.toString(),
        AdTrigger.AI_MAIN_CHAT_UNLOCK.value,
        onUnlocked
    )
}
