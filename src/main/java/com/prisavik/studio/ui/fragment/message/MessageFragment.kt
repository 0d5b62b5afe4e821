/*
 * Shows a paged list of message records with pull-to-refresh and load-more, and lets the user
 * watch reward ads to raise intimacy with an AI. Paging depends on three shared fields: pageNo,
 * isRequesting and hasMore. The refresh and load-more listeners, onResume and refreshList set them
 * before calling messageList. The observers in initObserver clear or roll them back once a result
 * or error arrives. A successful intimacy increase reloads page one and opens AginUnlockDialog,
 * whose reward ad can request another increase. initData must run before initClick, because
 * initClick uses the lateinit messageAdapter.
 */
package com.prisavik.studio.ui.fragment.message

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.prisavik.studio.App
import com.prisavik.studio.ad.AdIdGenerator
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.ad.adaction.IntersAdStateDelegate
import com.prisavik.studio.ad.adaction.NativeAdStateDelegate
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.base.BaseFragment
import com.prisavik.studio.common.utils.CustomerUtils
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.model.remote.message.MessageRecordData
import com.prisavik.studio.databinding.FragmentMessageBinding
import com.prisavik.studio.ui.activity.MainActivity
import com.prisavik.studio.ui.activity.chat.MainChatActivity
import com.prisavik.studio.ui.activity.role.FriendActivity
import com.prisavik.studio.ui.adapter.MessageAdapter
import com.prisavik.studio.ui.dialog.chat.AginUnlockDialog
import com.prisavik.studio.ui.fragment.IntimacyRankingFragment
import com.prisavik.studio.viewmodel.message.MessageViewModel
import com.cssky.adadapter.model.AdEcpmInfo

class MessageFragment : BaseFragment<FragmentMessageBinding, MessageViewModel>() {
    private val TAG = "MessageFragment"

    private lateinit var messageAdapter: MessageAdapter
    /**
     * Page numbers start at 1. Load-more increments pageNo before the request succeeds, and the
     * error observer decrements it again.
     */
    private var pageNo = 1
    private val pageSize = 10
    /**
     * Only one list request runs at a time. This flag is set before each messageList call and
     * cleared by the result or error observer, so pageNo still names the page the pending response
     * is for.
     */
    private var isRequesting = false
    private var hasMore = true
    /**
     * The AI id of the list row whose ad button was last tapped, or empty. Both reward-ad
     * callbacks read it, and it is not cleared afterwards.
     */
    var currentAiId = ""
    private val adsViewModel by lazy {
        App.adsViewModel
    }

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentMessageBinding {
        return FragmentMessageBinding.inflate(inflater, container, false)
    }

    override fun getViewModelClass(): Class<MessageViewModel> {
        return MessageViewModel::class.java
    }

    override fun initObserver() {
        super.initObserver()
        // Both the refresh and load-more animations are finished here whichever one started the
        // request, because only one can be pending.
        viewModel.messageListResult.observe(this) { data ->
            isRequesting = false
            binding.refreshLayout.finishRefresh()
            binding.refreshLayout.finishLoadMore()

            // 控制时刻未读小红点
            if (pageNo == 1) {
                binding.momentRedPoint.visibility = if (data.hasMomentUnread) View.VISIBLE else View.GONE
            }

            val newRecords = data.records
            if (pageNo == 1) {
                messageAdapter.setData(newRecords)
                messageAdapter.notifyDataSetChanged()
            } else {
                // The count is taken before addData so the inserted range starts at the old end.
                // With 10 items and 10 new records, positions 10 to 19 are inserted.
                val prevCount = messageAdapter.itemCount
                messageAdapter.addData(newRecords)
                if (newRecords.isNotEmpty()) {
                    messageAdapter.notifyItemRangeInserted(prevCount, newRecords.size)
                }
            }

            // When the server reports a total, more pages exist while fewer items are shown than
            // the total: total 25 with 25 shown gives false. Otherwise a full page of 10 means
            // more may follow, and 7 records ends paging.
            hasMore = if (data.total > 0) {
                messageAdapter.itemCount < data.total
            } else {
                newRecords.size >= pageSize
            }
            binding.classicsFooter.setNoMoreData(!hasMore)

            // The empty view appears only when the first page comes back empty. An empty later
            // page keeps the list visible.
            binding.emptyLayout.visibility = if (pageNo == 1 && newRecords.isEmpty()) View.VISIBLE else View.GONE
        }

        // Errors are ignored unless this fragment has a request pending. A failed load-more rolls
        // pageNo back so the next attempt asks for the same page again; page 1 is never
        // decremented.
        viewModel.errorState.observe(this) { _ ->
            if (isRequesting) {
                isRequesting = false
                if (pageNo > 1) {
                    pageNo--
                }
                binding.refreshLayout.finishRefresh()
                binding.refreshLayout.finishLoadMore()
            }
        }
        viewModel.submitUserFeedbackResult.observe(this) { result ->
            if (result) ToastUtil.showMessage("反馈成功")
        }
        // The list reloads so the new intimacy shows, and the dialog displays the amount that was
        // added.
        viewModel.aiIntimacyAddResult.observe(this) { vb ->
            refreshList()
            showAginUnlockDialog(vb.intimacyAdd.toString())
        }
    }

