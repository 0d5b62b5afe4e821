/*
 * The harem page of one character: a greeting typed out character by character, the list of harem
 * games and the cold-palace action. A character not yet in the harem shows only the join button,
 * which goes through the V5 unlock (AI_V5_HAREM_ENTER_PALACE_UNLOCK). Unlocks run in an
 * UnlockSession: query, then a GlobalUnlockDialog whose UnlockDialogListener plays reward ads or
 * pays coins and reports each step through completeUnlockStep. The game screens are opened by
 * class name, as CoinShortRechargeFlow opens VipPayActivity.
 */
package com.prisavik.studio.ui.activity.harem

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.prisavik.studio.App
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.data.model.remote.harem.HaremSlotData
import com.prisavik.studio.data.model.remote.unlock.UnlockGrant
import com.prisavik.studio.data.model.remote.unlock.V5UnlockOptionData
import com.prisavik.studio.data.model.remote.unlock.V5UnlockPoint
import com.prisavik.studio.databinding.ActivityHaremGameListBinding
import com.prisavik.studio.ui.activity.game.GameRpsActivity
import com.prisavik.studio.ui.activity.role.SleepActivity
import com.prisavik.studio.ui.adapter.harem.HaremGameAdapter
import com.prisavik.studio.ui.adapter.harem.HaremGameItem
import com.prisavik.studio.ui.dialog.CoinShortRechargeFlow
import com.prisavik.studio.ui.dialog.GlobalUnlockDialog
import com.prisavik.studio.ui.dialog.TipDialog3
import com.prisavik.studio.viewmodel.harem.HaremViewModel
import java.util.UUID
import kotlin.jvm.internal.Ref

/**
 * 后宫玩法列表页
 */
class HaremGameListActivity : BaseActivity<ActivityHaremGameListBinding, HaremViewModel>() {

    /**
     * 一次解锁：查询得到 operationId / adGroupId，弹窗关闭前 consumed 表示已用掉；
     * isCompleting 防止完成上报重复发起
     */
    class UnlockSession(
        val businessCode: String,
        val requestId: String,
        val onGranted: (UnlockGrant) -> Unit
    ) {
        /**
         * Filled from the query result, or empty when the server gives none, and sent with every
         * completion report and in the final UnlockGrant.
         */
        var operationId: String = ""
        /**
         * Taken from the query's groupId when present. A blank value means no group is chosen yet,
         * and showUnlockDialog then uses the dialog's own id.
         */
        var adGroupId: String = ""
        /**
         * Copied from the COIN option when the dialog is built and handed to the recharge flow. It
         * stays 0 when no coin option was offered.
         */
        var coinCost: Long = 0
        /**
         * Each path in this activity that dismisses the dialog sets this first: a successful
         * completion and restartUnlock.
         */
        var consumed = false
        /**
         * Raised by completeUnlockStep. Lowered when a completion result for this business code
         * arrives or when showCoinShort runs. While it is raised, further steps are ignored.
         */
        var isCompleting = false
        /**
         * Stays null when the query already reports the point as unlocked, because grant then runs
         * with no dialog.
         */
        var dialog: GlobalUnlockDialog? = null
    }

    /**
     * Main-thread handler that drives the typewriter greeting.
     */
    val uiHandler = Handler(Looper.getMainLooper())
    /**
     * At most one unlock runs at a time. startUnlock refuses while this is set, and grant,
     * restartUnlock or a query with no data clear it.
     */
    var unlockSession: UnlockSession? = null

    private var aiId = 0
    private var aiName: String? = null
    private var avatar: String? = null
    /**
     * Taken from the overview and passed on to the decor game.
     */
    private var palaceId = 0
    /**
     * True only when an occupied slot holds this character's aiId. It decides which controls
     * bindJoinState shows.
     */
    private var joined = false
    /**
     * Occupied slots with a non-zero aiId, this character's slot included.
     */
    private var haremSlots: List<HaremSlotData> = emptyList()
    /**
     * The greeting runnable currently posted, kept so a newer greeting can cancel it. Its finish
     * callback sets this to null.
     */
    private var typewriter: TypewriterRunnable? = null
    /**
     * Set by a successful join and used once by the next overview result.
     */
    private var joinGreeting: String? = null
    private lateinit var gameAdapter: HaremGameAdapter
    /**
     * Built on first use. When the recharge flow calls back, any open unlock session is restarted,
     * so the new query sees the new balance.
     */
    private val coinShortFlow by lazy { CoinShortRechargeFlow(this) { unlockSession?.let { restartUnlock(it) } } }

