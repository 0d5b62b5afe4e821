/*
 * Drives the user's profile tab: avatar, nickname, UID, membership expiry, identity badges, coin
 * balance, a horizontal list of the user's roles, a banner and a grid of shortcut entries.
 * initData, onResume and onHiddenChanged fire MineViewModel requests, and the LiveData observers
 * set up in initObserver render each result when it arrives. Nickname and avatar changes share one
 * handshake: requestProfileEdit stores a PendingProfileEdit and asks for edit options, the options
 * observer submits directly or runs V5UnlockFlow first, and the submit result or either error
 * stream clears the pending state. Invite binding uses waitingInviteBind as an in-flight guard and
 * reports each attempt's outcome once.
 */
package com.prisavik.studio.ui.fragment.mine

import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.App
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.ad.adaction.IntersAdStateDelegate
import com.prisavik.studio.ad.adaction.NativeAdStateDelegate
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.base.BaseFragment
import com.prisavik.studio.common.extensions.dpToPx
import com.prisavik.studio.common.utils.CustomerUtils
import com.prisavik.studio.common.utils.FontManager
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.common.utils.QiniuUploader
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.config.AppDataManager
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.data.model.remote.system.BannerConfigData
import com.prisavik.studio.data.model.remote.user.MyRoleListData
import com.prisavik.studio.data.model.remote.user.UserInfoData
import com.prisavik.studio.data.model.remote.user.V5MyIdentityBadgeData
import com.prisavik.studio.databinding.FragmentMineBinding
import com.prisavik.studio.manage.PageEventTrack
import com.prisavik.studio.manage.TrackPage
import com.prisavik.studio.ui.activity.BackpackActivity
import com.prisavik.studio.ui.activity.ChatRecordActivity
import com.prisavik.studio.ui.activity.CurrencyActivity
import com.prisavik.studio.ui.activity.CurrencyDetailsActivity
import com.prisavik.studio.ui.activity.FeedbackActivity
import com.prisavik.studio.ui.activity.InviteActivity
import com.prisavik.studio.ui.activity.MainActivity
import com.prisavik.studio.ui.activity.OrderListActivity
import com.prisavik.studio.ui.activity.PostActivity
import com.prisavik.studio.ui.activity.SettingActivity
import com.prisavik.studio.ui.activity.TaskActivity
import com.prisavik.studio.ui.activity.VideoActivity
import com.prisavik.studio.ui.activity.VipNewActivity
import com.prisavik.studio.ui.activity.chat.MainChatActivity
import com.prisavik.studio.ui.activity.role.RoleCenterActivity
import com.prisavik.studio.ui.activity.square.CreateRoleActivity
import com.prisavik.studio.ui.adapter.mine.MineAdapter
import com.prisavik.studio.ui.dialog.TipDialog2
import com.prisavik.studio.ui.dialog.V5UnlockFlow
import com.prisavik.studio.ui.dialog.chat.ChangeAppellationDialog
import com.prisavik.studio.viewmodel.ads.AdsViewModel
import com.prisavik.studio.viewmodel.mine.MineViewModel
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * 我的页面
 */
class MineFragment : BaseFragment<FragmentMineBinding, MineViewModel>() {
    private val TAG = "MineFragment"

    /**
     * Created in initData, so the null-safe calls on it do nothing if they run earlier; initClick
     * attaches its item listener only if initData has already run.
     */
    private var mineAdapter: MineAdapter? = null
    /**
     * The profile edit in flight; non-null means an options or submit request is outstanding. The
     * options observer ignores results while it is null. It is cleared by the submit result, the
     * failed-options branch, apiException and errorState.
     */
    private var pendingProfileEdit: PendingProfileEdit? = null
    /**
     * Built on first use and casts the host to BaseActivity, so the first use needs the fragment
     * attached to such a host. requestProfileEdit resets it, and the unlock callback reads its
     * lastOperationId.
     */
    private val unlockFlow by lazy { V5UnlockFlow(requireActivity() as BaseActivity<*, *>, getViewModel(), this) }
    /**
     * Set by the insets listener when the keyboard adds bottom padding, and consumed once by the
     * scrollView layout listener.
     */
    private var pendingScrollInput = false

    // 邀请绑定
    private var inviteBound = false
    /**
     * True while an inviteBind request is outstanding; it blocks repeat submits, and the error
     * observers use it to tell that a failure belongs to the bind.
     */
    private var waitingInviteBind = false
    /**
     * Holds the submitted code until reportInviteBindSubmit puts it in the tracking event; it is
     * cleared afterwards.
     */
    private var pendingInviteCode: String = ""
    /**
     * Stays false until a createTime parses, and an unparseable value also leaves it false, so the
     * invite entry stays shown in both cases.
     */
    private var accountCreatedOver24Hours = false