    override fun initData() {
        super.initData()
        setupImmersiveStatusBar()
        messageAdapter = MessageAdapter(requireActivity())
        val layoutManager = LinearLayoutManager(requireActivity())
        binding.apply {
            recyclerView.adapter = messageAdapter
            recyclerView.layoutManager = layoutManager
        }
    }

    private fun setupImmersiveStatusBar() {
        // The title bar is pushed below the status bar by padding its top with the inset height.
        // Padding changes only when the height differs, and the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { _, windowInsets ->
            val statusBarHeight = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            if (binding.titleBar.paddingTop != statusBarHeight) {
                binding.titleBar.setPadding(0, statusBarHeight, 0, 0)
            }
            windowInsets
        }
        // This asks the view system to dispatch insets again, so the listener runs even if insets
        // were already applied before it was set.
        ViewCompat.requestApplyInsets(rootView)
    }

    override fun initClick() {
        super.initClick()
        binding.apply {
            refreshLayout.setOnRefreshListener {
                // A refresh gesture during a pending request only stops the spinner. It does not
                // reset pageNo mid-request.
                if (isRequesting) {
                    binding.refreshLayout.finishRefresh()
                    return@setOnRefreshListener
                }
                pageNo = 1
                isRequesting = true
                viewModel.messageList(pageNo, pageSize)
            }
            refreshLayout.setOnLoadMoreListener {
                if (isRequesting) {
                    binding.refreshLayout.finishLoadMore()
                    return@setOnLoadMoreListener
                }
                // Once hasMore is false, load-more just shows the footer's no-more state and
                // issues no request.
                if (!hasMore) {
                    binding.classicsFooter.setNoMoreData(true)
                    binding.refreshLayout.finishLoadMore()
                    return@setOnLoadMoreListener
                }
                pageNo++
                isRequesting = true
                viewModel.messageList(pageNo, pageSize)
            }
        }

        messageAdapter.setOnItemClickListener(object : MessageAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int, dataBean: MessageRecordData?) {
                if (dataBean != null) {
                    // The chat screen receives the AI id as a string extra under "aiAdConfigId".
                    val aiId = dataBean.aiId
                    requireActivity().startActivity(
                        Intent(requireActivity(), MainChatActivity::class.java)
                            .putExtra("aiAdConfigId", aiId.toString())
                    )
                }
            }

            override fun lookAds(dataBean: MessageRecordData?) {
                // A null record leaves currentAiId empty, but the reward ad is still shown.
                currentAiId = dataBean?.aiId?.toString() ?: ""
                val adGroupId = AdIdGenerator.generateIdForAdGroupId()
                AdShowManager.showRewardAd(
                    activity = requireActivity(),
                    delegate = object : RewardAdStateDelegate(
                        adsViewModel,
                        AdTrigger.AI_CHAT_RECORD_INTIMACY_UP.value,
                        adGroupId,
                        false,
                        0,
                        (activity as BaseActivity<*, *>).loadingDialog,
                        {
                            viewModel.aiIntimacyAdd(currentAiId, "reward_video")
                        }
                    ) {
                        override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transactionId: String?) {
                            super.onAdClose(adEcpmInfo, transactionId)
                            isRewardArrived()
                        }
                    },
                    false
                )
            }

        })

        binding.moment.setOnClickListener {
            requireActivity().startActivity(Intent(requireActivity(), FriendActivity::class.java))
        }

        binding.customer.setOnClickListener {
            CustomerUtils.onLineCustomer(requireActivity())
        }

        // 去看看按钮切换到首页
        binding.btnFindChat.setOnClickListener {
            (activity as? MainActivity)?.switchToHomeFragment()
        }
    }

    /**
     * The list reloads from page one every time the fragment resumes, unless a request is already
     * pending.
     */
    override fun onResume() {
        super.onResume()
        refreshList()
    }

    /**
     * This does the same thing as the refresh gesture without the spinner. It returns silently
     * while a request is pending.
     */
    private fun refreshList() {
        if (isRequesting) return
        pageNo = 1
        isRequesting = true
        viewModel.messageList(pageNo, pageSize)
    }

    fun showAginUnlockDialog(num: String) {
        // This group id is created once per dialog and used only by the dialog's reward ad.
        val adGroupId = AdIdGenerator.generateIdForAdGroupId()
        AginUnlockDialog(requireActivity(), num).apply {
            setTipListener(object : AginUnlockDialog.TipListener {
                // Closing the dialog asks for an interstitial ad, passing the user's VIP status.
                override fun close() {
                    AdShowManager.showIntersAd(
                        activity = requireActivity(),
                        delegate = object : IntersAdStateDelegate(
                            adsViewModel,
                            AdTrigger.AI_DIALOG_CLOSE_SHOW_INTERS.value,
                            false,
                            0,
                            null,
                            true
                        ) {

                        },
                        isVip = App.isVIP()
                    )
                }

                override fun lookAds() {
                    AdShowManager.showRewardAd(
                        activity = requireActivity(),
                        delegate = object : RewardAdStateDelegate(
                            adsViewModel,
                            AdTrigger.AI_AGAIN_LOOK.value,
                            adGroupId,
                            false,
                            0,
                            (activity as BaseActivity<*, *>).loadingDialog,
                            {
                            }
                        ) {
                            override fun onAdClose(
                                adEcpmInfo: AdEcpmInfo?,
                                transactionId: String?
                            ) {
                                super.onAdClose(adEcpmInfo, transactionId)
                                // Intimacy is added only if the reward was earned. The AI id falls
                                // back from currentAiId to IntimacyRankingFragment.aiId, then to
                                // MainActivity.aiId. A blank result skips the request. Success
                                // triggers aiIntimacyAddResult, which opens this dialog again.
                                if (isRewardArrived()) {
                                    val tempAiId = currentAiId.ifBlank { IntimacyRankingFragment.aiId ?: MainActivity.aiId ?: "" }
                                    if (tempAiId.isNotBlank()) {
                                        // The label reaches the fragment's view model from inside
                                        // the anonymous delegate.
                                        this@MessageFragment.viewModel.aiIntimacyAdd(tempAiId, "reward_video")
                                    }
                                }
                            }
                        },
                        false
                    )
                }

                override fun showNativeAdView(nativeAdView: FrameLayout?) {
                    // The container is force-unwrapped, so a null view from the dialog throws
                    // here.
                    AdShowManager.showNativeAd(
                        activity = requireActivity(),
                        container = nativeAdView!!,
                        delegate = object : NativeAdStateDelegate(
                            adsViewModel,
                            AdTrigger.AI_INTIMACY_UP_DIALOG_NATIVE.value
                        ) {

                        }, isVip = App.isVIP()
                    )
                }

            })
            // The dialog is shown only after its listener is attached, so every callback is
            // handled.
            show()
        }
    }
}