    override fun getViewBinding() = ActivityHaremGameListBinding.inflate(layoutInflater)

    override fun getViewModelClass() = HaremViewModel::class.java

    override fun initObserver() {
        super.initObserver()
        // Every overview recomputes membership from the slots, so the page state after a join
        // comes from the server, not from the join result.
        viewModel.haremOverviewResult.observe(this) { data ->
            palaceId = data.palaceId
            // Example: slots (occupied, aiId 5), (empty, 0) and (occupied, 0) keep only the first,
            // and joined is then true only if this page's aiId is 5.
            haremSlots = data.slots.filter { it.occupied && it.aiId != 0 }
            joined = haremSlots.any { it.aiId == aiId }
            bindJoinState()
            if (joined) {
                // Right after a join the welcome is shown instead of the usual greeting
                showGreeting(joinGreeting ?: "${aiName ?: "Ta"}：恭候多时，今日想与我玩些什么？")
                // Cleared after use, so a later overview shows the usual greeting again.
                joinGreeting = null
            } else {
                showGreeting("${aiName ?: "Ta"}还未入住你的后宫，纳入后宫即可解锁全部玩法。")
            }
        }
        // A join success does not flip joined locally. It stores the welcome line and refreshes
        // the overview, which shows that line once membership is confirmed.
        viewModel.haremJoinResult.observe(this) {
            ToastUtil.showMessage("加入成功")
            trackEvent("join_success", "other", "纳入后宫成功")
            joinGreeting = "${aiName ?: "Ta"}：今日起入住你的后宫，往后朝朝暮暮，都请多关照。"
            viewModel.haremOverview()
        }
        viewModel.haremColdPalaceResult.observe(this, FunctionObserver {
            ToastUtil.showMessage("已打入冷宫")
            // The page closes once the character is sent to the cold palace.
            finish()
        })
        // Pillow-talk content replaces the greeting. The server's aiName wins, then this page's
        // name, then an empty name.
        viewModel.haremPillowTalkResult.observe(this) { data ->
            showGreeting("${data.aiName ?: aiName ?: ""}：${data.content ?: ""}")
        }
        // A result is applied only to the open session with the same business code. Results for
        // other points, or with no session, are dropped.
        viewModel.unlockQueryResult.observe(this) { result ->
            val session = unlockSession ?: return@observe
            if (result.businessCode != session.businessCode) return@observe
            val data = result.data
            // A query without data ends the session silently, so the user can tap again.
            if (data == null) {
                unlockSession = null
                return@observe
            }
            session.operationId = data.operationId ?: ""
            // A missing groupId keeps any id the session already has.
            session.adGroupId = data.groupId ?: session.adGroupId
            // A point that is already unlocked is granted at once, with no dialog.
            if (data.unlocked) {
                grant(session)
                return@observe
            }
            showUnlockDialog(session, data.options, data.requiredAdCount ?: 0)
        }
        viewModel.unlockCompleteResult.observe(this) { result ->
            val session = unlockSession ?: return@observe
            if (result.businessCode != session.businessCode) return@observe
            // Any matching result, even one without data, allows the next step to be reported.
            session.isCompleting = false
            val data = result.data ?: return@observe
            // Only an unlocked result finishes the session. Otherwise the dialog shows progress,
            // e.g. 1/2 after the first of two ads.
            if (data.unlocked) {
                trackUnlock("unlock_success", session, "other", "解锁成功")
                session.consumed = true
                session.dialog?.dismiss()
                grant(session)
            } else {
                session.dialog?.setAdProgress(data.completedAdCount ?: 0, data.requiredAdCount ?: 0)
            }
        }
        // A coin payment refused for a short balance (520) goes to the recharge flow
        viewModel.apiException.observe(this) { ex ->
            val session = unlockSession ?: return@observe
            // Errors that arrive while no session is open are ignored here.
            if (HaremViewModel.isInsufficientCoin(ex.code, ex.msg)) showCoinShort(session)
        }
    }

