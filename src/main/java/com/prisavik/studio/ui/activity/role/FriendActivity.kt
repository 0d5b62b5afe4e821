/*
 * Shows a paged moments feed for one AI role and runs the actions on it: liking, commenting,
 * unlocking blurred images, and inviting a role into the feed through an ad- or coin-based unlock.
 * Click handlers and load calls only ask MessageViewModel for work. The LiveData observers
 * registered in initObserver apply each result to the adapter, the dialogs and this activity's
 * flags. The postIds list maps adapter positions to server post ids, so it must be rebuilt in the
 * same order as the adapter data. The invite path runs as a chain held by one InviteUnlockSession:
 * list roles, check invitation status, query unlock options, complete by ad or coins, then
 * inviteMoment.
 */
package com.prisavik.studio.ui.activity.role

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import com.prisavik.studio.App
import com.prisavik.studio.ad.AdIdGenerator
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.ad.adaction.NativeAdStateDelegate
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.common.utils.TimeUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.data.model.remote.message.MomentCommentItemData
import com.prisavik.studio.data.model.remote.message.MomentItemData
import com.prisavik.studio.data.model.remote.message.replyToDisplayName
import com.prisavik.studio.data.model.remote.role.MomentComment
import com.prisavik.studio.data.model.remote.role.Moments
import com.prisavik.studio.data.model.remote.unlock.V5UnlockOptionData
import com.prisavik.studio.data.model.remote.unlock.V5UnlockPoint
import com.prisavik.studio.data.model.remote.unlock.V5UnlockQueryData
import com.prisavik.studio.databinding.ActivityFriendBinding
import com.prisavik.studio.manage.PageEventTrack
import com.prisavik.studio.manage.TrackPage
import com.prisavik.studio.manage.V5UnlockManager
import com.prisavik.studio.ui.adapter.role.MomentsAdapter
import com.prisavik.studio.ui.dialog.CoinShortRechargeFlow
import com.prisavik.studio.ui.dialog.MomentCommentDialog
import com.prisavik.studio.ui.dialog.MomentInviteDialog
import com.prisavik.studio.ui.dialog.MomentInviteListDialog
import com.prisavik.studio.ui.dialog.TipDialog3
import com.prisavik.studio.viewmodel.ads.AdsViewModel
import com.prisavik.studio.viewmodel.message.MessageViewModel
import java.util.UUID

