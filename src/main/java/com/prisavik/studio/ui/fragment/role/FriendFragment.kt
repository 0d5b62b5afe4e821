/*
 * Shows the invite panel for one character's moments feed. It reads the character id and name from
 * the arguments that newInstance packs, logs a behavior event with them, and switches the label,
 * button text and button background between an invited and a not-invited state. The host pushes
 * the state through updateInviteState and receives button taps through onInviteClickListener; the
 * fragment itself only forwards the tap. viewReady lets state arrive before the view exists or
 * after it is destroyed: the value is stored and drawn once initData runs.
 */
package com.prisavik.studio.ui.fragment.role

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import com.prisavik.studio.App
import com.prisavik.studio.R
import com.prisavik.studio.common.base.BaseFragment
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.databinding.FragmentFriendBinding
import com.prisavik.studio.viewmodel.ads.AdsViewModel
import com.prisavik.studio.viewmodel.home.HomeViewModel

class FriendFragment : BaseFragment<FragmentFriendBinding, HomeViewModel>() {

    private val TAG = "FriendFragment"

    // ✅ 懒加载，依赖 App.adsViewModel
    private val adsViewModel: AdsViewModel by lazy { App.adsViewModel }

    private var aiId: String = ""
    private var aiName: String = ""
    /**
     * Last value given to updateInviteState; it outlives the view, so the next initData redraws
     * the same state.
     */
    private var invited: Boolean = false
    /**
     * True from initData until onDestroyView; renderInviteState reads binding, so it is only
     * called while this is true.
     */
    private var viewReady = false

    /**
     * Assigned by the host; while null, taps on the button do nothing.
     */
    var onInviteClickListener: (() -> Unit)? = null

    companion object {
        private const val ARG_AI_ID = "aiId"
        private const val ARG_AI_NAME = "aiName"


        /**
         * Id and name travel in the arguments Bundle rather than constructor parameters, so a
         * recreated fragment can read them back in initData.
         */
        fun newInstance(aiId: String, aiName: String = ""): FriendFragment {
            return FriendFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_AI_ID, aiId)
                    putString(ARG_AI_NAME, aiName)
                }
            }
        }
    }

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?) =
        FragmentFriendBinding.inflate(inflater, container, false)

    override fun getViewModelClass(): Class<HomeViewModel> {
        return HomeViewModel::class.java
    }

    override fun initObserver() {
        super.initObserver()
    }

    override fun initData() {
        super.initData()

        // Missing arguments fall back to empty strings; with aiId "42" and aiName "Mia" the event
        // detail below reads "朋友圈展示42-Mia", and with no name it ends in a bare dash.
        aiId = arguments?.getString(ARG_AI_ID) ?: ""
        aiName = arguments?.getString(ARG_AI_NAME) ?: ""

        viewModel.behaviorAdd(
            BehaviorTrigger.AI_FRIEND_EVENT.value,
            "other",
            "other",
            "人物详情页",
            BehaviorTrigger.AI_FRIEND_EVENT.desc,
            BehaviorTrigger.AI_FRIEND_EVENT.desc,
            "朋友圈展示${aiId}-${aiName}",
            "启动页",
            "",
        )


        // Set before the first render so that any later updateInviteState also repaints
        // immediately.
        viewReady = true
        renderInviteState()
    }

    override fun initClick() {
        super.initClick()
        binding.btnInvite.setOnClickListener {
            onInviteClickListener?.invoke()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // From here on updateInviteState only records the value, because binding views are gone.
        viewReady = false
    }

    fun updateInviteState(invited: Boolean) {
        this.invited = invited
        if (viewReady) renderInviteState()
    }

    private fun renderInviteState() {
        // The invited branch and the not-invited branch each set all three properties, so
        // switching either way fully overwrites the previous look.
        if (invited) {
            binding.tvInviteState.text = "TA的动态会自动出现在你的朋友圈"
            binding.btnInvite.text = "前往我的朋友圈"
            binding.btnInvite.setBackgroundResource(R.drawable.bg_moments_invited_btn)
        } else {
            binding.tvInviteState.text = "邀请TA入驻后，可在朋友圈看见TA发布的动态"
            binding.btnInvite.text = "邀请TA入驻我的朋友圈"
            binding.btnInvite.setBackgroundResource(R.drawable.bg_moments_invite_btn)
        }
    }
}