    override fun initData() {
        super.initData()
        // A missing extra gives aiId 0, and aiId 0 never matches a slot because those slots are
        // filtered out, so the page stays in the not-joined state.
        aiId = intent.getIntExtra(EXTRA_AI_ID, 0)
        aiName = intent.getStringExtra(EXTRA_AI_NAME)
        avatar = intent.getStringExtra(EXTRA_AI_AVATAR)
        binding.tvName.text = aiName ?: ""
        GlideUtil.loadCircleImage(this, avatar, binding.ivAvatar)
        // The adapter must exist before bindJoinState, which passes it the game list.
        gameAdapter = HaremGameAdapter { openGame(it) }
        binding.rvGames.layoutManager = LinearLayoutManager(this)
        binding.rvGames.adapter = gameAdapter
        // Shows the not-joined layout until the first overview arrives, because joined starts
        // false.
        bindJoinState()
        viewModel.haremOverview()
        trackEvent("page_view", "userInto", "后宫玩法页展示")
    }

    override fun initClick() {
        super.initClick()
        binding.ivBack.setOnClickListener { finish() }
        binding.tvJoin.setOnClickListener {
            trackEvent("join_click", "userClick", "点击纳入后宫")
            // The grant's operation and resource ids go into the join request.
            startUnlock(V5UnlockPoint.AI_V5_HAREM_ENTER_PALACE_UNLOCK) { g ->
                viewModel.haremJoin(aiId, g.operationId, g.resourceId)
            }
        }
        binding.tvColdPalace.setOnClickListener { confirmColdPalace() }
    }

    /**
     * The join button and the two joined-only controls are never visible together. When the
     * character is not joined the game list is emptied, so no game can be tapped.
     */
    private fun bindJoinState() {
        binding.tvJoin.visibility = if (joined) View.GONE else View.VISIBLE
        binding.tvColdPalace.visibility = if (joined) View.VISIBLE else View.GONE
        binding.rvGames.visibility = if (joined) View.VISIBLE else View.GONE
        gameAdapter.setData(if (joined) GAMES else emptyList())
    }

    /** 逐字打出问候语；新的一句替换正在打的那句 */
    private fun showGreeting(text: String) {
        // Only the pending step of the old runnable is cancelled. The new runnable starts from a
        // fresh counter.
        typewriter?.let { uiHandler.removeCallbacks(it) }
        val runnable = TypewriterRunnable(Ref.IntRef(), this, text) { typewriter = null }
        typewriter = runnable
        uiHandler.post(runnable)
    }

    fun scrollGreetingToBottom() {
        binding.svGreeting.fullScroll(View.FOCUS_DOWN)
    }

    private fun confirmColdPalace() {
        trackEvent("cold_palace_click", "userClick", "点击打入冷宫")
        val dialog = TipDialog3(this, "确定将${aiName ?: "Ta"}打入冷宫吗？", "确定", "打入冷宫")
        // The cold-palace request is sent only from the listener's callback, not when the dialog
        // opens.
        dialog.tipListener = ColdPalaceConfirmListener(Ref.BooleanRef(), this, dialog) {
            viewModel.haremColdPalace(aiId)
        }
        dialog.show()
    }

    private fun openGame(game: HaremGameItem) {
        trackEvent("game_click", "userClick", "点击${game.name}", "game=${game.code}")
        // All occupied slots, this character's included, go to the dungeon as four parallel lists
        // in the same order. Missing names and avatars become empty strings.
        val others = haremSlots
        val intent = when (game.code) {
            // Pillow talk opens no screen. It runs an unlock, and its text arrives through
            // haremPillowTalkResult, hence the early return.
            GAME_PILLOW_TALK -> {
                startUnlock(V5UnlockPoint.HAREM_PILLOW_TALK_UNLOCK) { g ->
                    viewModel.haremPillowTalk(aiId, g.operationId, g.resourceId)
                }
                return
            }
            // Decor and lotus receive aiId as a String while RPS receives it as an Int, so each
            // screen reads its own type.
            GAME_DECOR -> gameIntent(HaremDecorActivity::class.java)
                .putExtra("aiId", aiId.toString())
                .putExtra("palaceId", palaceId)
            GAME_LOTUS -> gameIntent(HaremLotusActivity::class.java).putExtra("aiId", aiId.toString())
            GAME_GROUP_PHOTO -> gameIntent(HaremGroupPhotoSelectActivity::class.java)
            GAME_DUNGEON -> gameIntent(HaremDungeonActivity::class.java)
                .putIntegerArrayListExtra("extra_ha_ai_ids", ArrayList(others.map { it.aiId }))
                .putStringArrayListExtra("extra_ha_ai_names", ArrayList(others.map { it.aiName ?: "" }))
                .putStringArrayListExtra("extra_ha_ai_avatars", ArrayList(others.map { it.avatar ?: "" }))
                .putIntegerArrayListExtra("extra_ha_ai_intimacy", ArrayList(others.map { it.intimacyValue }))
            GAME_SLEEP -> gameIntent(SleepActivity::class.java)
            GAME_RPS -> gameIntent(GameRpsActivity::class.java)
                .putExtra("aiId", aiId)
                .putExtra("aiName", aiName)
                .putExtra("avatar", avatar)
            else -> return
        }
        startActivity(intent)
    }

