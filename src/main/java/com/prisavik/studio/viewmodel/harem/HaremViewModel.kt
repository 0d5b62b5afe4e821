package com.prisavik.studio.viewmodel.harem

import androidx.lifecycle.MutableLiveData
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.data.model.remote.unlock.V5UnlockCompleteData
import com.prisavik.studio.data.model.remote.unlock.V5UnlockQueryData
import com.prisavik.studio.data.repository.UnlockRepository
import com.prisavik.studio.viewmodel.unlock.V5UnlockHost
import com.prisavik.studio.viewmodel.unlock.V5UnlockResult

/**
 * 后宫 ViewModel；V5UnlockManager 借它做统一解锁的宿主
 */
class HaremViewModel : BaseViewModel(), V5UnlockHost {

    private val unlockRepository by lazy { UnlockRepository() }

    override val unlockQueryResult = MutableLiveData<V5UnlockResult<V5UnlockQueryData>>()
    override val unlockCompleteResult = MutableLiveData<V5UnlockResult<V5UnlockCompleteData>>()

    /**
     * 解锁查询；失败时回传空 data，解锁流程据此结束本次会话（业务异常另见 apiException）
     */
    override fun unlockQuery(requestId: String, businessCode: String, aiId: Int?, resourceId: String?) {
        launchRequest({
            val data = unlockRepository.unlockQuery(requestId, businessCode, aiId?.toLong(), resourceId)
            unlockQueryResult.value = V5UnlockResult(businessCode, data)
        }, {
            unlockQueryResult.value = V5UnlockResult(businessCode, null)
        })
    }

    /**
     * 解锁完成上报；失败时回传空 data，弹窗留着可重试
     */
    override fun unlockComplete(
        requestId: String,
        operationId: String,
        businessCode: String,
        aiId: Int?,
        resourceId: String?,
        methodCode: String,
        optionCode: String,
        adGroupId: String?
    ) {
        launchRequest({
            val data = unlockRepository.unlockComplete(
                requestId, operationId, businessCode, aiId?.toLong(), resourceId, methodCode, optionCode, adGroupId
            )
            unlockCompleteResult.value = V5UnlockResult(businessCode, data)
        }, {
            unlockCompleteResult.value = V5UnlockResult(businessCode, null)
        })
    }
}
