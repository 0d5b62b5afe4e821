package com.prisavik.studio.data.api

import com.prisavik.studio.common.base.BaseResponse
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.data.model.remote.chat.ChatBubbleItemData
import com.prisavik.studio.data.model.remote.chat.CharacterDetailData
import com.prisavik.studio.data.model.remote.chat.ChatModeUnlockData
import com.prisavik.studio.data.model.remote.chat.DressChangeData
import com.prisavik.studio.data.model.remote.chat.HaremCheckJoinData
import com.prisavik.studio.data.model.remote.chat.IntimacyBoostData
import com.prisavik.studio.data.model.remote.chat.UndoneCountData
import com.prisavik.studio.data.model.remote.role.AlbumListData
import com.prisavik.studio.data.model.remote.system.GiftConfigData
import com.prisavik.studio.data.model.remote.chat.ChatCountData
import com.prisavik.studio.data.model.remote.chat.ChatPersonaMaskData
import com.prisavik.studio.data.model.remote.chat.ChatRoomData
import com.prisavik.studio.data.model.remote.chat.ChatSettingsData
import com.prisavik.studio.data.model.remote.chat.ChatTtsData
import com.prisavik.studio.data.model.remote.chat.ImageGenerationCreateData
import com.prisavik.studio.data.model.remote.chat.ImageGenerationCreateRequest
import com.prisavik.studio.data.model.remote.chat.IntimacyAddData
import com.prisavik.studio.data.model.remote.chat.LastRecordData
import com.prisavik.studio.data.model.remote.chat.LoveRecordGenerateData
import com.prisavik.studio.data.model.remote.chat.MultiChatHistoryData
import com.prisavik.studio.data.model.remote.chat.MultiChatRoomData
import com.prisavik.studio.data.model.remote.chat.MultiChatSendData
import com.prisavik.studio.data.model.remote.chat.SingleChatData
import com.prisavik.studio.data.model.remote.square.StoryChatHistoryData
import com.prisavik.studio.data.model.remote.square.StoryChatRoomData
import com.prisavik.studio.data.model.remote.user.AIHistoryData
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Streaming

/**
 * 聊天相关接口
 */
interface ChatApiService {

    /**
     * 获取聊天次数
     */
    @POST("content/aiChat/detail")
    suspend fun aiChatDetail(
        @Body request: ChatDetailRequest
    ): Response<BaseResponse<ChatCountData>>

    /**
     * 角色选中的场景
     */
    @POST("content/aiChat/add")
    suspend fun aiChatAdd(
        @Body request: ChatAddRequest
    ): Response<BaseResponse<ChatRoomData>>

    /**
     * 获取聊天室
     */
    @POST("content/multiChat/room")
    suspend fun multiChatRoom(
        @Body request: MultiChatRoomRequest
    ): Response<BaseResponse<MultiChatRoomData>>

    /**
     * 发送消息
     */
    @POST("content/multiChat/send")
    suspend fun multiChatSend(
        @Body request: MultiChatSendRequest
    ): Response<BaseResponse<MultiChatSendData>>

    /**
     * 获取历史消息
     */
    @POST("content/multiChat/history")
    suspend fun multiChatHistory(
        @Body request: MultiChatHistoryRequest
    ): Response<BaseResponse<List<MultiChatHistoryData>>>

    /**
     * 获取下一句建议
     */
    @POST("content/multiChat/inspireReplies")
    suspend fun multiChatInspireReplies(
        @Body request: MultiChatInspireRepliesRequest
    ): Response<BaseResponse<List<String>>>

    /**
     * 增加亲密度
     */
    @POST("content/aiIntimacy/add")
    suspend fun aiIntimacyAdd(
        @Body request: IntimacyAddRequest
    ): Response<BaseResponse<IntimacyAddData>>

    /**
     * 获取聊天气泡列表
     */
    @POST("v5/chat-bubble/list")
    suspend fun chatBubbleList(
        @Body request: ChatBubbleListRequest
    ): Response<BaseResponse<List<ChatBubbleItemData>>>

