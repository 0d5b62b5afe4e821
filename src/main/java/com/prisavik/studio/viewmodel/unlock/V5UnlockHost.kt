/*
 * Declares the ViewModel side of an unlock flow. unlockQuery and unlockComplete send requests, and
 * their answers arrive on the two result LiveData tagged with the businessCode they were made for.
 * apiException and errorState expose the ViewModel's general failures.
 */
package com.prisavik.studio.viewmodel.unlock

import androidx.lifecycle.LiveData
import com.prisavik.studio.data.exception.ApiException
import com.prisavik.studio.data.model.remote.unlock.V5UnlockCompleteData
import com.prisavik.studio.data.model.remote.unlock.V5UnlockQueryData

/**
 * V5UnlockFlow 的宿主（页面的 ViewModel）：发起解锁查询与完成上报，结果按业务码回传
 */
interface V5UnlockHost {
    val unlockQueryResult: LiveData<V5UnlockResult<V5UnlockQueryData>>
    val unlockCompleteResult: LiveData<V5UnlockResult<V5UnlockCompleteData>>
    val apiException: LiveData<ApiException>
    val errorState: LiveData<String?>

    fun unlockQuery(requestId: String, businessCode: String, aiId: Int?, resourceId: String?)

    fun unlockComplete(
        requestId: String,
        operationId: String,
        businessCode: String,
        aiId: Int?,
        resourceId: String?,
        methodCode: String,
        optionCode: String,
        adGroupId: String?
    )
}
