/*
 * Shows the VIP packages loaded for the "vip" code and lets the user pick one in
 * VipPackageAdapter. It hands the chosen package's id, price and name to VipPayActivity for
 * payment. initData builds the list and requests the packages, and the result comes back through
 * memberPackageListResult into the adapter. A RESULT_OK from the pay screen calls findUserInfo,
 * and the userInfoResult observer then redraws the status line from App.isVIP().
 */
package com.prisavik.studio.ui.activity

import android.app.Activity
import android.content.Intent
import androidx.recyclerview.widget.LinearLayoutManager
import com.prisavik.studio.App
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.databinding.ActivityVipNewBinding
import com.prisavik.studio.ui.adapter.VipPackageAdapter
import com.prisavik.studio.viewmodel.VipNewViewModel

/**
 * 会员页：会员套餐列表，选中一项后去收银台开通；开通成功后刷新会员状态
 */
open class VipNewActivity : BaseActivity<ActivityVipNewBinding, VipNewViewModel>() {

    /**
     * Null until initData runs, so the observers and the pay button reach it only through safe
     * calls.
     */
    private var packageAdapter: VipPackageAdapter? = null

    override fun getViewBinding(): ActivityVipNewBinding = ActivityVipNewBinding.inflate(layoutInflater)

    override fun getViewModelClass(): Class<VipNewViewModel> = VipNewViewModel::class.java

    override fun initObserver() {
        super.initObserver()
        viewModel.memberPackageListResult.observe(this) {
            packageAdapter?.setData(it)
        }
        // Only the event matters here: the status text is read again from App.isVIP(), not from
        // the user info that was received.
        viewModel.userInfoResult.observe(this) {
            updateVipStatus()
        }
    }

    override fun initData() {
        super.initData()
        setupWindowInsetsForTopBar()
        packageAdapter = VipPackageAdapter()
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = packageAdapter
        // Drawn once at start so the status text is right before any user info arrives.
        updateVipStatus()
        viewModel.memberPackageList(PACKAGE_CODE)
    }

    override fun initClick() {
        super.initClick()
        binding.back.setOnClickListener { finish() }
        binding.payBtn.setOnClickListener {
            val selected = packageAdapter?.getSelected()
            // The selection is null when nothing is picked or the adapter is not built yet, and
            // both cases toast without opening the pay screen.
            if (selected == null) {
                ToastUtil.showMessage("请选择会员套餐")
                return@setOnClickListener
            }
            val intent = Intent(this, VipPayActivity::class.java)
            // The id is sent as a String, and a null price or name becomes an empty string, so
            // these extras are always present.
            intent.putExtra("priceId", selected.id.toString())
            intent.putExtra("price", selected.price ?: "")
            intent.putExtra("title", selected.packageName ?: "")
            intent.putExtra("purchaseSource", PURCHASE_SOURCE)
            startActivityForResult(intent, VipPayActivity.REQUEST_CODE_PAY)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed payment leaves the status as it was.
        if (requestCode == VipPayActivity.REQUEST_CODE_PAY && resultCode == Activity.RESULT_OK) {
            ToastUtil.showMessage("会员开通成功")
            viewModel.findUserInfo()
        }
    }

    private fun updateVipStatus() {
        binding.vipStatus.text = if (App.isVIP()) "会员生效中" else "开通会员，畅享全部特权"
    }

    companion object {
        private const val PACKAGE_CODE = "vip"
        private const val PURCHASE_SOURCE = "V5_VIP"
    }
}
