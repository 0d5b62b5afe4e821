/*
 * Shows a create screen with a button that opens CreateRoleActivity and a horizontal list of the
 * user's own roles. Tapping a role opens MainChatActivity. initData pads the title bar for the
 * status bar, builds the list and requests the roles. The observer fills the adapter and hides the
 * title and list when there is nothing to show. Each time the fragment becomes visible, a role id
 * reported as deleted by RoleCenterActivity is removed from the shown list at once, and then the
 * roles are requested again.
 */
package com.prisavik.studio.ui.fragment.role

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.App
import com.prisavik.studio.common.base.BaseFragment
import com.prisavik.studio.data.model.remote.user.MyRoleListData
import com.prisavik.studio.databinding.FragmentCreateBinding
import com.prisavik.studio.ui.activity.chat.MainChatActivity
import com.prisavik.studio.ui.activity.role.RoleCenterActivity
import com.prisavik.studio.ui.activity.square.CreateRoleActivity
import com.prisavik.studio.ui.adapter.mine.MineAdapter
import com.prisavik.studio.viewmodel.ads.AdsViewModel
import com.prisavik.studio.viewmodel.square.CreateViewModel

/**
 * 创作
 */
class CreateFragment : BaseFragment<FragmentCreateBinding, CreateViewModel>() {

    private var mineAdapter: MineAdapter? = null
    private val adsViewModel: AdsViewModel by lazy { App.adsViewModel }

    override fun getViewBinding(
        inflater: LayoutInflater,
        parent: ViewGroup?
    ): FragmentCreateBinding {
        return FragmentCreateBinding.inflate(inflater, parent, false)
    }

    override fun getViewModelClass(): Class<CreateViewModel> {
        return CreateViewModel::class.java
    }

    override fun initObserver() {
        super.initObserver()
        // A null or empty list hides both the title and the list, and a null list is replaced by
        // an empty ArrayList before it reaches the adapter.
        viewModel.getMyRoleListResult().observe(this) { list ->
            val showList = !list.isNullOrEmpty()
            binding.tvRoleListTitle.isVisible = showList
            binding.recyclerView.isVisible = showList
            mineAdapter?.setData(list ?: ArrayList())
            mineAdapter?.notifyDataSetChanged()
        }
    }

    override fun initData() {
        super.initData()
        setupImmersiveStatusBar()
        initRoleList()
        viewModel.getMyRoleList()
    }

    private fun initRoleList() {
        mineAdapter = MineAdapter(mContext)
        binding.recyclerView.layoutManager = LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false)
        binding.recyclerView.adapter = mineAdapter
    }

    private fun setupImmersiveStatusBar() {
        // Sets the title bar's top padding to the status bar inset, so a 24 px inset gives a
        // paddingTop of 24. The check avoids setting the same padding again on repeated inset
        // passes. The insets are returned unconsumed so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { _, insets ->
            val statusBarTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            if (binding.titleBar.paddingTop != statusBarTop) {
                binding.titleBar.setPadding(0, statusBarTop, 0, 0)
            }
            insets
        }
        // Asks for a new inset dispatch so the listener runs even if insets were already delivered
        // before it was set.
        ViewCompat.requestApplyInsets(rootView)
    }

    override fun initClick() {
        super.initClick()
        binding.createBtn.setOnClickListener {
            val context = requireContext()
            context.startActivity(Intent(context, CreateRoleActivity::class.java))
        }
        // The listener is registered only if initRoleList has already created the adapter.
        mineAdapter?.setOnItemClickListener(object : MineAdapter.OnItemClickListener {
            override fun onItemClick(childView: View?, position: Int, dataBean: MyRoleListData?) {
                context?.let {
                    val intent = Intent(it, MainChatActivity::class.java)
                    // The id is sent as a string, so a null role or null id becomes "null".
                    intent.putExtra("aiAdConfigId", "${dataBean?.id}")
                    it.startActivity(intent)
                }
            }
        })
    }

    override fun onFragmentVisibilityChanged(isVisible: Boolean) {
        super.onFragmentVisibilityChanged(isVisible)
        if (isVisible) {
            // Local removal runs before the reload so that a deleted role disappears without
            // waiting for the request.
            removeDeletedRoleFromList()
            viewModel.getMyRoleList()
        }
    }

    private fun removeDeletedRoleFromList() {
        // Nothing is done when no deleted id is pending or the adapter has not been built yet.
        val deletedRoleId = RoleCenterActivity.consumeDeletedRoleId() ?: return
        val adapter = mineAdapter ?: return
        val updatedList = adapter.dataBean.toMutableList()
        // Ids are compared as strings because the deleted id is a String. removeAll returns false
        // when nothing matched, and in that case the UI is left untouched.
        val removed = updatedList.removeAll { it.id?.toString() == deletedRoleId }
        if (!removed) {
            return
        }
        adapter.setData(updatedList)
        adapter.notifyDataSetChanged()
        // Uses the same visibility rule as the list observer, so removing the last role hides the
        // title and the list.
        val showList = updatedList.isNotEmpty()
        binding.tvRoleListTitle.isVisible = showList
        binding.recyclerView.isVisible = showList
    }
}
