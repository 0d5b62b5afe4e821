/*
 * Body for UserApiService.inviteBind, carrying only the invite code to bind.
 */
package com.prisavik.studio.data.api

data class InviteBindRequest(
    val inviteCode: String
)
