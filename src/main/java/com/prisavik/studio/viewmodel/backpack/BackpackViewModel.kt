/*
 * Drives the backpack's avatar-frame screen: it lists frames, equips or unequips one, and buys
 * one. Each server result is published to a LiveData.
 */
package com.prisavik.studio.viewmodel.backpack

import androidx.lifecycle.MutableLiveData
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.data.model.remote.backpack.AvatarFrameData
import com.prisavik.studio.data.model.remote.backpack.AvatarFrameEquipData
import com.prisavik.studio.data.model.remote.backpack.AvatarFramePurchaseData
import com.prisavik.studio.data.repository.CosmeticRepository

/**
 * 背包：头像框列表、装扮 / 取消装扮、购买
 */
class BackpackViewModel : BaseViewModel() {

    private val cosmeticRepository by lazy { CosmeticRepository() }

    val avatarFrameListResult = MutableLiveData<List<AvatarFrameData>>()
    /**
     * Shared by equip and unequip, so one observer handles both outcomes.
     */
    val equipResult = MutableLiveData<AvatarFrameEquipData>()
    val purchaseResult = MutableLiveData<AvatarFramePurchaseData>()

    fun getAvatarFrameList() {
        launchRequest({ avatarFrameListResult.value = cosmeticRepository.avatarFrameList() })
    }

    fun equipAvatarFrame(id: Long) {
        launchRequest({ equipResult.value = cosmeticRepository.avatarFrameEquip(id) })
    }

    fun unequipAvatarFrame() {
        launchRequest({ equipResult.value = cosmeticRepository.avatarFrameUnequip() })
    }

    fun purchaseAvatarFrame(id: Long, requestId: String) {
        // requestId is forwarded unchanged. This class keeps no record of it, so the caller
        // supplies a value for each purchase.
        launchRequest({ purchaseResult.value = cosmeticRepository.avatarFramePurchase(id, requestId) })
    }
}
