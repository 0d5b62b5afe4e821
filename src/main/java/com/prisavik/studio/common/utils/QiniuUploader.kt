package com.prisavik.studio.common.utils

import com.prisavik.studio.data.model.remote.cpa.UploadCredentialData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * 七牛图片上传：校验大小、判断类型、按服务端凭证表单上传（token、key、file）
 */
object QiniuUploader {

    /** 单张图片上限 5MB */
    const val MAX_FILE_SIZE = 5L * 1024 * 1024

    // 上传不走业务接口，不带 token 请求头
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    /** 文件不存在、为空或超过 5MB 时抛出 IllegalArgumentException */
    fun checkFileSize(file: File) {
        require(file.isFile && file.length() > 0) { "图片不存在" }
        require(file.length() <= MAX_FILE_SIZE) { "单张图片不能超过5MB" }
    }

    /** 按扩展名判断图片类型，认不出时为 application/octet-stream */
    fun resolveContentType(file: File): String = when (file.extension.lowercase()) {
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "webp" -> "image/webp"
        "gif" -> "image/gif"
        "heic" -> "image/heic"
        else -> "application/octet-stream"
    }

    /**
     * 上传一个文件，返回上传后的访问地址（domain + key）；上传失败抛出 IOException
     */
    suspend fun upload(file: File, credential: UploadCredentialData): String = withContext(Dispatchers.IO) {
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("token", credential.token)
            .addFormDataPart("key", credential.key)
            .addFormDataPart("file", file.name, file.asRequestBody(resolveContentType(file).toMediaType()))
            .build()
        val request = Request.Builder().url(credential.uploadUrl).post(body).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("上传失败(${response.code}): ${response.body?.string().orEmpty()}")
            }
        }
        credential.domain.trimEnd('/') + "/" + credential.key
    }
}
