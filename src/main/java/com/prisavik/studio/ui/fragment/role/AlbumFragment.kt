/*
 * Shows one AI character's private album as a three-column grid, where tapping an item either
 * opens its image or starts unlocking it. The AI id and name come in through the arguments that
 * newInstance writes and initData reads, and initData then requests the list. initObserver puts
 * each loaded list into the adapter and handles unlock results. Unlocking first goes through
 * V5UnlockManager. Its callback either reloads the list or shows the host activity's loading
 * dialog and calls privateAlbumUnlock, and the unlock observers then dismiss that dialog,
 * reloading the list on success or showing a toast on failure.
 */
package com.prisavik.studio.ui.fragment.role

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.base.BaseFragment
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.data.model.remote.role.AlbumListData
import com.prisavik.studio.data.model.remote.unlock.V5UnlockPoint
import com.prisavik.studio.databinding.FragmentAlbumBinding
import com.prisavik.studio.manage.V5UnlockManager
import com.prisavik.studio.ui.activity.role.ImageActivity
import com.prisavik.studio.ui.adapter.role.AlbumAdapter
import com.prisavik.studio.ui.dialog.chat.SpacesItemDecoration
import com.prisavik.studio.viewmodel.role.AlbumViewModel
import java.io.Serializable

/**
 * 相册
 */
class AlbumFragment : BaseFragment<FragmentAlbumBinding, AlbumViewModel> (){

    /**
     * newInstance writes these keys and initData reads them, so renaming a key on one side only
     * leaves aiId and aiName empty.
     */
    companion object {
        private const val ARG_AI_ID = "aiId"
        private const val ARG_AI_NAME = "aiName"

        fun newInstance(aiId: String, aiName: String = ""): AlbumFragment {
            val fragment = AlbumFragment()
            val bundle = Bundle()
            bundle.putString(ARG_AI_ID, aiId)
            bundle.putString(ARG_AI_NAME, aiName)
            fragment.arguments = bundle
            return fragment
        }
    }

    private val TAG = "IntimacyFragment"

    /**
     * Stays an empty string when the argument is missing. It is converted with toIntOrNull for
     * unlock calls, so "12" becomes 12 and a non-numeric value becomes null.
     */
    private var aiId = ""
    private var aiName = ""

    /**
     * Stays null until initClick creates it, and the null-safe calls in the list observer drop any
     * list that arrives before then.
     */
    private var albumAdapter: AlbumAdapter? = null

    override fun getViewBinding(
        inflater: LayoutInflater,
        parent: ViewGroup?
    ): FragmentAlbumBinding {
        return FragmentAlbumBinding.inflate(inflater, parent, false)
    }

    override fun getViewModelClass(): Class<AlbumViewModel> {
        return AlbumViewModel::class.java
    }

    override fun initObserver() {
        super.initObserver()
        //私密相册列表
        viewModel.getPrivateAlbumListResult().observe(this) { list ->
            LogUtil.d(TAG, "initObserver: $list")
            // setData replaces the whole list, so the entire grid is redrawn.
            albumAdapter?.setData(list)
            albumAdapter?.notifyDataSetChanged()
        }
        //私密相册解锁
        viewModel.getPrivateAlbumUnlockResult().observe(this) { success ->
            LogUtil.d(TAG, "initObserver: $success")
            (activity as? BaseActivity<*, *>)?.loadingDialog?.dismiss()
            // On success the list is reloaded so the item's unlocked flag and image come fresh
            // from the view model, and the return skips the failure toast.
            if (success) {
                viewModel.privateAlbumList(aiId)
                return@observe
            }

            ToastUtil.showMessage("解锁失败，请稍后重试")
        }

        // The error path also dismisses the loading dialog so that it does not stay on screen
        // after a failed request.
        viewModel.getPrivateAlbumUnlockError().observe(this) {
                (activity as? BaseActivity<*, *>)?.loadingDialog?.dismiss()
                ToastUtil.showMessage("解锁失败，请稍后重试")
        }
    }

