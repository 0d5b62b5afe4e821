/*
 * Runs a two-party chat scene: it reads a scene from the launching intent, creates a chat room
 * through the view model, rebuilds the conversation from history and then lets the user send
 * messages. The in-memory `messages` list feeds both the adapter and every completion request. A
 * user send appends to it. A finished reply replaces a trailing assistant entry or is appended.
 * Error codes from `apiException` trim or replace the tail and then open unlock, purchase or
 * balance dialogs. Order matters: `aiChatAddResult` supplies `chatRoomData`, and its id drives
 * history loading, remaining-turn polling and every later send. Analytics events and interstitial
 * ads go with most user actions.
 */
package com.prisavik.studio.ui.activity.chat

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.exoplayer2.ExoPlayer
import com.prisavik.studio.App
import com.prisavik.studio.ad.AdIdGenerator
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.ExoPlayerCacheUtil
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.api.MessageListRequest
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.data.model.remote.chat.ChatRoomData
import com.prisavik.studio.data.model.remote.square.MultiSceneData
import com.prisavik.studio.databinding.ActivityTwoChatBinding
import com.prisavik.studio.manage.FeedbackManage
import com.prisavik.studio.ui.activity.CurrencyActivity
import com.prisavik.studio.ui.activity.VipPayActivity
import com.prisavik.studio.ui.adapter.ChatAdapter
import com.prisavik.studio.ui.adapter.CurrencyPackageBean
import com.prisavik.studio.ui.dialog.ArrearsNoticeDialog
import com.prisavik.studio.ui.dialog.ChatUnlockDialog
import com.prisavik.studio.ui.dialog.InsufficientAmountDialog
import com.prisavik.studio.ui.dialog.PurchaseCurrencyDialog
import com.prisavik.studio.ui.dialog.home.UnlockDialog
import com.prisavik.studio.viewmodel.TwoChatViewModel
import android.os.Bundle
import com.cssky.adadapter.model.AdEcpmInfo
import com.prisavik.studio.ad.adaction.IntersAdStateDelegate
import com.prisavik.studio.ad.adaction.NativeAdStateDelegate
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.manage.NewUserGiftManage
import com.prisavik.studio.ui.activity.VipNewActivity
import com.prisavik.studio.ui.dialog.LoadingDialog
import com.prisavik.studio.viewmodel.ads.AdsViewModel

class TwoChatActivity : BaseActivity<ActivityTwoChatBinding, TwoChatViewModel>() {

    private val TAG = "TwoChatActivity"
    /**
     * Holds the most recent user message built by the send click; nothing else assigns it.
     */
    private var message: MessageListRequest? = null
    /**
     * Conversation in display order: an optional system prompt, then user and assistant turns. The
     * same list is handed to the adapter and sent whole with each completion request, so anything
     * left in it goes out again on the next send.
     */
    private val messages = mutableListOf<MessageListRequest>()
    /**
     * Filled in initData from the "SceneData" intent extra; every header, prompt and ad-unlock
     * call reads from it.
     */
    var sceneData: MultiSceneData? = null
    /**
     * Kept in a field so the ad-unlock result observer can dismiss whichever unlock dialog was
     * opened last.
     */
    private var unlockDialog: UnlockDialog? = null
    /**
     * Kept so a second purchase dialog is refused while one is showing, and so onActivityResult
     * and onDestroy can dismiss it.
     */
    private var purchaseCurrencyDialog: PurchaseCurrencyDialog? = null
    val adsViewModel by lazy { App.adsViewModel }

    /**
     * Null until aiChatAddResult arrives; until then sends and detail requests pass an empty chat
     * id.
     */
    private var chatRoomData: ChatRoomData? = null
    private var chatAdapter: ChatAdapter? = null
    /**
     * The background video player this screen owns; releaseVideoPlayer is the only place it is
     * freed and cleared.
     */
    private var exoPlayer: ExoPlayer? = null
    /**
     * Set once remaining turns reach zero and never reset here, so after that the send button only
     * shows a toast.
     */
    private var sceneEnd: Boolean = false

    override fun getViewBinding(): ActivityTwoChatBinding {
        return ActivityTwoChatBinding.inflate(layoutInflater)
    }

    override fun getViewModelClass(): Class<TwoChatViewModel> {
        return TwoChatViewModel::class.java
    }