    /**
     * 流式聊天
     */
    @POST("ai/chat/completions")
    @Streaming
    suspend fun chatCompletions(
        @Body request: ChatCompletionsRequest,
        @Header("X-No-Encrypt") noEncrypt: Boolean = true
    ): Response<ResponseBody>

    /**
     * 获取单聊下一句建议
     */
    @POST("ai/chat/inspireReplies")
    suspend fun chatInspireReplies(
        @Body request: ChatInspireRepliesRequest
    ): Response<BaseResponse<List<String>>>

    /**
     * 获取聊天设置
     */
    @POST("ai/chat/settings/get")
    suspend fun chatSettingsGet(
        @Body request: ChatSettingsGetRequest
    ): Response<BaseResponse<ChatSettingsData>>

    /**
     * 更新聊天设置
     */
    @POST("ai/chat/settings/update")
    suspend fun chatSettingsUpdate(
        @Body request: ChatSettingsUpdateRequest
    ): Response<BaseResponse<ChatSettingsData>>

    /**
     * 文字转语音
     */
    @POST("ai/chat/tts")
    suspend fun chatTts(
        @Body request: ChatTtsRequest
    ): Response<BaseResponse<ChatTtsData>>

    /**
     * 清除单聊记忆
     */
    @POST("ai/chat/single/clearMemory")
    suspend fun clearMemory(
        @Body request: ClearMemoryRequest
    ): Response<BaseResponse<Boolean>>

    /**
     * 保存专属称呼
     */
    @POST("content/aiRanking/exclusiveCallName/save")
    suspend fun exclusiveCallNameSave(
        @Body request: ExclusiveCallNameSaveRequest
    ): Response<BaseResponse<Boolean>>

    /**
     * 获取角色配置
     */
    @GET("content/aiAdConfig/{id}")
    suspend fun getAiAdConfig(
        @Path("id") id: String
    ): Response<BaseResponse<AIDetailsData>>

    /**
     * 获取角色历史信息
     */
    @POST("aiChatConsumptionRecord/getAiHistoryInfo")
    suspend fun getAiHistoryInfo(
        @Body request: AiHistoryInfoRequest
    ): Response<BaseResponse<AIHistoryData>>

    /**
     * 创建图片生成任务
     */
    @POST("ai/image-generation/create")
    suspend fun imageGenerationCreate(
        @Body request: ImageGenerationCreateRequest
    ): Response<BaseResponse<ImageGenerationCreateData>>

    /**
     * 分页获取最后一条消息
     */
    @POST("aiChatConsumptionRecord/lastMessage/page")
    suspend fun lastMessagePage(
        @Body request: LastMessagePageRequest
    ): Response<BaseResponse<LastRecordData>>

    /**
     * 生成恋爱记录
     */
    @POST("v5/loveRecord/generate")
    suspend fun loveRecordGenerate(
        @Body request: LoveRecordGenerateRequest
    ): Response<BaseResponse<LoveRecordGenerateData>>

    /**
     * 保存人设面具
     */
    @POST("ai/persona-mask/save")
    suspend fun personaMaskSave(
        @Body request: PersonaMaskSaveRequest
    ): Response<BaseResponse<ChatPersonaMaskData>>

    /**
     * 单聊发送消息
     */
    @POST("ai/chat/single/completions")
    suspend fun singleChatCompletions(
        @Body request: SingleChatRequest,
        @Header("X-No-Encrypt") noEncrypt: Boolean = true
    ): Response<BaseResponse<SingleChatData>>

    /**
     * 获取单聊历史消息
     */
    @POST("ai/chat/single/history")
    suspend fun singleChatHistory(
        @Body request: SingleChatHistoryRequest
    ): Response<BaseResponse<AIHistoryData>>

    /**
     * 获取剧情聊天历史消息
     */
    @POST("content/storyChat/history")
    suspend fun storyChatHistory(
        @Body request: StoryChatHistoryRequest
    ): Response<BaseResponse<List<StoryChatHistoryData>>>

    /**
     * 获取剧情聊天下一句建议
     */
    @POST("content/storyChat/inspireReplies")
    suspend fun storyChatInspireReplies(
        @Body request: StoryChatInspireRepliesRequest
    ): Response<BaseResponse<List<String>>>

