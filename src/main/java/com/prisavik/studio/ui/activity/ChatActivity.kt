/*
 * Runs a chat screen with an AI persona. It loads the persona's config and chat history through
 * ChatViewModel and keeps the whole conversation in one messages list, which is sent back on every
 * request and redrawn through ChatAdapter after each change. Intimacy results from the view model
 * drive a progress bar, eight level markers and an announcement list that rotates on its own. A
 * main-thread Handler runs four loops: a per-second companion timer, a one-minute inactivity
 * pause, a one-minute dialog prompt and a five-second announcement scroll. Load order matters:
 * initData asks for the config, and the config observer then asks for history, so aIDetailsData is
 * set before history is turned into messages. Dialogs turn user choices into AdShowManager ad
 * calls and view-model requests, and nearly every action also sends a behaviorAdd tracking event.
 */
package com.prisavik.studio.ui.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import com.cssky.splash.util.ToastUtils
import com.prisavik.studio.App
import com.prisavik.studio.R
import com.prisavik.studio.ad.AdIdGenerator
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.ad.adaction.IntersAdStateDelegate
import com.prisavik.studio.ad.adaction.NativeAdStateDelegate
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.common.utils.IntimacyConfigUtil
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.config.AppDataManager
import com.prisavik.studio.data.api.MessageListRequest
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.data.model.remote.chat.VIPConfigData
import com.prisavik.studio.databinding.ActivityChatBinding
import com.prisavik.studio.manage.FeedbackManage
import com.prisavik.studio.ui.adapter.AnnouncementAdapter
import com.prisavik.studio.ui.adapter.ChatAdapter
import com.prisavik.studio.ui.dialog.chat.AginUnlockDialog
import com.prisavik.studio.ui.dialog.chat.ChangeAppellationDialog
import com.prisavik.studio.ui.dialog.chat.IntimacyExplanationDialog
import com.prisavik.studio.ui.dialog.chat.OpenVipDialog
import com.prisavik.studio.ui.dialog.chat.RetainDialog
import com.prisavik.studio.ui.dialog.chat.TimerDialog
import com.prisavik.studio.ui.dialog.home.UnlockDialog
import com.prisavik.studio.ui.fragment.IntimacyRankingFragment
import com.prisavik.studio.viewmodel.ads.AdsViewModel
import com.prisavik.studio.viewmodel.chat.ChatViewModel

/**
 * Supplies the view binding and the ChatViewModel class to BaseActivity, and overrides its hooks
 * for observers, data loading and click wiring.
 */
class ChatActivity : BaseActivity<ActivityChatBinding, ChatViewModel>() {
    private val TAG = "ChatActivity"

    override fun getViewBinding(): ActivityChatBinding {
        return ActivityChatBinding.inflate(layoutInflater)
    }

    override fun getViewModelClass() = ChatViewModel::class.java

    /**
     * Created in initDataeer; observers reach it through ?. so a callback that arrives before
     * setup does nothing to the list view.
     */
    private var chatAdapter: ChatAdapter? = null
    /**
     * Holds the most recent user entry built by the send button; the same object is also appended
     * to messages.
     */
    private var message: MessageListRequest?=null
    /**
     * Set by a tap on the finished companion bar and by a reward ad watched through. The
     * aiIntimacyAddResult observer reads it once, clears it and shows AginUnlockDialog with the
     * amount gained.
     */
    var isRewardUp:Boolean=false
    /**
     * Receives the record id reported by finalChatRecord for the last completed reply.
     */
    private var recordId:String?=null

    /**
     * Kept so the unlock-result observer can dismiss the dialog that showUnlockDialog opened most
     * recently.
     */
    private var unlockDialog: UnlockDialog? = null
    /**
     * Kept so that a fresh grade list refreshes a dialog that is already showing instead of
     * opening a second one.
     */
    var openVipDialog: OpenVipDialog? = null

