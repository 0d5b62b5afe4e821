package com.prisavik.studio.data.api

/** 申请七牛上传凭证：一张图一个凭证，绑定其类型与字节数 */
data class UploadCredentialRequest(
    val taskCode: String,
    val contentType: String,
    val fileSize: Long
)
