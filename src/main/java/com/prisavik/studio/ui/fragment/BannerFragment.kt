/*
 * Shows one banner record as a clickable image in a fragment. The record is supplied through
 * setData or the public field. initData loads its bigImage into the image view through GlideUtil
 * when a record is present. initClick makes the whole root view pass that same record to the
 * attached OnBannerClickListener.
 */
package com.prisavik.studio.ui.fragment

import android.view.LayoutInflater

import com.prisavik.studio.common.base.BaseFragment
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.data.model.remote.user.RecordsData
import com.prisavik.studio.databinding.ViewBannerBinding

class BannerFragment : BaseFragment<ViewBannerBinding, BaseViewModel>() {
    /**
     * Read only once in initData, so a record assigned afterwards is not drawn, though clicks
     * still report the newer value.
     */
    var recordsData:RecordsData? = null

    var onBannerClickListener:OnBannerClickListener? = null

    interface OnBannerClickListener{
        fun onBannerClick(recordsData: RecordsData?)

    }

    override fun initObserver() {
        super.initObserver()
    }

    override fun getViewModelClass(): Class<BaseViewModel> {
        return BaseViewModel::class.java
    }

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: android.view.ViewGroup?
    ): ViewBannerBinding {
        return ViewBannerBinding.inflate(inflater, container, false)
    }

    override fun initData() {
        super.initData()
        recordsData?.let {
            GlideUtil.loadImage(mContext, it.bigImage, binding.img)
        }
    }

    override fun initClick() {
        super.initClick()
        binding.root.setOnClickListener {
            // Forwards the record even when it is null; nothing happens if no listener is set.
            onBannerClickListener?.onBannerClick(recordsData)
        }
    }

    fun setData(recordsData: RecordsData?){
        this.recordsData = recordsData
    }
}
