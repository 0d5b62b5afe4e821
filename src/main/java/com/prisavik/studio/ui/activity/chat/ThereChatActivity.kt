/*
 * Runs a chat scene in which the user talks with two AI characters taken from sceneData.chats. On
 * start it reads the scene from the intent and creates a chat room with aiChatAdd; the returned
 * room id then drives history loading and the remaining-turn counter. Each send adds a user turn
 * tagged P0 or P1 to the shared messages list, which the adapter shows and which is sent whole to
 * chatCompletions. The first reply triggers a delayed request for the other character, and sending
 * is re-enabled only after that second reply or an error. Error codes from apiException roll back
 * the last message and open unlock, purchase or balance dialogs.
 */
package com.prisavik.studio.ui.activity.chat

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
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
import com.prisavik.studio.databinding.ActivityThereChatBinding
import com.prisavik.studio.manage.FeedbackManage
import com.prisavik.studio.ui.activity.CurrencyActivity
import com.prisavik.studio.ui.activity.VipPayActivity
import com.prisavik.studio.ui.adapter.CurrencyPackageBean
import com.prisavik.studio.ui.adapter.ThereChatAdapter
import com.prisavik.studio.ui.dialog.ArrearsNoticeDialog
import com.prisavik.studio.ui.dialog.ChatUnlockDialog
import com.prisavik.studio.ui.dialog.InsufficientAmountDialog
import com.prisavik.studio.ui.dialog.PurchaseCurrencyDialog
import com.prisavik.studio.ui.dialog.home.UnlockDialog
import com.prisavik.studio.viewmodel.ThereChatViewModel
import kotlin.random.Random
import android.os.Bundle
import com.cssky.adadapter.model.AdEcpmInfo
import com.prisavik.studio.ad.adaction.IntersAdStateDelegate
import com.prisavik.studio.ad.adaction.NativeAdStateDelegate
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.manage.NewUserGiftManage
import com.prisavik.studio.ui.activity.VipNewActivity
import com.prisavik.studio.ui.dialog.LoadingDialog
import com.prisavik.studio.viewmodel.ads.AdsViewModel

class ThereChatActivity : BaseActivity<ActivityThereChatBinding, ThereChatViewModel>() {

    private val TAG = "ThereChatActivity"

    /**
     * False while the first character's reply of a round is pending and true while the second is
     * pending; the second reply and every API error set it back to false.
     */
    private var isFinish: Boolean = false

    private var chatAdapter: ThereChatAdapter? = null

    private var chatRoomData: ChatRoomData? = null

    private var unlockDialog: UnlockDialog? = null

    /**
     * The last user turn built by the send button; the same object is also appended to messages.
     */
    private var message: MessageListRequest? = null

    internal var sceneData: MultiSceneData? = null

    /**
     * The whole conversation: the system prompt, then the history rows, then live turns. Every
     * chatCompletions call sends this full list, and every adapter refresh shows it.
     */
    private var messages = mutableListOf<MessageListRequest>()
    /**
     * Either 0 or 1, drawn at random on each send; it is the index in sceneData.chats of the
     * character that answers first, and the other answers at 1 - firstChatIndex.
     */
    private var firstChatIndex = 0

    private var purchaseCurrencyDialog:PurchaseCurrencyDialog? = null
    private var exoPlayer: ExoPlayer? = null
    /**
     * Set once aiChatDetail reports zero remaining turns; the send button then only shows a toast.
     */
    private var sceneEnd = false

    private val followUpHandler = Handler(Looper.getMainLooper())

    override fun getViewBinding(): ActivityThereChatBinding {
        return ActivityThereChatBinding.inflate(layoutInflater)
    }

    override fun getViewModelClass() = ThereChatViewModel::class.java

