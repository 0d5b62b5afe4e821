/*
 * Scene chats (two and three characters), the user's own scenes with their group chat, and plot
 * stories with their story chat. The completion stream is read here: each "data:" event carries
 * a piece of the reply, the last one the whole reply with its record, then "[DONE]". A body that
 * is not a stream is a BaseResponse error and becomes an ApiException.
 */
package com.prisavik.studio.data.repository

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.prisavik.studio.common.base.BaseRepository
import com.prisavik.studio.data.api.AiAdUnlockDetailAddRequest
import com.prisavik.studio.data.api.AiHistoryInfoRequest
import com.prisavik.studio.data.api.ChatAddRequest
import com.prisavik.studio.data.api.ChatApiService
import com.prisavik.studio.data.api.ChatCompletionsRequest
import com.prisavik.studio.data.api.ChatDetailRequest
import com.prisavik.studio.data.api.MultiChatHistoryRequest
import com.prisavik.studio.data.api.MultiChatRoomRequest
import com.prisavik.studio.data.api.MultiChatSendRequest
import com.prisavik.studio.data.api.SquareApiService
import com.prisavik.studio.data.api.StoryChatHistoryRequest
import com.prisavik.studio.data.api.StoryChatRoomRequest
import com.prisavik.studio.data.api.StoryChatSendRequest
import com.prisavik.studio.data.api.StoryEnterRequest
import com.prisavik.studio.data.api.V5MultiSceneCreateRequest
import com.prisavik.studio.data.api.V5StoryRoleBinding
import com.prisavik.studio.data.api.V5StorySelectRolesRequest
import com.prisavik.studio.data.api.config.RetrofitConfig
import com.prisavik.studio.data.exception.ApiException
import com.prisavik.studio.data.model.remote.chat.ChatCompletionsData
import com.prisavik.studio.data.model.remote.chat.ChatCountData
import com.prisavik.studio.data.model.remote.chat.ChatFinalRecordData
import com.prisavik.studio.data.model.remote.chat.ChatRoomData
import com.prisavik.studio.data.model.remote.chat.MultiChatHistoryData
import com.prisavik.studio.data.model.remote.chat.MultiChatRoomData
import com.prisavik.studio.data.model.remote.chat.MultiChatSendData
import com.prisavik.studio.data.model.remote.square.MultiSceneCreateData
import com.prisavik.studio.data.model.remote.square.StoryChatHistoryData
import com.prisavik.studio.data.model.remote.square.StoryChatRoomData
import com.prisavik.studio.data.model.remote.square.StoryDetailData
import com.prisavik.studio.data.model.remote.square.StoryEnterData
import com.prisavik.studio.data.model.remote.user.AIHistoryData
import com.prisavik.studio.data.api.MessageListRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 场景聊天、多人场景、剧情仓库层
 */
class SceneChatRepository : BaseRepository() {

    /**
     * The chat service serves single chats, the completion stream, and multi-role and story rooms.
     * It is created by RetrofitConfig on first access and reused.
     */
    private val chatApi by lazy { RetrofitConfig.createService(ChatApiService::class.java) }
    /**
     * The square service holds multi-scene creation and the story endpoints, and is also created
     * on first use.
     */
    private val squareApi by lazy { RetrofitConfig.createService(SquareApiService::class.java) }
    /**
     * One Gson instance, used only to map the final stream event onto ChatFinalRecordData.
     */
    private val gson = Gson()