    override fun initObserver() {
        super.initObserver()

        // Streaming chunks are only logged; the chat bubble changes only when the full result
        // arrives.
        viewModel.chatCompletionsChunk.observe(this) {
            Log.d(TAG, "chatCompletionsChunk: $it")
        }
        viewModel.chatCompletionsFullResult.observe(this) {
            Log.d(TAG, "chatCompletionsFullResult: $it")

            // A null reply content becomes an empty assistant message rather than being skipped.
            val aiMessage = MessageListRequest(
                role = "assistant",
                content = it.content ?: ""
            )

            // A trailing assistant entry is replaced instead of followed by a second one. After a
            // normal send the tail is the user message, so the reply is simply appended.
            if (messages.last().role == "assistant") {
                messages.removeAt(messages.size - 1)
            }
            messages.add(aiMessage)
            chatAdapter?.setData(messages)
            chatAdapter?.notifyDataSetChanged()
            binding.recyclerView.scrollToPosition(messages.size - 1)
            // Sending was disabled on click and becomes possible again only here or in the
            // apiException observer.
            binding.send.isEnabled = true

            // Re-fetches the room detail after each reply so the remaining-turn counter and the
            // end-of-scene check stay current.
            viewModel.aiChatDetail(chatRoomData?.id ?: "")

            viewModel.behaviorAdd(
                BehaviorTrigger.AI_MESSAGE_SEND_SUCCESS.value,
                "other",
                "other",
                "两人场景",
                "消息发送成功",
                "",
                "",
                "首页",
                ""
            )
        }
        viewModel.finalChatRecord.observe(this) {
            Log.d(TAG, "finalChatRecord: content=${it.content}, recordId=${it.recordId}, chatId=${it.chatId}")
            // Copies the server record id onto the current room data; the send click itself still
            // passes an empty recordId.
            chatRoomData?.recordId = it.recordId
        }
        // Only a true result logs the unlock event and closes the unlock dialog; false is just
        // logged.
        viewModel.contentAiAdUnlockDetailAddResult.observe(this) {
            Log.d(TAG, "contentAiAdUnlockDetailAddResult: $it")
            if (it) {
                viewModel.behaviorAdd(
                    BehaviorTrigger.AI_RENEW_ADS_DIALOG_UNLOCK.value,
                    "other",
                    "other",
                    "续费解锁弹窗",
                    "解锁成功",
                    "",
                    "",
                    "首页",
                    ""
                )

                unlockDialog?.dismiss()
            }
        }
        // Room creation starts the chain: the room is stored, then history page 1 with 20 records
        // and the room detail are requested with its id.
        viewModel.aiChatAddResult.observe(this) {
            Log.d(TAG, "aiChatAddResult: $it")
            chatRoomData = it
            viewModel.getAiHistoryInfo(1, 20, chatRoomData?.id ?: "")

            viewModel.aiChatDetail(chatRoomData?.id ?: "")

        }
        viewModel.aiChatDetailResult.observe(this) {
            // Shows used turns out of 30, for example remainTimes 25 gives "5/30" and remainTimes
            // 0 gives "30/30".
            binding.progressTv.text = "${30-it.remainTimes}/30"
            // Zero remaining ends the scene: sends are blocked, the end layout is shown and the
            // saved SpUtil entry "scene_chats_<scene id>" is removed.
            if (it.remainTimes == 0) {
                sceneEnd = true
                binding.endLayout.visibility = View.VISIBLE
                sceneData?.id?.let { id ->
                    SpUtil.remove(this, "scene_chats_$id")
                }
            }
        }
        // Rebuilds the conversation from history. Entries are appended to whatever `messages`
        // already holds.
        viewModel.getAiHistoryInfoResult.observe(this) {
            Log.d(TAG, "getAiHistoryInfoResult: $it")

            // The system prompt joins the first chat's prompt, a fixed label and the scene
            // description, with empty text for null parts.
            val sceneDescription = sceneData?.chats?.firstOrNull()?.prompt ?: ""
            val sceneString = sceneData?.sceneDescription ?: ""

            val contentString = "$sceneDescription" + "以下是场景描述：" + "$sceneString"

            // The fixed label keeps contentString non-blank, so this branch adds a system message
            // even when both scene fields are null.
            if (contentString.isNotBlank()) {
                val systemMessage = MessageListRequest(
                    role = "system",
                    content = contentString
                )
                messages.add(systemMessage)
            }

            val list = it.records

            // Records are walked in the reverse of the order the response lists them.
            val reversedList = list.reversed()

            reversedList.forEach { ai ->
                val question = ai.userQuestion ?: ""
                val answer = ai.aiAnswer ?: ""

                // Each record yields up to two messages, user then assistant, trimmed, with blank
                // sides skipped; question " hi " with answer "" adds one user message "hi".
                if (question.trim().isNotEmpty()) {

                    messages.add(
                        MessageListRequest(
                            role = "user",
                            content = question.trim()
                        )
                    )
                }

                if (answer.trim().isNotEmpty()) {
                    messages.add(
                        MessageListRequest(
                            role = "assistant",
                            content = answer.trim()
                        )
                    )
                }

                // The adapter is refreshed and scrolled after every record; the end state is the
                // same as one refresh after the loop.
                chatAdapter?.setData(messages)
                chatAdapter?.notifyDataSetChanged()
                binding.recyclerView.scrollToPosition(messages.size - 1)


            }
        }
        viewModel.submitUserFeedbackResult.observe(this) {
            if (it) {
                ToastUtil.showMessage("反馈成功")
            }
        }
        viewModel.apiException.observe(this) {
            Log.d(TAG, "apiException: $it")

            // Any API error makes sending possible again and closes the loading dialog. Codes not
            // listed below get nothing more.
            binding.send.isEnabled = true
            dismissLoadingDialog()
            when(it.code) {
                // Code 400 puts a fixed retry text in place of a trailing assistant entry, or
                // appends it, then offers the ad-unlock dialog.
                400 -> {
                    val aiMessage = MessageListRequest(
                        role = "assistant",
                        content = "好像出了一点点问题，再试一次吧"
                    )
                    if (messages.size > 0) {
                        if (messages.last().role == "assistant") {
                            messages.removeAt(messages.size - 1)
                        }
                    }
                    messages.add(aiMessage)
                    chatAdapter?.setData(messages)
                    chatAdapter?.notifyDataSetChanged()
                    binding.recyclerView.scrollToPosition(messages.size - 1)

                    showUnlockDialog()
                }
                // Code 601 works like 400 with a different text, and also logs a send failure.
                601 -> {
                    val aiMessage = MessageListRequest(
                        role = "assistant",
                        content = "回复次数不足"
                    )
                    if (messages.lastOrNull()?.role == "assistant") {
                        messages.removeAt(messages.size - 1)
                    }
                    messages.add(aiMessage)
                    chatAdapter?.setData(messages)
                    chatAdapter?.notifyDataSetChanged()
                    binding.recyclerView.scrollToPosition(messages.size - 1)

                    showUnlockDialog()

                    viewModel.behaviorAdd(
                        BehaviorTrigger.AI_MESSAGE_SEND_FAIL.value,
                        "other",
                        "other",
                        "两人场景",
                        "消息发送失败",
                        "",
                        "",
                        "首页",
                        ""
                    )
                }
                // Code 602 shows the server message and drops the pending user message, so the
                // blocked text is not resent with the next request; two events are logged.
                602 -> {
                    ToastUtil.showMessage(it.message)
                    if (messages.lastOrNull()?.role == "user") {
                        messages.removeAt(messages.size - 1)
                    }
                    chatAdapter?.setData(messages)
                    chatAdapter?.notifyDataSetChanged()
                    binding.recyclerView.scrollToPosition(messages.size - 1)

                    viewModel.behaviorAdd(
                        BehaviorTrigger.AI_WORD_INTERCEPTION.value,
                        "other",
                        "other",
                        "两人场景",
                        "敏感词拦截",
                        "",
                        "",
                        "首页",
                        ""
                    )

                    viewModel.behaviorAdd(
                        BehaviorTrigger.AI_MESSAGE_SEND_FAIL.value,
                        "other",
                        "other",
                        "两人场景",
                        "消息发送失败",
                        "",
                        "",
                        "首页",
                        ""
                    )
                }
                // Code 606 drops the pending user message and opens the chat-unlock dialog in mode
                // 0 when App.isNoRisk holds, otherwise mode 1.
                606 -> {
                    if (messages.lastOrNull()?.role == "user") {
                        messages.removeAt(messages.size - 1)
                    }
                    chatAdapter?.setData(messages)
                    chatAdapter?.notifyDataSetChanged()
                    binding.recyclerView.scrollToPosition(messages.size - 1)

                    if (App.isNoRisk) {
                        showChatUnlockDialog(0)
                    } else {
                        showChatUnlockDialog(1)
                    }
                }
                // Code 607 drops the pending user message and always uses chat-unlock mode 1.
                607 -> {
                    if (messages.lastOrNull()?.role == "user") {
                        messages.removeAt(messages.size - 1)
                    }
                    chatAdapter?.setData(messages)
                    chatAdapter?.notifyDataSetChanged()
                    binding.recyclerView.scrollToPosition(messages.size - 1)

                    showChatUnlockDialog(1)
                }
                609 -> { //余额不足
                    // Drops the pending user message before offering the balance dialog, like the
                    // other refusal codes.
                    if (messages.lastOrNull()?.role == "user") {
                        messages.removeAt(messages.size - 1)
                    }
                    chatAdapter?.setData(messages)
                    chatAdapter?.notifyDataSetChanged()
                    binding.recyclerView.scrollToPosition(messages.size - 1)

                    showInsufficientAmountDialog()
                }
            }
        }


    }

