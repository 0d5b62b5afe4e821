/*
 * Declares what an unlock-then-invite flow needs from its ViewModel. unlockQuery and
 * unlockComplete send requests whose answers arrive on the two unlock LiveData, then inviteMoment
 * reports on inviteMomentResult. apiException and errorState let the flow also observe the
 * ViewModel's general failures.
 */
package com.prisavik.studio.viewmodel.unlock

import androidx.lifecycle.LiveData
import com.prisavik.studio.data.exception.ApiException
import com.prisavik.studio.data.model.remote.unlock.V5UnlockCompleteData
import com.prisavik.studio.data.model.remote.unlock.V5UnlockQueryData

/**
 * MomentInviteFlow 的宿主：邀请角色入驻朋友圈前的解锁，actionCode 为解锁点，businessId 为角色 id
 */
interface MomentInviteHost {
    val unlockQueryResult: LiveData<V5UnlockResult<V5UnlockQueryData>>
    val unlockCompleteResult: LiveData<V5UnlockResult<V5UnlockCompleteData>>
    val inviteMomentResult: LiveData<Boolean>
    val apiException: LiveData<ApiException>
    val errorState: LiveData<String?>

    /**
     * businessType and businessId are non-null here, unlike the nullable pair in
     * V5UnlockHost.unlockQuery.
     */
    fun unlockQuery(requestId: String, actionCode: String, businessType: Int, businessId: String)

    fun unlockComplete(
        requestId: String,
        operationId: String,
        actionCode: String,
        businessType: Int,
        businessId: String,
        methodCode: String,
        optionCode: String,
        adGroupId: String?
    )

    /** 解锁后邀请 aiId 入驻朋友圈 */
    fun inviteMoment(aiId: Long, operationId: String, resourceId: String, groupId: String?)
}
