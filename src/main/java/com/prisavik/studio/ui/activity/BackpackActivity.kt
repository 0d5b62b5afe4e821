/*
 * Shows avatar frames in a two-column grid, with one bottom button that unequips, equips, buys or
 * opens VipNewActivity for the adapter's selected item. The list is fetched in onResume and again
 * after every equip or purchase result. Each list update re-renders the bottom bar for the item
 * that is still selected. The item-click listener is attached through a safe call, so it only
 * takes effect if initData has already created the adapter.
 */
package com.prisavik.studio.ui.activity

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.model.remote.backpack.AvatarFrameData
import com.prisavik.studio.databinding.ActivityBackpackBinding
import com.prisavik.studio.ui.adapter.backpack.AvatarFrameAdapter
import com.prisavik.studio.viewmodel.backpack.BackpackViewModel
import java.util.UUID

class BackpackActivity : BaseActivity<ActivityBackpackBinding, BackpackViewModel>() {

    private var avatarFrameAdapter: AvatarFrameAdapter? = null

    override fun getViewBinding(): ActivityBackpackBinding =
        ActivityBackpackBinding.inflate(layoutInflater)

    override fun getViewModelClass(): Class<BackpackViewModel> = BackpackViewModel::class.java

    override fun initObserver() {
        super.initObserver()
        viewModel.avatarFrameListResult.observe(this) { list ->
            avatarFrameAdapter?.setData(list)
            // Refreshes the price and button text from the new data so the using and usable flags
            // stay current. If nothing is selected, the bar keeps its previous text.
            avatarFrameAdapter?.selectedItem?.let { updateBottomBar(it) }
        }
        viewModel.equipResult.observe(this) {
            ToastUtil.showMessage(if (it.equipped) "装扮成功" else "已取消装扮")
            // Re-fetches the list so the using flags reflect the new state.
            viewModel.getAvatarFrameList()
        }
        viewModel.purchaseResult.observe(this) {
            ToastUtil.showMessage(if (it.replayed) "该装扮已购买" else "购买成功")
            // Re-fetches the list so the bought frame shows as usable. The replayed flag only
            // changes the toast.
            viewModel.getAvatarFrameList()
        }
    }

    override fun initData() {
        super.initData()
        avatarFrameAdapter = AvatarFrameAdapter()
        binding.recyclerView.layoutManager = GridLayoutManager(this, 2)
        binding.recyclerView.adapter = avatarFrameAdapter
    }

    override fun initClick() {
        super.initClick()
        binding.ivBack.setOnClickListener { finish() }
        
        avatarFrameAdapter?.setOnItemClick { item, _ ->
            updateBottomBar(item)
        }

        binding.btnEquip.setOnClickListener {
            val selected = avatarFrameAdapter?.selectedItem
            if (selected == null) {
                ToastUtil.showMessage("请选择头像框")
                return@setOnClickListener
            }
            // The order of checks matters: using, then usable, then type. So an owned frame never
            // reaches the VIP or purchase branches.
            if (selected.using) {
                viewModel.unequipAvatarFrame()
            } else {
                if (selected.usable) {
                    viewModel.equipAvatarFrame(selected.id)
                } else {
                    if (selected.type == 4 || selected.type == 1) { // 会员装扮，跳转开通会员
                        startActivity(Intent(this, VipNewActivity::class.java))
                    } else if (selected.type == 0 && selected.price > 0) { // 有价格的装扮，直接购买
                        // A new random UUID is generated on every tap and sent along with the
                        // frame id.
                        viewModel.purchaseAvatarFrame(selected.id, UUID.randomUUID().toString())
                    } else {
                        ToastUtil.showMessage("该装扮暂不可获取")
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel.getAvatarFrameList()
    }

    private fun updateBottomBar(item: AvatarFrameData) {
        binding.tvDetailName.text = item.name
        
        // Matches exactly the purchase branch of btnEquip. For example, type 0, price 30 and not
        // usable shows the coin icon, the text "30心动币" and the button label "购买".
        val needsCoinPurchase = !item.usable && item.type == 0 && item.price > 0
        
        // 更新价格显示
        binding.tvDetailPrice.text = when {
            item.usable -> "已拥有"
            item.type == 1 -> "会员免费"
            item.type == 2 -> "免费"
            item.type == 3 -> item.tag ?: "限定"
            item.type == 4 -> "开通会员免费使用"
            item.price > 0 -> "${item.price}心动币"
            else -> "免费"
        }
        binding.ivDetailCoin.visibility = if (needsCoinPurchase) View.VISIBLE else View.GONE
        
        // 更新按钮文字
        binding.tvEquip.text = when {
            item.using -> "取消装扮"
            item.usable -> "装扮"
            item.type == 4 || item.type == 1 -> "开通会员"
            needsCoinPurchase -> "购买"
            else -> "获取"
        }
    }
}