    private fun gameIntent(activity: Class<out Activity>) = Intent(this, activity)

    // ── unlock ──────────────────────────────────────────

    private fun startUnlock(point: V5UnlockPoint, onGranted: (UnlockGrant) -> Unit) {
        // A second tap while an unlock is open is ignored, so two queries never share or replace a
        // session.
        if (unlockSession != null) return
        // The request id is a UUID with the dashes removed (32 hex characters). It is reused for
        // the query and for every completion report of this session.
        val session = UnlockSession(point.code, UUID.randomUUID().toString().replace("-", ""), onGranted)
        unlockSession = session
        trackUnlock("unlock_query", session, "other", "解锁查询")
        // aiId is sent both as a number and as the string resource id.
        viewModel.unlockQuery(session.requestId, point.code, aiId, aiId.toString())
    }

    /** 余额充值后重新查询同一解锁点 */
    private fun restartUnlock(session: UnlockSession) {
        // A shown dialog is marked consumed before it is dismissed, the same as on success.
        session.dialog?.let {
            session.consumed = true
            it.dismiss()
        }
        unlockSession = null
        // If the business code maps to no point, the session is simply dropped.
        val point = V5UnlockPoint.fromCode(session.businessCode) ?: return
        startUnlock(point, session.onGranted)
    }

    private fun showUnlockDialog(session: UnlockSession, options: List<V5UnlockOptionData>, requiredAdCount: Int) {
        // Only the first option of each method is used. The dialog hides the button of a method
        // that has no option.
        val adOption = options.firstOrNull { it.methodCode == "AD" }
        val coinOption = options.firstOrNull { it.methodCode == "COIN" }
        session.coinCost = coinOption?.coinCost ?: 0
        val point = V5UnlockPoint.fromCode(session.businessCode)
        // The AD option's required count wins over the query's requiredAdCount. The coin cost is
        // narrowed to Int for the dialog, while the session keeps the Long.
        val dialog = GlobalUnlockDialog(
            this,
            point?.title ?: "解锁",
            point?.desc ?: "",
            adOption?.adRequiredCount ?: requiredAdCount,
            (coinOption?.coinCost ?: 0L).toInt()
        )
        dialog.showLookAds = adOption != null
        dialog.showPayCoin = coinOption != null
        // The server's ad group wins over the dialog's own id
        if (session.adGroupId.isBlank()) session.adGroupId = dialog.adGroupId
        dialog.tipListener = UnlockDialogListener(session, this, adOption, coinOption)
        session.dialog = dialog
        trackUnlock("unlock_popup_show", session, "userInto", "解锁弹窗展示")
        dialog.show()
    }

    /**
     * The session is cleared before onGranted runs, so a new unlock can start from the granted
     * request onward.
     */
    private fun grant(session: UnlockSession) {
        session.consumed = true
        unlockSession = null
        // The grant's resource id is this character's aiId as a string.
        session.onGranted(UnlockGrant(session.adGroupId, session.operationId, aiId.toString()))
    }

    /**
     * Plays a reward ad for an unlock step, passing along the group id, this page's loading dialog
     * and the VIP flag.
     */
    fun playRewardAd(adGroupId: String, callback: (Boolean) -> Unit) {
        AdShowManager.showRewardAd(
            this,
            PlayRewardAdDelegate(adGroupId, App.adsViewModel, AdTrigger.AI_HAREM_GAME_UNLOCK.value, loadingDialog, callback),
            App.isVIP()
        )
    }