    /**
     * requestId is a fresh UUID per edit; the options observer swaps it for the server's
     * retryRequestId when a retry is required.
     */
    private class PendingProfileEdit(
        val fieldCode: String,
        val value: String,
        val requestId: String
    )

    private val adsViewModel: AdsViewModel by lazy { App.adsViewModel }

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentMineBinding = FragmentMineBinding.inflate(inflater, container, false)


    /**
     * Registered as a property initializer because the Activity Result API needs registration
     * before the fragment is started. A cancelled pick gives a null uri and nothing happens. A
     * picked image is size-checked, turned into an upload file and uploaded; uploadImageResult
     * then starts an AVATAR edit with the returned URL.
     */
    private val pickImageLauncher =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            uri?.let {
                if (!QiniuUploader.isImageSizeValid(requireContext(), it)) {
                    ToastUtil.showMessage("单张图片不能超过5MB")
                    return@registerForActivityResult
                }
                val file = QiniuUploader.prepareUploadFile(requireContext(), it)
                if (file == null) {
                    ToastUtil.showMessage("图片处理失败")
                    return@registerForActivityResult
                }
                getViewModel().uploadImage(file)
            }
        }

    override fun getViewModelClass(): Class<MineViewModel> {
        return MineViewModel::class.java
    }

    override fun initObserver() {
        super.initObserver()

        getViewModel().userInfoResult.observe(this) {
            renderUserInfo(it)
        }

        // Each emission replaces the adapter's whole list and redraws every item.
        getViewModel().myRoleListResult.observe(this) {
            mineAdapter?.setData(it)
            mineAdapter?.notifyDataSetChanged()
        }

        getViewModel().bannerListResult.observe(this) { bannerList ->
            // 只取第一条 banner
            val bannerData = bannerList.firstOrNull() ?: return@observe
            binding.bannerCard.visibility = View.VISIBLE
            GlideUtil.loadImage(mContext, bannerData.imageUrl, binding.banner)
            binding.banner.setOnClickListener {
                onBannerClick(bannerData)
            }
        }

        getViewModel().coinBalanceResult.observe(this) {
            binding.currencyCoin.text = it.totalCoin.toString()
        }

        getViewModel().userInfoUpdateResult.observe(this) {
            LogUtil.d(TAG, "userInfoUpdateResult: $it")
            if (it == true) {
                ToastUtil.showMessage("更改成功")
            }
        }

        // The avatar path is two requests: the upload returns a URL, and only then does the edit
        // handshake begin with that URL as the new value.
        getViewModel().uploadImageResult.observe(this) { imageUrl ->
            if (imageUrl.isNotBlank()) {
                requestProfileEdit("AVATAR", imageUrl)
            }
        }

        getViewModel().uploadImageError.observe(this) { message ->
            ToastUtil.showMessage(message ?: "头像上传失败，请稍后重试")
        }

        // Options arriving with no pending edit are dropped, so a late response after an error has
        // cleared the state does nothing.
        getViewModel().profileEditOptionsResult.observe(this) { options ->
            val pending = pendingProfileEdit ?: return@observe
            LogUtil.d(
                TAG,
                "profileEditOptions: field=${pending.fieldCode}, firstFree=${options.firstEditFree}, " +
                    "retry=${options.retryRequired}, businessCode=${options.businessCode}, " +
                    "resourceId=${options.resourceId}, unlocked=${options.unlock?.unlocked}, " +
                    "operationId=${options.unlock?.operationId}"
            )
            // Example: retryRequired true with retryRequestId "r1" submits under "r1"; if
            // retryRequestId is null or blank, the UUID made in requestProfileEdit is used.
            val requestId = if (options.retryRequired && !options.retryRequestId.isNullOrBlank()) {
                options.retryRequestId
            } else {
                pending.requestId
            }
            // Branches are checked in order: a free first edit submits with an empty operation id;
            // an already-unlocked edit submits with the unlock's operationId, falling back to
            // retryOperationId; a businessCode starts the unlock flow, with resourceId defaulting
            // to the field code; otherwise the edit is dropped.
            if (options.firstEditFree) {
                submitProfileEdit(pending, requestId, "")
            } else if (options.unlock?.unlocked == true) {
                submitProfileEdit(pending, requestId, options.unlock.operationId ?: options.retryOperationId)
            } else if (!options.businessCode.isNullOrBlank()) {
                // pendingProfileEdit stays set while the unlock flow runs, so an error during it
                // still reaches the cleanup in the error observers. The callback submits with the
                // operation id that the flow recorded.
                unlockFlow.unlock(
                    options.businessCode,
                    null,
                    options.resourceId ?: pending.fieldCode,
                    profileEditTitle(),
                    "换新昵称和头像，让 TA 眼前一亮、再心动一次。",
                    AdTrigger.AI_TIP_DIALOG_BOTTOM.value
                ) {
                    submitProfileEdit(pending, requestId, unlockFlow.lastOperationId)
                }
            } else {
                pendingProfileEdit = null
                ToastUtil.showMessage("解锁信息获取失败，请重试")
            }
        }

        // pending is read before it is cleared so that a successful result can show the submitted
        // value without refetching user info. A result that is not isSucceeded is reported as
        // awaiting review, and the screen keeps its old value.
        getViewModel().profileEditSubmitResult.observe(this) { result ->
            val pending = pendingProfileEdit
            hostLoadingDialog()?.dismiss()
            pendingProfileEdit = null
            LogUtil.d(TAG, "profileEditSubmit: status=${result.status}, firstFree=${result.firstFree}")
            if (!result.isSucceeded) {
                ToastUtil.showMessage("提交成功，正在等待审核")
                return@observe
            }
            ToastUtil.showMessage("修改成功")
            // Only the NICKNAME and AVATAR field codes update views here; any other code changes
            // nothing on screen.
            pending?.let {
                if (it.fieldCode == "NICKNAME") {
                    binding.name.text = it.value
                } else if (it.fieldCode == "AVATAR") {
                    GlideUtil.loadCircleImage(mContext, it.value, binding.headImg)
                }
            }
        }

        // needUnlock opens the ad-unlock dialog; otherwise the role editor opens at once. The VIP
        // check in creatorLayout skips this request entirely.
        getViewModel().customCreatePermissionResult.observe(this) { permissionData ->
            LogUtil.d(TAG,"customCreatePermissionResult: $permissionData")
            if (permissionData.needUnlock) {
                showCreateRoleDialog()
            } else {
                requireActivity().let {
                    it.startActivity(Intent(it, CreateRoleActivity::class.java))
                }
            }
        }
        // 自定义角色解锁完成后进入创建
        getViewModel().customRoleUnlockResult.observe(this) {
            if (it == true) {
                requireActivity().let {
                    it.startActivity(Intent(it, CreateRoleActivity::class.java))
                }
            }
        }

        // Only the bound flag comes from this result; the 24-hour part of the visibility rule
        // comes from renderUserInfo.
        getViewModel().inviteRelationResult.observe(this) { data ->
            inviteBound = data.bound
            updateInviteEntryVisibility()
        }

        // On success the guard is released, the success is reported (which clears
        // pendingInviteCode), the field is emptied, the entry is hidden and user info is
        // refetched.
        getViewModel().inviteBindResult.observe(this) { data ->
            waitingInviteBind = false
            reportInviteBindSubmit(true)
            ToastUtil.showMessage("绑定成功")
            binding.inviteCode.setText("")
            inviteBound = true
            updateInviteEntryVisibility()
            getViewModel().findUserInfo()
        }

        // The error stream is shared by every request of the view model, so the pending flags
        // decide which flow failed. If an edit and a bind are both in flight, one error ends both
        // and shows two toasts.
        getViewModel().apiException.observe(this) {
            if (pendingProfileEdit != null) {
                pendingProfileEdit = null
                hostLoadingDialog()?.dismiss()
                LogUtil.d(TAG, "profile edit exception: ${it.code} ${it.msg}")
                ToastUtil.showMessage(it.msg ?: "修改失败，请稍后重试")
            }
            if (waitingInviteBind) {
                waitingInviteBind = false
                reportInviteBindSubmit(false)
                ToastUtil.showMessage(it.msg ?: "绑定失败，请稍后重试")
            }
        }

        // Mirrors the apiException handling for errors that arrive as a plain message, with the
        // same fallback texts when the message is null.
        getViewModel().errorState.observe(this) {
            if (pendingProfileEdit != null) {
                pendingProfileEdit = null
                hostLoadingDialog()?.dismiss()
                LogUtil.d(TAG, "profile edit error: $it")
                ToastUtil.showMessage(it ?: "修改失败，请稍后重试")
            }
            if (waitingInviteBind) {
                waitingInviteBind = false
                reportInviteBindSubmit(false)
                ToastUtil.showMessage(it ?: "绑定失败，请稍后重试")
            }
        }

    }

    /**
     * Called first with the cached App.userInfo in initData, then with each fresh findUserInfo
     * result. Fields that are blank in the new data keep the text already shown.
     */
    private fun renderUserInfo(data: UserInfoData) {
        GlideUtil.loadCircleImage(mContext, data.avatarUrl, binding.headImg)
        if (!data.nickname.isNullOrBlank()) {
            binding.name.text = data.nickname
        }
        // A blank or null uid falls back to id; for example, uid "" with id "123" shows "UID：123".
        // If both are blank, the old label stays.
        val uid = data.uid?.takeIf { it.isNotBlank() } ?: data.id
        if (uid.isNotBlank()) {
            binding.userId.text = "UID：$uid"
        }

        val frameUrl = data.avatarFrameUrl
        // Without a frame URL the image is cleared, but the view stays visible (and empty) when
        // hasExclusiveAvatarFrame is true.
        if (!frameUrl.isNullOrEmpty()) {
            GlideUtil.loadImage(mContext, frameUrl, binding.headImgBorder)
            binding.headImgBorder.visibility = View.VISIBLE
        } else {
            binding.headImgBorder.setImageResource(0)
            binding.headImgBorder.visibility =
                if (data.hasExclusiveAvatarFrame == true) View.VISIBLE else View.GONE
        }
        binding.vipIcon.visibility = if (data.hasPermanentDiamondMember == true) View.VISIBLE else View.GONE

        val expireTime = data.expireTime?.takeIf { it.isNotBlank() }
        if (expireTime != null) {
            binding.vipTime.visibility = View.VISIBLE
            // A non-permanent expiry shows its first 10 characters, the yyyy-MM-dd part of
            // DATE_TIME_PATTERN. An expiry that fails to parse is also shown this way.
            binding.vipTime.text = if (isPermanentMember(expireTime)) {
                "会员到期：永久会员"
            } else {
                "会员到期：${expireTime.take(10)}"
            }
        } else {
            binding.vipTime.visibility = View.GONE
        }

        renderIdentityBadges(data.identityBadges)
        // The flag is updated before updateInviteEntryVisibility reads it, so the entry reflects
        // this createTime.
        accountCreatedOver24Hours = isAccountCreatedOver24Hours(data.createTime)
        updateInviteEntryVisibility()
    }

    /**
     * Clears and rebuilds the badge row on every call. Null or blank URLs are skipped, and if none
     * remain the row is hidden. Each badge is 27dp high with its width following the image's
     * aspect ratio, and 6dp separates badges, with no margin before the first.
     */
    private fun renderIdentityBadges(badges: List<V5MyIdentityBadgeData>?) {
        binding.vipBadgeLayout.removeAllViews()
        val imageUrls = badges.orEmpty().mapNotNull { it.imageUrl?.takeIf { url -> url.isNotBlank() } }
        if (imageUrls.isEmpty()) {
            binding.vipBadgeLayout.visibility = View.GONE
            return
        }
        binding.vipBadgeLayout.visibility = View.VISIBLE
        val badgeHeight = dpToPx(27)
        val marginStart = dpToPx(6)
        imageUrls.forEachIndexed { index, imageUrl ->
            val imageView = ImageView(mContext).apply {
                adjustViewBounds = true
                scaleType = ImageView.ScaleType.FIT_CENTER
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    badgeHeight
                ).apply {
                    if (index > 0) {
                        this.marginStart = marginStart
                    }
                }
            }
            GlideUtil.loadImage(mContext, imageUrl, imageView)
            binding.vipBadgeLayout.addView(imageView)
        }
    }

    /** 是否显示邀请码入口：未绑定且创建未满 24h */
    private fun updateInviteEntryVisibility() {
        // Both flags start false, so the entry shows until a relation result or a createTime says
        // otherwise.
        binding.inviteCodeLayout.visibility =
            if (!inviteBound && !accountCreatedOver24Hours) View.VISIBLE else View.GONE
    }

    /**
     * 创建满 24 小时时返回 true；支持秒/毫秒时间戳与日期时间字符串，解析失败返回 false
     */
    private fun isAccountCreatedOver24Hours(createTime: String?): Boolean {
        // A null or blank value counts as not over 24 hours, so the invite entry stays available.
        val text = createTime?.trim().orEmpty()
        if (text.isEmpty()) return false
        val created = runCatching {
            // An all-digit value is an epoch stamp: up to 10 digits is read as seconds, so "86400"
            // becomes 86,400,000 ms, and longer values as milliseconds. A digit string too long
            // for Long throws inside runCatching and returns false.
            if (text.all { it.isDigit() }) {
                val value = text.toLong()
                val epochMillis = if (text.length <= 10) value * 1000 else value
                Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()).toLocalDateTime()
            } else {
                // 'T' is turned into a space and the text is cut to 19 characters, the length of
                // DATE_TIME_PATTERN, which drops fractional seconds or zone suffixes before
                // parsing.
                val normalized = text.replace('T', ' ').take(19)
                LocalDateTime.parse(normalized, DateTimeFormatter.ofPattern(DATE_TIME_PATTERN))
            }
        }.getOrElse {
            LogUtil.d(TAG, "parse createTime failed: $createTime")
            return false
        }
        // toHours truncates, so 23h59m gives 23 and returns false; a createTime in the future
        // gives a negative count and also returns false.
        val hours = Duration.between(created, LocalDateTime.now()).toHours()
        return hours >= 24
    }

    /**
     * An expiry more than PERMANENT_MEMBER_YEARS after now counts as permanent. Parsing uses the
     * same 'T' and 19-character rule as createTime, and a parse failure returns false.
     */
    private fun isPermanentMember(expireTime: String): Boolean {
        return runCatching {
            val expired = LocalDateTime.parse(
                expireTime.replace('T', ' ').take(19),
                DateTimeFormatter.ofPattern(DATE_TIME_PATTERN)
            )
            expired.isAfter(LocalDateTime.now().plusYears(PERMANENT_MEMBER_YEARS))
        }.getOrElse {
            LogUtil.d(TAG, "parse expireTime failed: $expireTime")
            false
        }
    }

    /**
     * The cached profile is drawn before the requests go out, so the header is filled while
     * findUserInfo is pending. The banner card is hidden until a banner result shows it.
     */
    override fun initData() {
        super.initData()
        renderUserInfo(App.userInfo)
        getViewModel().findUserInfo()
        getViewModel().getMyRoleList()
        getViewModel().bannerList()
        getViewModel().coinBalance()
        getViewModel().inviteRelation()
        binding.bannerCard.visibility = View.GONE
        // The adapter is created here, so initClick can attach a listener to it only after this
        // has run.
        mineAdapter = MineAdapter(mContext)
        binding.recyclerView.layoutManager =
            LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false)
        binding.recyclerView.adapter = mineAdapter
        getViewModel().behaviorAdd(
            BehaviorTrigger.AI_MINE_EVENT.value,
            "other",
            "userInto",
            "我的页面",
            BehaviorTrigger.AI_MINE_EVENT.desc,
            BehaviorTrigger.AI_MINE_EVENT.desc,
            "我的页面展示",
            "启动页",
            ""
        )

        FontManager.applyFont(binding.vipTitle)
        FontManager.applyFont(binding.content)
        FontManager.applyFont(binding.messageContent)
        FontManager.applyFont(binding.creatorContent)
        FontManager.applyFont(binding.name, 2)
        setupKeyboardInsets()
        setupEntryDots()
    }

    /** 各入口的小红点，点击过的入口不再显示 */
    private fun setupEntryDots() {
        // One SharedPreferences flag per entry; a missing flag reads false, so each dot shows
        // until its entry is tapped. The two currency entries have no dot.
        listOf(
            "mine_task_dot_clicked" to binding.dotMineTask,
            "mine_post_dot_clicked" to binding.dotMinePost,
            "mine_invite_dot_clicked" to binding.dotMineInvite,
            "mine_teach_dot_clicked" to binding.dotMineTeach,
            "mine_role_dot_clicked" to binding.dotMineRole,
            "mine_backpack_dot_clicked" to binding.dotMineBackpack,
            "mine_order_dot_clicked" to binding.dotMineOrder,
            "mine_feedback_dot_clicked" to binding.dotMineFeedback,
        ).forEach { (key, dot) -> dot.visibility = entryDotVisibility(key) }
    }

    private fun entryDotVisibility(spKey: String): Int =
        if (SpUtil.getBoolean(mContext, spKey, false)) View.GONE else View.VISIBLE

    /**
     * The flag is written before the dot is hidden and nothing resets it, so a dot stays gone on
     * later visits.
     */
    private fun markEntryDotClicked(spKey: String, dotView: View) {
        SpUtil.putBoolean(mContext, spKey, true)
        dotView.visibility = View.GONE
    }

    /**
     * 软键盘弹起时给根视图增加底部 padding 来抬起界面，
     * 并在 scrollView 布局变化后把聚焦的输入框滚入可视区。
     */
    private fun setupKeyboardInsets() {
        // The bottom padding is the keyboard height above the system bar. For example, an IME
        // bottom of 900 with a bar bottom of 120 gives 780. When the keyboard closes the IME
        // bottom drops to 0, which sets the padding back to 0. The insets are returned unconsumed
        // so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(getRootView()) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            val padding = if (imeBottom > bars.bottom) imeBottom - bars.bottom else 0
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, padding)
            if (padding > 0) pendingScrollInput = true
            insets
        }

        // scrollView 因键盘抬起缩短高度(或键盘先于布局就绪)时,把输入框滚入可视区
        binding.scrollView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (pendingScrollInput) {
                // The flag is cleared before scrolling so that the layout pass caused by the
                // scroll does not trigger another scroll.
                pendingScrollInput = false
                scrollFocusedInputIntoView()
            }
        }
    }

    /** 将当前聚焦的输入框滚入 ScrollView 可视区,避免被键盘遮挡 */
    private fun scrollFocusedInputIntoView() {
        // Only a focused EditText is handled. A zero-height scroll view has not been laid out yet,
        // so the method returns rather than computing a scroll from a zero viewport.
        val focused = getRootView().findFocus() as? EditText ?: return
        val scrollView = binding.scrollView
        if (!focused.hasFocus() || scrollView.height <= 0) return
        // The field's rect is mapped into scroll-view coordinates, and the target is its bottom
        // plus 12dp minus the viewport height, clamped at 0. For example, bottom 1500, extra 36
        // (density 3) and height 1000 scroll to 536.
        val rect = Rect().also { focused.getDrawingRect(it) }
        scrollView.offsetDescendantRectToMyCoords(focused, rect)
        val extra = (12 * resources.displayMetrics.density).toInt()
        scrollView.smoothScrollTo(0, (rect.bottom + extra - scrollView.height).coerceAtLeast(0))
    }

    override fun initClick() {
        super.initClick()
        binding.setting.setOnClickListener {
            mContext.startActivity(Intent(mContext, SettingActivity::class.java))
        }
        binding.customer.setOnClickListener {
            CustomerUtils.onLineCustomer(requireActivity())
        }
        mineAdapter?.setOnItemClickListener(object : MineAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int, dataBean: MyRoleListData?) {
                context?.let { ctx ->
                    val intent = Intent(ctx, MainChatActivity::class.java)
                    intent.putExtra("aiAdConfigId", dataBean?.id.toString())
                    ctx.startActivity(intent)
                }
            }
        })

        binding.vipLayout.setOnClickListener {
            getViewModel().behaviorAdd(
                BehaviorTrigger.AI_MINE_EVENT.value,
                "other",
                "userClick",
                "我的页面",
                BehaviorTrigger.AI_MINE_EVENT.desc,
                BehaviorTrigger.AI_MINE_EVENT.desc,
                "点击vip",
                "启动页",
                ""
            )
            mContext.startActivity(Intent(mContext, VipNewActivity::class.java))
        }

        // The spinner stops at once instead of waiting for the responses. Banner and invite
        // relation are not re-requested on refresh.
        binding.refreshLayout.setOnRefreshListener {
            getViewModel().getMyRoleList()
            getViewModel().findUserInfo()
            getViewModel().coinBalance()
           it.finishRefresh()
        }
        binding.changeName.setOnClickListener {
            showChangeNicknameDialog()
        }
        binding.messageLayout.setOnClickListener {
            requireActivity().let {
                it.startActivity(Intent(it, ChatRecordActivity::class.java))
            }
        }
        // VIP users skip the permission request; others get customCreatePermissionResult, which
        // either opens the editor or shows the unlock dialog.
        binding.creatorLayout.setOnClickListener {
            // 检查权限
            // 如果是VIP 直接进入创建 否则需要检查权限
            if (App.isVIP()) {
                requireActivity().let {
                    it.startActivity(Intent(it, CreateRoleActivity::class.java))
                }
            } else {
                getViewModel().customCreatePermission()
            }
        }

        // Launch failures, such as no app handling the image picker, end in a toast instead of a
        // crash.
        binding.headImg.setOnClickListener {
            try {
                pickImageLauncher.launch( "image/*")
            } catch (e: Exception) {
                ToastUtil.showMessage("打开相册失败，请稍后再试")
            }
        }


        binding.goCurrency.setOnClickListener {
            PageEventTrack.track(TrackPage.MINE_PAGE,BehaviorTrigger.PAGE_EVENT_MINE_CLICK_GO_CURRENCY, "userClick")
            mContext.startActivity(Intent(mContext, CurrencyActivity::class.java))
        }

        // Each shortcut entry follows the same order: send the page event, hide and persist its
        // red dot, then navigate.
        binding.mineTask.setOnClickListener {
            PageEventTrack.track(TrackPage.MINE_PAGE,BehaviorTrigger.PAGE_EVENT_MINE_CLICK_TASK, "userClick")
            markEntryDotClicked("mine_task_dot_clicked", binding.dotMineTask)
            requireActivity().let { it.startActivity(Intent(it, TaskActivity::class.java)) }
        }
        binding.mineInvite.setOnClickListener {
            PageEventTrack.track(TrackPage.MINE_PAGE,BehaviorTrigger.PAGE_EVENT_MINE_CLICK_INVITE, "userClick")
            markEntryDotClicked("mine_invite_dot_clicked", binding.dotMineInvite)
            requireActivity().let { it.startActivity(Intent(it, InviteActivity::class.java)) }
        }
        binding.mineTeach.setOnClickListener {
            PageEventTrack.track(TrackPage.MINE_PAGE,BehaviorTrigger.PAGE_EVENT_MINE_CLICK_TEACH, "userClick")
            markEntryDotClicked("mine_teach_dot_clicked", binding.dotMineTeach)
            requireActivity().let { it.startActivity(Intent(it, VideoActivity::class.java)) }
        }
        // This entry opens no activity; it only switches tabs when the host is MainActivity, and
        // does nothing under any other host.
        binding.mineRole.setOnClickListener {
            PageEventTrack.track(TrackPage.MINE_PAGE,BehaviorTrigger.PAGE_EVENT_MINE_CLICK_ROLE, "userClick")
            markEntryDotClicked("mine_role_dot_clicked", binding.dotMineRole)
            // 切到主页的创建 Tab
            (activity as? MainActivity)?.switchToCreateFragment()
        }
        binding.mineBackpack.setOnClickListener {
            PageEventTrack.track(TrackPage.MINE_PAGE,BehaviorTrigger.PAGE_EVENT_MINE_CLICK_BACKPACK, "userClick")
            markEntryDotClicked("mine_backpack_dot_clicked", binding.dotMineBackpack)
            requireActivity().let { it.startActivity(Intent(it, BackpackActivity::class.java)) }
        }
        binding.minePost.setOnClickListener {
            PageEventTrack.track(TrackPage.MINE_PAGE,BehaviorTrigger.PAGE_EVENT_MINE_CLICK_POST, "userClick")
            markEntryDotClicked("mine_post_dot_clicked", binding.dotMinePost)
            requireActivity().let { it.startActivity(Intent(it, PostActivity::class.java)) }
        }

        binding.inviteSubmit.setOnClickListener { doInviteBind() }

        binding.mineOrder.setOnClickListener {
            PageEventTrack.track(TrackPage.MINE_PAGE,BehaviorTrigger.PAGE_EVENT_MINE_CLICK_ORDER, "userClick")
            markEntryDotClicked("mine_order_dot_clicked", binding.dotMineOrder)
            requireActivity().let { it.startActivity(Intent(it, OrderListActivity::class.java)) }
        }
        binding.mineFeedback.setOnClickListener {
            PageEventTrack.track(TrackPage.MINE_PAGE,BehaviorTrigger.PAGE_EVENT_MINE_CLICK_FEEDBACK, "userClick")
            markEntryDotClicked("mine_feedback_dot_clicked", binding.dotMineFeedback)
            requireActivity().let { it.startActivity(Intent(it, FeedbackActivity::class.java)) }
        }
        binding.currencyDetail.setOnClickListener {
            PageEventTrack.track(TrackPage.MINE_PAGE,BehaviorTrigger.PAGE_EVENT_MINE_CLICK_CURRENCY_DETAIL, "userClick")
            requireActivity().let { it.startActivity(Intent(it, CurrencyDetailsActivity::class.java)) }
        }
    }

    /**
     * Taps while a bind is in flight are ignored, and an empty code shows a prompt without a
     * request. The code is kept for the outcome report, which one of the result or error observers
     * sends.
     */
    private fun doInviteBind() {
        if (waitingInviteBind) return
        val code = binding.inviteCode.text.toString().trim()
        if (code.isEmpty()) {
            ToastUtil.showMessage("请输入邀请码")
            return
        }
        pendingInviteCode = code
        waitingInviteBind = true
        getViewModel().inviteBind(code)
    }

    /** 邀请码绑定提交行为上报 */
    private fun reportInviteBindSubmit(success: Boolean) {
        // The extra reads, for example, "invite_code=ABC;bind_result=fail". The stored code is
        // cleared afterwards so that it is not reused in a later report.
        PageEventTrack.track(
            TrackPage.MINE_PAGE,
            BehaviorTrigger.PAGE_EVENT_MINE_INVITE_CODE_SUBMIT,
            "userClick",
            extra = "invite_code=$pendingInviteCode;bind_result=${if (success) "success" else "fail"}"
        )
        pendingInviteCode = ""
    }

    /**
     * Only the "external" jump type is handled, and only when the URL contains "http"; other types
     * do nothing. The URL is opened with ACTION_VIEW, and a missing handler ends in a toast.
     */
    private fun onBannerClick(bannerData: BannerConfigData) {
        val url = bannerData.jumpUrl
        when (bannerData.jumpType) {
            "external" -> {
                if (!url.isNullOrEmpty() && url.contains("http")) {
                    try {
                        // 使用系统浏览器打开外链
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        mContext.startActivity(intent)
                    } catch (e: Exception) {
                        // 如果没有找到可以处理该链接的应用
                        ToastUtil.showMessage("未安装浏览器或不支持该操作")
                    }
                }
            }
        }
    }

    /**
     * Blank input leaves the dialog open with a prompt; valid input closes it and starts a
     * NICKNAME edit with the trimmed text.
     */
    private fun showChangeNicknameDialog() {
        val dialog = ChangeAppellationDialog(mContext)
        dialog.setTipListener(object : ChangeAppellationDialog.TipListener {
            override fun sure(nicknameStr: String?) {
                val nickname = nicknameStr?.trim().orEmpty()
                if (nickname.isEmpty()) {
                    ToastUtil.showMessage("请输入昵称")
                    return
                }
                dialog.dismiss()
                requestProfileEdit("NICKNAME", nickname)
            }

            // A null ad container skips the native ad.
            override fun showNativeAdView(nativeAdView: FrameLayout?) {
                if (nativeAdView == null) return
                AdShowManager.showNativeAd(
                    requireActivity(),
                    nativeAdView,
                    object : NativeAdStateDelegate(adsViewModel, AdTrigger.AI_TIP_DIALOG_BOTTOM.value) {},
                    App.isVIP()
                )
            }

            override fun close() {}
        })
        dialog.show()
    }

    /**
     * Resetting the unlock flow keeps an operation id from an earlier unlock from reaching this
     * edit. Each call makes a new UUID and replaces any pending edit, so only the latest request's
     * results update the screen.
     */
    private fun requestProfileEdit(fieldCode: String, value: String) {
        unlockFlow.reset()
        pendingProfileEdit = PendingProfileEdit(fieldCode = fieldCode, value = value, requestId = UUID.randomUUID().toString())
        getViewModel().profileEditOptions(fieldCode)
    }

    /**
     * The host's loading dialog is dismissed by the submit result or by either error observer.
     */
    private fun submitProfileEdit(pending: PendingProfileEdit, requestId: String?, operationId: String?) {
        hostLoadingDialog()?.show()
        getViewModel().submitProfileEdit(requestId, pending.fieldCode, pending.value, operationId)
    }

    private fun profileEditTitle(): String =
        "焕新形象，让 TA 眼前一亮"

    /**
     * Null when the host is not a BaseActivity, in which case show and dismiss are skipped.
     */
    private fun hostLoadingDialog() =
        (activity as? BaseActivity<*, *>)?.loadingDialog

    /**
     * 通过 show/hide 切换 Tab 时 onResume 不会触发，
     * 因此在 onHiddenChanged(false) 与 onResume 都刷新一次，保证回到 Tab 即刷新。
     */
    override fun onHiddenChanged(hidden: Boolean) {
        // Runs the same refresh as onResume for the case where the tab is shown again without
        // resuming.
        super.onHiddenChanged(hidden)
        if (!hidden) {
            removeDeletedRoleFromList()
            getViewModel().findUserInfo()
            getViewModel().getMyRoleList()
            getViewModel().coinBalance()
        }
    }

    override fun onResume() {
        super.onResume()
        removeDeletedRoleFromList()
        getViewModel().findUserInfo()
        getViewModel().getMyRoleList()
        getViewModel().coinBalance()
    }

    /** 角色中心删除角色后，本地移除对应角色避免列表回退 */
    private fun removeDeletedRoleFromList() {
        // A null deleted id or a missing adapter leaves the list unchanged. The role is removed
        // locally before getMyRoleList returns, matched on its id as a string. The adapter redraws
        // only if something was removed.
        val deletedId = RoleCenterActivity.consumeDeletedRoleId() ?: return
        val adapter = mineAdapter ?: return
        val newList = adapter.getDataBean().toMutableList()
        if (newList.removeAll { it.id?.toString() == deletedId }) {
            adapter.setData(newList)
            adapter.notifyDataSetChanged()
        }
    }

    // 创建角色解锁弹窗
    private fun showCreateRoleDialog() {
        // If no unlock config exists for CUSTOM_ROLE_CREATE, the dialog asks for one ad.
        val unlockConfig = AppDataManager.getUnlockConfigByCode("CUSTOM_ROLE_CREATE")
        val adCount = unlockConfig?.adCount ?: 1
        val tipDialog2 = TipDialog2( mContext,
            "是否创建角色",
            "完成观看任务，即可创建角色",
            adCount
        )
        tipDialog2.setTipListener(object : TipDialog2.TipListener {
            // Closing the dialog shows an interstitial ad; VIP status is passed through to
            // AdShowManager.
            override fun close() {
                AdShowManager.showIntersAd(requireActivity(),
                    object : IntersAdStateDelegate(adsViewModel, AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value, false, 0, null, true) {},
                    App.isVIP())
            }

            override fun showNativeAdView(nativeAdView: FrameLayout?) {
                AdShowManager.showNativeAd(requireActivity(),
                    nativeAdView!!,
                    object : NativeAdStateDelegate(adsViewModel, AdTrigger.AI_TIP_DIALOG_BOTTOM.value) {},
                    App.isVIP())
            }

            // The host is cast to BaseActivity to pass its loading dialog to the reward-ad
            // delegate, along with a callback into the dialog.
            override fun lookAds(groupId: String) {
                // 广告观看事件
                AdShowManager.showRewardAd(requireActivity(),
                    object : RewardAdStateDelegate(adsViewModel,
                        AdTrigger.AI_SQUARE_ADD_HAREM_UNLOCK.value,
                        groupId,
                        false,
                        0,
                        (activity as BaseActivity<*, *>).loadingDialog,
                        { tipDialog2.lookAdsAdd() }
                    ) {},
                    false
                )
            }

            // The unlock result arrives at customRoleUnlockResult, which opens the role editor
            // when it is true.
            override fun completeLookAds(groupId: String) {
                getViewModel().customRoleUnlock(groupId)
            }
        })
        tipDialog2.show()
    }

    private companion object {
        /**
         * An expiry more than this many years ahead of now is shown as permanent membership.
         */
        const val PERMANENT_MEMBER_YEARS = 50L
        /**
         * Shared by both date parsers; inputs are cut to 19 characters to match its length.
         */
        const val DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss"
    }

}
