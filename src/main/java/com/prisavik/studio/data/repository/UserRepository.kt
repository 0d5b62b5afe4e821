package com.prisavik.studio.data.repository

import com.prisavik.studio.common.base.BaseRepository
import com.prisavik.studio.data.api.CoinFlowPageRequest
import com.prisavik.studio.data.api.InviteBindRequest
import com.prisavik.studio.data.api.LoginByIdentityRequest
import com.prisavik.studio.data.api.ProfileEditOptionsRequest
import com.prisavik.studio.data.api.ProfileEditSubmitRequest
import com.prisavik.studio.data.api.UserApiService
import com.prisavik.studio.data.api.UserInfoUpdateRequest
import com.prisavik.studio.data.api.config.RetrofitConfig
import com.prisavik.studio.data.model.remote.coin.CoinBalanceData
import com.prisavik.studio.data.model.remote.coin.CoinFlowPageData
import com.prisavik.studio.data.model.remote.user.InviteBindData
import com.prisavik.studio.data.model.remote.user.InviteRelationData
import com.prisavik.studio.data.model.remote.user.LoginData
import com.prisavik.studio.data.model.remote.user.LoginValidData
import com.prisavik.studio.data.model.remote.user.MyRoleListData
import com.prisavik.studio.data.model.remote.user.ProfileEditOptionsData
import com.prisavik.studio.data.model.remote.user.ProfileEditSubmitData
import com.prisavik.studio.data.model.remote.user.UserInfoData
import com.prisavik.studio.data.model.remote.user.UserInfoDetailData

/**
 * 用户相关 Repository：登录、token 校验、用户信息、邀请绑定、心动币余额与流水
 */
class UserRepository : BaseRepository() {

    private val apiService by lazy { RetrofitConfig.createService(UserApiService::class.java) }

    suspend fun loginByIdentity(request: LoginByIdentityRequest): LoginData {
        val result = handleResult(requestIO { apiService.loginByIdentity(request) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun loginValid(): LoginValidData {
        val result = handleResult(requestIO { apiService.loginValid() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun findUserInfo(): UserInfoData {
        val result = handleResult(requestIO { apiService.findUserInfo() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun inviteBind(inviteCode: String): InviteBindData {
        val result = handleResult(requestIO { apiService.inviteBind(InviteBindRequest(inviteCode)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun coinBalance(): CoinBalanceData {
        val result = handleResult(requestIO { apiService.coinBalance() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun coinFlowPage(pageNum: Int, pageSize: Int, bizType: String?, scene: String?): CoinFlowPageData {
        val request = CoinFlowPageRequest(pageNum, pageSize, bizType, scene)
        val result = handleResult(requestIO { apiService.coinFlowPage(request) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun userInfoDetail(): UserInfoDetailData {
        val result = handleResult(requestIO { apiService.userInfoDetail() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun userInfoUpdate(nickname: String?): Boolean {
        val result = handleResult(requestIO { apiService.userInfoUpdate(UserInfoUpdateRequest(nickname)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun inviteRelation(): InviteRelationData {
        val result = handleResult(requestIO { apiService.inviteRelation() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun myRoleList(): List<MyRoleListData> {
        val result = handleResult(requestIO { apiService.myRoleList() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun profileEditOptions(fieldCode: String): ProfileEditOptionsData {
        val result = handleResult(requestIO { apiService.profileEditOptions(ProfileEditOptionsRequest(fieldCode)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun submitProfileEdit(requestId: String?, fieldCode: String, value: String, operationId: String?): ProfileEditSubmitData {
        val request = ProfileEditSubmitRequest(requestId, fieldCode, value, operationId)
        val result = handleResult(requestIO { apiService.submitProfileEdit(request) })
        return checkResponse(result.code(), result.message(), result.body())
    }
}