    /**
     * Reports one finished step with the option's method and option codes (empty when missing).
     * The answer arrives through unlockCompleteResult.
     */
    fun completeUnlockStep(session: UnlockSession, option: V5UnlockOptionData) {
        if (session.isCompleting) return
        session.isCompleting = true
        viewModel.unlockComplete(
            session.requestId,
            session.operationId,
            session.businessCode,
            aiId,
            aiId.toString(),
            option.methodCode ?: "",
            option.optionCode ?: "",
            session.adGroupId
        )
    }

    /** 原因码里含 COIN / BALANCE / WALLET 视为心动币不足 */
    fun isCoinShortReason(code: String?): Boolean {
        // The code is upper-cased first, so matching ignores case, e.g. "insufficient_balance"
        // matches BALANCE. A null code gives false.
        val c = code?.uppercase() ?: return false
        return c.contains("COIN") || c.contains("BALANCE") || c.contains("WALLET")
    }

    fun showCoinShort(session: UnlockSession) {
        // Completion is allowed again, so the step can be retried after a recharge. The saved coin
        // cost (0 without a coin option) is passed to the recharge flow.
        session.isCompleting = false
        trackUnlock("coin_short", session, "other", "心动币不足")
        coinShortFlow.show(session.coinCost)
    }

    // ── tracking ────────────────────────────────────────

    fun trackEvent(event: String, behaviorType: String, name: String, extra: String = "") {
        // Example: game_click with name 点击猜拳, extra "game=RPS" and aiId 7 gives
        // "点击猜拳|event=game_click|ai_id=7|game=RPS". Semicolons in extra become pipes.
        val ext = buildString {
            append(name).append("|event=").append(event).append("|ai_id=").append(aiId)
            if (extra.isNotBlank()) append("|").append(extra.replace(";", "|"))
        }
        viewModel.behaviorAdd(
            BehaviorTrigger.AI_HAREM_EVENT.value,
            "other",
            behaviorType,
            "后宫页",
            BehaviorTrigger.AI_HAREM_EVENT.desc,
            BehaviorTrigger.AI_HAREM_EVENT.desc,
            ext,
            "聊天页",
            ""
        )
    }

    fun trackUnlock(event: String, session: UnlockSession, behaviorType: String, name: String) {
        // operationId is empty until the query result arrives, so the unlock_query event carries
        // an empty one.
        trackEvent(event, behaviorType, name, "businessCode=${session.businessCode};operationId=${session.operationId}")
    }

    override fun onDestroy() {
        // Removes every pending typewriter step, so none runs against the views after the screen
        // is destroyed.
        uiHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_AI_ID = "aiId"
        private const val EXTRA_AI_NAME = "aiName"
        private const val EXTRA_AI_AVATAR = "avatar"

        const val GAME_DECOR = "DECOR"
        const val GAME_GROUP_PHOTO = "GROUP_PHOTO"
        const val GAME_DUNGEON = "DUNGEON"
        const val GAME_LOTUS = "LOTUS"
        const val GAME_PILLOW_TALK = "PILLOW_TALK"
        const val GAME_SLEEP = "SLEEP"
        const val GAME_RPS = "RPS"

        /**
         * The order here is the order of the on-screen list.
         */
        private val GAMES = listOf(
            HaremGameItem(GAME_PILLOW_TALK, "枕边话", "听Ta说说心里话"),
            HaremGameItem(GAME_DECOR, "寝殿装潢", "小主晋封、修缮寝殿"),
            HaremGameItem(GAME_GROUP_PHOTO, "御园合影", "挑选最多6位佳丽一同合影"),
            HaremGameItem(GAME_DUNGEON, "限时副本", "携后宫佳丽共闯剧情"),
            HaremGameItem(GAME_LOTUS, "共沐莲池", "拂去水雾，共沐莲池"),
            HaremGameItem(GAME_SLEEP, "哄睡", "让Ta哄你入睡"),
            HaremGameItem(GAME_RPS, "猜拳", "和Ta来一局石头剪刀布")
        )

        fun start(context: Context, aiId: Int, name: String?, avatar: String?) {
            context.startActivity(
                Intent(context, HaremGameListActivity::class.java)
                    .putExtra(EXTRA_AI_ID, aiId)
                    .putExtra(EXTRA_AI_NAME, name)
                    .putExtra(EXTRA_AI_AVATAR, avatar)
                    .apply { if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            )
        }
    }
}
