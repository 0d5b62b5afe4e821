/*
 * Lists the unlock points the app knows, each pairing the server's business code with the title
 * and text of its unlock dialog. fromCode turns a code received from the server back into an
 * entry.
 */
package com.prisavik.studio.data.model.remote.unlock

/**
 * V5 解锁点：code 为服务端业务码，title / desc 为解锁弹窗的标题与说明
 */
enum class V5UnlockPoint(val code: String, val title: String, val desc: String) {
    AI_V5_CHAT_WITH_CHARACTER("AI_V5_CHAT_WITH_CHARACTER", "解锁聊天", "解锁后即可和Ta畅聊"),
    AI_V5_GIFT("AI_V5_GIFT", "解锁礼物", "解锁后即可送出礼物"),
    AI_V5_PUNISH_GAME("AI_V5_PUNISH_GAME", "解锁惩罚游戏", "解锁后即可开始惩罚游戏"),
    AI_V5_LOVE_RECORD("AI_V5_LOVE_RECORD", "解锁恋爱记录", "解锁后即可生成恋爱记录"),
    AI_V5_DRESS_CHANGE("AI_V5_DRESS_CHANGE", "解锁换装", "解锁后即可为Ta换装"),
    AI_V5_TRANSFER("AI_V5_TRANSFER", "解锁转账", "解锁后即可给Ta转账"),
    AI_V5_PERSONA_SETTING("AI_V5_PERSONA_SETTING", "解锁人设", "解锁后即可设置你的人设"),
    AI_V5_VOICE_SELECTION("AI_V5_VOICE_SELECTION", "解锁声音", "解锁后即可更换Ta的声音"),
    AI_V5_PRIVATE_ALBUM("AI_V5_PRIVATE_ALBUM", "解锁私密相册", "解锁后即可查看私密相册"),
    AI_V5_HAREM_ENTER_PALACE_UNLOCK("AI_V5_HAREM_ENTER_PALACE_UNLOCK", "纳入后宫", "解锁后即可将Ta纳入后宫"),
    AI_V5_HAREM_EXPAND_UNLOCK("AI_V5_HAREM_EXPAND_UNLOCK", "扩建后宫", "解锁后即可扩建一个宫位"),
    /**
     * The code strings must match the server exactly; this entry and the dungeon one have no
     * AI_V5_ prefix, so a prefixed code would not find them.
     */
    HAREM_PILLOW_TALK_UNLOCK("HAREM_PILLOW_TALK_UNLOCK", "解锁枕边话", "解锁后即可听Ta的枕边话"),
    HAREM_DUNGEON_UNLOCK("HAREM_DUNGEON_UNLOCK", "解锁副本", "解锁后即可进入副本"),
    AI_V5_MOMENTS_INVITE_AI("AI_V5_MOMENTS_INVITE_AI", "邀请入驻朋友圈", "解锁后即可邀请Ta入驻朋友圈"),
    AI_V5_MOMENTS_PUBLISH("AI_V5_MOMENTS_PUBLISH", "解锁发布动态", "解锁后即可发布动态"),
    AI_V5_MOMENTS_COMMENT("AI_V5_MOMENTS_COMMENT", "解锁评论", "解锁后即可评论动态"),
    /**
     * Like the two harem entries above, this code has no AI_V5_ prefix, and fromCode compares the
     * whole string.
     */
    MOMENTS_BLUR_IMAGE("MOMENTS_BLUR_IMAGE", "解锁图片", "解锁后即可查看清晰图片"),
    AI_V5_MULTI_SCENE_CREATE("AI_V5_MULTI_SCENE_CREATE", "解锁创建场景", "解锁后即可创建多人场景"),
    AI_V5_MULTI_SCENE_ENTER("AI_V5_MULTI_SCENE_ENTER", "解锁场景", "解锁后即可进入场景"),
    AI_V5_SQUARE_STORY("AI_V5_SQUARE_STORY", "解锁剧情", "解锁后即可进入剧情"),
    AI_V5_CUSTOM_ROLE_EDIT("AI_V5_CUSTOM_ROLE_EDIT", "解锁编辑角色", "解锁后即可编辑角色"),
    AI_V5_CUSTOM_ROLE_DELETE("AI_V5_CUSTOM_ROLE_DELETE", "解锁删除角色", "解锁后即可删除角色"),
    AI_V5_CUSTOM_ROLE_CLEAR_MEMORY("AI_V5_CUSTOM_ROLE_CLEAR_MEMORY", "解锁清除记忆", "解锁后即可清除Ta的记忆");

    companion object {
        /**
         * Linear search over entries by code, not by name; a null code or any code with no entry
         * returns null, so callers must handle an unknown point.
         */
        fun fromCode(code: String?): V5UnlockPoint? = entries.firstOrNull { it.code == code }
    }
}
