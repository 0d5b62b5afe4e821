/*
 * Gives the single-chat screens one suspend method per server call: role details, messages and
 * history, intimacy, gifts, voices, settings, modes, bubbles, albums, dress changes, harem and
 * call names. Every method but chatCompletions follows the same path: build a request object from
 * its arguments, run the service call through requestIO, pass that to handleResult, then give the
 * response's code, message and body to checkResponse, whose value becomes the method's result,
 * typed by the declared return type. chatCompletions reads a streamed body itself, line by line,
 * hands each piece of text to a callback and returns the final record.
 */
package com.prisavik.studio.data.repository

import com.prisavik.studio.common.base.BaseRepository
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.prisavik.studio.data.api.ChatCompletionsRequest
import com.prisavik.studio.data.api.ExclusiveCallNameSaveRequest
import com.prisavik.studio.data.api.MessageListRequest
import com.prisavik.studio.data.exception.ApiException
import com.prisavik.studio.data.model.remote.chat.ChatFinalRecordData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.prisavik.studio.data.api.AiIdRequest
import com.prisavik.studio.data.api.CharacterDetailRequest
import com.prisavik.studio.data.api.ChatApiService
import com.prisavik.studio.data.api.ChatBubbleBuyRequest
import com.prisavik.studio.data.api.ChatBubbleListRequest
import com.prisavik.studio.data.api.ChatInspireRepliesRequest
import com.prisavik.studio.data.api.ChatModeRequest
import com.prisavik.studio.data.api.ChatModeUnlockRequest
import com.prisavik.studio.data.api.ChatSettingsGetRequest
import com.prisavik.studio.data.api.ChatSettingsUpdateRequest
import com.prisavik.studio.data.api.ChatTtsRequest
import com.prisavik.studio.data.api.ClearMemoryRequest
import com.prisavik.studio.data.api.DressChangeSaveRequest
import com.prisavik.studio.data.api.HaremExpandRequest
import com.prisavik.studio.data.api.HaremJoinRequest
import com.prisavik.studio.data.api.IntimacyAddRequest
import com.prisavik.studio.data.api.IntimacyBoostByAdRequest
import com.prisavik.studio.data.api.LastMessagePageRequest
import com.prisavik.studio.data.api.LoveRecordGenerateRequest
import com.prisavik.studio.data.api.PersonaMaskSaveRequest
import com.prisavik.studio.data.api.SingleChatHistoryRequest
import com.prisavik.studio.data.api.SingleChatRequest
import com.prisavik.studio.data.api.SquareApiService
import com.prisavik.studio.data.api.TtsSpeakerListRequest
import com.prisavik.studio.data.api.TtsSpeakerPlayDemoRequest
import com.prisavik.studio.data.api.config.RetrofitConfig
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.data.model.remote.chat.CharacterDetailData
import com.prisavik.studio.data.model.remote.chat.ChatBubbleItemData
import com.prisavik.studio.data.model.remote.chat.ChatModeUnlockData
import com.prisavik.studio.data.model.remote.chat.ChatPersonaMaskData
import com.prisavik.studio.data.model.remote.chat.ChatSettingsData
import com.prisavik.studio.data.model.remote.chat.ChatTtsData
import com.prisavik.studio.data.model.remote.chat.DressChangeData
import com.prisavik.studio.data.model.remote.chat.HaremCheckJoinData
import com.prisavik.studio.data.model.remote.chat.ImageGenerationCreateData
import com.prisavik.studio.data.model.remote.chat.ImageGenerationCreateRequest
import com.prisavik.studio.data.model.remote.chat.IntimacyAddData
import com.prisavik.studio.data.model.remote.chat.IntimacyBoostData
import com.prisavik.studio.data.model.remote.chat.LastRecordData
import com.prisavik.studio.data.model.remote.chat.LoveRecordGenerateData
import com.prisavik.studio.data.model.remote.chat.SingleChatData
import com.prisavik.studio.data.model.remote.chat.UndoneCountData
import com.prisavik.studio.data.model.remote.role.AlbumListData
import com.prisavik.studio.data.model.remote.square.TtsSpeakerData
import com.prisavik.studio.data.model.remote.square.TtsSpeakerDemoData
import com.prisavik.studio.data.model.remote.system.GiftConfigData
import com.prisavik.studio.data.model.remote.user.AIHistoryData