    override fun initData() {
        super.initData()
        // The scene list puts a scene.SceneData, the square a MultiSceneData; both are read here.
        sceneData = MultiSceneData.from(intent.getSerializableExtra("SceneData"))
        LogUtil.d("sceneData111", sceneData.toString())

        // Binds the header before the adapter exists; setData does not touch the list.
        setData()
        chatAdapter = ChatAdapter(this)
        val linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        binding.recyclerView.adapter = chatAdapter
        binding.recyclerView.layoutManager = linearLayoutManager


        // Base margins are read once, outside the listener, so each insets pass adds to the layout
        // values rather than to its own earlier result.
        val bottomPadding = binding.bottomInputLayout.layoutParams as ViewGroup.MarginLayoutParams
        val originalBottomMargin = bottomPadding.bottomMargin
        val topPadding = binding.topView.layoutParams as ViewGroup.MarginLayoutParams
        val originalTopMargin = topPadding.topMargin


        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { view, insets ->
            val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())                 // 键盘
            val systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())    // 系统栏（状态栏 + 导航栏）

            // The root is already padded by the navigation bar height, so only the keyboard height
            // above it is added; ime bottom 900 with system bar bottom 120 adds 780, and a closed
            // keyboard adds 0.
            val keyboardHeight = if (imeInsets.bottom > systemBarInsets.bottom) {
                imeInsets.bottom - systemBarInsets.bottom
            } else {
                0
            }

            val bottomPadding = binding.bottomInputLayout.layoutParams as ViewGroup.MarginLayoutParams
            bottomPadding.bottomMargin = originalBottomMargin +  keyboardHeight
            binding.bottomInputLayout.layoutParams = bottomPadding

            // Top padding stays 0 because the status bar is handled by the topView margin instead,
            // so the background can run under the status bar.
            view.setPadding(
                systemBarInsets.left,
                0,
                systemBarInsets.right,
                systemBarInsets.bottom
            )


            val topPadding = binding.topView.layoutParams as ViewGroup.MarginLayoutParams
            topPadding.topMargin = originalTopMargin + systemBarInsets.top
            binding.topView.layoutParams = topPadding