    /**
     * Registers every LiveData observer with this activity as lifecycle owner, so each callback
     * runs on the main thread and only while the screen is at least started.
     */
    override fun initObserver() {
        super.initObserver()

        // Config result: caches the persona, fills the intimacy header, asks for history page 1
        // with page size 20, then loads the avatar, name and prompt through setData.
        viewModel.getAiAdConfigResult.observe(this) {
            Log.d(TAG,"getAiAdConfigResult: $it"+"-----"+AppDataManager.intimacyConfigData)
            aIDetailsData=it
            val currentIntimacyLevel = IntimacyConfigUtil.getCurrentStageLevel(it.intimacyValue)
            // With no stage config loaded, 8 stages are assumed, which makes level 7 the top level
            // here.
            val totalStages = AppDataManager.intimacyConfigData?.stages?.size ?: 8
            // The top stage has no next threshold, so the counter reads value/∞ and the label text
            // changes. Otherwise it reads value/next threshold, falling back to 0 when
            // getNextStage returns null.
            if (currentIntimacyLevel >= totalStages-1) {
                binding.intimacyLl.intimacyTv.text="爱意值"
                binding.intimacyLl.intimacyNum.text="${aIDetailsData?.intimacyValue}/∞"
            } else {
                binding.intimacyLl.intimacyNum.text="${aIDetailsData?.intimacyValue}/${IntimacyConfigUtil.getNextStage(aIDetailsData?.intimacyValue?:0)?.threshold?:0}"
            }
            LogUtil.d("ChatActivity", "currentIntimacyLevel: $currentIntimacyLevel")
            // Maps the level to bar progress in steps of 14 from 8: level 0 gives 8, level 3 gives
            // 50, level 7 gives 106.
            val progress=8+currentIntimacyLevel*14
            binding.intimacyLl.intimacyProgressBar.progress=progress
            setIntimacyLevel(currentIntimacyLevel)

            // Asked for only after aIDetailsData has been assigned, because the history observer
            // reads introduction, intimacyValue and exclusiveCallName from it.
            viewModel.getAiHistoryInfo(1,20,aiAdConfigId)
            setData()
        }
        viewModel.chatCompletionsChunk.observe(this) {
            Log.d(TAG,"chatCompletionsChunk: $it")
        }
        // Fires once a complete reply has arrived. The chunk observer above only logs, so this is
        // where the reply enters the list.
        viewModel.chatCompletionsFullResult.observe(this){
            Log.d(TAG,"chatCompletionsFullResult: $it")

            val message=MessageListRequest("assistant",it.content?:"")

            // A trailing assistant entry, such as an error notice, is dropped before the reply is
            // appended, so the list never ends with two assistant entries in a row.
            val lastMessage=messages.get(messages.size-1)
            if(lastMessage?.role=="assistant"){
                messages.removeAt(messages.size-1)
            }
            messages.add(message)
            chatAdapter?.setData(messages)
            chatAdapter?.notifyDataSetChanged()
            binding.recyclerView.scrollToPosition(messages.size-1)
            // Re-enables sending, which the send button disabled while the request was in flight.
            binding.send.isEnabled=true

            // Each successful reply asks for an intimacy increase with reason send_message; the
            // new value comes back through aiIntimacyAddResult.
            viewModel.aiIntimacyAdd(aiAdConfigId,"send_message")
            viewModel.behaviorAdd(BehaviorTrigger.AI_MESSAGE_SEND_SUCCESS.value,"other","other","聊天页","消息发送成功","","","首页","")
        }

        viewModel.finalChatRecord.observe(this){
            Log.d(TAG, "finalChatRecord: content=${it.content}, recordId=${it.recordId}, chatId=${it.chatId}")
            recordId=it.recordId
        }
        // Only a true result counts as unlocked: it is tracked and the unlock dialog closes. On
        // false the dialog stays open.
        viewModel.contentAiAdUnlockDetailAddResult.observe(this){
            Log.d(TAG,"contentAiAdUnlockDetailAddResult: $it")
            if(it){
                viewModel.behaviorAdd(BehaviorTrigger.AI_RENEW_ADS_DIALOG_UNLOCK.value,"other","other","续费解锁弹窗","解锁成功","","","首页","")
                unlockDialog?.dismiss()
            }
        }


        // Repeats the header update from the config observer using intimacyAfter. It then writes
        // undoneCount and the new value back into the shared config and aIDetailsData, so
        // onResume, the title click and later history builds see the updated intimacy.
        viewModel.aiIntimacyAddResult.observe(this){
            Log.d(TAG,"aiIntimacyAddResult: $it")
            val currentIntimacyLevel = IntimacyConfigUtil.getCurrentStageLevel(it.intimacyAfter)
            val totalStages = AppDataManager.intimacyConfigData?.stages?.size ?: 8
            if (currentIntimacyLevel >= totalStages-1) {
                binding.intimacyLl.intimacyTv.text="爱意值"
                binding.intimacyLl.intimacyNum.text="${it.intimacyAfter}/∞"
            } else {
                binding.intimacyLl.intimacyNum.text="${it.intimacyAfter}/${IntimacyConfigUtil.getNextStage(it.intimacyAfter)?.threshold?:0}"
            }
            val progress=8+currentIntimacyLevel*14
            binding.intimacyLl.intimacyProgressBar.progress=progress
            setIntimacyLevel(currentIntimacyLevel)

            AppDataManager.intimacyConfigData?.undoneCount = it.undoneCount
            aIDetailsData?.intimacyValue=it.intimacyAfter
            // The bar is reset only when this result comes from claiming the finished companion
            // timer. With undoneCount 0 the bar is marked claimed and hidden; otherwise a new
            // cycle starts from zero.
            if(isTimerCompleted){
                if(isTimerReceive){
                    isTimerReceive = false
                    binding.progressBar.progress = 10000
                    val undoneCount = it.undoneCount
                    if (undoneCount == 0) {
                        binding.progressBarTv.text = "已领取"
                        binding.progressBarLl.visibility = View.GONE
                    } else {
                        binding.progressBarTv.text = "陪伴"
                        binding.progressBarLl.visibility = View.VISIBLE
                        startTimerCycle()
                    }
                }
            }
            // Consumes the flag set by the companion-bar claim or a reward ad and shows the reward
            // follow-up dialog with intimacyAdd, for example "5".
            if(isRewardUp){
                isRewardUp=false
                showAginUnlockDialog(it.intimacyAdd.toString())
            }
        }

        // Builds the conversation in a fixed order: an optional system prompt first, then the
        // history entries, then the opening remarks.
        viewModel.getAiHistoryInfoResult.observe(this){
            Log.d(TAG, "getAiHistoryInfoResult: $it")
            // The system prompt is the persona introduction. Once intimacy reaches the stage-1
            // threshold, it also carries an instruction naming exclusiveCallName as the form of
            // address.
            if(!TextUtils.isEmpty(aIDetailsData?.introduction)){
                LogUtil.d(TAG,IntimacyConfigUtil.getStageByIndex(1)?.threshold.toString()+"-------------------------------------${aIDetailsData?.intimacyValue}")

                var callNameInstruction=""
                val stage1Threshold = IntimacyConfigUtil.getStageByIndex(1)?.threshold
                if(stage1Threshold!=null && aIDetailsData!!.intimacyValue>=stage1Threshold){
                    LogUtil.d(TAG,IntimacyConfigUtil.getStageByIndex(1)?.threshold.toString()+"-------------------------------------")
                    callNameInstruction="你需要称呼我为：${aIDetailsData?.exclusiveCallName}"
                }else{
                    callNameInstruction=""
                }
                val introduction = aIDetailsData?.introduction ?: ""
                val introduction_str=introduction+callNameInstruction
                val message=MessageListRequest("system",(introduction_str))
                LogUtil.d(TAG,message.content+"--------------+++++++++++++++++++++++++++++++++-----------------------")
                messages.add(message)
            }

            val chatRecords = it.records

            // Walks the records from the last index down to 0, so records[size-1] is appended
            // first. Each record adds a user entry and then an assistant entry, and either one is
            // skipped when it is blank after trimming.
            for(i in chatRecords.size-1 downTo 0){
                val record = chatRecords[i]
                val userQuestion = record.userQuestion?.trim() ?: ""
                val aiAnswer = record.aiAnswer?.trim() ?: ""

                if(userQuestion.isNotEmpty()){
                    val message=MessageListRequest("user",userQuestion)
                    messages.add(message)
                }

                if(aiAnswer.isNotEmpty()){
                    val message=MessageListRequest("assistant",aiAnswer)
                    messages.add(message)
                }
                chatAdapter?.setData(messages)
                chatAdapter?.notifyDataSetChanged()
                binding.recyclerView.scrollToPosition(messages.size-1)
            }
            
            // 添加中间的自定义文本（openingRemarks）
            val currentIntimacyLevel = IntimacyConfigUtil.getCurrentStageLevel(aIDetailsData?.intimacyValue ?: 0)
            // Opening remarks are added only above level 0, with every %name% replaced. For
            // example, "Hi %name%" with exclusiveCallName "Sam" becomes "Hi Sam"; a null or empty
            // call name uses the default word instead.
            if (currentIntimacyLevel > 0 && !TextUtils.isEmpty(aIDetailsData?.openingRemarks)) {
                // 获取已认识后称呼用户的名字，如果没有设置则使用"你"
                val userName = if (!aIDetailsData?.exclusiveCallName.isNullOrEmpty()) {
                    aIDetailsData?.exclusiveCallName ?: "你"
                } else {
                    "你"
                }
                // 替换%name%为用户名字
                val customText = aIDetailsData?.openingRemarks?.replace("%name%", userName)?.trim() ?: ""
                if(customText.isNotEmpty()){
                    val customMessage = MessageListRequest("assistant", customText)
                    messages.add(customMessage)
                    chatAdapter?.setData(messages)
                    chatAdapter?.notifyDataSetChanged()
                    binding.recyclerView.scrollToPosition(messages.size-1)
                }
            }
        }

        // Only an explicit true shows the success toast; false or null shows nothing.
        viewModel.submitUserFeedbackResult.observe(this){
            if(it==true){
                ToastUtil.showMessage("反馈成功")
            }
        }

        // Refreshes the grades inside an open VIP dialog; otherwise a new dialog is built from the
        // result.
        viewModel.aiVipGradeListResult.observe(this){
            Log.d(TAG,"aiVipGradeListResult: $it")

            if(openVipDialog?.isShowing==true){
                openVipDialog?.setData(it.grades)
            }else{
                showOpenVipDialog(it)
            }
        }
        // After a successful VIP add, the grade list is requested again; the observer above then
        // pushes it into the dialog that is still open.
        viewModel.aiVipAddResult.observe(this){
            Log.d(TAG,"aiVipAddResult: $it")

            viewModel.aiVipGradeList()
            ToastUtil.showMessage("会员开通成功")
            viewModel.behaviorAdd(BehaviorTrigger.AI_CHAT_OPEN_VIP_SUBMIT.value,"other","other","聊天页",BehaviorTrigger.AI_CHAT_OPEN_VIP_SUBMIT.desc,BehaviorTrigger.AI_CHAT_OPEN_VIP_SUBMIT.desc,"","首页","")
        }

        // An undoneCount of 0 means no companion rewards are left, so the bar is shown full and
        // hidden. Any other count starts a fresh companion timer.
        viewModel.getUndoneCountResult.observe(this){
            val num=it.undoneCount
            if (num==0){
                binding.progressBar.max=10000
                binding.progressBar.progress=10000
                binding.progressBarTv.text="已领取"
                binding.progressBarLl.visibility=View.GONE
            }else{
                binding.progressBarLl.visibility=View.VISIBLE
                setOnLineTimer()
            }
        }

        // Send is re-enabled for every error code. Only 601, 400 and 602 change the list; any
        // other code just logs.
        viewModel.apiException.observe(this){
            Log.d(TAG,"apiException: $it")

            binding.send.isEnabled=true

            when(it.code){
                // 601: a trailing assistant entry is replaced by a notice, and the unlock dialog
                // opens so the user can earn more replies.
                601->{
                    val message=MessageListRequest("assistant","回复次数不足")

                    val lastMessage=messages.get(messages.size-1)
                    if(lastMessage?.role=="assistant"){
                        messages.removeAt(messages.size-1)
                    }
                    messages.add(message)
                    chatAdapter?.setData(messages)
                    chatAdapter?.notifyDataSetChanged()
                    binding.recyclerView.scrollToPosition(messages.size-1)
                    showUnlockDialog()
                    viewModel.behaviorAdd(BehaviorTrigger.AI_MESSAGE_SEND_FAIL.value,"other","other","聊天页","消息发送失败","","","首页","")
                }
                // 400: the same replacement with a generic retry notice, guarded so that an empty
                // list skips the trailing check.
                400->{
                    val message=MessageListRequest("assistant","好像出了一点点问题，再试一次吧")

                    if(messages.size>0){
                        val lastMessage=messages.get(messages.size-1)
                        if(lastMessage?.role=="assistant"){
                            messages.removeAt(messages.size-1)
                        }
                    }
                    messages.add(message)
                    chatAdapter?.setData(messages)
                    chatAdapter?.notifyDataSetChanged()
                    binding.recyclerView.scrollToPosition(messages.size-1)
                }

                // 602: the server message is shown and the trailing user entry is removed. The
                // blocked text therefore drops out of the list that the next send passes to
                // chatCompletions.
                602->{
                    ToastUtil.showMessage(it.message)

                    val lastMessage=messages.get(messages.size-1)
                    if(lastMessage?.role=="user"){
                        messages.removeAt(messages.size-1)
                    }

                    chatAdapter?.setData(messages)
                    chatAdapter?.notifyDataSetChanged()
                    binding.recyclerView.scrollToPosition(messages.size-1)
                    viewModel.behaviorAdd(BehaviorTrigger.AI_WORD_INTERCEPTION.value,"other","other","聊天页","敏感词拦截","","","首页","")
                    viewModel.behaviorAdd(BehaviorTrigger.AI_MESSAGE_SEND_FAIL.value,"other","other","聊天页","消息发送失败","","","首页","")
                }
            }
        }
    }