/**
 * 单聊 Repository：角色配置、消息、历史、设置、模式、气泡、换装、后宫、礼物
 */
class ChatRepository : BaseRepository() {

    /**
     * Built from RetrofitConfig on first use, then reused; all methods except the two voice calls
     * go through this service.
     */
    private val apiService by lazy { RetrofitConfig.createService(ChatApiService::class.java) }
    /**
     * Used only by ttsSpeakers and ttsSpeakerPlayDemo; it is also built on first use only.
     */
    private val squareApiService by lazy { RetrofitConfig.createService(SquareApiService::class.java) }

    /**
     * Takes the role id as a String and passes it straight to the service; characterDetail below
     * takes an Int and wraps it in a request body.
     */
    suspend fun getAiAdConfig(id: String): AIDetailsData {
        val result = handleResult(requestIO { apiService.getAiAdConfig(id) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun characterDetail(aiId: Int): CharacterDetailData {
        val result = handleResult(requestIO { apiService.characterDetail(CharacterDetailRequest(aiId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * The caller builds the whole request; nothing is added or checked here.
     */
    suspend fun singleChatCompletions(request: SingleChatRequest): SingleChatData {
        val result = handleResult(requestIO { apiService.singleChatCompletions(request) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * Returns the page as the server sends it; nothing is reordered here.
     */
    suspend fun singleChatHistory(request: SingleChatHistoryRequest): AIHistoryData {
        val result = handleResult(requestIO { apiService.singleChatHistory(request) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * type is forwarded unchanged with the role id in an IntimacyAddRequest; no check on its value
     * is made here.
     */
    suspend fun aiIntimacyAdd(aiId: String, type: String): IntimacyAddData {
        val result = handleResult(requestIO { apiService.aiIntimacyAdd(IntimacyAddRequest(aiId, type)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * Sends the role id with adGroupId, the same kind of ad group id that UnlockGrant carries.
     */
    suspend fun intimacyBoostByAd(aiId: String, adGroupId: String): IntimacyBoostData {
        val result = handleResult(requestIO { apiService.intimacyBoostByAd(IntimacyBoostByAdRequest(aiId, adGroupId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun getUndoneCount(aiId: String): UndoneCountData {
        val result = handleResult(requestIO { apiService.getUndoneCount(AiIdRequest(aiId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * Takes no arguments; one result holds the gift list and both punishment lists.
     */
    suspend fun giftConfigList(): GiftConfigData {
        val result = handleResult(requestIO { apiService.giftConfigList() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * Returns the suggested reply strings for the role as a plain list.
     */
    suspend fun chatInspireReplies(aiAdConfigId: String): List<String> {
        val result = handleResult(requestIO { apiService.chatInspireReplies(ChatInspireRepliesRequest(aiAdConfigId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * content is sent together with msgId, so the request names the message whose text is spoken.
     */
    suspend fun chatTts(aiAdConfigId: String, content: String, msgId: String): ChatTtsData {
        val result = handleResult(requestIO { apiService.chatTts(ChatTtsRequest(aiAdConfigId, content, msgId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun imageGenerationCreate(request: ImageGenerationCreateRequest): ImageGenerationCreateData {
        val result = handleResult(requestIO { apiService.imageGenerationCreate(request) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * get and save share ChatModeRequest: get sends only aiId, save adds chatMode, and both return
     * ChatModeUnlockData.
     */
    suspend fun chatModeGet(aiId: Int): ChatModeUnlockData {
        val result = handleResult(requestIO { apiService.chatModeGet(ChatModeRequest(aiId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun chatModeSave(aiId: Int, chatMode: Int): ChatModeUnlockData {
        val result = handleResult(requestIO { apiService.chatModeSave(ChatModeRequest(aiId, chatMode)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * Unlike get and save, the unlock request is built by the caller.
     */
    suspend fun chatModeUnlock(request: ChatModeUnlockRequest): ChatModeUnlockData {
        val result = handleResult(requestIO { apiService.chatModeUnlock(request) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * Settings and memory calls key the role by a Long, while most other calls take the id as a
     * String or Int.
     */
    suspend fun chatSettingsGet(aiRoleId: Long): ChatSettingsData {
        val result = handleResult(requestIO { apiService.chatSettingsGet(ChatSettingsGetRequest(aiRoleId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * Sends the whole update and returns the settings object from the response; a voice code is
     * stored as voiceType through this call.
     */
    suspend fun chatSettingsUpdate(request: ChatSettingsUpdateRequest): ChatSettingsData {
        val result = handleResult(requestIO { apiService.chatSettingsUpdate(request) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * Returns the Boolean body that checkResponse yields; deciding what false means is left to the
     * caller.
     */
    suspend fun clearMemory(aiRoleId: Long): Boolean {
        val result = handleResult(requestIO { apiService.clearMemory(ClearMemoryRequest(aiRoleId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * Needs resourceId and operationId, the pair an UnlockGrant carries as proof of an unlock, so
     * callers pass them from a finished unlock.
     */
    suspend fun ttsSpeakers(resourceId: String, operationId: String): List<TtsSpeakerData> {
        val result = handleResult(requestIO { squareApiService.ttsSpeakers(TtsSpeakerListRequest(resourceId, operationId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * code is a TtsSpeakerData code; the result holds the demo clip URL.
     */
    suspend fun ttsSpeakerPlayDemo(code: String): TtsSpeakerDemoData {
        val result = handleResult(requestIO { squareApiService.ttsSpeakerPlayDemo(TtsSpeakerPlayDemoRequest(code)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun personaMaskSave(request: PersonaMaskSaveRequest): ChatPersonaMaskData {
        val result = handleResult(requestIO { apiService.personaMaskSave(request) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun chatBubbleList(aiId: Long): List<ChatBubbleItemData> {
        val result = handleResult(requestIO { apiService.chatBubbleList(ChatBubbleListRequest(aiId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * Purchase passes only code and role id to ChatBubbleBuyRequest; equip below adds scopeType as
     * a third argument, so that parameter must have a default.
     */
    suspend fun chatBubblePurchase(cosmeticCode: String, aiId: Long): Boolean {
        val result = handleResult(requestIO { apiService.chatBubblePurchase(ChatBubbleBuyRequest(cosmeticCode, aiId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun chatBubbleEquip(cosmeticCode: String, scopeType: String, aiId: Long): Boolean {
        val result = handleResult(requestIO { apiService.chatBubbleEquip(ChatBubbleBuyRequest(cosmeticCode, aiId, scopeType)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * Takes the role id as a String inside an AiIdRequest, like the dress and harem checks.
     */
    suspend fun privateAlbumList(aiId: String): List<AlbumListData> {
        val result = handleResult(requestIO { apiService.privateAlbumList(AiIdRequest(aiId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun dressChangeGet(aiId: String): DressChangeData {
        val result = handleResult(requestIO { apiService.dressChangeGet(AiIdRequest(aiId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun dressChangeSave(request: DressChangeSaveRequest): Boolean {
        val result = handleResult(requestIO { apiService.dressChangeSave(request) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * operationId and resourceId carry the unlock proof; aiId is an Int here while the album,
     * dress and harem calls take a String.
     */
    suspend fun loveRecordGenerate(aiId: Int, operationId: String, resourceId: String): LoveRecordGenerateData {
        val result = handleResult(requestIO {
            apiService.loveRecordGenerate(LoveRecordGenerateRequest(aiId, operationId, resourceId))
        })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * Only asks whether the role can join; haremJoin is the call that joins.
     */
    suspend fun haremCheckJoin(aiId: String): HaremCheckJoinData {
        val result = handleResult(requestIO { apiService.haremCheckJoin(AiIdRequest(aiId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * Arguments follow UnlockGrant's field order (adGroupId, operationId, resourceId) and are
     * passed positionally, so swapping two of these Strings would still compile.
     */
    suspend fun haremJoin(adGroupId: String, operationId: String, resourceId: String): Boolean {
        val result = handleResult(requestIO { apiService.haremJoin(HaremJoinRequest(adGroupId, operationId, resourceId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * Named arguments keep the two same-typed ids from being swapped; no adGroupId is sent, unlike
     * haremJoin.
     */
    suspend fun haremExpand(operationId: String, resourceId: String): Boolean {
        val result = handleResult(requestIO {
            apiService.haremExpand(HaremExpandRequest(operationId = operationId, resourceId = resourceId))
        })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * pageNo and pageSize are forwarded unchanged; no range check is made here.
     */
    suspend fun lastMessagePage(pageNo: Int, pageSize: Int): LastRecordData {
        val result = handleResult(requestIO { apiService.lastMessagePage(LastMessagePageRequest(pageNo, pageSize)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * Saves the call name for one role, keyed by its aiAdConfigId String.
     */
    suspend fun exclusiveCallNameSave(aiAdConfigId: String, exclusiveCallName: String): Boolean {
        val result = handleResult(requestIO {
            apiService.exclusiveCallNameSave(ExclusiveCallNameSaveRequest(aiAdConfigId, exclusiveCallName))
        })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * 流式聊天（聊天页旧版）：整段对话发出，应答为 "data: {...}" 事件流，每段回复交给 onChunk，
     * 最后一个 done 事件是完整回复与记录；不是事件流的应答是业务错误
     */
    suspend fun chatCompletions(
        aiAdConfigId: String,
        messages: List<MessageListRequest>,
        onChunk: suspend (String) -> Unit
    ): ChatFinalRecordData {
        // The fixed values are passed by position, so their order must match the request's
        // constructor; toList makes a new list, so later changes to the caller's list do not reach
        // the request.
        val request = ChatCompletionsRequest(aiAdConfigId, messages.toList(), "", "single", "", true, "", "")
        val response = handleResult(requestIO { apiService.chatCompletions(request) })
        // Without a body there is nothing to read, so the HTTP code and message become an
        // ApiException.
        val body = response.body() ?: throw ApiException(response.code(), response.message())
        // Reading the stream blocks, so the whole loop runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            // use closes the body when reading ends, on a normal return and on a thrown exception
            // alike.
            body.use { b ->
                val reader = b.charStream().buffered()
                // Collects every piece of content, used only if no done event arrives.
                val text = StringBuilder()
                var final: ChatFinalRecordData? = null
                // Reads until the stream ends, a [DONE] line arrives or an error is thrown.
                while (true) {
                    val line = reader.readLine() ?: break
                    // Blank lines separate events and carry no data.
                    if (line.isBlank()) continue
                    // A line without the data: prefix means the body is a plain JSON error rather
                    // than an event stream.
                    if (!line.startsWith("data:")) {
                        // The rest of the stream is appended so the whole error object parses; if
                        // the text is not a JSON object, Gson throws instead of ApiException.
                        val json = JsonParser.parseString(line + reader.readText()).asJsonObject
                        // Uses the code from the JSON, falling back to the HTTP status when it is
                        // missing; the message is null if absent.
                        throw ApiException(json.get("code")?.asInt ?: response.code(), json.get("message")?.asString)
                    }
                    // "data: {\"content\":\"Hi\"}" becomes {"content":"Hi"}.
                    val data = line.removePrefix("data:").trim()
                    // The [DONE] sentinel stops reading even if more lines follow.
                    if (data == "[DONE]") break
                    val event = JsonParser.parseString(data).asJsonObject
                    // A done event is read whole into the final record; a later done event
                    // replaces an earlier one, and its content is not appended to text.
                    if (event.get("done")?.asBoolean == true) {
                        final = Gson().fromJson(event, ChatFinalRecordData::class.java)
                    } else {
                        // A missing or JSON-null content gives an empty string, which is still
                        // appended and still passed to onChunk.
                        val piece = event.get("content")?.takeUnless { it.isJsonNull }?.asString.orEmpty()
                        text.append(piece)
                        // onChunk runs on the main thread, and reading waits until it returns, so
                        // pieces reach the caller in stream order.
                        withContext(Dispatchers.Main) { onChunk(piece) }
                    }
                }
                // With no done event, the result is built from the joined pieces, e.g. "Hel" then
                // "lo" gives "Hello" as the first argument, with the other two left empty.
                final ?: ChatFinalRecordData(text.toString(), "", "")
            }
        }
    }
}