            // The insets are returned unconsumed, so child views still receive them.
            insets
        }

        // Calling toString on the nullable id turns a missing id into the text "null", while a
        // missing aiId becomes an empty string.
        val sceneId = sceneData?.id.toString()
        val aiId = sceneData?.chats?.firstOrNull()?.aiId?.toString() ?: ""
        // Creates the chat room; the rest of the screen's data flow waits on aiChatAddResult.
        viewModel.aiChatAdd(sceneId,aiId)

        viewModel.behaviorAdd(
            BehaviorTrigger.AI_CHAT_SHOW.value,
            "other",
            "userInto",
            "两人场景",
            "聊天页展示",
            "",
            "",
            "首页",
            ""
        )


        // Entry interstitial; App.isVIP is passed so AdShowManager can decide on VIP users.
        AdShowManager.showIntersAd(
            this,
            initDataIntersAd(adsViewModel, AdTrigger.AI_INTO_TWO_SCENE.value),
            App.isVIP
        )
    }

    override fun initClick() {
        super.initClick()

        binding.send.setOnClickListener {
            // A finished scene only shows a toast, even if text was typed.
            if (sceneEnd) {
                ToastUtil.showMessage("场景已结束，请退出重新开始！")
                return@setOnClickListener
            }
            // Blank input is ignored; non-blank input is sent untrimmed.
            if (binding.sendEt.text.toString().isBlank()) return@setOnClickListener

            message = MessageListRequest(
                role = "user",
                content = binding.sendEt.text.toString()
            )
            // The user message is appended before the request so it travels with the history, and
            // so the 602, 606, 607 and 609 handlers can pop it off the tail.
            messages.add(message!!)
            // Disabled to stop a second send until a reply or an error arrives.
            binding.send.isEnabled = false
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_TWO_MESSAGE_SEND_CLICK.value,
                "other",
                "userClick",
                "两人场景",
                BehaviorTrigger.AI_TWO_MESSAGE_SEND_CLICK.desc,
                BehaviorTrigger.AI_TWO_MESSAGE_SEND_CLICK.desc,
                "",
                "首页",
                ""
            )

            // The whole `messages` list is sent, with the first chat's aiId, the current room id
            // and an empty recordId.
            viewModel.chatCompletions(
                sceneData?.chats?.firstOrNull()?.aiId?.toString() ?: "",
                messages,
                chatRoomData?.id ?: "",
                recordId = "",
                sceneType = sceneData?.sceneType ?: ""
            )

            // The input is cleared only after the request has been built from it.
            binding.sendEt.text.clear()
            hideSoftKeyboard()

            chatAdapter?.setData(messages)
            chatAdapter?.notifyDataSetChanged()
            binding.recyclerView.scrollToPosition(messages.size - 1)
        }

        binding.back.setOnClickListener {
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_CHAT_BACK.value,
                "other",
                "userClick",
                "两人场景",
                "返回按钮点击",
                "",
                "",
                "首页",
                ""
            )

            finish()
        }

        // Returning false leaves the touch to the RecyclerView, so scrolling still works while the
        // keyboard and the full intro are hidden.
        binding.recyclerView.setOnTouchListener { _, _ ->
            hideSoftKeyboard()
            binding.promptFullTv.visibility = View.GONE
            false
        }

        binding.btnFeedback.setOnClickListener {
            FeedbackManage.showFeedbackDialog(this)
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_TWO_FEEDBACK_BTN_CLICK.value,
                "other",
                "userClick",
                "两人场景",
                BehaviorTrigger.AI_TWO_FEEDBACK_BTN_CLICK.desc,
                BehaviorTrigger.AI_TWO_FEEDBACK_BTN_CLICK.desc,
                "",
                "首页",
                ""
            )
        }

        // 点击"更多"展开完整简介
        binding.promptMoreTv.setOnClickListener {
            // Toggles the full introduction; its text is set on each opening.
            if (binding.promptFullTv.visibility == View.VISIBLE) {
                binding.promptFullTv.visibility = View.GONE
            } else {
                binding.promptFullTv.text =  sceneData?.chats?.firstOrNull()?.introduction
                binding.promptFullTv.visibility = View.VISIBLE
            }
        }

        binding.promptFullTv.setOnClickListener {
            binding.promptFullTv.visibility = View.GONE
        }

    }

    private fun setData() {
        // Returns only when the chats list is present and empty; a null sceneData or null chats
        // goes on and binds null values.
        if (sceneData?.chats?.size == 0) return

        loadBackground(sceneData?.sceneBg)
        GlideUtil.loadImage(this, sceneData?.chats?.get(0)?.avatar, binding.headImg)
        binding.nameTv.text = sceneData?.chats?.get(0)?.aiName
        binding.promptTv.text = sceneData?.chats?.get(0)?.introduction
        // Posted so promptTv has been laid out before its line count is checked.
        binding.promptTv.post {
            checkPromptTruncation()
        }
        LogUtil.d("sceneData1", sceneData?.chats?.get(0)?.prompt.toString())
        // A null description is concatenated as the text "null".
        val sceneText = "场景说明：" + sceneData?.sceneDescription
        val spannable = SpannableString(sceneText)
        val highlight = ForegroundColorSpan(Color.WHITE)
        // Only the label prefix is colored white; the description keeps the view's own color.
        spannable.setSpan(
            highlight,
            0,
            "场景说明：".length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        binding.scene.text = spannable


    }

    private fun hideSoftKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Does nothing when no view has focus.
        val view = currentFocus
        view?.let {
            imm.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    private fun loadBackground(rawUrl: String?) {
        val url = rawUrl.orEmpty()
        // A case-insensitive ".mp4" suffix picks the video player; any other URL, empty included,
        // goes to Glide.
        if (url.endsWith(".mp4", ignoreCase = true)) {
            binding.bgImg.visibility = View.GONE
            binding.videoView.visibility = View.VISIBLE
            // The old player is released first so only one player is alive at a time.
            releaseVideoPlayer()
            // On a playback error the player is freed and the same URL is loaded into the image
            // view instead.
            exoPlayer = ExoPlayerCacheUtil.buildCachedPlayer(this, url) { error ->
                LogUtil.e(TAG, "Video playback error: ${error.message}")
                releaseVideoPlayer()
                binding.bgImg.visibility = View.VISIBLE
                binding.videoView.visibility = View.GONE
                GlideUtil.loadImage(this, url, binding.bgImg)
            }
            binding.videoView.player = exoPlayer
        } else {
            binding.bgImg.visibility = View.VISIBLE
            binding.videoView.visibility = View.GONE
            releaseVideoPlayer()
            GlideUtil.loadImage(this, url, binding.bgImg)
        }
    }

    private fun releaseVideoPlayer() {
        // Also detaches the view so it no longer refers to a freed player; safe to call when no
        // player exists.
        ExoPlayerCacheUtil.releasePlayer(exoPlayer)
        exoPlayer = null
        binding.videoView.player = null
    }
    /**
     * Receives FeedbackManage dialog callbacks; it is added in onResume and removed in onPause, so
     * only a foreground screen gets them.
     */
    private val feedbackListener = object : FeedbackManage.FeedbackListener {
        override fun show() {
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_TWO_FEEDBACK_DIALOG_SHOW.value,
                "other",
                "userInto",
                "两人场景",
                "两人场景反馈弹框展示",
                "两人场景反馈弹框展示",
                "",
                "首页",
                ""
            )
        }
        override fun sure(peopleStr: String?, sceneStr: String?, halloffameStr: String?) {
            // The selections are sent as given; the result toast comes from
            // submitUserFeedbackResult.
            viewModel.submitUserFeedback(
                peopleStr.orEmpty(),
                sceneStr.orEmpty(),
                halloffameStr.orEmpty()
            )
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_TWO_FEEDBACK_DIALOG_SUBMIT.value,
                "other",
                "userClick",
                "两人场景",
                "两人场景反馈弹框提交成功",
                "两人场景反馈弹框提交成功",
                "",
                "首页",
                ""
            )
        }

        override fun close() {
            AdShowManager.showIntersAd(
                this@TwoChatActivity,
                feedbackCloseIntersAd(adsViewModel, AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value),
                App.isVIP
            )
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_TWO_FEEDBACK_DIALOG_CLOSE.value,
                "other",
                "userClose",
                "两人场景",
                "两人场景反馈弹框关闭",
                "两人场景反馈弹框关闭",
                "",
                "首页",
                ""
            )

        }
    }

    override fun onResume() {
        super.onResume()
        FeedbackManage.addFeedbackListener(feedbackListener)
    }

    override fun onPause() {
        super.onPause()
        FeedbackManage.removeFeedbackListener(feedbackListener)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Frees the background player before the closing event is logged.
        releaseVideoPlayer()

        viewModel.behaviorAdd(
            BehaviorTrigger.AI_TWO_BACK_BTN_CLICK.value,
            "other",
            "userClose",
            "两人场景",
            BehaviorTrigger.AI_TWO_BACK_BTN_CLICK.desc,
            BehaviorTrigger.AI_TWO_BACK_BTN_CLICK.desc,
            "",
            "首页",
            ""
        )

        // Dismisses a still-open purchase dialog before dropping the reference.
        if (purchaseCurrencyDialog?.isShowing == true) {
            purchaseCurrencyDialog?.dismiss()
        }
        purchaseCurrencyDialog = null
    }

    private fun checkPromptTruncation() {
        // Exits quietly when there is no introduction or promptTv has not been laid out yet.
        val introduction = sceneData?.chats?.firstOrNull()?.introduction ?: return
        val layout = binding.promptTv.layout ?: return
        if (layout.lineCount == 0) return

        val lastLine = layout.lineCount - 1
        val ellipsisCount = layout.getEllipsisCount(lastLine)
        // The "more" link is needed when the text runs past two lines, or fills exactly two lines
        // with an ellipsis on the last.
        val shouldShowMore = layout.lineCount > 2 ||
            (layout.lineCount == 2 && ellipsisCount > 0)

        if (!shouldShowMore) {
            binding.promptMoreTv.visibility = View.GONE
            return
        }

        // Measured with unspecified specs to get the link's natural width; a zero width falls back
        // to 40dp.
        binding.promptMoreTv.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val moreReserve = binding.promptMoreTv.measuredWidth.takeIf { it > 0 } ?: dpToPx(40f)

        val paint = binding.promptTv.paint
        // Text width is the laid-out width minus the compound paddings on both sides.
        val availableWidth = layout.width - binding.promptTv.compoundPaddingLeft -
            binding.promptTv.compoundPaddingRight

        // Replaces the view text with a manually shortened version that leaves room for the link.
        binding.promptTv.text = buildTruncatedText(introduction, paint, availableWidth, moreReserve)
        binding.promptMoreTv.visibility = View.VISIBLE
    }

    private fun buildTruncatedText(
        text: String,
        paint: TextPaint,
        fullWidth: Int,
        reservedWidth: Int
    ): String {
        // Lays the text out at full width limited to one line to find where the first line breaks.
        val firstLineLayout = StaticLayout.Builder.obtain(text, 0, text.length, paint, fullWidth)
            .setMaxLines(1)
            .setIncludePad(false)
            .build()

        val firstLineEnd = firstLineLayout.getLineEnd(0)
        // Text that fits on one line is returned unchanged.
        if (firstLineEnd >= text.length) return text

        val remainText = text.substring(firstLineEnd)
        // The second line is narrower by the link width; for example fullWidth 600 and
        // reservedWidth 80 give 520.
        val effectiveWidth = fullWidth - reservedWidth

        val remainLayout = StaticLayout.Builder.obtain(
            remainText, 0, remainText.length, paint, effectiveWidth
        )
            .setMaxLines(1)
            .setIncludePad(false)
            .build()

        // With no second line laid out, only the first line's text is returned.
        if (remainLayout.lineCount == 0) return text.substring(0, firstLineEnd)

        val visibleEnd = remainLayout.getLineVisibleEnd(0)
        // If the rest fits the narrower width, the full text is returned without an ellipsis.
        if (visibleEnd >= remainText.length) {
            return text.substring(0, firstLineEnd) + remainText
        }

        // The second line is laid out again, narrower by the width of "...", so adding it cannot
        // overflow; with 520 and a 30px ellipsis the limit is 490.
        val ellipsisWidth = paint.measureText("...").toInt()
        val finalLayout = StaticLayout.Builder.obtain(
            remainText, 0, remainText.length, paint, effectiveWidth - ellipsisWidth
        )
            .setMaxLines(1)
            .setIncludePad(false)
            .build()

        // Clamped so the substring end never passes the remaining text.
        val finalVisibleEnd = finalLayout.getLineVisibleEnd(0).coerceAtMost(remainText.length)
        return text.substring(0, firstLineEnd) + remainText.substring(0, finalVisibleEnd) + "..."
    }

    private fun dpToPx(dp: Float): Int {
        // Truncates toward zero; 40dp at density 2.75 gives 110px.
        return (dp * resources.displayMetrics.density).toInt()
    }

    private fun showUnlockDialog() {
        // A new dialog is created on each call and replaces the field, so only the latest one can
        // be dismissed by the unlock result.
        unlockDialog = UnlockDialog(this, sceneData?.continueChatPopup, false)
        unlockDialog?.setTipListener(object : UnlockDialog.TipListener {
            override fun sure(adGroupId: String, lookAdNum: Int) {
                viewModel.behaviorAdd(
                    BehaviorTrigger.AI_TWO_CONTINUED_CHAT_DIALOG_CLICK.value,
                    "other",
                    "userClick",
                    "续费解锁弹窗",
                    BehaviorTrigger.AI_TWO_CONTINUED_CHAT_DIALOG_CLICK.desc,
                    BehaviorTrigger.AI_TWO_CONTINUED_CHAT_DIALOG_CLICK.desc,
                    "",
                    "首页",
                    ""
                )

                // Plays a reward ad for the chosen group. Its callback records the unlock through
                // contentAiAdUnlockDetailAdd, and contentAiAdUnlockDetailAddResult closes the
                // dialog on true.
                AdShowManager.showRewardAd(
                    this@TwoChatActivity,
                    rewardAdDelegate(
                        adGroupId,
                        lookAdNum,
                        this@TwoChatActivity,
                        adsViewModel,
                        AdTrigger.AI_AGAIN_UNLOCK.value,
                        loadingDialog,
                    ) { success ->
                        viewModel.contentAiAdUnlockDetailAdd(
                            sceneData?.chats?.firstOrNull()?.aiId?.toString() ?: "",
                            "continue",
                            adGroupId,
                            "continue_double"
                        )
                    },
                    false
                )
            }

            // Closing the dialog shows an interstitial and logs the close event.
            override fun close() {
                AdShowManager.showIntersAd(
                    this@TwoChatActivity,
                    unlockCloseIntersAd(adsViewModel, AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value),
                    App.isVIP
                )
                viewModel.behaviorAdd(
                    BehaviorTrigger.AI_TWO_CONTINUED_CHAT_DIALOG_CLOSE.value,
                    "other",
                    "userClose",
                    "续费解锁弹窗",
                    BehaviorTrigger.AI_TWO_CONTINUED_CHAT_DIALOG_CLOSE.desc,
                    BehaviorTrigger.AI_TWO_CONTINUED_CHAT_DIALOG_CLOSE.desc,
                    "",
                    "首页",
                    ""
                )
            }

            // The dialog provides its own container, which is filled with the renew-dialog native
            // ad.
            override fun loadNativeAd(nativeAdView: FrameLayout) {
                AdShowManager.showNativeAd(
                    this@TwoChatActivity,
                    nativeAdView,
                    unlockNativeAdDelegate(adsViewModel, AdTrigger.AI_Renew_DIALOG_NATIVE.value),
                    App.isVIP
                )
            }


        })
        // The show event is logged before the dialog is displayed.
        viewModel.behaviorAdd(
            BehaviorTrigger.AI_TWO_CONTINUED_CHAT_DIALOG_SHOW.value,
            "other",
            "userInto",
            "续费解锁弹窗",
            BehaviorTrigger.AI_TWO_CONTINUED_CHAT_DIALOG_SHOW.desc,
            BehaviorTrigger.AI_TWO_CONTINUED_CHAT_DIALOG_SHOW.desc,
            "",
            "首页",
            ""
        )
        unlockDialog?.show()
    }

    private fun showChatUnlockDialog(type: Int) {
        // A fresh ad group id is made for each dialog and passed with the mode to the shared
        // listener builder.
        val adGroupId = AdIdGenerator.generateIdForAdGroupId()
        val chatUnlockDialog = ChatUnlockDialog(this, type)
        chatUnlockDialog.setTipListener(chatUnlockTipListener(type,this,adGroupId))
        chatUnlockDialog.show()
    }

    fun showVipDialogAfterUnlockClose() {
        val arrearsDialog = ArrearsNoticeDialog(this)
        // The listener builder receives both the dialog and this activity.
        arrearsDialog.setTipListener(vipDialogTipListener(arrearsDialog,this))
        arrearsDialog.show()
    }


    fun showPurchaseCurrencyDialog() {
        // Only one purchase dialog at a time; later calls return while it is showing.
        if (purchaseCurrencyDialog?.isShowing == true) return
        purchaseCurrencyDialog = PurchaseCurrencyDialog(this)
        purchaseCurrencyDialog?.setTipListener(object : PurchaseCurrencyDialog.TipListener {

            override fun selectPackage(dataBean: CurrencyPackageBean?) {

            }

            // Opens payment with request code 1001. A null package is sent as "null" price strings
            // with a "0" coin title.
            override fun clickPackage(dataBean: CurrencyPackageBean?) {
                val intent = Intent(this@TwoChatActivity, VipPayActivity::class.java)
                intent.putExtra("priceId", dataBean?.id.toString())
                intent.putExtra("price", dataBean?.price.toString())
                intent.putExtra("title", "${dataBean?.coin ?: "0"}心动币")
                intent.putExtra("purchaseSource", "V5_COIN")
                startActivityForResult(intent, 1001)
            }

            override fun close() {
                AdShowManager.showIntersAd(
                    this@TwoChatActivity,
                    purchaseCloseIntersAd(adsViewModel, AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value),
                    App.isVIP
                )

            }


        })
        purchaseCurrencyDialog?.show()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful 1001 result shows the credit toast and closes the purchase dialog.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            ToastUtil.showMessage("心动币已到账，消耗心动币即可聊天、播放语音~")
            purchaseCurrencyDialog?.dismiss()
            purchaseCurrencyDialog = null
        }
    }

    private fun showInsufficientAmountDialog() {
        // A new balance dialog is made on each call; its button opens the currency screen.
        val dialog = InsufficientAmountDialog(this)
        dialog.setTipListener(object : InsufficientAmountDialog.TipListener {
            override fun button() {
                startActivity(Intent(this@TwoChatActivity, CurrencyActivity::class.java))
            }

            override fun close() {
                AdShowManager.showIntersAd(
                    this@TwoChatActivity,
                    insufficientCloseIntersAd(adsViewModel, AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value),
                    App.isVIP
                )
            }

            // The container passed in must be non-null, because the !! throws otherwise.
            override fun showNativeAdView(nativeAdView: FrameLayout?) {
                AdShowManager.showNativeAd(
                    this@TwoChatActivity,
                    nativeAdView!!,
                    insufficientNativeAdDelegate(adsViewModel, AdTrigger.AI_TIP_DIALOG_BOTTOM.value),
                    App.isVIP
                )
            }
        })
        dialog.show()
    }

    // 广告与弹窗监听
    private fun initDataIntersAd(vm: AdsViewModel, trigger: String) = InitDataAdDelegate(vm, trigger)
    private fun feedbackCloseIntersAd(vm: AdsViewModel, trigger: String) = FeedbackCloseAdDelegate(vm, trigger)
    private fun unlockCloseIntersAd(vm: AdsViewModel, trigger: String) = UnlockCloseAdDelegate(vm, trigger)
    private fun purchaseCloseIntersAd(vm: AdsViewModel, trigger: String) = PurchaseCurrencyCloseAdDelegate(vm, trigger)
    private fun insufficientCloseIntersAd(vm: AdsViewModel, trigger: String) = InsufficientCloseAdDelegate(vm, trigger)
    private fun unlockNativeAdDelegate(vm: AdsViewModel, trigger: String) = UnlockLoadNativeAdDelegate(vm, trigger)
    private fun insufficientNativeAdDelegate(vm: AdsViewModel, trigger: String) = InsufficientNativeAdDelegate(vm, trigger)
    private fun rewardAdDelegate(
        adGroupId: String, lookAdNum: Int, activity: TwoChatActivity, vm: AdsViewModel, trigger: String,
        loadingDialog: LoadingDialog, onReward: (Boolean) -> Unit
    ): RewardAdStateDelegate =
        TwoChatUnlockRewardDelegate(adGroupId, lookAdNum, activity, vm, trigger, loadingDialog, onReward)
    private fun chatUnlockTipListener(type: Int, activity: TwoChatActivity, adGroupId: String): ChatUnlockDialog.TipListener =
        TwoChatUnlockTipListener(type, activity, adGroupId)
    private fun vipDialogTipListener(dialog: ArrearsNoticeDialog, activity: TwoChatActivity): ArrearsNoticeDialog.TipListener =
        TwoChatVipTipListener(dialog, activity)
}