    override fun initData() {
        super.initData()
        // With no arguments both fields keep their empty defaults, and the list is still requested
        // with an empty id.
        arguments?.let {
            aiId = it.getString(ARG_AI_ID) ?: ""
            aiName = it.getString(ARG_AI_NAME) ?: ""
        }
        viewModel.privateAlbumList(aiId)
    }

    override fun initClick() {
        super.initClick()
        //私密相册列表
        albumAdapter = AlbumAdapter(mContext)
        // Vertical grid with three items per row.
        val layoutManager = GridLayoutManager(mContext, 3, GridLayoutManager.VERTICAL, false)
        binding.recyclerView.adapter = albumAdapter
        binding.recyclerView.layoutManager = layoutManager
        // 8dp is converted to pixels for the current density, so a density of 2.0 gives 16 px for
        // both the spacing and the vertical padding.
        val spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, mContext.resources.displayMetrics).toInt()
        val verticalPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, mContext.resources.displayMetrics).toInt()
        binding.recyclerView.addItemDecoration(SpacesItemDecoration(spacing, verticalPadding))

        albumAdapter?.setOnItemClickListener(object : AlbumAdapter.OnItemClickListener {
            override fun onItemClick(childView: View?, position: Int, dataBean: AlbumListData) {
                // Only an explicit true counts as unlocked, so a null flag takes the unlock path.
                if (dataBean.unlocked == true) {
                    //显示图片
                    val context: Context = requireActivity()
                    // The when picks the putExtra overload that matches the runtime type of
                    // imageUrl under the key "url". Serializable is checked last because String is
                    // also Serializable. A value that matches no branch adds no extra, but the
                    // activity still starts.
                    val intent = Intent(context, ImageActivity::class.java)
                    // 按参数类型放入 Intent
                    when (val url: Any? = dataBean.imageUrl) {
                        is String -> intent.putExtra("url", url)
                        is Int -> intent.putExtra("url", url)
                        is Long -> intent.putExtra("url", url)
                        is Boolean -> intent.putExtra("url", url)
                        is Float -> intent.putExtra("url", url)
                        is Double -> intent.putExtra("url", url)
                        is Bundle -> intent.putExtra("url", url)
                        is Serializable -> intent.putExtra("url", url)
                    }
                    context.startActivity(intent)
                    // Returning here keeps taps on unlocked items from logging an event or
                    // starting an unlock.
                    return
                }
                // One event is logged when the unlock starts and a second one inside the grant
                // callback.
                viewModel.behaviorAdd(
                    BehaviorTrigger.AI_ALBUM_EVENT.value,
                    "other",
                    "userClick",
                    "人物详情页",
                    BehaviorTrigger.AI_ALBUM_EVENT.desc,
                    BehaviorTrigger.AI_ALBUM_EVENT.desc,
                    "点击解锁相册-${aiId}-${aiName}",
                    "启动页",
                    ""
                )
                // aiId is null here when it is not numeric, and the item id is passed as a string
                // resource id.
                V5UnlockManager.unlock(
                    activity = requireActivity(),
                    point = V5UnlockPoint.AI_V5_PRIVATE_ALBUM,
                    aiId = aiId.toIntOrNull(),
                    resourceId = dataBean.id.toString(),
                    adTrigger = AdTrigger.AI_ALBUM_UNLOCK.value
                ) { grantResult ->
                    viewModel.behaviorAdd(
                        BehaviorTrigger.AI_ALBUM_EVENT.value,
                        "other",
                        "userClick",
                        "人物详情页",
                        BehaviorTrigger.AI_ALBUM_EVENT.desc,
                        BehaviorTrigger.AI_ALBUM_EVENT.desc,
                        "点击解锁相册成功-${aiId}-${aiName}",
                        "启动页",
                        ""
                    )
                    // A blank operation id skips the server unlock call and only reloads the list.
                    if (grantResult.operationId.isBlank()) {
                        viewModel.privateAlbumList(aiId)
                        return@unlock
                    }
                    (activity as? BaseActivity<*, *>)?.loadingDialog?.show()
                    // A non-numeric aiId is sent as 0.
                    viewModel.privateAlbumUnlock(aiId.toIntOrNull() ?: 0, dataBean.id, grantResult.operationId)
                }
            }
        })
    }

}