class FriendActivity :
    BaseActivity<ActivityFriendBinding, MessageViewModel>() {

    private val TAG = "FriendActivity"
    /**
     * Generated once, when the activity instance is constructed.
     */
    val sceneGroupId = AdIdGenerator.generateIdForAdGroupId()

    /**
     * Read from the launching intent and left empty when the extra is absent; onInviteClick parses
     * it with toLongOrNull, so an empty value becomes 0L and startInviteUnlock rejects it.
     */
    private var aiId: String = ""
    /**
     * Set by inviteMoment to the decimal form of the invited id and read only by the tracking call
     * in the inviteMomentResult observer.
     */
    private var inviteAiId: String = ""

    private var aiName: String = ""
    private var avatarUrl: String = ""

    /**
     * Created in setupMomentList during initData; every use goes through ?. so a result that
     * arrives before the adapter exists is dropped.
     */
    private var momentsAdapter: MomentsAdapter? = null

    /**
     * The page number is 1-based. It is reset to 1 on refresh, incremented before a load-more
     * request, and rolled back by the errorState observer when that request fails.
     */
    private var pageNum = 1
    private val PAGE_SIZE = 20
    private var hasMore = true
    /**
     * Server post ids in adapter order, so index i holds the id of the item at position i; like,
     * comment and unlock handlers turn an adapter position into a post id through this list.
     */
    private val postIds = mutableListOf<Long>()
    /**
     * Tells the feed observer whether the request in flight should append to the list or replace
     * it.
     */
    private var isLoadMore = false

    /**
     * A value of -1 means no image unlock is pending. Only one position/index pair is held, so a
     * second unlock started before the first result arrives overwrites the first.
     */
    private var pendingUnlockPosition = -1
    private var pendingUnlockImageIndex = -1

    private var inviteUnlockDialog: MomentInviteDialog? = null
    private var inviteListDialog: MomentInviteListDialog? = null
    private var commentDialog: MomentCommentDialog? = null

    /**
     * Blocks a second role-list request while one is in flight; failInviteRolesLoading clears it
     * on both success and error.
     */
    private var isLoadingInviteRoles = false
    /**
     * The role whose invitation status is being checked. It is non-null only between the request
     * and its matching result, and at most one check runs at a time.
     */
    private var pendingStatusCheckRole: AIDetailsData? = null
    private var userNickname: String = ""

    /**
     * True from the moment a feed request is sent until its result or an error arrives;
     * loadMomentData refuses to send another request while it is set.
     */
    private var isLoading = false

    /**
     * Guards inviteMoment so only one invite request is in flight; finishInviting clears it when
     * the result arrives.
     */
    private var isInviting = false

    /**
     * The role name shown in the success toast. It is set when the unlock starts and again in
     * inviteMoment, then cleared after the toast.
     */
    private var pendingInviteName = ""

    /**
     * At most one invite unlock runs at a time; startInviteUnlock returns early while a session is
     * held, and the code compares sessions by identity so callbacks from an older session are
     * ignored.
     */
    private var inviteUnlockSession: InviteUnlockSession? = null

    private var coinShortFlow: CoinShortRechargeFlow? = null

    /**
     * Post ids with a like request in flight; set semantics make a repeated tap on the same post a
     * no-op until its result arrives.
     */
    private val likingPostIds = mutableSetOf<Long>()

    private var adsNum = 0

    /**
     * Resolved lazily from the application object and passed to the ad delegates.
     */
    private val adsViewModel: AdsViewModel by lazy {
        App.adsViewModel
    }

    override fun getViewBinding(): ActivityFriendBinding = ActivityFriendBinding.inflate(layoutInflater)

    override fun getViewModelClass(): Class<MessageViewModel> = MessageViewModel::class.java

    override fun initObserver() {
        super.initObserver()

        // The nickname is kept so updateItemLike can add or remove the current user's name in a
        // post's like list.
        viewModel.userInfoResult.observe(this) { data ->
            LogUtil.d(TAG, "userInfoResult: ${data.nickname}")
            userNickname = data.nickname ?: ""
            binding.nickName.text = data.nickname ?: ""
            if (!data.avatarUrl.isNullOrEmpty()) {
                GlideUtil.loadCircleImage(this, data.avatarUrl, binding.headImg)
            }
            // Called even without a frame URL, passing whether the user has an exclusive frame.
            GlideUtil.loadAvatarFrame(this, data.avatarFrameUrl, data.hasExclusiveAvatarFrame == true, binding.headImgK)
        }

        viewModel.momentsFeedResult.observe(this) { pageData ->
            LogUtil.d(TAG, "momentsFeedResult: size=${pageData.records.size}, current=${pageData.current}, pages=${pageData.pages}, total=${pageData.total}")
            // The flag is cleared before the adapter is touched, so a refresh can start as soon as
            // this result is handled.
            isLoading = false
            binding.refreshLayout.finishRefresh()
            binding.refreshLayout.finishLoadMore()

            val momentsList = pageData.records.map { it.toMoments() }
            // On refresh, postIds is cleared in the same branch that replaces the adapter data, so
            // both lists start empty and are refilled in the same order below.
            if (isLoadMore) {
                momentsAdapter?.addData(momentsList)
            } else {
                postIds.clear()
                momentsAdapter?.setData(momentsList)
            }
            postIds.addAll(pageData.records.map { it.id })
            // Prefers the page count, then the total, then whether the page was full. For example,
            // pages=3 and current=2 gives true. With pages=0, total=45 and 40 ids held, it gives
            // true. With neither count, 20 records means there may be more and 12 means there are
            // none.
            hasMore = if (pageData.pages > 0) {
                pageData.current < pageData.pages
            } else if (pageData.total > 0) {
                postIds.size < pageData.total
            } else {
                pageData.records.size >= PAGE_SIZE
            }
            binding.classicsFooter.setNoMoreData(!hasMore)
            isLoadMore = false
            updateEmptyState()
        }

        viewModel.momentsUnlockImageResult.observe(this) { success ->
            LogUtil.d(TAG, "momentsUnlockImageResult: $success")
            // The image is marked only when a position was recorded; the sentinels are reset
            // afterwards whether or not the unlock succeeded.
            if (success && pendingUnlockPosition >= 0 && pendingUnlockImageIndex >= 0) {
                momentsAdapter?.markImageUnlocked(pendingUnlockPosition, pendingUnlockImageIndex)
            } else if (!success) {
                ToastUtil.showMessage("解锁失败，请稍后重试")
            }
            pendingUnlockPosition = -1
            pendingUnlockImageIndex = -1
        }

        viewModel.momentLikeResult.observe(this) { result ->
            likingPostIds.remove(result.postId)
            if (!result.success) {
                ToastUtil.showMessage(if (result.liked) "点赞失败，请稍后再试" else "取消点赞失败，请稍后再试")
                return@observe
            }
            // The position is found again from the post id rather than the one used when the
            // request was sent, so a refresh in between still updates the right row, and a post no
            // longer in the feed is skipped.
            val position = postIds.indexOf(result.postId)
            if (position >= 0) {
                momentsAdapter?.updateItemLike(position, result.liked, userNickname)
            }
        }

        // A successful comment reloads the feed from page 1 instead of patching one row, so newly
        // posted comments appear with their server ids.
        viewModel.momentCommentResult.observe(this) { success ->
            if (!success) {
                ToastUtil.showMessage("评论失败，请稍后再试")
                return@observe
            }
            PageEventTrack.track(
                TrackPage.MOMENTS,
                BehaviorTrigger.PAGE_EVENT_MOMENTS_COMMENT,
                "other"
            )
            ToastUtil.showMessage("评论成功")
            loadMomentData()
        }

        viewModel.singleUnlockedRolesResult.observe(this) { roles ->
            failInviteRolesLoading()
            showInviteListDialog(roles)
        }

        // The result pair holds the role id first and whether it is already in the moments feed
        // second. A result for a different id than the pending role is ignored, so late responses
        // cannot start an unlock for the wrong role.
        viewModel.momentInvitationStatusResult.observe(this) { statusResult ->
            val role = pendingStatusCheckRole ?: return@observe
            if (role.id != statusResult.first) {
                return@observe
            }
            pendingStatusCheckRole = null
            dismissLoadingDialog()
            if (statusResult.second) {
                ToastUtil.showMessage("该角色已在朋友圈")
            } else {
                inviteListDialog?.dismiss()
                // The list dialog is dismissed first, and only a role that is not yet in the feed
                // goes on to the unlock query.
                startInviteUnlock(role.id.toLong(), role.aiName ?: "", role.avatar)
            }
        }

        viewModel.inviteMomentResult.observe(this) { success ->
            finishInviting()
            // Tracking fires on both success and failure, before the result is checked.
            PageEventTrack.track(
                TrackPage.MOMENTS,
                BehaviorTrigger.PAGE_EVENT_MOMENTS_INVITE_AI,
                "other",
                extra = "role_id=$inviteAiId;target=invite_ai"
            )
            if (!success) {
                ToastUtil.showMessage("邀请失败，请稍后再试")
                return@observe
            }
            // The name is copied and then cleared so a later invite cannot reuse it.
            val name = pendingInviteName
            pendingInviteName = ""
            ToastUtil.showMessage("已邀请「$name」入驻朋友圈")
            loadMomentData()
        }

        viewModel.unlockQueryResult.observe(this) { result ->
            if (result.businessCode != V5UnlockPoint.AI_V5_MOMENTS_INVITE_AI.code) return@observe
            val session = inviteUnlockSession ?: return@observe
            dismissLoadingDialog()
            val query = result.data ?: run {
                finishInviteUnlock(session)
                ToastUtil.showMessage("解锁信息获取失败，请重试")
                return@observe
            }
            // The query is kept on the session because its operationId is needed later by
            // completeInviteUnlock and inviteMoment.
            session.query = query
            // An already-unlocked role skips the dialog entirely and goes straight to the invite
            // request.
            if (query.unlocked) {
                finishInviteUnlock(session)
                inviteMoment(
                    session.aiId,
                    session.aiName,
                    query.operationId.orEmpty()
                )
                return@observe
            }
            // Only the first AD option and the first COIN option are used; other method codes are
            // ignored, and a query offering neither ends the session.
            session.adOption = query.options.firstOrNull { it.methodCode == "AD" }
            session.coinOption = query.options.firstOrNull { it.methodCode == "COIN" }
            if (session.adOption == null && session.coinOption == null) {
                finishInviteUnlock(session)
                ToastUtil.showMessage("暂无可用的解锁方式，请稍后重试")
                return@observe
            }
            // A non-blank group id from the server is reused so ad progress is counted against it;
            // otherwise a fresh one is generated.
            session.groupId = query.groupId?.takeIf { it.isNotBlank() }
                ?: AdIdGenerator.generateIdForAdGroupId()
            showInviteUnlockDialog(session)
            // The values fall back in order. For example, an ad option count of 0 with a query
            // requiredAdCount of 3 gives 3, and both missing gives 1. A missing or non-positive
            // coin cost shows 50. Each button is shown only when its option exists.
            session.dialog?.setUnlockInfo(
                session.adOption?.adRequiredCount?.takeIf { it > 0 }
                    ?: query.requiredAdCount?.takeIf { it > 0 }
                    ?: 1,
                session.coinOption?.coinCost?.toInt()?.takeIf { it > 0 } ?: DEFAULT_COIN_COST,
                session.adOption != null,
                session.coinOption != null
            )
        }

        viewModel.unlockCompleteResult.observe(this) { result ->
            if (result.businessCode != V5UnlockPoint.AI_V5_MOMENTS_INVITE_AI.code) return@observe
            val session = inviteUnlockSession ?: return@observe
            dismissLoadingDialog()
            // The completing flag is cleared on every result, so the user can press a button again
            // after a failure or partial progress.
            session.isCompleting = false
            val complete = result.data
            // Only an explicit unlocked result ends the session and sends the invite, carrying the
            // session group id along with the query operationId.
            if (complete?.unlocked == true) {
                finishInviteUnlock(session)
                inviteMoment(
                    session.aiId,
                    session.aiName,
                    session.query?.operationId.orEmpty(),
                    session.groupId
                )
                return@observe
            }
            // A null payload keeps the session and dialog open, so the user can retry from the
            // same dialog.
            if (complete == null) {
                ToastUtil.showMessage("解锁失败，请稍后重试")
                return@observe
            }
            // A FAILED status or any error code stops here. Codes that mention coins, balance or
            // wallet open the recharge flow instead of a toast.
            if (complete.status == "FAILED" || !complete.errorCode.isNullOrBlank()) {
                if (isCoinShortReason(complete.errorCode)) {
                    showInviteCoinShort(session)
                } else {
                    ToastUtil.showMessage(inviteUnlockErrorText(complete.errorCode))
                }
                return@observe
            }
            // Partial ad progress updates the dialog. For example, completed=1 and required=3 with
            // no remainingAdCount gives 2 ads left. When remaining is 0 but the result is not
            // unlocked, the user is asked to retry.
            val completed = complete.completedAdCount ?: 0
            val required = complete.requiredAdCount ?: 0
            session.dialog?.setAdProgress(completed, required)
            val remaining = complete.remainingAdCount ?: (required - completed).coerceAtLeast(0)
            if (remaining > 0) {
                ToastUtil.showMessage("本次已记录，还需观看 $remaining 次广告才能解锁")
            } else {
                ToastUtil.showMessage("解锁未完成，请重试")
            }
        }

        viewModel.apiException.observe(this) {
            // API exceptions only release the role-list loading guard. Feed and invite flags are
            // left as they are.
            failInviteRolesLoading()
        }

        viewModel.errorState.observe(this) {
            failInviteRolesLoading()
            // Only a feed load in flight is rolled back. If page 3 fails during load-more, pageNum
            // returns to 2, so the next pull asks for page 3 again.
            if (!isLoading) return@observe
            if (isLoadMore && pageNum > 1) pageNum--
            isLoading = false
            isLoadMore = false
            binding.refreshLayout.finishRefresh()
            binding.refreshLayout.finishLoadMore()
        }
    }

    private fun updateEmptyState() {
        // The empty view depends on what the adapter holds, so it also covers a missing adapter,
        // which counts as zero items.
        val isEmpty = (momentsAdapter?.itemCount ?: 0) == 0
        binding.emptyLl.visibility = if (isEmpty) View.VISIBLE else View.GONE
    }

    override fun initData() {
        super.initData()

        setupWindowInsetsForTopBar()

        // The extras are read before setupMomentList because the adapter receives aiName and
        // avatarUrl when it is built.
        aiId = intent.getStringExtra(EXTRA_AI_ID) ?: ""
        aiName = intent.getStringExtra(EXTRA_AI_NAME) ?: ""
        avatarUrl = intent.getStringExtra(EXTRA_AVATAR_URL) ?: ""

        setupMomentList()

        viewModel.findUserInfo()
        loadMomentData()
    }

    override fun initClick() {
        super.initClick()


        binding.back.setOnClickListener {
            finish()
        }

        binding.refreshLayout.setOnRefreshListener {
            loadMomentData()
        }

        binding.refreshLayout.setOnLoadMoreListener {
            // When a request is already running or no pages remain, the footer is closed at once
            // so the load-more spinner does not hang.
            if (isLoading || !hasMore) {
                binding.refreshLayout.finishLoadMore()
                binding.classicsFooter.setNoMoreData(!hasMore)
                return@setOnLoadMoreListener
            }
            // pageNum is advanced here, before loadMomentData, which keeps it for load-more
            // requests and resets it only on refresh.
            pageNum++
            loadMomentData(loadMore = true)
        }


        binding.postMoments.setOnClickListener {
            // The launcher is used so that a successful post comes back to postUpdateLauncher and
            // reloads the feed.
            val intent = Intent(this, PostUpdateActivity::class.java)
                .putExtra(EXTRA_AI_ID, aiId)
            postUpdateLauncher.launch(intent)
        }

        val onInviteClick = View.OnClickListener { loadInviteRoles() }
        binding.invitation.setOnClickListener(onInviteClick)
        binding.emptyBtn.setOnClickListener(onInviteClick)
        binding.emptyImg.setOnClickListener(onInviteClick)
        // Returning true consumes every touch on the empty-state scroll view, so it never scrolls.
        binding.emptyScroll.setOnTouchListener { _, _ -> true }
    }

    private fun loadMomentData(loadMore: Boolean = false) {
        // A request made while another is in flight is dropped rather than queued; only the
        // refresh and load-more indicators are closed.
        if (isLoading) {
            binding.refreshLayout.finishRefresh()
            binding.refreshLayout.finishLoadMore()
            return
        }
        isLoading = true
        isLoadMore = loadMore
        if (!loadMore) {
            // Any non-append load starts over from page 1, so pull-to-refresh and reloads after
            // posting or commenting always rebuild the whole list.
            pageNum = 1
        }
        viewModel.momentsFeed(pageNum, PAGE_SIZE)
    }

    fun loadInviteRoles() {
        // The loading dialog stays up until the role list or an error arrives.
        if (isLoadingInviteRoles) return
        isLoadingInviteRoles = true
        showLoadingDialog()
        viewModel.singleUnlockedRoles()
    }

    private fun failInviteRolesLoading() {
        // Safe to call repeatedly: it only dismisses the loading dialog if this flow showed it.
        if (!isLoadingInviteRoles) return
        isLoadingInviteRoles = false
        dismissLoadingDialog()
    }

    private fun showInviteListDialog(roles: List<AIDetailsData>) {
        val dialog = MomentInviteListDialog(this)
        inviteListDialog = dialog
        dialog.setData(roles)
        dialog.setTipListener(object : MomentInviteListDialog.TipListener {
            override fun close() {
                // The identity check stops a closing older dialog from clearing the reference to a
                // newer one.
                if (inviteListDialog === dialog) {
                    inviteListDialog = null
                }
                pendingStatusCheckRole = null
            }

            override fun clickBtn() {
                val role = dialog.selectedRole
                if (role == null) {
                    ToastUtil.showMessage("请先选择要邀请的AI角色")
                    return
                }
                // While a status check is pending, further confirm taps are ignored.
                if (pendingStatusCheckRole != null) return
                pendingStatusCheckRole = role
                showLoadingDialog()
                viewModel.momentInvitationStatus(role.id)
            }
        })
        dialog.show()
    }

    private fun showFirstMomentInviteGuide() {
        // The guide comes from the activity-result callback, so it checks that the activity is
        // still alive before showing a dialog.
        if (isFinishing || isDestroyed) return
        val tipDialog = TipDialog3(
            this,
            FIRST_MOMENT_INVITE_CONTENT,
            "去邀请AI好友",
            FIRST_MOMENT_INVITE_TITLE,
            "暂不邀请"
        )
        tipDialog.setTipListener(object : TipDialog3.TipListener {
            override fun showNativeAdView(adView: FrameLayout?) {
            }

            override fun confirm() {
                tipDialog.setTipListener(null)
                tipDialog.dismiss()
                // Confirming the guide starts the same role-list flow as the invite button.
                loadInviteRoles()
            }
        })
        tipDialog.show()
    }

    private fun startInviteUnlock(aiId: Long, aiName: String, avatar: String?) {
        // A missing or non-positive id, such as the 0L fallback from onInviteClick, is rejected
        // before any session is created.
        if (aiId <= 0L) {
            ToastUtil.showMessage("角色信息异常，请稍后再试")
            return
        }
        // An active session blocks a second unlock, so repeated taps while the query runs are
        // ignored.
        if (inviteUnlockSession != null) return
        inviteUnlockSession = InviteUnlockSession(aiId, aiName, avatar)
        pendingInviteName = aiName
        showLoadingDialog()
        // The role id is sent both as an Int and as its decimal string; the reply arrives in the
        // unlockQueryResult observer.
        viewModel.unlockQuery(
            requestId = UUID.randomUUID().toString(),
            businessCode = V5UnlockPoint.AI_V5_MOMENTS_INVITE_AI.code,
            businessAiId = aiId.toInt(),
            businessResourceId = aiId.toString()
        )
    }

    private fun showInviteUnlockDialog(session: InviteUnlockSession) {
        // The same fallbacks as in setUnlockInfo: 50 coins when the cost is missing or not
        // positive, and one ad when the count is missing or not positive.
        val coinCost = session.coinOption?.coinCost?.toInt()?.takeIf { it > 0 } ?: DEFAULT_COIN_COST
        val adRequired = session.adOption?.adRequiredCount?.takeIf { it > 0 } ?: 1
        val dialog = MomentInviteDialog(
            this,
            MOMENT_INVITE_TITLE,
            MOMENT_INVITE_CONTENT,
            adRequired,
            coinCost,
            avatarUrl = session.avatar
        )
        // Both buttons start hidden; the query observer calls setUnlockInfo right after show to
        // reveal only the methods the server offered.
        dialog.setShowLookAds(false)
        dialog.setShowPayCoin(false)
        session.dialog = dialog
        inviteUnlockDialog = dialog
        dialog.setTipListener(object : MomentInviteDialog.TipListener {
            override fun close() {
                inviteUnlockDialog = null
                // Closing the dialog ends the session only if it is still the current one, and it
                // also closes any open recharge flow.
                if (inviteUnlockSession === session) {
                    inviteUnlockSession = null
                }
                coinShortFlow?.dismiss()
                coinShortFlow = null
            }

            override fun completeLookAds(groupId: String) {
            }

            override fun showNativeAdView(adView: FrameLayout?) {
                val nativeAdView = adView ?: return
                AdShowManager.showNativeAd(
                    this@FriendActivity,
                    nativeAdView,
                    object : NativeAdStateDelegate(
                        adsViewModel,
                        AdTrigger.AI_TIP_DIALOG_BOTTOM.value
                    ) {},
                    App.isVIP
                )
            }

            override fun lookAds(groupId: String) {
                // With no ad option, the session either invites directly, when marked for that, or
                // tells the user the method is unavailable.
                val option = session.adOption
                if (option == null) {
                    if (session.directInvite) {
                        confirmInviteDirectly(session)
                    } else {
                        ToastUtil.showMessage("当前解锁方式暂不可用")
                    }
                    return
                }
                // Taps are ignored while a complete request is in flight. A disabled option shows
                // a message based on its reason code and no ad is played.
                if (session.isCompleting) return
                if (!option.enabled) {
                    ToastUtil.showMessage(inviteUnlockDisabledText(option.disabledReasonCode))
                    return
                }
                // The reward ad runs under the session group id. Only a reward callback that
                // reports completion sends the unlock completion with the ad option.
                AdShowManager.showRewardAd(
                    this@FriendActivity,
                    object : RewardAdStateDelegate(
                        adsViewModel,
                        AdTrigger.AI_FRIEND_MOMENTS_UNLOCK.value,
                        session.groupId,
                        false,
                        0,
                        loadingDialog = loadingDialog,
                        rewardCallback = { complete ->
                            if (complete) {
                                completeInviteUnlock(session, option)
                            }
                        }
                    ) {},
                    false
                )
            }

            override fun payCoin() {
                val option = session.coinOption
                if (option == null) {
                    if (session.directInvite) {
                        confirmInviteDirectly(session)
                    } else {
                        ToastUtil.showMessage("当前解锁方式暂不可用")
                    }
                    return
                }
                if (session.isCompleting) return
                if (!option.enabled) {
                    // A disabled coin option whose reason points at coins, balance or wallet opens
                    // the recharge flow; any other reason only shows a toast.
                    if (isCoinShortReason(option.disabledReasonCode)) {
                        showInviteCoinShort(session)
                    } else {
                        ToastUtil.showMessage(inviteUnlockDisabledText(option.disabledReasonCode))
                    }
                    return
                }
                // An enabled coin option completes the unlock at once, with no ad step.
                completeInviteUnlock(session, option)
            }
        })
        dialog.show()
    }

    private fun completeInviteUnlock(
        session: InviteUnlockSession,
        option: V5UnlockOptionData
    ) {
        // Completion needs the operationId from the earlier query; without it the user is asked to
        // retry and no request is sent.
        val operationId = session.query?.operationId
        if (operationId.isNullOrBlank()) {
            ToastUtil.showMessage("解锁信息已失效，请稍后重试")
            return
        }
        if (session.isCompleting) return
        // The flag is set before the request and cleared in the unlockCompleteResult observer,
        // which allows only one completion per session at a time.
        session.isCompleting = true
        showLoadingDialog()
        viewModel.unlockComplete(
            requestId = UUID.randomUUID().toString(),
            operationId = operationId,
            businessCode = V5UnlockPoint.AI_V5_MOMENTS_INVITE_AI.code,
            businessAiId = session.aiId.toInt(),
            businessResourceId = session.aiId.toString(),
            adBusinessCode = option.methodCode.orEmpty(),
            optionCode = option.optionCode.orEmpty(),
            rechargeOperationId = if (option.methodCode == "AD") {
                session.groupId
            } else {
                null
            }
        )
    }

    private fun finishInviteUnlock(session: InviteUnlockSession) {
        // The session is cleared only if it is still current. The dialog reference is cleared from
        // both the session and the activity even when no dialog was shown, so calling this twice
        // does no harm.
        if (inviteUnlockSession === session) {
            inviteUnlockSession = null
        }
        coinShortFlow?.dismiss()
        coinShortFlow = null
        val dialog = session.dialog
        session.dialog = null
        inviteUnlockDialog = null
        dialog ?: return
        dialog.setTipListener(null)
        dialog.dismiss()
    }

    private fun inviteUnlockDisabledText(reasonCode: String?): String {
        LogUtil.d(TAG, "invite unlock option disabled: $reasonCode")
        // Any reason containing COIN, BALANCE or WALLET in any case gets the recharge message. For
        // example, an insufficient_balance code matches, while null or blank gets the generic
        // text.
        return if (!reasonCode.isNullOrBlank() && (
            reasonCode.contains("COIN", ignoreCase = true) ||
            reasonCode.contains("BALANCE", ignoreCase = true) ||
            reasonCode.contains("WALLET", ignoreCase = true))
        ) {
            "心动币不足，请先充值"
        } else {
            "当前无法使用该方式解锁"
        }
    }

    private fun inviteUnlockErrorText(errorCode: String?): String {
        LogUtil.d(TAG, "invite unlock complete failed: $errorCode")
        // Only this exact code maps to the recharge message; every other code, including null,
        // gets the generic failure text.
        return if (errorCode == "WALLET_CHARGE_FAILED") {
            "心动币不足，请先充值"
        } else {
            "解锁失败，请稍后重试"
        }
    }

    private fun isCoinShortReason(reasonCode: String?): Boolean {
        // Uses the same substring test as inviteUnlockDisabledText. Null or blank is false, and
        // any code containing coin, balance or wallet in any case is true.
        return !reasonCode.isNullOrBlank() && (
            reasonCode.contains("COIN", ignoreCase = true) ||
            reasonCode.contains("BALANCE", ignoreCase = true) ||
            reasonCode.contains("WALLET", ignoreCase = true))
    }

    private fun showInviteCoinShort(session: InviteUnlockSession) {
        // While a recharge flow is showing, a second one is not opened. The coin cost shown is 0
        // when the session has no coin option.
        if (coinShortFlow?.isShowing == true) return
        val flow = CoinShortRechargeFlow(this) { restartInviteUnlockAfterRecharge(session) }
        coinShortFlow = flow
        flow.show(session.coinOption?.coinCost ?: 0L)
    }

    private fun restartInviteUnlockAfterRecharge(session: InviteUnlockSession) {
        // Runs only if the recharge belongs to the current session. coinShortFlow is cleared first
        // so finishInviteUnlock does not dismiss the flow that is calling back. A fresh query then
        // fetches options that reflect the new balance.
        if (inviteUnlockSession !== session) return
        coinShortFlow = null
        finishInviteUnlock(session)
        startInviteUnlock(session.aiId, session.aiName, session.avatar)
    }

    private fun confirmInviteDirectly(session: InviteUnlockSession) {
        // The flag is cleared before acting, so a second tap cannot invite twice. The session and
        // dialog are closed before the invite request is sent.
        if (isInviting || !session.directInvite) return
        session.directInvite = false
        finishInviteUnlock(session)
        inviteMoment(session.aiId, session.aiName, session.query?.operationId.orEmpty())
    }

    private fun inviteMoment(
        aiId: Long,
        aiName: String,
        operationId: String,
        unlockGroupId: String? = null
    ) {
        // Duplicate calls are ignored while an invite is in flight. The operationId may be empty
        // when the query had none.
        if (isInviting) return
        if (aiId <= 0L) {
            ToastUtil.showMessage("角色信息异常，请稍后再试")
            return
        }
        isInviting = true
        pendingInviteName = aiName
        showLoadingDialog()
        inviteAiId = aiId.toString()
        viewModel.inviteMoment(
            aiId = aiId,
            operationId = operationId,
            businessResourceId = aiId.toString(),
            unlockGroupId = unlockGroupId
        )
    }

    private fun finishInviting() {
        if (!isInviting) return
        isInviting = false
        dismissLoadingDialog()
    }

    /**
     * Registered as a property initializer so it exists before the activity starts, which
     * ActivityResult registration requires.
     */
    private val postUpdateLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        // Only an OK result reloads the feed; a first post also shows the invite guide.
        loadMomentData()
        if (result.data?.getBooleanExtra(
                "isFirstMoment",
                false
            ) == true
        ) {
            showFirstMomentInviteGuide()
        }
    }

    private fun setupMomentList() {
        momentsAdapter = MomentsAdapter(this).apply {
            setAiName(this@FriendActivity.aiName)
            setAvatarUrl(this@FriendActivity.avatarUrl)
            setOnMomentClickListener(object : MomentsAdapter.OnMomentClickListener {
                override fun onAvatarClick(
                    view: View?,
                    position: Int,
                    data: Moments?
                ) {
                    // Delegates to the listener's default avatar behavior.
                    super.onAvatarClick(view, position, data)
                }

                override fun onItemClick(
                    view: View?,
                    position: Int,
                    data: Moments
                ) {
                }

                override fun onLikeAreaClick(
                    view: View?,
                    position: Int,
                    data: Moments
                ) {
                }

                override fun onUnlockClick(
                    view: View?,
                    position: Int,
                    data: Moments
                ) {
                    // The whole-post unlock button targets image index 0.
                    showUnlockDialog(position, 0)
                }

                override fun onImageUnlockClick(
                    view: View?,
                    position: Int,
                    data: Moments,
                    imageIndex: Int
                ) {
                    showUnlockDialog(position, imageIndex)
                }

                override fun onImageClick(view: View?, position: Int, url: String) {
                    startActivity(
                        Intent(
                            this@FriendActivity,
                            ImageActivity::class.java
                        ).apply {
                            putExtra("url", url)
                        })
                }

                override fun onInviteClick(
                    view: View?,
                    position: Int,
                    data: Moments
                ) {
                    // The post's own role is preferred, then the page's role. If neither yields an
                    // id, 0L is passed and startInviteUnlock rejects it.
                    startInviteUnlock(
                        data.aiId ?: this@FriendActivity.aiId.toLongOrNull() ?: 0L,
                        data.aiName ?: this@FriendActivity.aiName,
                        data.avatar ?: this@FriendActivity.avatarUrl
                    )
                }

                override fun onEditClick(
                    view: View?,
                    position: Int,
                    data: Moments
                ) {
                    ToastUtil.showMessage("编辑动态")
                }

                override fun onCommentBtnClick(
                    view: View?,
                    position: Int,
                    data: Moments
                ) {
                    // Commenting and liking are allowed only on posts whose role has been invited.
                    if (data.invited) {
                        showCommentDialog(position)
                    } else {
                        ToastUtil.showMessage("请先邀请到朋友圈")
                    }
                }

                override fun onLikeClick(view: View?, position: Int, data: Moments) {
                    if (data.invited) {
                        toggleMomentLike(position, data)
                    } else {
                        ToastUtil.showMessage("请先邀请到朋友圈")
                    }
                }

                override fun onCommentClick(
                    view: View?,
                    position: Int,
                    data: Moments,
                    comment: MomentComment
                ) {
                    // A non-positive comment id becomes null, so the reply is sent as a top-level
                    // comment but still shows the reply-to name in the dialog.
                    showCommentDialog(position, replyToId = comment.id.takeIf { it > 0 }, replyToName = comment.nickname)
                }

                override fun onMoreCommentClick(
                    view: View?,
                    position: Int,
                    data: Moments
                ) {
                    momentsAdapter?.expandComments(position)
                }
            })
        }
        binding.recyclerView.apply {
            layoutManager = LinearLayoutManager(this@FriendActivity)
            adapter = momentsAdapter
            // With no item animator, in-place updates such as like toggles and image unlocks
            // rebind without a change animation.
            itemAnimator = null
        }
    }

    private fun toggleMomentLike(position: Int, moments: Moments) {
        // The post id comes from the position. A missing or non-positive id, or a request already
        // in flight for that post, stops the toggle.
        val postId = postIds.getOrNull(position) ?: return
        if (postId <= 0L) return
        if (!likingPostIds.add(postId)) return
        // The request asks for the opposite of the row's current liked state; the row changes only
        // when the result observer confirms it.
        viewModel.setMomentLike(postId, !moments.liked)
    }

    private fun showCommentDialog(position: Int, replyToId: Long? = null, replyToName: String? = null) {
        // Only one comment dialog is open at a time; close clears the reference. The post id is
        // captured when the dialog opens, not when the comment is sent.
        if (commentDialog != null) return
        val postId = postIds.getOrNull(position) ?: return
        if (postId <= 0L) return

        val dialog = MomentCommentDialog(this)
        commentDialog = dialog
        dialog.setTipListener(object : MomentCommentDialog.TipListener {
            override fun send(content: String) {
                dialog.dismiss()
                submitComment(postId, content, replyToId)
            }

            override fun close() {
                commentDialog = null
            }
        })
        dialog.show()
        // The reply target is set after show, and a null name is passed through unchanged.
        dialog.setReplyTo(replyToName)
    }

    private fun submitComment(postId: Long, content: String, replyToId: Long? = null) {
        val point = V5UnlockPoint.AI_V5_MOMENTS_COMMENT
        val businessResourceId = postId.toString()
        // Commenting is gated by the unlock manager. The callback runs after the unlock and reads
        // lastOperationId at that moment to attach it to the comment request.
        V5UnlockManager.unlock(
            activity = this,
            point = point,
            resourceId = businessResourceId,
            adTrigger = AdTrigger.AI_FRIEND_MOMENTS_UNLOCK.value
        ) {
            viewModel.commentMoment(
                postId,
                content,
                operationId = V5UnlockManager.lastOperationId,
                businessResourceId = businessResourceId,
                parentId = replyToId
            )
        }
    }

    private fun showUnlockDialog(position: Int, imageIndex: Int) {
        // An unknown or non-positive post id at this position stops the unlock before the unlock
        // manager is called.
        val postId = postIds.getOrNull(position) ?: return
        if (postId <= 0L) return
        V5UnlockManager.unlock(
            activity = this,
            point = V5UnlockPoint.MOMENTS_BLUR_IMAGE,
            resourceId = postId.toString(),
            adTrigger = AdTrigger.AI_FRIEND_MOMENTS_UNLOCK.value
        ) {
            // After the unlock succeeds, a behavior event is logged with the page role's id and
            // name, and then the image unlock request is sent.
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_FRIEND_EVENT.value,
                "other",
                "userClick",
                "朋友圈",
                BehaviorTrigger.AI_FRIEND_EVENT.desc,
                BehaviorTrigger.AI_FRIEND_EVENT.desc,
                "朋友圈解锁成功-${aiId}-${aiName}",
                "朋友圈页面",
                ""
            )
            unlockMomentImage(
                position,
                imageIndex,
                postId,
                postId.toString(),
                operationId = V5UnlockManager.lastOperationId
            )
        }
    }

    private fun unlockMomentImage(
        position: Int,
        imageIndex: Int,
        postId: Long,
        resourceId: String,
        operationId: String?,
    ) {
        // The position and index are recorded for the momentsUnlockImageResult observer, which
        // marks the image or resets them.
        pendingUnlockPosition = position
        pendingUnlockImageIndex = imageIndex
        viewModel.momentsUnlockImage(postId, operationId, resourceId)
    }

    private fun MomentItemData.toMoments(): Moments {
        return Moments(
            id = id.toInt(),
            aiId = aiId,
            aiName = authorName ?: aiName,
            avatar = authorAvatar ?: avatar,
            content = content,
            imageUrls = imageUrl,
            publishTime = formatPublishTime(publishTime),
            replied = true,
            lock = if (imageUrl.isNullOrBlank()) null else if (imageLocked) "1" else "0",
            invited = invited,
            contentBlurred = contentBlurred,
            liked = liked,
            likeCount = likeCount,
            likeNicknames = likeNames,
            comments = comments.toMomentComments()
        )
    }

    private fun List<MomentCommentItemData>.toMomentComments(): List<MomentComment> {
        // A name map over the whole list lets a reply name its parent when the server gives no
        // display name. For example, comment 7 with parentId 3, where comment 3's nickname is "A",
        // gets "A". A parent that is missing or has a blank name gives null.
        val commentNameById = associate { it.id to (it.nickname ?: "") }
        return map { comment ->
            MomentComment(
                id = comment.id,
                parentId = comment.parentId,
                replyToName = comment.replyToDisplayName()
                    ?: comment.parentId?.let(commentNameById::get)?.takeIf { it.isNotBlank() },
                nickname = comment.nickname,
                avatarUrl = comment.avatarUrl,
                content = comment.content,
                publishTime = comment.publishTime
            )
        }
    }

    private fun formatPublishTime(raw: String?): String {
        // Null or blank gives an empty string; if the formatter throws, the raw server string is
        // shown instead.
        if (raw.isNullOrBlank()) return ""
        return runCatching { TimeUtil.formatToFullDateTime(raw) }.getOrElse { raw }
    }

    /**
     * Holds the state of one invite unlock from query to completion: the query reply, the chosen
     * options, the group id for ad progress, the dialog, and guard flags. Callbacks compare
     * sessions by identity against inviteUnlockSession to ignore stale ones.
     */
    private class InviteUnlockSession(
        val aiId: Long,
        val aiName: String,
        val avatar: String?
    ) {
        var query: V5UnlockQueryData? = null
        var adOption: V5UnlockOptionData? = null
        var coinOption: V5UnlockOptionData? = null
        /**
         * Empty until the query observer sets it from the server or a newly generated id.
         */
        var groupId: String = ""
        var dialog: MomentInviteDialog? = null
        var isCompleting = false
        /**
         * When true, a missing ad or coin option sends the invite without an unlock step; it
         * starts false.
         */
        var directInvite = false
    }

    companion object {
        /**
         * These keys are used both to read this activity's intent and to pass the role id to
         * PostUpdateActivity.
         */
        const val EXTRA_AI_ID = "aiId"
        const val EXTRA_AI_NAME = "aiName"
        const val EXTRA_AVATAR_URL = "avatarUrl"
        private const val DEFAULT_COIN_COST = 50
        private const val FIRST_MOMENT_INVITE_TITLE = "邀请AI好友，解锁朋友圈新动态"
        private const val FIRST_MOMENT_INVITE_CONTENT =
            "现在你的朋友圈里只有自己的动态~邀请AI人物进来，解锁聊天互动，就能随时看到好友们分享的最新动态啦。"
        /**
         * The invite dialog title and body come from the invite unlock point, so they follow the
         * same definition as its business code.
         */
        private val MOMENT_INVITE_TITLE = V5UnlockPoint.AI_V5_MOMENTS_INVITE_AI.title
        private val MOMENT_INVITE_CONTENT = V5UnlockPoint.AI_V5_MOMENTS_INVITE_AI.desc
    }
}