    /**
     * Taken from App on first use and passed to every ad delegate below.
     */
    internal val adsViewModel by lazy { App.adsViewModel }
    override fun initObserver() {
        super.initObserver()

        viewModel.chatCompletionsChunk.observe(this) {
        }

        viewModel.chatCompletionsFullResult.observe(this) {
            Log.d(TAG, "chatCompletionsFullResult: $it")
            // The first reply of a round is labelled with the firstChatIndex character and the
            // second with the other one. For example, with firstChatIndex = 1 the first reply is
            // labelled with chats[1].aiName and the follow-up with chats[0].aiName.
            val aiName =
                if (!isFinish) sceneData?.chats?.getOrNull(firstChatIndex)?.aiName else sceneData?.chats?.getOrNull(
                    1 - firstChatIndex
                )?.aiName
            val content = it.content ?: ""
            // A reply that already starts with a bracketed speaker tag is kept as is; otherwise
            // the tag is added, so every assistant row starts with its speaker.
            val finalContent = if (content.startsWith("【")) {
                it.content ?: ""
            } else {
                "【$aiName】${it.content ?: ""}"
            }
            messages.add(MessageListRequest("assistant",finalContent))
            chatAdapter?.setData(messages)
            // 保持滚动
            binding.recyclerView.scrollToPosition(messages.size - 1)
            // First reply of the round: isFinish flips to true. After 1000 ms a hidden user turn
            // ending in P plus the other index is appended, and the other character is asked using
            // the recordId last stored by finalChatRecord.
            if (!isFinish) {
                isFinish = true
                followUpHandler.postDelayed({
                    messages.add(MessageListRequest("user",  "继续P${1 - firstChatIndex}"))
                    viewModel.chatCompletions(
                        sceneData?.chats?.getOrNull(1 - firstChatIndex)?.aiId?.toString() ?: "",
                        messages,
                        chatRoomData?.id ?: "",
                        chatRoomData?.recordId ?: "",
                        sceneData?.sceneType ?: ""
                    )
                }, 1000)
            } else {
                // Second reply closes the round. Sending is re-enabled, the turn counter is
                // refreshed through aiChatDetail and the stored recordId is cleared before the
                // next round.
                isFinish=false
                binding.send.isEnabled = true
                chatAdapter?.notifyDataSetChanged()
                viewModel.aiChatDetail(chatRoomData?.id ?: "")
                chatRoomData?.recordId = ""
                viewModel.behaviorAdd(
                    BehaviorTrigger.AI_MESSAGE_SEND_SUCCESS.value,
                    "other",
                    "other", "三人场景", "消息发送成功", "", "", "首页", ""
                )
            }
        }

        // Stores the record id on chatRoomData; the delayed follow-up request of the current round
        // reads it from there.
        viewModel.finalChatRecord.observe(this) {
            Log.d(TAG, "finalChatRecord: content=${it.content}, recordId=${it.recordId}, chatId=${it.chatId}")
            chatRoomData?.recordId = it.recordId
        }

        viewModel.contentAiAdUnlockDetailAddResult.observe(this) {
            Log.d(TAG, "contentAiAdUnlockDetailAddResult: $it")
            // A successful ad unlock logs the event and closes the continue-chat dialog opened by
            // showUnlockDialog.
            if (it) {
                viewModel.behaviorAdd(
                    BehaviorTrigger.AI_RENEW_ADS_DIALOG_UNLOCK.value,
                    "other",
                    "other", "续费解锁弹窗", "解锁成功", "", "", "首页", ""
                )
                unlockDialog?.dismiss()
            }
        }

        // The created room becomes chatRoomData. Its id loads page 1 of history with 20 records
        // and the turn detail. Before this arrives, sends go out with an empty room id.
        viewModel.aiChatAddResult.observe(this) {
            Log.d(TAG, "aiChatAddResult: $it")
            chatRoomData = it
            viewModel.getAiHistoryInfo(1, 20, chatRoomData?.id ?: "")
            viewModel.aiChatDetail(chatRoomData?.id ?: "")
        }

        viewModel.aiChatDetailResult.observe(this) {
            // Shows used turns out of 30; for example, remainTimes 12 gives "18/30". At 0 the
            // scene is marked ended, the end layout is shown and the scene's stored chat key is
            // removed from SpUtil.
            binding.progressTv.text = "${30 - it.remainTimes}/${30}"
            if (it.remainTimes == 0) {
                sceneEnd=true
                binding.endLayout.visibility = android.view.View.VISIBLE
                sceneData?.let { scene ->
                    SpUtil.remove(this,"scene_chats_${scene.id}")
                }
            }
        }

        viewModel.getAiHistoryInfoResult.observe(this) {
            Log.d(TAG, "getAiHistoryInfoResult: $it")
            val aiName = sceneData?.chats?.getOrNull(0)?.aiName
            val aiCharacter = sceneData?.chats?.getOrNull(0)?.prompt
            val aiName2 = sceneData?.chats?.getOrNull(1)?.aiName
            val aiCharacter2 = sceneData?.chats?.getOrNull(1)?.prompt
            // The system prompt maps suffix P0 to chats[0] and P1 to chats[1] by name and persona,
            // and adds the scene description. This is what lets the "P" + index suffix added at
            // send time choose the speaking role.
            var npcPrompt= "这是三人场景,你需要扮演两个角色,必须是第一人称的方式扮演，用户后缀跟P0时，你将扮演：${aiName}，P0的人设为：${aiCharacter},用户后缀跟P1时，你将扮演${aiName2}，P1的人设为：${aiCharacter2}，剩下一位是用户，你需要和他对话，场景为：${sceneData?.sceneDescription}"
            if(npcPrompt.isNotBlank()) {
                messages.add(MessageListRequest("system", npcPrompt))
            }
            // Records are walked in reverse order. Each non-blank question becomes a user row and
            // each non-blank answer becomes one or two assistant rows.
            for (i in it.records.reversed()) {
                val question = i.userQuestion?.trim() ?: ""
                if(question.isNotEmpty()) {
                    messages.add(MessageListRequest("user", question))
                }
                val answer = i.aiAnswer?.trim() ?: ""
                if(answer.isEmpty()) {
                    continue
                }
                val aiName = Regex("(?<=【).*?(?=】)").find(answer)?.value
                // An answer holding the fixed separator line is split into two assistant rows. For
                // example, "【A】hi", then the separator, then "【B】yo" gives the rows "【A】hi" and
                // "【B】yo"; an empty half is dropped.
                val separatorIndex = answer.indexOf("------------分割线--------------")
                if (separatorIndex != -1) {
                    val part1 = answer.substring(0, separatorIndex).trim()
                    val part2 = answer.substring(separatorIndex + "------------分割线--------------".length).trim()
                    if(part1.isNotEmpty()) {
                        messages.add(MessageListRequest("assistant", part1))
                    }
                    if(part2.isNotEmpty()) {
                        messages.add(MessageListRequest("assistant", part2))
                    }
                } else {
                    val answerMessage = MessageListRequest("assistant", answer)
                    messages.add(answerMessage)
                }
                // The list is refreshed and scrolled after each record, so the view ends on the
                // newest row.
                chatAdapter?.setData(messages)
                chatAdapter?.notifyDataSetChanged()
                // 保持滚动
                binding.recyclerView.scrollToPosition(messages.size - 1)
            }
        }

        viewModel.submitUserFeedbackResult.observe(this){
            if(it){
                ToastUtil.showMessage("反馈成功")
            }
        }

        // Every error re-enables sending, hides the loading dialog and resets isFinish, which
        // abandons a pending second reply; the code then decides the cleanup. Codes not listed get
        // only this reset.
        viewModel.apiException.observe(this) {
            Log.d(TAG, "apiException: $it")
            binding.send.isEnabled=true
            dismissLoadingDialog()
            isFinish=false
            when (it.code) {
                // Out of replies: a trailing assistant row is replaced by a fixed notice, the
                // continue-chat dialog opens and a send failure is logged.
                601 -> {
                    val message =
                        MessageListRequest("assistant", "回复次数不足")
                    if (messages.lastOrNull()?.role == "assistant") {
                        messages.removeAt(messages.size - 1)
                    }
                    messages.add(message)
                    chatAdapter?.setData(messages)
                    chatAdapter?.notifyDataSetChanged()
                    // 保持滚动
                    binding.recyclerView.scrollToPosition(messages.size - 1)
                    showUnlockDialog()
                    viewModel.behaviorAdd(
                        BehaviorTrigger.AI_MESSAGE_SEND_FAIL.value,
                        "other",
                        "other", "三人场景", "消息发送失败", "", "", "首页", ""
                    )
                }

                // Same replace-last-assistant pattern with a retry notice, and the same unlock
                // dialog.
                400 ->{
                    val message =
                        MessageListRequest(
                            "assistant", "好像出了一点点问题，再试一次吧"
                        )
                    if(messages.size>0 && messages[messages.size - 1].role == "assistant") {
                        messages.removeAt(messages.size - 1)
                    }
                    messages.add(message)
                    chatAdapter?.setData(messages)
                    chatAdapter?.notifyDataSetChanged()
                    // 保持滚动
                    binding.recyclerView.scrollToPosition(messages.size - 1)
                    showUnlockDialog()
                }

                // The trailing user turn is dropped so it is not resent with the next message. If
                // the error came from the follow-up request, the dropped turn is the hidden
                // continuation turn. The ChatUnlockDialog type is 0 when App.isNoRisk is set,
                // otherwise 1.
                606 -> {
                    if (messages.lastOrNull()?.role == "user") {
                        messages.removeAt(messages.size - 1)
                    }
                    chatAdapter?.setData(messages)
                    chatAdapter?.notifyDataSetChanged()
                    // 保持滚动
                    binding.recyclerView.scrollToPosition(messages.size - 1)

                    if(App.isNoRisk){
                        showChatUnlockDialog(0)
                    }else
                        showChatUnlockDialog(1)
                }

                // Drops the unanswered user turn and offers the insufficient-balance dialog.
                609 ->{
                    if (messages.lastOrNull()?.role == "user") {
                        messages.removeAt(messages.size - 1)
                    }
                    chatAdapter?.setData(messages)
                    chatAdapter?.notifyDataSetChanged()
                    // 保持滚动
                    binding.recyclerView.scrollToPosition(messages.size - 1)

                    showInsufficientAmountDialog()
                }

                // Drops the unanswered user turn and always opens ChatUnlockDialog with type 1.
                607 ->{
                    if (messages.lastOrNull()?.role == "user") {
                        messages.removeAt(messages.size - 1)
                    }
                    chatAdapter?.setData(messages)
                    chatAdapter?.notifyDataSetChanged()
                    // 保持滚动
                    binding.recyclerView.scrollToPosition(messages.size - 1)

                    showChatUnlockDialog(1)
                }

                // Shows the server message, drops the user turn and logs both a word-interception
                // event and a send failure.
                602 -> {
                    ToastUtil.showMessage(it.message)
                    if (messages.lastOrNull()?.role == "user") {
                        messages.removeAt(messages.size - 1)
                    }
                    chatAdapter?.setData(messages)
                    chatAdapter?.notifyDataSetChanged()
                    // 保持滚动
                    binding.recyclerView.scrollToPosition(messages.size - 1)

                    viewModel.behaviorAdd(
                        BehaviorTrigger.AI_WORD_INTERCEPTION.value,
                        "other",
                        "other", "三人场景", "敏感词拦截", "", "", "首页", ""
                    )

                    viewModel.behaviorAdd(
                        BehaviorTrigger.AI_MESSAGE_SEND_FAIL.value,
                        "other",
                        "other", "三人场景", "消息发送失败", "", "", "首页", ""
                    )
                }
            }
        }
    }