    /**
     * Persona config from getAiAdConfigResult. It stays null until that observer runs, and the
     * intimacy header, the history build and the prompt views read it.
     */
    private var aIDetailsData:AIDetailsData?=null
    /**
     * Set when the user claims the finished companion timer, so that only the matching
     * aiIntimacyAddResult resets the bar.
     */
    private var isTimerReceive=false

    private lateinit var announcementAdapter: AnnouncementAdapter
    /**
     * The four Runnable fields below share one handler. Each is kept so that it can be removed
     * before it is re-posted, which keeps at most one copy of each loop pending.
     */
    private var scrollRunnable: Runnable? = null
    private var timerRunnable: Runnable? = null
    private var inactivityRunnable: Runnable? = null
    private var dialogTimerRunnable: Runnable? = null
    private var isTimerDialogShowing = false
    /**
     * Bound to the main Looper, so every posted runnable runs on the UI thread and can update
     * views directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * True once elapsed seconds reach the total. It blocks pause, resume and inactivity resets
     * until startTimerCycle clears it.
     */
    private var isTimerCompleted = false
    private var isTimerPaused = false
    /**
     * Elapsed counts one-second ticks. The total is companionSingleDuration in minutes times 60,
     * for example 5 minutes gives 300.
     */
    private var timerElapsedSeconds:Int=0
    private var timerTotalSeconds:Int=0

    /**
     * Fold state of the intimacy panel. intimacyFullWidth is the expanded width, measured after
     * the first layout and measured again on every collapse.
     */
    private var isIntimacyExpanded=false
    private var intimacyFullWidth=0

    /**
     * Persona id passed to every view-model request and ad callback on this screen.
     */
    var aiAdConfigId=""

    /**
     * The whole conversation, with roles system, user or assistant. The list is passed in full to
     * chatCompletions and handed to ChatAdapter after every change.
     */
    private var messages= mutableListOf<MessageListRequest>()

    override fun initData() {
        super.initData()
        // Wrapping the extra in a string template turns a missing extra into the text "null"
        // rather than null.
        aiAdConfigId="${intent.getStringExtra("aiAdConfigId")}"
        val linearLayoutManager= LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)
        chatAdapter= ChatAdapter(this)
        binding.recyclerView.adapter=chatAdapter
        binding.recyclerView.layoutManager=linearLayoutManager

        announcementAdapter = AnnouncementAdapter()
        binding.intimacyLl.intimacyRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        binding.intimacyLl.intimacyRecyclerView.adapter = announcementAdapter
        // Runs after the first layout so that real widths exist. It records the expanded width,
        // then collapses the panel to the fold button's width plus 16 px and pins its height.
        binding.intimacyLl.intimacyRoot.post {
            val width = binding.intimacyLl.fold.width+16
            intimacyFullWidth = binding.intimacyLl.intimacyRoot.width
            val height = binding.intimacyLl.intimacyRoot.height
            binding.intimacyLl.intimacyRoot.layoutParams.width=width
            binding.intimacyLl.intimacyRoot.layoutParams.height=height
            binding.intimacyLl.intimacyRoot.requestLayout()
            binding.intimacyLl.fold.setRotation(0F)
            binding.intimacyLl.contentLayout.setBackgroundResource(R.drawable.radius_5_706_50)
        }

        // The base margins are captured once, so each inset callback adds to the original value
        // instead of adding to a margin it already enlarged.
        val originalLayoutParams = binding.bottomInputLayout.layoutParams as ViewGroup.MarginLayoutParams
        val originalBottomMargin = originalLayoutParams.bottomMargin
        val originalLayoutParams1 = binding.topView.layoutParams as ViewGroup.MarginLayoutParams
        val originalTopMargin = originalLayoutParams1.topMargin

        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { view, insets ->
            val imeHeight = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            // The keyboard height excludes the navigation bar already padded below. For example,
            // an IME inset of 900 with a bar of 120 lifts the input by 780; with the IME hidden
            // the inset is 0, so the lift is 0.
            val navBarHeight = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
            val keyboardHeight = if (imeHeight > navBarHeight) (imeHeight - navBarHeight) else 0
            val layoutParams = binding.bottomInputLayout.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.bottomMargin=originalBottomMargin+keyboardHeight
            binding.bottomInputLayout.layoutParams=layoutParams

            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Left, right and bottom system bars become root padding. The top bar is handled by
            // the topView margin below, so the root gets no top padding.
            view.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom)

