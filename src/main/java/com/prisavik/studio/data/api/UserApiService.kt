/*
 * Retrofit calls for the user account: login by device identity, a token check, profile info,
 * invite binding and relations, the coin balance and its paged flow, the ranking nickname, the
 * roles the user created, and profile edits. loginValid checks the token in the request headers,
 * so it only means something after a login. A profile edit takes two steps: profileEditOptions for
 * the NICKNAME or AVATAR field, then submitProfileEdit with the value and, unless the edit is
 * free, an unlock operationId.
 */
package com.prisavik.studio.data.api

import com.prisavik.studio.common.base.BaseResponse
import com.prisavik.studio.data.model.remote.coin.CoinBalanceData
import com.prisavik.studio.data.model.remote.coin.CoinFlowPageData
import com.prisavik.studio.data.model.remote.user.InviteBindData
import com.prisavik.studio.data.model.remote.user.LoginData
import com.prisavik.studio.data.model.remote.user.LoginValidData
import com.prisavik.studio.data.model.remote.user.UserInfoData
import com.prisavik.studio.data.model.remote.user.InviteRelationData
import com.prisavik.studio.data.model.remote.user.MyRoleListData
import com.prisavik.studio.data.model.remote.user.ProfileEditOptionsData
import com.prisavik.studio.data.model.remote.user.ProfileEditSubmitData
import com.prisavik.studio.data.model.remote.user.UserInfoDetailData
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface UserApiService {

    /**
     * With autoRegister set, an identity the server does not yet know is registered on the spot,
     * so a first launch can log in without a separate sign-up call.
     */
    @POST("user/loginByIdentity")
    suspend fun loginByIdentity(@Body request: LoginByIdentityRequest): Response<BaseResponse<LoginData>>

    /** 校验请求头中的 token */
    @POST("user/loginValid")
    suspend fun loginValid(): Response<BaseResponse<LoginValidData>>

    @POST("user/info")
    suspend fun findUserInfo(): Response<BaseResponse<UserInfoData>>

    @POST("user/inviteBind")
    suspend fun inviteBind(@Body request: InviteBindRequest): Response<BaseResponse<InviteBindData>>

    @POST("user/coin/balance")
    suspend fun coinBalance(): Response<BaseResponse<CoinBalanceData>>

    @POST("user/coin/flowPage")
    suspend fun coinFlowPage(@Body request: CoinFlowPageRequest): Response<BaseResponse<CoinFlowPageData>>

    /** 排行榜上的我：称呼与用户 id */
    @POST("user/infoDetail")
    suspend fun userInfoDetail(): Response<BaseResponse<UserInfoDetailData>>

    /** 修改排行榜称呼 */
    @POST("user/update")
    suspend fun userInfoUpdate(@Body request: UserInfoUpdateRequest): Response<BaseResponse<Boolean>>

    @POST("user/inviteRelation")
    suspend fun inviteRelation(): Response<BaseResponse<InviteRelationData>>

    /** 我创建的角色 */
    @POST("user/myRoleList")
    suspend fun myRoleList(): Response<BaseResponse<List<MyRoleListData>>>

    @POST("v5/profile/edit/options")
    suspend fun profileEditOptions(@Body request: ProfileEditOptionsRequest): Response<BaseResponse<ProfileEditOptionsData>>

    /**
     * requestId may be null here, unlike the unlock and cosmetic bodies, where it is required.
     */
    @POST("v5/profile/edit/submit")
    suspend fun submitProfileEdit(@Body request: ProfileEditSubmitRequest): Response<BaseResponse<ProfileEditSubmitData>>
}