    override fun initData() {
        super.initData()
        // A missing or wrongly typed extra leaves sceneData null; later reads use safe calls with
        // empty or null fallbacks.
        sceneData = com.prisavik.studio.data.model.remote.square.MultiSceneData.from(intent.getSerializableExtra("SceneData"))
        LogUtil.d("sceneData111", sceneData.toString())
        setData()
        chatAdapter = ThereChatAdapter(this, sceneData?.chats)
        val layoutManager =
            androidx.recyclerview.widget.LinearLayoutManager(
                this,
                androidx.recyclerview.widget.LinearLayoutManager.VERTICAL,
                false
            )
        binding.recyclerView.adapter = chatAdapter
        binding.recyclerView.layoutManager = layoutManager
        // Add keyboard visibility listener
        val originalBottomMargin = (binding.bottomInputLayout.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin
        val originalTopMargin = (binding.topView.layoutParams as ViewGroup.MarginLayoutParams).topMargin

        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, insets ->
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            val navBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Only the keyboard height above the system bars counts. For example, ime.bottom 900
            // and bars 120 lift the input bar by 780, because the root padding already covers the
            // 120. With the keyboard hidden, ime.bottom is at most the bars, which gives 0.
            val imeVisibleHeight = if (ime.bottom > navBars.bottom) {
                ime.bottom - navBars.bottom
            } else {
                0
            }

            (binding.bottomInputLayout.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = originalBottomMargin + imeVisibleHeight
            // Assigning the same params back is what makes the new margin take effect in layout.
            binding.bottomInputLayout.layoutParams = binding.bottomInputLayout.layoutParams // Request layout
            v.setPadding(navBars.left, 0, navBars.right, navBars.bottom)
            (binding.topView.layoutParams as ViewGroup.MarginLayoutParams).topMargin = originalTopMargin + navBars.top
            binding.topView.layoutParams = binding.topView.layoutParams

            insets
        }

        // The room is created from the scene id and both character ids joined by a comma, in chats
        // order.
        viewModel.aiChatAdd(sceneData?.id.toString(),
            (sceneData?.chats?.getOrNull(0)?.aiId ?: "").toString()+","+((sceneData?.chats?.getOrNull(1)?.aiId ?: "")).toString())

        viewModel.behaviorAdd(
            BehaviorTrigger.AI_CHAT_SHOW.value,
            "other",
            "userInto", "三人场景", "聊天页展示", "", "", "首页", ""
        )
        // An entry interstitial is requested, with App.isVIP passed to AdShowManager.
        AdShowManager.showIntersAd(
            this,
            initDataDelegate(
                adsViewModel,
                AdTrigger.AI_INTO_THERE_SCENE.value
            ), App.isVIP
        )
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun initClick() {
        super.initClick()
        binding.send.setOnClickListener {
            if(sceneEnd){
                ToastUtil.showMessage("场景已结束，请退出重新开始！")
            }else if(binding.sendEt.text.toString().isNotBlank()) {
                firstChatIndex = if(Random.nextBoolean()) 0 else 1
                message = MessageListRequest("user", binding.sendEt.text.toString()+"P"+firstChatIndex)
                message?.let { it1 -> messages.add(it1) }
                // Stays disabled until the second reply of the round or an API error.
                binding.send.isEnabled = false
                viewModel.behaviorAdd(
                    BehaviorTrigger.AI_THERE_MESSAGE_SEND_CLICK.value,
                    "other",
                    "userClick", "三人场景", "三人场景发送消息按钮点击", "三人场景发送消息按钮点击", "", "首页", ""
                )
                viewModel.chatCompletions(
                    sceneData?.chats?.getOrNull(firstChatIndex)?.aiId?.toString() ?: "",
                    messages,
                    chatRoomData?.id ?: ""
                    , "", sceneData?.sceneType ?: ""
                )
                binding.sendEt.text.clear()
                hideSoftKeyboard()
                chatAdapter?.setData(messages)
                chatAdapter?.notifyDataSetChanged()
                // 保持滚动
                binding.recyclerView.scrollToPosition(messages.size - 1)
            }
        }

        binding.back.setOnClickListener {
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_CHAT_BACK.value,
                "other",
                "userClick", "三人场景", "返回按钮点击", "", "", "首页", ""
            )
            finish()
        }
        // Returning false keeps scrolling working while the keyboard and the intro overlay are
        // hidden on touch.
        binding.recyclerView.setOnTouchListener { _, _ ->
            hideSoftKeyboard()
            // Return false to allow other touch events to be processed
            binding.promptFullTv.visibility = android.view.View.GONE
            false
        }
        binding.btnFeedback.setOnClickListener {
            FeedbackManage.showFeedbackDialog(this)
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_THERE_FEEDBACK_BTN_CLICK.value,
                "other",
                "userClick", "三人场景", "三人场景反馈按钮点击", "三人场景反馈按钮点击", "", "首页", ""
            )
        }

        // The two header buttons show a character's introduction in the full overlay; tapping the
        // overlay or the list hides it.
        binding.promptTv1.setOnClickListener {
            binding.promptFullTv.text = sceneData?.chats?.getOrNull(0)?.introduction
            binding.promptFullTv.visibility = android.view.View.VISIBLE
        }

        binding.promptTv2.setOnClickListener {
            binding.promptFullTv.text = sceneData?.chats?.getOrNull(1)?.introduction
            binding.promptFullTv.visibility = android.view.View.VISIBLE
        }

        binding.promptFullTv.setOnClickListener{
            binding.promptFullTv.visibility = android.view.View.GONE
        }

        binding.promptTv1.setOnClickListener {
            binding.promptFullTv.text = sceneData?.chats?.getOrNull(0)?.introduction
            binding.promptFullTv.visibility = android.view.View.VISIBLE
        }

        binding.promptTv2.setOnClickListener {
            binding.promptFullTv.text = sceneData?.chats?.getOrNull(1)?.introduction
            binding.promptFullTv.visibility = android.view.View.VISIBLE
        }

        binding.promptFullTv.setOnClickListener{
            binding.promptFullTv.visibility = android.view.View.GONE
        }
    }