            val layoutParams1 = binding.topView.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams1.topMargin = originalTopMargin + systemBars.top
            binding.topView.layoutParams=layoutParams1
            // The insets are returned unchanged rather than consumed.
            insets
        }

        // Back presses are routed to the retain dialog instead of closing the screen directly.
        setupBackPressedCallback()

        // Only the config and the undone count are requested here; history follows from the config
        // observer.
        viewModel.getAiAdConfig(aiAdConfigId)
        viewModel.getUndoneCount(aiAdConfigId)

        viewModel.behaviorAdd(BehaviorTrigger.AI_CHAT_SHOW.value,"other","userInto","聊天页","聊天页展示","","","首页","")
    }

    /**
     * Wires all click and touch handlers. Every handler reads the state filled in by initData and
     * the observers.
     */
    override fun initClick() {
        super.initClick()

        binding.send.setOnClickListener{
            // Blank or whitespace-only input is ignored, so no request is made.
            if(binding.sendEt.text.toString().isBlank()){
                return@setOnClickListener
            }

            message= MessageListRequest("user",binding.sendEt.text.toString())

            // The entry is appended before the request, so the model receives the new question as
            // the last item of messages.
            messages.add(message!!)

            // Stays disabled until chatCompletionsFullResult or apiException turns it back on,
            // which prevents overlapping requests.
            binding.send.isEnabled=false
            viewModel.chatCompletions(aiAdConfigId,messages)
            binding.sendEt.text.clear()
            hideSoftKeyboard()

            chatAdapter?.setData(messages)
            chatAdapter?.notifyDataSetChanged()
            binding.recyclerView.scrollToPosition(messages.size-1)

            // Sending counts as activity: the one-minute dialog prompt restarts, and a paused
            // companion timer resumes.
            resetDialogTimer()
            resetInactivityTimer()
        }

        binding.back.setOnClickListener {
            viewModel.behaviorAdd(BehaviorTrigger.AI_CHAT_BACK.value,"other","userClick","聊天页","返回按钮点击","","","首页","")
            showRetainDialog()
        }

        // Returns false, so the RecyclerView still handles the touch and scrolls; the keyboard and
        // the full prompt close on any touch.
        binding.recyclerView.setOnTouchListener { v, event ->
            hideSoftKeyboard()
            binding.promptFullTv.visibility = View.GONE
            false
        }

        // Toggles the intimacy panel between its collapsed width and its expanded width, animating
        // over 300 ms either way.
        binding.intimacyLl.fold.setOnClickListener {
            isIntimacyExpanded=!isIntimacyExpanded
            val targetWidth = intimacyFullWidth

            val layoutParams: android.view.ViewGroup.LayoutParams = binding.intimacyLl.intimacyRoot.layoutParams

            // Collapsed width is the fold button's width plus 16 px, the same value used by the
            // first layout pass in initData.
            val width=binding.intimacyLl.fold.width+16

            if (isIntimacyExpanded) {
                // Expanding animates up to the stored full width. It then switches to WRAP_CONTENT
                // so the content can size itself, and flips the arrow 180 degrees.
                val animator = android.animation.ValueAnimator.ofInt(width, targetWidth)
                animator.duration = 300
                animator.addUpdateListener { animation ->
                    val value = animation.animatedValue as Int
                    layoutParams.width = value
                    binding.intimacyLl.intimacyRoot.requestLayout()
                }
                animator.addListener(object : android.animation.Animator.AnimatorListener {
                    override fun onAnimationStart(animation: android.animation.Animator) {}
                    override fun onAnimationEnd(animation: android.animation.Animator) {
                        layoutParams.width=ViewGroup.LayoutParams.WRAP_CONTENT
                        binding.intimacyLl.intimacyRoot.requestLayout()
                        it.rotation=180f
                    }
                    override fun onAnimationCancel(animation: android.animation.Animator) {}
                    override fun onAnimationRepeat(animation: android.animation.Animator) {}
                })
                animator.start()
                binding.intimacyLl.contentLayout.setBackgroundResource(R.drawable.radius_5_706)
            } else {
                // Collapsing first re-reads the current width as the new full width for the next
                // expand, and pins the height so the panel keeps its height while it narrows.
                intimacyFullWidth = binding.intimacyLl.intimacyRoot.width
                val height=binding.intimacyLl.intimacyRoot.height
                layoutParams.height=height
                binding.intimacyLl.intimacyRoot.requestLayout()

                val animator = android.animation.ValueAnimator.ofInt(intimacyFullWidth,width)
                animator.duration = 300
                animator.addUpdateListener { animation ->
                    val value = animation.animatedValue as Int
                    layoutParams.width = value
                    binding.intimacyLl.intimacyRoot.requestLayout()
                }
                animator.addListener(object : android.animation.Animator.AnimatorListener {
                    override fun onAnimationStart(animation: android.animation.Animator) {}
                    override fun onAnimationEnd(animation: android.animation.Animator) {
                        it.rotation=0f
                    }
                    override fun onAnimationCancel(animation: android.animation.Animator) {}
                    override fun onAnimationRepeat(animation: android.animation.Animator) {}
                })
                animator.start()
                binding.intimacyLl.contentLayout.setBackgroundResource(R.drawable.radius_5_706_50)
            }
            viewModel.behaviorAdd(BehaviorTrigger.AI_CHAT_INTIMACY_DIALOG_CLICK.value,"other","userClick","聊天页",BehaviorTrigger.AI_CHAT_INTIMACY_DIALOG_CLICK.desc,BehaviorTrigger.AI_CHAT_INTIMACY_DIALOG_CLICK.desc,"","首页","")
        }

        // Watching a reward ad from the input bar also counts as activity for both timers.
        binding.lookAds.setOnClickListener {
            viewModel.behaviorAdd(BehaviorTrigger.AI_CHAT_INPUT_AREA_AD_BTN_CLICK.value,"other","userClick","聊天页","聊天页输入区广告按钮点击","聊天页输入区广告按钮点击","","首页","")

            resetDialogTimer()
            resetInactivityTimer()
            AdShowManager.showRewardAd(
                this,
                ChatRewardAdStateDelegate(this, adsViewModel, AdTrigger.AI_INPUT_SIDE_CLICK.value, loadingDialog),
                isVip = false
            )
        }

        binding.btnFeedback.setOnClickListener {
            FeedbackManage.showFeedbackDialog(this)
            viewModel.behaviorAdd(BehaviorTrigger.AI_CHAT_FEEDBACK_CLICK.value,"other","userClose","聊天页",BehaviorTrigger.AI_CHAT_FEEDBACK_CLICK.desc,BehaviorTrigger.AI_CHAT_FEEDBACK_CLICK.desc,"","首页","")
        }

        // The nickname dialog opens only once intimacy reaches the stage-1 threshold, the same
        // threshold that adds the call-name instruction to the system prompt.
        binding.intimacyLl.intimacyTitle.setOnClickListener {
            val details = aIDetailsData
            val stage1Threshold = IntimacyConfigUtil.getStageByIndex(1)?.threshold
            if(details!=null && stage1Threshold!=null && details.intimacyValue>=stage1Threshold){
                showChangeAppellationDialog()
            }else{
                ToastUtil.showMessage("需要达到熟悉才能解锁专属昵称")
            }
        }

        binding.intimacyLl.scene.setOnClickListener {
            startActivity(Intent(this, SceneListActivity::class.java))
        }

        binding.intimacyLl.rank.setOnClickListener {
            // Writes the rank flag and the persona id into the MainActivity and
            // IntimacyRankingFragment fields before this screen finishes.
            MainActivity.goRank = true
            IntimacyRankingFragment.aiId = aiAdConfigId
            finish()
        }

        binding.intimacyLl.exclamation.setOnClickListener {
            showIntimacyExplanationDialog()
        }

        // A tap has effect only after the companion timer has finished. Both flags tell the
        // intimacy observer to reset the bar and then show the reward dialog.
        binding.progressBarLl.setOnClickListener {
            if (isTimerCompleted) {
                isTimerReceive=true
                isRewardUp=true
                viewModel.aiIntimacyAdd(aiAdConfigId,"online_duration")
            }
        }

        // Toggles an overlay with the untruncated introduction, because promptTv may hold a
        // shortened copy from checkPromptTruncation.
        binding.promptMoreTv.setOnClickListener {
            if (binding.promptFullTv.visibility == View.VISIBLE) {
                binding.promptFullTv.visibility = View.GONE
            } else {
                binding.promptFullTv.text=aIDetailsData?.introduction
                binding.promptFullTv.visibility = View.VISIBLE
            }
        }

        binding.promptFullTv.setOnClickListener {
            binding.promptFullTv.visibility = View.GONE
        }
    }

    /**
     * Fetched from App on first use, so every ad delegate on this screen shares the same
     * AdsViewModel.
     */
    private val adsViewModel: AdsViewModel by lazy {
        App.getAdsViewModel()
    }

    /**
     * Added to FeedbackManage in onResume and removed in onPause, so feedback dialog events reach
     * this screen only while it is in front.
     */
    private val feedbackListener=object : FeedbackManage.FeedbackListener{
        override fun close() {
            AdShowManager.showIntersAd(this@ChatActivity,object : IntersAdStateDelegate(adsViewModel, AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value) {}, isVip = App.isVIP())
            viewModel.behaviorAdd(BehaviorTrigger.AI_CHAT_FEEDBACK_DIALOG_CLOSE.value,"other","userClose","聊天页","聊天页反馈弹窗关闭","聊天页反馈弹窗关闭","","首页","")
        }

        override fun sure(peopleStr: String?, sceneStr: String?, halloffameStr: String?) {

            // Null fields from the dialog are sent as empty strings; success is reported through
            // submitUserFeedbackResult.
            viewModel.submitUserFeedback(peopleStr?:"",sceneStr?:"",halloffameStr?:"")
            viewModel.behaviorAdd(BehaviorTrigger.AI_CHAT_FEEDBACK_DIALOG_SUBMIT.value,"other","userClick","聊天页","聊天页反馈弹窗提交成功","聊天页反馈弹窗提交成功","","首页","")
        }

        override fun show() {
            viewModel.behaviorAdd(BehaviorTrigger.AI_CHAT_FEEDBACK_DIALOG_SHOW.value,"other","userInto","聊天页","聊天页反馈弹窗展示","聊天页反馈弹窗展示","","首页","")
        }

    }

    /**
     * Re-arms the work that onPause stopped: the feedback listener, the announcement scroll
     * (through updateIntimacyVisibility) and the one-minute dialog timer.
     */
    override fun onResume() {
        super.onResume()
        FeedbackManage.addFeedbackListener(feedbackListener)
        val intimacyValue = aIDetailsData?.intimacyValue ?: 0
        val level=IntimacyConfigUtil.getCurrentStageLevel(intimacyValue)
        updateIntimacyVisibility(level)
        if (!isTimerDialogShowing) {
            startDialogTimer()
        }
    }

    /**
     * Stops the dialog prompt and the announcement scroll while the screen is hidden. The
     * companion timer keeps its own pause logic and is cancelled only in onDestroy.
     */
    override fun onPause() {
        super.onPause()
        FeedbackManage.removeFeedbackListener(feedbackListener)
        stopDialogTimer()
        stopAutoScroll()
    }

    /**
     * Removes the remaining loops so that no runnable touches the binding after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopAutoScroll()
        stopOnlineTimer()
    }

    /**
     * The callback is tied to this lifecycle and always enabled; the screen closes only through
     * the retain dialog's leave action.
     */
    private fun setupBackPressedCallback() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                showRetainDialog()
            }
        })
    }

    private fun setData(){
        GlideUtil.loadImage(this,aIDetailsData?.avatar,binding.headImg)
        binding.nameTv.text=aIDetailsData?.aiName
        binding.promptTv.text=aIDetailsData?.introduction
        // The truncation check is posted because promptTv has no text layout until it has been
        // laid out with the new text.
        binding.promptTv.post { checkPromptTruncation() }
        // The background image loads only when bgImg is non-empty; otherwise the current
        // background is left as it is.
        if(!TextUtils.isEmpty(aIDetailsData?.bgImg)){
            GlideUtil.loadImage(this,aIDetailsData?.bgImg,binding.bgImg)
        }
    }

    /**
     * When the introduction runs past two lines, replaces promptTv's text with a two-line cut that
     * leaves room for the "more" view and shows that view. With a null introduction or no layout
     * yet, it returns without changes.
     */
    private fun checkPromptTruncation() {
        val fullText = aIDetailsData?.introduction ?: return
        val layout = binding.promptTv.layout ?: return
        if (layout.lineCount == 0) return
        val ellipsisLineIndex = layout.lineCount - 1
        // Example: 3 lines shows "more"; 2 lines with an ellipsis on the last line shows it; 1
        // line, or 2 lines with no ellipsis, hides it.
        val shouldShowMore = layout.lineCount > 2 || (layout.lineCount >= 2 && layout.getEllipsisCount(ellipsisLineIndex) > 0)
        if (!shouldShowMore) {
            binding.promptMoreTv.visibility = View.GONE
            return
        }
        // The "more" view is measured unconstrained, because it may be GONE and have no size yet;
        // 40 dp is used if the measure still gives 0.
        binding.promptMoreTv.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val moreTvWidth = binding.promptMoreTv.measuredWidth.takeIf { it > 0 } ?: dpToPx(40f)
        val paint = binding.promptTv.paint
        // Text width is the layout width minus compound padding, the space in which the glyphs are
        // actually laid out.
        val availableWidth = layout.width - binding.promptTv.compoundPaddingLeft - binding.promptTv.compoundPaddingRight
        val secondLineTruncatedText = buildTruncatedText(fullText, paint, availableWidth, moreTvWidth)
        binding.promptTv.text = secondLineTruncatedText
        binding.promptMoreTv.visibility = View.VISIBLE
    }

    /**
     * Builds a string that shows on two lines: all of line one at full width, then line two cut to
     * fit beside the reserved width, with "..." added when it overflows.
     */
    private fun buildTruncatedText(text: String, paint: android.text.TextPaint, fullWidth: Int, reservedWidth: Int): String {
        val firstLineLayout = android.text.StaticLayout.Builder.obtain(text, 0, text.length, paint, fullWidth)
            .setMaxLines(1)
            .setIncludePad(false)
            .build()

        // The first one-line layout finds where line one breaks. If the whole text fits on it, the
        // text is returned unchanged.
        val firstLineEnd = firstLineLayout.getLineEnd(0)
        if (firstLineEnd >= text.length) return text

        val secondLineText = text.substring(firstLineEnd)
        // Example: with fullWidth 600 and reservedWidth 80, line two gets 520 px.
        val secondLineAvailableWidth = fullWidth - reservedWidth

        val secondLineLayout = android.text.StaticLayout.Builder.obtain(secondLineText, 0, secondLineText.length, paint, secondLineAvailableWidth)
            .setMaxLines(1)
            .setIncludePad(false)
            .build()

        if (secondLineLayout.lineCount == 0) return text.substring(0, firstLineEnd)

        val secondLineVisibleEnd = secondLineLayout.getLineVisibleEnd(0)
        // If the remainder fits in the shortened second line, the text is returned whole, with no
        // ellipsis.
        if (secondLineVisibleEnd >= secondLineText.length) {
            return text.substring(0, firstLineEnd) + secondLineText
        }

        val ellipsisWidth = paint.measureText("...").toInt()
        // The ellipsis width is also taken off: in the example above, an ellipsis 24 px wide
        // leaves 496 px for line two.
        val adjustedWidth = fullWidth - reservedWidth - ellipsisWidth

        val finalSecondLine = android.text.StaticLayout.Builder.obtain(secondLineText, 0, secondLineText.length, paint, adjustedWidth)
            .setMaxLines(1)
            .setIncludePad(false)
            .build()

        val finalVisibleEnd = finalSecondLine.getLineVisibleEnd(0)
        // The visible end is capped at the substring length so that the substring call stays in
        // range.
        val safeEnd = finalVisibleEnd.coerceAtMost(secondLineText.length)

        return text.substring(0, firstLineEnd) + secondLineText.substring(0, safeEnd) + "..."
    }

    /**
     * Converts using the display density, truncating: 40 dp at density 2.75 gives 110 px.
     */
    private fun dpToPx(dp: Float): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }

    /**
     * Selects markers level0 through the given level and clears the rest. Level 7 instead hides
     * markers 0 to 6 and selects only level7, and a level outside 0 to 7 leaves every marker
     * unselected. The heart icon differs only for level 0.
     */
    private fun setIntimacyLevel(level:Int){
        binding.intimacyLl.level0.isSelected = false
        binding.intimacyLl.level1.isSelected = false
        binding.intimacyLl.level2.isSelected = false
        binding.intimacyLl.level3.isSelected = false
        binding.intimacyLl.level4.isSelected = false
        binding.intimacyLl.level5.isSelected = false
        binding.intimacyLl.level6.isSelected = false
        binding.intimacyLl.level7.isSelected = false
        when(level){
            7->{
                binding.intimacyLl.level0.visibility=View.INVISIBLE
                binding.intimacyLl.level1.visibility=View.INVISIBLE
                binding.intimacyLl.level2.visibility=View.INVISIBLE
                binding.intimacyLl.level3.visibility=View.INVISIBLE
                binding.intimacyLl.level4.visibility=View.INVISIBLE
                binding.intimacyLl.level5.visibility=View.INVISIBLE
                binding.intimacyLl.level6.visibility=View.INVISIBLE
                binding.intimacyLl.level7.isSelected = true
            }
            6->{
                binding.intimacyLl.level0.isSelected = true
                binding.intimacyLl.level1.isSelected = true
                binding.intimacyLl.level2.isSelected = true
                binding.intimacyLl.level3.isSelected = true
                binding.intimacyLl.level4.isSelected = true
                binding.intimacyLl.level5.isSelected = true
                binding.intimacyLl.level6.isSelected = true
                binding.intimacyLl.level7.isSelected = false
            }
            5->{
                binding.intimacyLl.level0.isSelected = true
                binding.intimacyLl.level1.isSelected = true
                binding.intimacyLl.level2.isSelected = true
                binding.intimacyLl.level3.isSelected = true
                binding.intimacyLl.level4.isSelected = true
                binding.intimacyLl.level5.isSelected = true
                binding.intimacyLl.level6.isSelected = false
                binding.intimacyLl.level7.isSelected = false
            }
            4->{
                binding.intimacyLl.level0.isSelected = true
                binding.intimacyLl.level1.isSelected = true
                binding.intimacyLl.level2.isSelected = true
                binding.intimacyLl.level3.isSelected = true
                binding.intimacyLl.level4.isSelected = true
                binding.intimacyLl.level5.isSelected = false
                binding.intimacyLl.level6.isSelected = false
                binding.intimacyLl.level7.isSelected = false
            }
            3->{
                binding.intimacyLl.level0.isSelected = true
                binding.intimacyLl.level1.isSelected = true
                binding.intimacyLl.level2.isSelected = true
                binding.intimacyLl.level3.isSelected = true
                binding.intimacyLl.level4.isSelected = false
                binding.intimacyLl.level5.isSelected = false
                binding.intimacyLl.level6.isSelected = false
                binding.intimacyLl.level7.isSelected = false
            }
            2->{
                binding.intimacyLl.level0.isSelected = true
                binding.intimacyLl.level1.isSelected = true
                binding.intimacyLl.level2.isSelected = true
                binding.intimacyLl.level3.isSelected = false
                binding.intimacyLl.level4.isSelected = false
                binding.intimacyLl.level5.isSelected = false
                binding.intimacyLl.level6.isSelected = false
                binding.intimacyLl.level7.isSelected = false
            }
            1->{
                binding.intimacyLl.level0.isSelected = true
                binding.intimacyLl.level1.isSelected = true
                binding.intimacyLl.level2.isSelected = false
                binding.intimacyLl.level3.isSelected = false
                binding.intimacyLl.level4.isSelected = false
                binding.intimacyLl.level5.isSelected = false
                binding.intimacyLl.level6.isSelected = false
                binding.intimacyLl.level7.isSelected = false
            }
            0->{
                binding.intimacyLl.level0.isSelected = true
                binding.intimacyLl.level1.isSelected = false
                binding.intimacyLl.level2.isSelected = false
                binding.intimacyLl.level3.isSelected = false
                binding.intimacyLl.level4.isSelected = false
                binding.intimacyLl.level5.isSelected = false
                binding.intimacyLl.level6.isSelected = false
                binding.intimacyLl.level7.isSelected = false
            }
        }
        binding.intimacyLl.intimacyIv.setImageResource(if(level==0) R.drawable.ic_xin_false else R.drawable.ic_xin)

        // Every level change also refreshes the announcement and rank visibility, which in turn
        // starts or stops the scroll loop.
        updateIntimacyVisibility(level)
    }

    /**
     * Does nothing when no view has focus, because hiding the keyboard needs a window token.
     */
    private fun hideSoftKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        currentFocus?.let {
            imm.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    /**
     * Builds a new unlock dialog on every call and replaces the stored reference, so the unlock
     * observer dismisses only the latest one.
     */
    private fun showUnlockDialog(){
        unlockDialog=UnlockDialog(this,aIDetailsData?.continueChatPopup,false)
        unlockDialog?.setTipListener(object : UnlockDialog.TipListener{
            override fun close() {
                AdShowManager.showIntersAd(this@ChatActivity,object : IntersAdStateDelegate(adsViewModel, AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value) {}, isVip = App.isVIP())
                viewModel.behaviorAdd(BehaviorTrigger.AI_RENEW_ADS_DIALOG_CLOSE.value,"other","userClose","续费解锁弹窗","弹框关闭","","","首页","")
            }

            override fun sure(adGroupId: String, lookAdNum: Int) {

                viewModel.behaviorAdd(BehaviorTrigger.AI_RENEW_ADS_DIALOG_CLICK.value,"other","userClick","续费解锁弹窗","解锁视频点击","","","首页","")
                AdShowManager.showRewardAd(
                    this@ChatActivity,
                    object : RewardAdStateDelegate(
                        adsViewModel,
                        AdTrigger.AI_AGAIN_UNLOCK.value,
                        loadingDialog = loadingDialog,
                        rewardCallback = {
                            // Runs only from the reward delegate's completion callback. It records
                            // the continue-chat unlock, and a true result then closes the dialog.
                            viewModel.contentAiAdUnlockDetailAdd(aiAdConfigId,"continue",adGroupId,"continue_chat")
                        }
                    ) {},
                    isVip = false
                )
            }

            override fun loadNativeAd(nativeAdView: FrameLayout) {
                AdShowManager.showNativeAd(
                    this@ChatActivity,
                    nativeAdView,
                    object : NativeAdStateDelegate(
                        adsViewModel,
                        AdTrigger.AI_Renew_DIALOG_NATIVE.value
                    ) {},
                    App.isVIP()
                )
            }

        })

        viewModel.behaviorAdd(BehaviorTrigger.AI_RENEW_ADS_DIALOG_SHOW.value,"other","userInto","续费解锁弹窗","解锁弹框展示","","","首页","")
        unlockDialog?.show()
    }

    /**
     * Starts a cycle only when the config has a positive companionSingleDuration; a null or 0
     * duration leaves the bar as it is.
     */
    private fun setOnLineTimer(){
        AppDataManager.intimacyConfigData?.companionSingleDuration?.let {
            if(it>0){
                timerTotalSeconds=it*60
                timerElapsedSeconds=0
                isTimerCompleted=false
                binding.progressBar.max=10000
                binding.progressBar.progress=0
                binding.progressBarTv.text="陪伴"
                startTimerCycle()
            }
        }
    }
    /**
     * Resets the counters and removes any pending tick and inactivity runnable, so a restart never
     * leaves two tick loops running.
     */
    private fun startTimerCycle(){
        timerElapsedSeconds=0
        isTimerCompleted=false
        isTimerPaused=false
        timerRunnable?.let {
            handler.removeCallbacks(it)
        }

        inactivityRunnable?.let {
            handler.removeCallbacks(it)
        }

        timerRunnable=object : Runnable {
            override fun run() {
                timerElapsedSeconds++

                val progress = ((timerElapsedSeconds.toFloat() / timerTotalSeconds) * 10000).toInt().coerceAtMost(10000)
                // Progress is scaled to a 0 to 10000 bar: 75 of 300 seconds gives 2500, and
                // rounding is capped at 10000.
                binding.progressBar.progress = progress

                // On completion the tick stops re-posting and the inactivity pause is cancelled.
                // The bar waits full until the user claims it.
                if (timerElapsedSeconds >= timerTotalSeconds) {
                    isTimerCompleted = true
                    inactivityRunnable?.let {
                        handler.removeCallbacks(it)
                    }

                    binding.progressBar.progress = 10000
                    binding.progressBarTv.text = "待领取"

                } else {
                    handler.postDelayed(this, 1000)
                }
            }
        }
        // The first tick comes one second later, and the one-minute inactivity pause is armed
        // alongside it.
        handler.postDelayed(timerRunnable!!, 1000)
        startInactivityTimer()
    }

    // Pauses the companion timer after a minute without user activity
    private fun startInactivityTimer() {
        // Removes the previous inactivity runnable, so each activity pushes the pause a full 60
        // seconds out.
        inactivityRunnable?.let {
            handler.removeCallbacks(it)
        }
        inactivityRunnable = Runnable {
            pauseOnlineTimer()
        }
        handler.postDelayed(inactivityRunnable!!, 60000)
    }
    /**
     * Has no effect once the timer has finished. Otherwise it resumes a paused timer and re-arms
     * the 60-second pause.
     */
    private fun resetInactivityTimer() {
        if (isTimerCompleted) {
            return
        }
        if (isTimerPaused) {
            resumeOnlineTimer()
        }
        startInactivityTimer()
    }
    /**
     * Only removes the pending tick. timerElapsedSeconds is kept, so a resume continues from where
     * the count stopped.
     */
    private fun pauseOnlineTimer() {
        if (isTimerCompleted || isTimerPaused) {
            return
        }
        isTimerPaused = true
        timerRunnable?.let {
            handler.removeCallbacks(it)
        }
    }
    /**
     * Removes any queued tick before posting, so a resume cannot add a second loop; counting
     * continues one second later.
     */
    private fun resumeOnlineTimer() {
        if (isTimerCompleted || !isTimerPaused) {
            return
        }
        isTimerPaused = false
        timerRunnable?.let {
            handler.removeCallbacks(it)
        }
        handler.postDelayed(timerRunnable!!, 1000)
    }
    /**
     * Removes both companion runnables without changing any counters or flags.
     */
    private fun stopOnlineTimer() {
        timerRunnable?.let {
            handler.removeCallbacks(it)
        }
        inactivityRunnable?.let {
            handler.removeCallbacks(it)
        }
    }

    /**
     * Shows TimerDialog once, 60 seconds after being armed. It is re-armed by onResume while the
     * dialog is not open, by the dialog's close action and by resetDialogTimer.
     */
    private fun startDialogTimer() {
        stopDialogTimer()
        dialogTimerRunnable = object : Runnable {
            override fun run() {
                showTimerDialog()
            }
        }
        handler.postDelayed(dialogTimerRunnable!!, 60000)
    }

    private fun stopDialogTimer() {
        dialogTimerRunnable?.let {
            handler.removeCallbacks(it)
        }
    }

    /**
     * Public so that other code can restart the 60-second countdown; the send button and the
     * input-bar ad call it here.
     */
    fun resetDialogTimer() {
        stopDialogTimer()
        startDialogTimer()
    }

    private fun stopAutoScroll() {
        scrollRunnable?.let {
            handler.removeCallbacks(it)
        }
    }

    /**
     * Starts a loop that advances the announcement list one item every 5 seconds, then loads the
     * announcement data; any earlier loop is removed first.
     */
    private fun startAutoScroll() {
        LogUtil.d(TAG, "开始自动滚动公告，item数量: ${announcementAdapter.itemCount}")
        scrollRunnable?.let {
            handler.removeCallbacks(it)
        }

        scrollRunnable = object : Runnable {
            override fun run() {
                val layoutManager = binding.intimacyLl.intimacyRecyclerView.layoutManager as LinearLayoutManager
                val currentPosition = layoutManager.findFirstVisibleItemPosition()

                LogUtil.d(TAG, "当前滚动位置: $currentPosition, 总数量: ${announcementAdapter.itemCount}")

                // A list that is empty, or that has no visible item yet (position -1), skips this
                // round and tries again in 5 seconds.
                if (announcementAdapter.itemCount > 0 && currentPosition >= 0) {
                    // At the last item the list jumps back to item 0 without animation instead of
                    // scrolling back through every item.
                    if (currentPosition == announcementAdapter.itemCount - 1) {
                        LogUtil.d(TAG, "到最后一条，无动画切回第一条")
                        binding.intimacyLl.intimacyRecyclerView.scrollToPosition(0)
                    } else {
                        val nextPosition = currentPosition + 1
                        LogUtil.d(TAG, "滚动到位置: $nextPosition")
                        // Snapping to start aligns the next item with the top edge of the list.
                        val smoothScroller = object : LinearSmoothScroller(this@ChatActivity) {
                            override fun getHorizontalSnapPreference(): Int = SNAP_TO_START
                            override fun getVerticalSnapPreference(): Int = SNAP_TO_START
                        }
                        smoothScroller.targetPosition = nextPosition
                        layoutManager.startSmoothScroll(smoothScroller)
                    }
                }

                // Re-posts itself, so the loop runs until stopAutoScroll removes it.
                handler.postDelayed(this, 5000)
            }
        }

        handler.postDelayed(scrollRunnable!!, 5000)

        // Newlines are removed before splitting on "|": "a|b\n|c" becomes [a, b, c]. A missing
        // description gives a null list.
        val intimacyValue = AppDataManager.intimacyConfigData?.intimacyDescription?.replace("\n","")
        val announcementList = intimacyValue?.split("|")?.toMutableList()
        announcementAdapter.setData(announcementList)
        announcementAdapter.notifyDataSetChanged()
    }

    /**
     * Without stage config, 7 stages are assumed here, so level 6 and above count as top. The top
     * level shows the rank row and stops the scroll; lower levels show the announcements and
     * restart the scroll.
     */
    private fun updateIntimacyVisibility(level: Int) {
        val maxLevel = (AppDataManager.intimacyConfigData?.stages?.size ?: 7) - 1
        if (level >= maxLevel) {
            binding.intimacyLl.intimacyRecyclerLl.visibility = View.GONE
            binding.intimacyLl.rankLl.visibility = View.VISIBLE
            stopAutoScroll()
        } else {
            binding.intimacyLl.intimacyRecyclerLl.visibility = View.VISIBLE
            binding.intimacyLl.rankLl.visibility = View.GONE
            startAutoScroll()
        }
    }

    /**
     * Called from the dialog timer. Only the close action re-arms that timer; watching the ad does
     * not.
     */
    fun showTimerDialog(){
        val timerDialog=TimerDialog(this)
        timerDialog.setTipListener(object : TimerDialog.TipListener{
            override fun close() {
                AdShowManager.showIntersAd(this@ChatActivity,object : IntersAdStateDelegate(adsViewModel,AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value) {}, App.isVIP())
                viewModel.behaviorAdd(BehaviorTrigger.AI_CHAT_TIMER_DIALOG_CLOSE.value,"other","userClose","定时弹窗","聊天页定时弹窗关闭","聊天页定时弹窗关闭","","聊天页","")
                isTimerDialogShowing = false
                startDialogTimer()
            }

            override fun lookAds() {
                val adGroupId = AdIdGenerator.generateIdForAdGroupId()
                AdShowManager.showRewardAd(
                    this@ChatActivity,
                    TimerLookAdsDelegate(adGroupId, this@ChatActivity, adsViewModel, AdTrigger.AI_CHAT_TIMER_DIALOG.value, loadingDialog),
                    isVip = false
                )

                viewModel.behaviorAdd(BehaviorTrigger.AI_CHAT_TIMER_DIALOG_LOOK_ADS.value,"other","userClick","定时弹窗","聊天页定时弹窗观看激励视频","聊天页定时弹窗观看激励视频","","聊天页","")
            }

            override fun showNativeAdView(nativeAdView: FrameLayout?) {
                AdShowManager.showNativeAd(
                    this@ChatActivity,
                    nativeAdView!!,
                    object : NativeAdStateDelegate(adsViewModel,AdTrigger.AI_TIMER_DIALOG_NATIVE.value) {},
                    App.isVIP()
                )
            }

        })
        timerDialog.show()
        isTimerDialogShowing = true

        viewModel.behaviorAdd(BehaviorTrigger.AI_CHAT_TIMER_DIALOG_SHOW.value,"other","userInto","定时弹窗","聊天页定时弹窗拉起","聊天页定时弹窗拉起","","聊天页","")
    }

    /**
     * Choosing VIP does not open a dialog directly: it asks for the grade list, and the
     * aiVipGradeListResult observer opens or refreshes OpenVipDialog.
     */
    fun showIntimacyExplanationDialog() {
        val adGroupId = AdIdGenerator.generateIdForAdGroupId()
        val intimacyExplanationDialog = IntimacyExplanationDialog(this)
        intimacyExplanationDialog.setTipListener(object : IntimacyExplanationDialog.TipListener {
            override fun lookAds() {
                viewModel.behaviorAdd(BehaviorTrigger.AI_CHAT_INTIMACY_LOOK_ADS_CLICK.value,"other","userClick","亲密度说明弹框","聊天页亲密度说明弹框的看视频涨亲密按钮点击","聊天页亲密度说明弹框的看视频涨亲密按钮点击","","聊天页","")
                AdShowManager.showRewardAd(
                    this@ChatActivity,
                    IntimacyExplanationLookAdsDelegate(adGroupId, this@ChatActivity, adsViewModel, AdTrigger.AI_INTIMACY_EXPLAIN.value, loadingDialog),
                    isVip = false
                )
            }

            override fun openVIP() {
                viewModel.behaviorAdd(BehaviorTrigger.AI_CHAT_INTIMACY_VIP_CLICK.value,"other","userClick","亲密度说明弹框","聊天页亲密度说明弹框的开通会员加速按钮点击","聊天页亲密度说明弹框的开通会员加速按钮点击","","聊天页","")
                viewModel.aiVipGradeList()
            }

            override fun showNativeAdView(nativeAdView: FrameLayout) {
                AdShowManager.showNativeAd(
                    this@ChatActivity,
                    nativeAdView!!,
                    object : NativeAdStateDelegate(
                        adsViewModel,
                        AdTrigger.AI_TIP_DIALOG_BOTTOM.value
                    ) {},
                    App.isVIP()
                )
            }
        })
        intimacyExplanationDialog.show()
    }

    /**
     * num is the intimacy gained, passed as text from aiIntimacyAddResult after a companion claim
     * or a watched ad.
     */
    fun showAginUnlockDialog(num: String) {
        val adGroupId = AdIdGenerator.generateIdForAdGroupId()
        val aginUnlockDialog = AginUnlockDialog(this, num)
        aginUnlockDialog.setTipListener(object : AginUnlockDialog.TipListener {
            override fun close() {
                AdShowManager.showIntersAd(
                    this@ChatActivity,
                    object : IntersAdStateDelegate(
                        adsViewModel,
                        AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value
                    ) {},
                    App.isVIP()
                )
            }

            override fun lookAds() {
                AdShowManager.showRewardAd(
                    this@ChatActivity,
                    AgainUnlockLookAdsDelegate(adGroupId, this@ChatActivity, adsViewModel, AdTrigger.AI_AGAIN_LOOK.value, loadingDialog),
                    isVip = false
                )
            }

            override fun showNativeAdView(nativeAdView: FrameLayout?) {
                AdShowManager.showNativeAd(
                    this@ChatActivity,
                    nativeAdView!!,
                    object : NativeAdStateDelegate(
                        adsViewModel,
                        AdTrigger.AI_INTIMACY_UP_DIALOG_NATIVE.value
                    ) {},
                    App.isVIP()
                )
            }

        })
        aginUnlockDialog.show()
    }

    /**
     * Shown for the back button and system back. Only leave() finishes the activity; close and the
     * ad action keep the user on the screen.
     */
    fun showRetainDialog(){
        val adGroupId = AdIdGenerator.generateIdForAdGroupId()
        val retainDialog = RetainDialog(this)
        retainDialog.setTipListener(object : RetainDialog.TipListener {
            override fun close() {
                AdShowManager.showIntersAd(this@ChatActivity,object : IntersAdStateDelegate(adsViewModel,AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value) {}, App.isVIP())
                viewModel.behaviorAdd(BehaviorTrigger.AI_CHAT_BACK_RETAIN_DIALOG_CLOSE.value,"other","userClick","挽留弹窗",BehaviorTrigger.AI_CHAT_BACK_RETAIN_DIALOG_CLOSE.desc,BehaviorTrigger.AI_CHAT_BACK_RETAIN_DIALOG_CLOSE.desc,"","聊天页","")
            }

            override fun lookAds() {
                viewModel.behaviorAdd(BehaviorTrigger.AI_CHAT_BACK_RETAIN_DIALOG_LOOK_ADS.value,"other","userClick","挽留弹窗","聊天页亲密度说明弹框的看视频涨亲密按钮点击","聊天页亲密度说明弹框的看视频涨亲密按钮点击","","聊天页","")
                AdShowManager.showRewardAd(
                    this@ChatActivity,
                    object : RewardAdStateDelegate(
                        adsViewModel,
                        AdTrigger.AI_CHAT_RETAIN_DIALOG.value,
                        loadingDialog = loadingDialog,
                        rewardCallback = {
                            // Reward completion asks for an intimacy increase with reason
                            // reward_video. isRewardUp is not set on this path, so no follow-up
                            // dialog appears.
                            viewModel.aiIntimacyAdd(aiAdConfigId,"reward_video")
                        }
                    ) {},
                    isVip = false
                )
            }

            override fun leave() {
                viewModel.behaviorAdd(BehaviorTrigger.AI_CHAT_BACK_RETAIN_DIALOG_LEAVE.value,"other","userClick","挽留弹窗",BehaviorTrigger.AI_CHAT_BACK_RETAIN_DIALOG_LEAVE.desc,BehaviorTrigger.AI_CHAT_BACK_RETAIN_DIALOG_LEAVE.desc,"","聊天页","")
                finish()
            }

            override fun showNativeAdView(nativeAdView: FrameLayout?) {
                AdShowManager.showNativeAd(
                    this@ChatActivity,
                    nativeAdView!!,
                    object : NativeAdStateDelegate(adsViewModel,AdTrigger.AI_RETAIN_DIALOG_NATIVE.value) {}, isVip = App.isVIP())
            }

        })
        retainDialog.show()

        viewModel.behaviorAdd(BehaviorTrigger.AI_CHAT_BACK_RETAIN_DIALOG_SHOW.value,"other","userInto","挽留弹窗","聊天页返回挽留弹窗拉起","聊天页返回挽留弹窗拉起","","聊天页","")
    }

    /**
     * Saves a custom call name through exclusiveCallNameSave. An empty name shows a toast and
     * keeps the dialog open; a valid one closes it.
     */
    fun showChangeAppellationDialog(){
        val changeAppellationDialog=ChangeAppellationDialog(this)
        changeAppellationDialog.setTipListener(object : ChangeAppellationDialog.TipListener{
            override fun close() {
                AdShowManager.showIntersAd(this@ChatActivity,object : IntersAdStateDelegate(adsViewModel,AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value) {}, App.isVIP())
            }

            override fun showNativeAdView(nativeAdView: FrameLayout?) {
                AdShowManager.showNativeAd(
                    this@ChatActivity,
                    nativeAdView!!,
                    object : NativeAdStateDelegate(adsViewModel,AdTrigger.AI_TIP_DIALOG_BOTTOM.value) {},
                    isVip = App.isVIP()
                )
            }

            override fun sure(nicknameStr: String?) {
                if(TextUtils.isEmpty(nicknameStr)){
                    ToastUtils.showMessage(this@ChatActivity,"专属称呼不能为空")
                    return
                }

                viewModel.exclusiveCallNameSave(aiAdConfigId,nicknameStr?:"")
                viewModel.behaviorAdd(BehaviorTrigger.AI_CHAT_SET_NICKNAME_SUBMIT.value,"other","userClick","专属称呼弹窗","聊天页专属称呼按钮提交成功","聊天页专属称呼按钮提交成功","","聊天页","")
                changeAppellationDialog.dismiss()
            }

        })
        changeAppellationDialog.show()

        viewModel.behaviorAdd(BehaviorTrigger.AI_CHAT_SET_NICKNAME_CLICK.value,"other","userInto","专属称呼弹窗","聊天页专属称呼按钮点击","聊天页专属称呼按钮点击","","聊天页","")
    }

    /**
     * Builds the VIP dialog from the grade list and download URL, and stores it in openVipDialog
     * so later grade results refresh it in place.
     */
    fun showOpenVipDialog(vipConfigData: VIPConfigData?){
        val adGroupId = AdIdGenerator.generateIdForAdGroupId()
        openVipDialog=OpenVipDialog(this,vipConfigData?.grades,vipConfigData?.downloadUrl?:"")
        openVipDialog?.setTipListener(object : OpenVipDialog.TipListener{
            override fun lookAds(type: Int?,description:String?) {
                // A type of -1 means no grade is selected yet, so no ad is shown.
                if(type==-1){
                    ToastUtil.showMessage("还未选择开通的会员类型")
                    return
                }

                AdShowManager.showRewardAd(
                    this@ChatActivity,
                    OpenVipLookAdsDelegate(
                        adGroupId, this@ChatActivity, type, adsViewModel,
                        AdTrigger.AI_LOOK_ADS_OPEN_VIP.value, loadingDialog
                    ) {
                        // Runs on reward completion and passes the selected grade's
                        // description to addMemberCount.
                        viewModel.addMemberCount(description?:"")
                    },
                    isVip = false
                )

                viewModel.behaviorAdd(BehaviorTrigger.AI_CHAT_VIP_DIALOG_LOOK_ADS_CLICK.value,"other","userClick","会员开通页",BehaviorTrigger.AI_CHAT_VIP_DIALOG_LOOK_ADS_CLICK.desc,BehaviorTrigger.AI_CHAT_VIP_DIALOG_LOOK_ADS_CLICK.desc,"","聊天页","")
            }

            override fun sure(url: String, type: String) {
                // aiVipAdd is sent before the link is checked, so it goes out even when the link
                // is then rejected.
                viewModel.aiVipAdd(type)

                // Only http or https links are opened, through ACTION_VIEW; anything else shows an
                // invalid-link toast.
                if (!TextUtils.isEmpty(url) && (url.startsWith("http://") || url.startsWith("https://"))) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    viewModel.behaviorAdd(BehaviorTrigger.AI_CHAT_DOWNLOAD_BTN_CLICK.value,"other","userClick","会员开通页",BehaviorTrigger.AI_CHAT_DOWNLOAD_BTN_CLICK.desc,BehaviorTrigger.AI_CHAT_DOWNLOAD_BTN_CLICK.desc,"","聊天页","")
                } else {
                    ToastUtil.showMessage("链接不合法")
                }
            }

            override fun close() {
                AdShowManager.showIntersAd(this@ChatActivity,object : IntersAdStateDelegate(adsViewModel,AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value) {}, App.isVIP())
            }

        })
        openVipDialog?.show()
    }

    private companion object {
        /**
         * Sixty seconds, the same span as the 60000 ms delay that startDialogTimer uses.
         */
        private const val DIALOG_TIMER_SECONDS = 60
    }
}