/**
 * type 1 is the VIP purchase prompt and type 0 is the reward-ad unlock. Any other value makes
 * button1 do nothing.
 */
private class TwoChatUnlockTipListener(
    private val type: Int,
    private val activity: TwoChatActivity,
    private val adGroupId: String
) : ChatUnlockDialog.TipListener {

    override fun button1() {
        when (type) {
            1 -> {// VIP提示，点击购买按钮，跳转VipNewActivity
                activity.startActivity(Intent(activity, VipNewActivity::class.java))
            }
            0 -> {// 展示解锁广告
                // activityId falls back to an empty string when there is no scene data, no first
                // chat or no aiId.
                AdShowManager.showRewardAd(
                    activity,
                    object : RewardAdStateDelegate(
                        activity.adsViewModel,
                        AdTrigger.AI_AGAIN_UNLOCK.value,
                        adGroupId,
                        false,
                        1,
                        activity.loadingDialog,
                        {
                            activity.viewModel.contentAiAdUnlockDetailAdd(
                                activityId = activity.sceneData?.chats?.firstOrNull()?.aiId?.toString() ?: "",
                                actionCode = "continue",
                                adGroupId,
                                codeTriggerScene = "continue_double"
                            )
                        }
                    ){
                        // super.onAdClose runs first, so the base close handling finishes before
                        // the extra reporting.
                        override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
                            super.onAdClose(adEcpmInfo, transId)
                            // Whether the reward arrived decides which event is reported. Only the
                            // failure path offers the new-user gift dialog.
                            if (isRewardArrived()){
                                activity.viewModel.behaviorAdd(
                                    BehaviorTrigger.AI_RENEW_ADS_DIALOG_COMPLETE.value,
                                    "other",
                                    "other",
                                    "续费解锁弹窗",
                                    "解锁视频完成",
                                    "",
                                    "",
                                    "首页",
                                    ""
                                )
                            }else{
                                activity.viewModel.behaviorAdd(
                                    BehaviorTrigger.AI_RENEW_ADS_DIALOG_FAIL.value,
                                    "other",
                                    "other",
                                    "续费解锁弹窗",
                                    "解锁失败",
                                    "",
                                    "",
                                    "首页",
                                    ""
                                )
                                NewUserGiftManage.showGiftDialogIfPurchasable(activity,  "ad_fail_chat")
                            }
                        }
                    },
                    false
                )
            }
        }
    }

    override fun button2() {
        activity.showPurchaseCurrencyDialog()
    }

    override fun close() {
        // A non-VIP closing the ad-unlock dialog is sent to the VIP dialog instead. The VIP
        // prompt, or any VIP user, gets the interstitial, with the VIP flag passed along.
        if (type == 0 && !App.isVIP()) {
            activity.showVipDialogAfterUnlockClose()
        } else {
            AdShowManager.showIntersAd(
                activity,
                object : IntersAdStateDelegate(
                    activity.adsViewModel,
                    AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value
                ) {},
                App.isVIP()
            )
        }
    }

    override fun showNativeAdView(nativeAdView: FrameLayout?) {
        // The dialog must supply a container. A null view throws NullPointerException here.
        AdShowManager.showNativeAd(
            activity,
            nativeAdView!!,
            object : NativeAdStateDelegate(activity.adsViewModel, AdTrigger.AI_TIP_DIALOG_BOTTOM.value) {},
            App.isVIP()
        )
    }
}

