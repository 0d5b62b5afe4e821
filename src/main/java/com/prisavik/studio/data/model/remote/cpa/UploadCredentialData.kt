package com.prisavik.studio.data.model.remote.cpa

import com.google.gson.annotations.SerializedName

/** 七牛上传凭证：向 uploadUrl 表单上传 token、key 与文件，上传后访问地址为 domain + key */
data class UploadCredentialData(
    @SerializedName("uploadUrl") val uploadUrl: String = "",
    @SerializedName("token") val token: String = "",
    @SerializedName("key") val key: String = "",
    @SerializedName("domain") val domain: String = ""
)