    /**
     * 获取剧情聊天室
     */
    @POST("content/storyChat/room")
    suspend fun storyChatRoom(
        @Body request: StoryChatRoomRequest
    ): Response<BaseResponse<StoryChatRoomData>>

    /**
     * 剧情聊天发送消息
     */
    @POST("content/storyChat/send")
    suspend fun storyChatSend(
        @Body request: StoryChatSendRequest
    ): Response<BaseResponse<MultiChatSendData>>

    /**
     * 购买聊天气泡（心动币）
     */
    @POST("v5/chat-bubble/purchase")
    suspend fun chatBubblePurchase(
        @Body request: ChatBubbleBuyRequest
    ): Response<BaseResponse<Boolean>>

    /**
     * 装扮聊天气泡（当前角色或全部角色）
     */
    @POST("v5/chat-bubble/equip")
    suspend fun chatBubbleEquip(
        @Body request: ChatBubbleBuyRequest
    ): Response<BaseResponse<Boolean>>

    /**
     * 角色详情（身高、年龄、三围、简介）
     */
    @POST("content/aiAdConfig/characterDetail")
    suspend fun characterDetail(
        @Body request: CharacterDetailRequest
    ): Response<BaseResponse<CharacterDetailData>>

    /**
     * 获取聊天模式
     */
    @POST("ai/chat/mode/get")
    suspend fun chatModeGet(
        @Body request: ChatModeRequest
    ): Response<BaseResponse<ChatModeUnlockData>>

    /**
     * 保存聊天模式
     */
    @POST("ai/chat/mode/save")
    suspend fun chatModeSave(
        @Body request: ChatModeRequest
    ): Response<BaseResponse<ChatModeUnlockData>>

    /**
     * 解锁聊天模式
     */
    @POST("ai/chat/mode/unlock")
    suspend fun chatModeUnlock(
        @Body request: ChatModeUnlockRequest
    ): Response<BaseResponse<ChatModeUnlockData>>

    /**
     * 看广告解锁对话次数
     */
    @POST("content/aiAdUnlockDetail/add")
    suspend fun contentAiAdUnlockDetailAdd(
        @Body request: AiAdUnlockDetailAddRequest
    ): Response<BaseResponse<Boolean>>

    /**
     * 获取角色换装
     */
    @POST("v5/dress/get")
    suspend fun dressChangeGet(
        @Body request: AiIdRequest
    ): Response<BaseResponse<DressChangeData>>

    /**
     * 保存角色换装
     */
    @POST("v5/dress/save")
    suspend fun dressChangeSave(
        @Body request: DressChangeSaveRequest
    ): Response<BaseResponse<Boolean>>

    /**
     * 陪伴任务剩余次数
     */
    @POST("content/aiIntimacy/undoneCount")
    suspend fun getUndoneCount(
        @Body request: AiIdRequest
    ): Response<BaseResponse<UndoneCountData>>

    /**
     * 礼物与惩罚游戏配置
     */
    @POST("v5/gift/config")
    suspend fun giftConfigList(): Response<BaseResponse<GiftConfigData>>

    /**
     * 检查能否加入后宫
     */
    @POST("v5/harem/checkJoin")
    suspend fun haremCheckJoin(
        @Body request: AiIdRequest
    ): Response<BaseResponse<HaremCheckJoinData>>

    /**
     * 加入后宫
     */
    @POST("v5/harem/join")
    suspend fun haremJoin(
        @Body request: HaremJoinRequest
    ): Response<BaseResponse<Boolean>>

    /**
     * 扩充宫殿
     */
    @POST("v5/harem/expand")
    suspend fun haremExpand(
        @Body request: HaremExpandRequest
    ): Response<BaseResponse<Boolean>>

    /**
     * 看激励广告提升亲密度
     */
    @POST("content/aiIntimacy/boostByAd")
    suspend fun intimacyBoostByAd(
        @Body request: IntimacyBoostByAdRequest
    ): Response<BaseResponse<IntimacyBoostData>>

    /**
     * 私密相册（换装可选图）
     */
    @POST("content/aiAlbum/privateList")
    suspend fun privateAlbumList(
        @Body request: AiIdRequest
    ): Response<BaseResponse<List<AlbumListData>>>

}