private class TwoChatVipTipListener(
    private val arrearsNoticeDialog: ArrearsNoticeDialog,
    private val activity: TwoChatActivity
) : ArrearsNoticeDialog.TipListener {

    override fun button() {
        // The notice is dismissed before opening the VIP screen, so it is not left showing when
        // the user returns.
        arrearsNoticeDialog.dismiss()
        activity.startActivity(Intent(activity, VipNewActivity::class.java))
    }

    /**
     * Closing always shows the interstitial, with the VIP flag passed along. There is no
     * VIP-dialog branch here.
     */
    override fun close() {
        AdShowManager.showIntersAd(
            activity,
            object : IntersAdStateDelegate(
                activity.adsViewModel,
                AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value
            ) {},
            App.isVIP()
        )
    }

    override fun showNativeAdView(nativeAdView: FrameLayout?) {
        // The dialog must pass a non-null container. A null view throws NullPointerException.
        AdShowManager.showNativeAd(
            activity,
            nativeAdView!!,
            object : NativeAdStateDelegate(
                activity.adsViewModel,
                AdTrigger.AI_TIP_DIALOG_BOTTOM.value
            ) {},
            App.isVIP()
        )
    }
}

/**
 * 激励广告关闭时，按是否获得奖励上报行为
 */
private class TwoChatUnlockRewardDelegate(
    adGroupId: String,
    type: Int,
    private val activity: TwoChatActivity,
    viewModel: AdsViewModel,
    placement: String,
    loadingDialog: LoadingDialog,
    onClosePostAction: ((Boolean) -> Unit)?
) : RewardAdStateDelegate(viewModel, placement, adGroupId, false, type, loadingDialog, onClosePostAction ?: {}) {
    /**
     * Set only by a valid reward callback. If the ad closes without one, the flag stays false and
     * failure is reported.
     */
    var isComplete = false

    /**
     * The base close handling runs before the completion or failure event is reported.
     */
    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        super.onAdClose(adEcpmInfo, transId)
        // 根据激励广告是否完成，上报行为
        if (isComplete) {
            // 上报激励广告完成
            activity.viewModel.behaviorAdd(
                BehaviorTrigger.AI_RENEW_ADS_DIALOG_COMPLETE.value,
                "other",
                "other",
                "续费解锁弹窗",
                "解锁视频完成",
                "",
                "",
                "首页",
                ""
            )
        } else {
            // 上报激励广告失败
            activity.viewModel.behaviorAdd(
                BehaviorTrigger.AI_RENEW_ADS_DIALOG_FAIL.value,
                "other",
                "other",
                "续费解锁弹窗",
                "解锁失败",
                "",
                "",
                "首页",
                ""
            )
        }
    }

    override fun onReward(adEcpmInfo: AdEcpmInfo?, transId: String?, isRewardValid: Boolean, rewardType: Int, extraInfo: Bundle?){
        super.onReward(adEcpmInfo, transId, isRewardValid, rewardType, extraInfo)
        // An invalid reward leaves the flag alone, so an earlier valid reward still counts.
        if (isRewardValid) {
            isComplete = true
        }
    }

}