    /**
     * sceneId and aiId go into ChatAddRequest, and the room data comes back through checkResponse.
     */
    suspend fun aiChatAdd(sceneId: String, aiId: String): ChatRoomData {
        val result = handleResult(requestIO { chatApi.aiChatAdd(ChatAddRequest(sceneId, aiId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun aiChatDetail(chatId: String): ChatCountData {
        val result = handleResult(requestIO { chatApi.aiChatDetail(ChatDetailRequest(chatId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * History is paged by pageNo and pageSize for one chatId, all sent in AiHistoryInfoRequest.
     */
    suspend fun getAiHistoryInfo(pageNo: Int, pageSize: Int, chatId: String): AIHistoryData {
        val result = handleResult(requestIO { chatApi.getAiHistoryInfo(AiHistoryInfoRequest(pageNo, pageSize, chatId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * All four unlock fields are required Strings and go unchanged into
     * AiAdUnlockDetailAddRequest.
     */
    suspend fun contentAiAdUnlockDetailAdd(aiId: String, type: String, adGroupId: String, unlockType: String): Boolean {
        val request = AiAdUnlockDetailAddRequest(aiId, type, adGroupId, unlockType)
        val result = handleResult(requestIO { chatApi.contentAiAdUnlockDetailAdd(request) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * 流式聊天：每段回复交给 onChunk，返回完整回复和记录
     */
    suspend fun chatCompletions(
        aiId: String,
        messages: List<MessageListRequest>,
        chatId: String,
        recordId: String,
        sceneType: String,
        onChunk: suspend (String) -> Unit
    ): ChatFinalRecordData {
        // toList copies the caller's messages, so changes to their list after this call do not
        // alter the request being sent.
        val request = ChatCompletionsRequest(aiId, messages.toList(), "", sceneType, "", true, chatId, recordId)
        // Only the HTTP exchange goes through requestIO and handleResult. The body is then read by
        // hand below instead of being passed to checkResponse.
        val response = handleResult(requestIO { chatApi.chatCompletions(request) })
        // A missing body becomes an ApiException carrying the HTTP code and message, before any
        // stream reading starts.
        val body = response.body() ?: throw ApiException(response.code(), response.message())
        // Lines are read with blocking I/O, so the whole loop runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            // use closes the response body when reading ends, whether by break, by return or by an
            // exception thrown inside.
            body.use { b ->
                val reader = b.charStream().buffered()
                // Stays null unless an event marked done arrives. If several do, the last one
                // wins.
                var final: ChatFinalRecordData? = null
                // Collects every content piece so that a whole reply can still be returned when no
                // done event arrives.
                val text = StringBuilder()
                while (true) {
                    // readLine returns null at the end of the stream, which ends the loop even
                    // without a [DONE] line.
                    val line = reader.readLine() ?: break
                    // Blank lines separate stream events and carry no data.
                    if (line.isBlank()) continue
                    if (!line.startsWith("data:")) {
                        // 非流式应答：业务错误
                        val json = JsonParser.parseString(line + reader.readText()).asJsonObject
                        // The code in the JSON is preferred over the HTTP code. The message is
                        // null when the JSON has none.
                        throw ApiException(json.get("code")?.asInt ?: response.code(), json.get("message")?.asString)
                    }
                    // "data: [DONE]" becomes "[DONE]" after the prefix is removed and surrounding
                    // spaces are trimmed.
                    val data = line.removePrefix("data:").trim()
                    if (data == "[DONE]") break
                    val event = JsonParser.parseString(data).asJsonObject
                    // Only a literal true counts; a missing done field, or false, treats the event
                    // as a reply piece.
                    if (event.get("done")?.asBoolean == true) {
                        final = gson.fromJson(event, ChatFinalRecordData::class.java)
                    } else {
                        // str gives "" when content is missing or JSON null, so such an event adds
                        // nothing to the text.
                        val piece = event.str("content")
                        text.append(piece)
                        // onChunk runs on the main dispatcher, and reading waits until it returns
                        // before the next line is taken.
                        withContext(Dispatchers.Main) { onChunk(piece) }
                    }
                }
                // Fallback when no done event came. For example, pieces "Hel" and "lo" followed by
                // [DONE] give ChatFinalRecordData("Hello", "", chatId).
                final ?: ChatFinalRecordData(text.toString(), "", chatId)
            }
        }
    }

    /**
     * Returns "" for a missing field or a JSON null. Otherwise it returns the element's asString,
     * so a numeric field comes back as its text.
     */
    private fun JsonObject.str(name: String): String = get(name)?.takeUnless { it.isJsonNull }?.asString ?: ""

    /**
     * desc, the list of role ids and the operation and resource ids all go unchanged into
     * V5MultiSceneCreateRequest.
     */
    suspend fun multiSceneCreate(desc: String, aiIds: List<Int>, operationId: String, resourceId: String): MultiSceneCreateData {
        val request = V5MultiSceneCreateRequest(desc, aiIds, operationId, resourceId)
        val result = handleResult(requestIO { squareApi.v5MultiSceneCreate(request) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun storyDetail(storyId: String): StoryDetailData {
        val result = handleResult(requestIO { squareApi.storyDetail(StoryEnterRequest(storyId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * storyId is a Long here, while storyDetail and storyEnter take it as a String. The bindings
     * list is sent as given.
     */
    suspend fun storySelectRoles(
        operationId: String,
        resourceId: String,
        storyId: Long,
        bindings: List<V5StoryRoleBinding>,
        selectSource: String
    ): Boolean {
        val request = V5StorySelectRolesRequest(storyId, bindings, operationId, resourceId, selectSource)
        val result = handleResult(requestIO { squareApi.v5StorySelectRoles(request) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun storyEnter(storyId: String): StoryEnterData {
        val result = handleResult(requestIO { squareApi.storyEnter(StoryEnterRequest(storyId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun multiChatRoom(roomId: String): MultiChatRoomData {
        val result = handleResult(requestIO { chatApi.multiChatRoom(MultiChatRoomRequest(roomId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * limit caps how many history entries are requested for the room and is sent as passed.
     */
    suspend fun multiChatHistory(roomId: String, limit: Int): List<MultiChatHistoryData> {
        val result = handleResult(requestIO { chatApi.multiChatHistory(MultiChatHistoryRequest(roomId, limit)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * targetRoleId is nullable and is forwarded as null when no role is targeted.
     */
    suspend fun multiChatSend(roomId: String, content: String, targetRoleId: Long?): MultiChatSendData {
        val result = handleResult(requestIO { chatApi.multiChatSend(MultiChatSendRequest(roomId, content, targetRoleId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun storyChatRoom(roomId: String): StoryChatRoomData {
        val result = handleResult(requestIO { chatApi.storyChatRoom(StoryChatRoomRequest(roomId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * Same shape as multiChatHistory, but it goes to the story chat endpoint and returns story
     * history items.
     */
    suspend fun storyChatHistory(roomId: String, limit: Int): List<StoryChatHistoryData> {
        val result = handleResult(requestIO { chatApi.storyChatHistory(StoryChatHistoryRequest(roomId, limit)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * This returns MultiChatSendData, the same type as multiChatSend, so both send paths hand
     * callers one result shape.
     */
    suspend fun storyChatSend(roomId: String, content: String, targetRoleId: Long?): MultiChatSendData {
        val result = handleResult(requestIO { chatApi.storyChatSend(StoryChatSendRequest(roomId, content, targetRoleId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }
}