    /**
     * Fills the header from sceneData and colours only the label prefix of the scene description
     * white, over the span from 0 to the prefix length.
     */
    private fun setData() {
        GlideUtil.loadImage(this, sceneData?.sceneIcon, binding.headImg)
        GlideUtil.loadImage(this, sceneData?.chats?.getOrNull(0)?.avatar, binding.headImg1)
        binding.nameTv1.text = sceneData?.chats?.getOrNull(0)?.aiName
        GlideUtil.loadImage(this, sceneData?.chats?.getOrNull(1)?.avatar, binding.headImg2)
        binding.nameTv2.text = sceneData?.chats?.getOrNull(1)?.aiName
        loadBackground(sceneData?.sceneBg)
        val textBefore = "场景说明："
        val text = sceneData?.sceneDescription
        val fullText = "$textBefore$text"
        val spannableString = SpannableString(fullText)
        spannableString.setSpan(
            ForegroundColorSpan(Color.WHITE),
            0,
            textBefore.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        binding.scene.text = spannableString
    }


    /**
     * Does nothing when no view has focus, because the window token comes from the focused view.
     */
    private fun hideSoftKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Use the current focused view for getWindowToken
        currentFocus?.let { view ->
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * A URL ending in .mp4, in any case, plays through a cached ExoPlayer. On a playback error it
     * falls back to loading the same URL as an image. Any other URL, or null, goes straight to the
     * image view. Both paths release the old player first, so at most one player exists.
     */
    private fun loadBackground(url: String?) {
        val isVideo = url?.endsWith(".mp4", ignoreCase = true) ?: false
        if (isVideo) {
            binding.bgImg.visibility = android.view.View.GONE
            binding.videoView.visibility = android.view.View.VISIBLE
            releaseVideoPlayer()
            exoPlayer = ExoPlayerCacheUtil.buildCachedPlayer(this, url ?: "") { error ->
                LogUtil.e(TAG, "Video playback error: ${error.message}")
                releaseVideoPlayer()
                binding.bgImg.visibility = android.view.View.VISIBLE
                binding.videoView.visibility = android.view.View.GONE
                GlideUtil.loadImage(this, url, binding.bgImg)
            }
            binding.videoView.player = exoPlayer
        } else {
            binding.bgImg.visibility = android.view.View.VISIBLE
            binding.videoView.visibility = android.view.View.GONE
            releaseVideoPlayer()
            GlideUtil.loadImage(this, url ?: "", binding.bgImg)
        }
    }

    /**
     * Releases the player, drops the reference and detaches the view, so later calls see no
     * player.
     */
    private fun releaseVideoPlayer() {
        ExoPlayerCacheUtil.releasePlayer(exoPlayer)
        exoPlayer = null
        binding.videoView.player = null
    }

    /**
     * The feedback listener is registered only while resumed, and onPause removes it.
     */
    override fun onResume() {
        super.onResume()
        FeedbackManage.addFeedbackListener(feedbackListener)
    }

    override fun onPause() {
        super.onPause()
        FeedbackManage.removeFeedbackListener(feedbackListener)
    }

    /**
     * Feedback dialog callbacks: show and close log events, close also requests an interstitial,
     * and sure submits the three answers with null replaced by empty text.
     */
    private val feedbackListener = object : FeedbackManage.FeedbackListener {
        override fun show() {
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_THERE_FEEDBACK_DIALOG_SHOW.value,
                "other",
                "userInto", "三人场景", "三人场景反馈弹框展示", "三人场景反馈弹框展示", "", "首页", ""
            )
        }

        override fun sure(peopleStr: String?, sceneStr: String?, halloffameStr: String?) {
            viewModel.submitUserFeedback(peopleStr ?: "", sceneStr ?: "", halloffameStr ?: "")
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_THERE_FEEDBACK_DIALOG_SUBMIT.value,
                "other",
                "userClick", "三人场景", "三人场景反馈弹框提交成功", "三人场景反馈弹框提交成功", "", "首页", ""
            )
        }

        override fun close() {
            AdShowManager.showIntersAd(
                this@ThereChatActivity,
                feedbackCloseDelegate(adsViewModel,AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value),App.isVIP
            )
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_THERE_FEEDBACK_DIALOG_CLOSE.value,
                "other",
                "userClose", "三人场景", "三人场景反馈弹框关闭", "三人场景反馈弹框关闭", "", "首页", ""
            )
        }
    }

    /**
     * Frees the video player, logs leaving the scene and dismisses the purchase dialog if it is
     * still showing.
     */
    override fun onDestroy() {
        super.onDestroy()
        followUpHandler.removeCallbacksAndMessages(null)
        releaseVideoPlayer()
        viewModel.behaviorAdd(
            BehaviorTrigger.AI_THERE_BACK_BTN_CLICK.value,
            "other",
            "userClose",
            "三人场景",
            BehaviorTrigger.AI_THERE_BACK_BTN_CLICK.desc,
            BehaviorTrigger.AI_THERE_BACK_BTN_CLICK.desc,
            "",
            "首页",
            ""
        )
        purchaseCurrencyDialog?.let {
            if(it.isShowing){
                it.dismiss()
            }
        }
        purchaseCurrencyDialog = null
    }


    /**
     * Each call builds a new dialog and replaces the stored reference. The rewarded-ad success
     * callback records a "continue_triple" unlock for both character ids, and a true result closes
     * this dialog through the contentAiAdUnlockDetailAddResult observer.
     */
    private fun showUnlockDialog() {
        unlockDialog = UnlockDialog(this,sceneData?.continueChatPopup, false)
        unlockDialog?.setTipListener(object : UnlockDialog.TipListener {
            override fun sure(adGroupId: String, lookAdNum: Int) {
                viewModel.behaviorAdd(
                    BehaviorTrigger.AI_THERE_CONTINUED_CHAT_DIALOG_CLICK.value,
                    "other",
                    "userClick", "续费解锁弹窗", "三人场景续聊弹框立即深入按钮点击", "三人场景续聊弹框立即深入按钮点击", "", "首页", ""
                )
                AdShowManager.showRewardAd(
                    this@ThereChatActivity,
                    unlockRewardDelegate(adGroupId, lookAdNum,this@ThereChatActivity,
                        adsViewModel,AdTrigger.AI_AGAIN_UNLOCK.value,loadingDialog, {
                        viewModel.contentAiAdUnlockDetailAdd((sceneData?.chats?.getOrNull(0)?.aiId ?: "").toString()+","+(sceneData?.chats?.getOrNull(1)?.aiId ?: "").toString(), "continue", adGroupId, "continue_triple")
                    }),
                    false
                )
            }

            override fun close() {
                AdShowManager.showIntersAd(
                    this@ThereChatActivity,
                    unlockCloseDelegate(adsViewModel,AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value),App.isVIP
                )
                viewModel.behaviorAdd(
                    BehaviorTrigger.AI_THERE_CONTINUED_CHAT_DIALOG_CLOSE.value,
                    "other",
                    "userClose", "续费解锁弹窗", "三人场景续聊弹框关闭", "三人场景续聊弹框关闭", "", "首页", ""
                )
            }

            // The dialog hands over its native ad container, which is filled through AdShowManager
            // with App.isVIP passed along.
            override fun loadNativeAd(nativeAdView: FrameLayout) {
                AdShowManager.showNativeAd(
                    this@ThereChatActivity,
                    nativeAdView,
                    unlockNativeDelegate(adsViewModel,AdTrigger.AI_Renew_DIALOG_NATIVE.value),App.isVIP
                )
            }
        })
        viewModel.behaviorAdd(
            BehaviorTrigger.AI_THERE_CONTINUED_CHAT_DIALOG_SHOW.value,
            "other",
            "userInto", "续费解锁弹窗", "三人场景续聊弹框展示", "三人场景续聊弹框展示", "", "首页", ""
        )
        unlockDialog?.show()
    }

    private fun showChatUnlockDialog(type: Int) {
        // Every dialog gets a fresh ad group id, passed to chatUnlockTipListener together with the
        // type.
        val adGroupId = AdIdGenerator.generateIdForAdGroupId()
        val chatUnlockDialog = ChatUnlockDialog(this,type)
        chatUnlockDialog.setTipListener(chatUnlockTipListener(type, this, adGroupId))
        chatUnlockDialog.show()
    }

    /**
     * Shows an ArrearsNoticeDialog whose listener comes from arrearsTipListener, given the dialog
     * and this activity.
     */
    internal fun showVipDialogAfterUnlockClose() {
        val arrearsNoticeDialog = ArrearsNoticeDialog(this)
        arrearsNoticeDialog.setTipListener(arrearsTipListener(arrearsNoticeDialog, this))
        arrearsNoticeDialog.show()
    }

    internal fun showPurchaseCurrencyDialog() {
        // Returns early while a purchase dialog is showing, so repeated calls do not stack
        // dialogs.
        purchaseCurrencyDialog?.let {
            if(it.isShowing){
                return
            }
        }
        purchaseCurrencyDialog = PurchaseCurrencyDialog(this)
        purchaseCurrencyDialog?.setTipListener(object : PurchaseCurrencyDialog.TipListener {
            override fun selectPackage(dataBean: CurrencyPackageBean?) {
            }

            // Opens VipPayActivity for the chosen package with request code 1001, which
            // onActivityResult checks. The title is the coin count, or "0" when absent, plus the
            // currency name.
            override fun clickPackage(dataBean: CurrencyPackageBean?) {
                val intent = Intent(this@ThereChatActivity, VipPayActivity::class.java)
                intent.putExtra("priceId", dataBean?.id.toString())
                intent.putExtra("price", dataBean?.price.toString())
                intent.putExtra("title", (dataBean?.coin ?: "0") + "心动币")
                intent.putExtra("purchaseSource","V5_COIN")
                startActivityForResult(intent,1001)
            }

            override fun close() {
                AdShowManager.showIntersAd(
                    this@ThereChatActivity,
                    purchaseCloseDelegate(adsViewModel,AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value),App.isVIP
                )
            }
        })
        purchaseCurrencyDialog?.show()
    }

    /**
     * Only a successful 1001 result confirms the purchase, closes the purchase dialog and clears
     * its reference so the next call builds a new one.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            ToastUtil.showMessage("心动币已到账，消耗心动币即可聊天、播放语音~")
            purchaseCurrencyDialog?.dismiss()
            purchaseCurrencyDialog = null
        }
    }


    /**
     * The button opens CurrencyActivity, and close requests an interstitial. The native ad slot
     * asserts the container is non-null, so a null container would throw.
     */
    private fun showInsufficientAmountDialog() {
        val insufficientAmountDialog = InsufficientAmountDialog(this)
        insufficientAmountDialog.setTipListener(object : InsufficientAmountDialog.TipListener {
            override fun close() {
                AdShowManager.showIntersAd(
                    this@ThereChatActivity,
                    insufficientCloseDelegate(adsViewModel,AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value),App.isVIP
                )
            }

            override fun button() {
                startActivity(
                    Intent(
                        this@ThereChatActivity,
                        CurrencyActivity::class.java
                    )
                )
            }

            override fun showNativeAdView(nativeAdView: FrameLayout?) {
                AdShowManager.showNativeAd(
                    this@ThereChatActivity,
                    nativeAdView!!,
                    insufficientNativeDelegate(adsViewModel,AdTrigger.AI_TIP_DIALOG_BOTTOM.value),App.isVIP
                )
            }
        })
        insufficientAmountDialog.show()
    }

    // 广告与弹窗监听
    private fun initDataDelegate(vm: AdsViewModel, trigger: String) = IntersAdStateDelegate(vm, trigger)
    private fun feedbackCloseDelegate(vm: AdsViewModel, trigger: String) = IntersAdStateDelegate(vm, trigger)
    private fun unlockCloseDelegate(vm: AdsViewModel, trigger: String) = IntersAdStateDelegate(vm, trigger)
    private fun purchaseCloseDelegate(vm: AdsViewModel, trigger: String) = IntersAdStateDelegate(vm, trigger)
    private fun insufficientCloseDelegate(vm: AdsViewModel, trigger: String) = IntersAdStateDelegate(vm, trigger)
    private fun unlockNativeDelegate(vm: AdsViewModel, trigger: String) = NativeAdStateDelegate(vm, trigger)
    private fun insufficientNativeDelegate(vm: AdsViewModel, trigger: String) = NativeAdStateDelegate(vm, trigger)
    private fun unlockRewardDelegate(
        adGroupId: String, lookAdNum: Int, activity: ThereChatActivity, vm: AdsViewModel, trigger: String,
        loadingDialog: LoadingDialog, onReward: (Boolean) -> Unit
    ): RewardAdStateDelegate =
        ThereChatActivityUnlockRewardDelegate(adGroupId, lookAdNum, activity, vm, trigger, loadingDialog, onReward)
    private fun chatUnlockTipListener(type: Int, activity: ThereChatActivity, adGroupId: String): ChatUnlockDialog.TipListener =
        ThereChatActivityChatUnlocTipListener(type, activity, adGroupId)
    private fun arrearsTipListener(dialog: ArrearsNoticeDialog, activity: ThereChatActivity): ArrearsNoticeDialog.TipListener =
        ThereChatActivityVipTipListener(dialog, activity)
}

