package com.prisavik.studio.data.api

/** 以设备身份登录；服务端按 boxId、oaid、umid 依次认人，autoRegister 时新身份自动注册 */
data class LoginByIdentityRequest(
    val adId: String,
    val boxId: String,
    val oaid: String,
    val umid: String,
    val channel: String,
    val autoRegister: Boolean
)
