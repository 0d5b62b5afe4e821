/*
 * Stand-in for the app's backend server: the rounds of a group chat (the user's own scene,
 * GroupChatActivity). A user without VIP has GROUP_FREE_ROUNDS messages in a room; past them
 * content/multiChat/send answers 606, and a watched "continue" ad (content/aiAdUnlockDetail/add
 * with the roomId, unlockType continue_chat) adds GROUP_AD_ROUNDS. Other requests of these paths
 * go to the earlier handlers (SceneEndpoints.kt, ChatEndpoints.kt), so groupChatApi() is
 * registered after them.
 */
package server

import java.util.WeakHashMap

/** Messages a user without VIP may send in one group chat, and the messages one ad adds */
const val GROUP_FREE_ROUNDS = 10
const val GROUP_AD_ROUNDS = 5

/** Rounds bought with ads per room; a reset drops the rooms and so their rounds */
private val boughtRounds = WeakHashMap<RoomChat, Int>()

/** The messages the user may still send in this room */
fun roundsLeft(room: RoomChat): Int =
    GROUP_FREE_ROUNDS + (boughtRounds[room] ?: 0) - room.lines.count { it.aiId == null }

/** The user's group chat (a scene room, not a story) of this id, or null */
private fun Call.groupRoom(id: String?): RoomChat? =
    state.scene.rooms.firstOrNull { it.roomId.toString() == id && it.userId == me.id && it.sceneId != 0 }

fun Routes.groupChatApi() {
    val earlierSend = find("content/multiChat/send")?.first
    val earlierUnlockDetail = find("content/aiAdUnlockDetail/add")?.first

    on("content/multiChat/send") { c ->
        val room = c.groupRoom(c.body.str("roomId"))
        if (room != null && !c.me.vip && roundsLeft(room) <= 0) throw ApiError(606, "对话次数已用完")
        earlierSend?.invoke(c) ?: throw ApiError(404, "聊天室不存在")
    }
    on("content/aiAdUnlockDetail/add") { c ->
        val room = c.groupRoom(c.body.str("aiAdConfigId"))
        if (room == null || c.body.str("unlockType") != "continue_chat") {
            return@on earlierUnlockDetail?.invoke(c) ?: throw ApiError(404, "解锁类型不存在")
        }
        if (c.rewardAdsWatched(c.body.str("groupId")) < 1) throw ApiError(603, "广告未看完")
        boughtRounds[room] = (boughtRounds[room] ?: 0) + GROUP_AD_ROUNDS
        true
    }
}