/**
 * Passes false and reward type 1 to the base as fixed values; only the group id and trigger vary.
 */
private class ThereChatActivityChatUnlocRewardDelegate(
    adGroupId : String,
    private val activity: ThereChatActivity,
    viewModel: AdsViewModel,
    adTrigger: String,
    loadingDialog : LoadingDialog,
    showConfirmDialog : (Boolean) -> Unit
) : RewardAdStateDelegate(
    viewModel,
    adTrigger,
    adGroupId,
    false,
    1,
    loadingDialog,
    showConfirmDialog
) {
    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        // The base close handling runs before the outcome is logged.
        super.onAdClose(adEcpmInfo, transId)
        // The outcome comes from the base's isRewardArrived(), not from a local flag as in the
        // unlock reward delegate.
        if (isRewardArrived()) {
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
            //未获得奖励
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

            // Only a close without reward offers the new-user gift, tagged "ad_fail_chat".
            NewUserGiftManage.showGiftDialogIfPurchasable(activity,"ad_fail_chat")
        }
    }
}

/**
 * Unlike the chat unlock delegate, rewardType comes from the caller instead of being fixed at 1.
 */
private class ThereChatActivityUnlockRewardDelegate(
    adGroupId : String,
    rewardType: Int,
    private val activity: ThereChatActivity,
    viewModel: AdsViewModel,
    adTrigger: String,
    loadingDialog : LoadingDialog,
    showConfirmDialog : (Boolean) -> Unit
) : RewardAdStateDelegate(
    viewModel,
    adTrigger,
    adGroupId,
    false,
    rewardType,
    loadingDialog,
    showConfirmDialog
) {
    /**
     * Set only when a valid reward arrives and never cleared here, so it stays true for the life
     * of the instance.
     */
    var isComplete = false

    override fun onReward(
        adEcpmInfo: AdEcpmInfo?,
        transId: String?,
        isRewardValid: Boolean,
        amount: Int,
        customData: Bundle?
    ) {
        super.onReward(adEcpmInfo, transId, isRewardValid, amount, customData)
        // An invalid reward leaves the flag false, so the later close is logged as a failure.
        if (isRewardValid) {
            isComplete = true
        }

    }

    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        super.onAdClose(adEcpmInfo, transId)
        // A failure here only logs; no gift dialog is offered.
        if (isComplete){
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
            //获取奖励失败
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
}

/**
 * type 1 opens the VIP page from button1 and type 0 starts a reward ad. Any other value makes
 * button1 do nothing, and close then goes straight to the interstitial.
 */
private class ThereChatActivityChatUnlocTipListener(
    val type: Int,
    private val activity: ThereChatActivity,
    val adGroupId: String
) : ChatUnlockDialog.TipListener {
    override fun button1() {
        if (type == 1) {
            val intent = Intent(activity, VipNewActivity::class.java)
            activity.startActivity(intent)

        } else if (type == 0) {
            AdShowManager.showRewardAd(
                activity,
                ThereChatActivityChatUnlocRewardDelegate(
                    adGroupId,
                    activity,
                    activity.adsViewModel,
                    AdTrigger.AI_AGAIN_UNLOCK.value,
                    activity.loadingDialog,
                    { showConfirmDialog ->
                        val newAiId = activity.sceneData?.chats?.getOrNull(1)?.aiId ?: ""
                        // Sends both chat ai ids joined by a comma. For example, "a" and "b" give
                        // "a,b", and a missing second chat gives "a,".
                        activity.viewModel.contentAiAdUnlockDetailAdd(
                            "${activity.sceneData?.chats?.firstOrNull()?.aiId ?: ""},$newAiId",
                            "continue", adGroupId, "continue_triple"
                        )
                    }
                ),
                false
            )
        }
    }

    override fun button2() {
        activity.showPurchaseCurrencyDialog()
    }

    override fun close() {
        // For type 0, non-VIP users get the VIP dialog instead of an ad, and the return skips the
        // interstitial.
        if (type == 0){
            if (!App.isVIP()){
                activity.showVipDialogAfterUnlockClose()
                return
            }
        }
        AdShowManager.showIntersAd(
            activity,
            IntersAdStateDelegate(
                activity.adsViewModel, AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value
            ),
            App.isVIP(),
        )
    }

    /**
     * nativeAdView must be non-null; the !! throws otherwise.
     */
    override fun showNativeAdView(nativeAdView: FrameLayout?) {
        AdShowManager.showNativeAd(
            activity,
            nativeAdView!!,
            NativeAdStateDelegate(
                activity.adsViewModel, AdTrigger.AI_TIP_DIALOG_BOTTOM.value
            ),
            App.isVIP()
        )
    }
}

private class ThereChatActivityVipTipListener(
    private val arrearsNoticeDialog : ArrearsNoticeDialog,
    private val activity: ThereChatActivity
) : ArrearsNoticeDialog.TipListener{
    override fun button() {
        // The dialog is dismissed before the VIP page opens.
        arrearsNoticeDialog.dismiss()
        val intent = Intent(activity, VipNewActivity::class.java)
        activity.startActivity(intent)
    }

    override fun close() {
        // Unlike the chat unlock tip, close always requests the interstitial, with no VIP check
        // here.
        AdShowManager.showIntersAd(
            activity,
            IntersAdStateDelegate(
                activity.adsViewModel, AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value
            ),
            App.isVIP(),
        )
    }

    /**
     * nativeAdView must be non-null; the !! throws otherwise.
     */
    override fun showNativeAdView(nativeAdView: FrameLayout?) {
        AdShowManager.showNativeAd(
            activity,
            nativeAdView!!,
            NativeAdStateDelegate(
                activity.adsViewModel, AdTrigger.AI_TIP_DIALOG_BOTTOM.value
            ),
            App.isVIP()
        )
    }
}
