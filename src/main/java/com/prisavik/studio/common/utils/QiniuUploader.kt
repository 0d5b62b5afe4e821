package com.prisavik.studio.common.utils

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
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

    /** 相册选中的图片是否不超过 5MB；读不到大小时按不合格处理 */
    fun isImageSizeValid(context: Context, uri: Uri): Boolean {
        val size = querySize(context, uri) ?: return false
        return size in 1..MAX_FILE_SIZE
    }

    /**
     * 把相册选中的图片复制到缓存目录，扩展名按图片类型；复制失败返回 null
     */
    fun prepareUploadFile(context: Context, uri: Uri): File? = runCatching {
        val extension = when (context.contentResolver.getType(uri)) {
            "image/png" -> "png"
            "image/webp" -> "webp"
            "image/gif" -> "gif"
            "image/heic" -> "heic"
            else -> "jpg"
        }
        val file = File(context.cacheDir, "upload_${System.currentTimeMillis()}.$extension")
        val input = context.contentResolver.openInputStream(uri) ?: return null
        input.use { source -> file.outputStream().use { source.copyTo(it) } }
        file.takeIf { it.length() > 0 }
    }.getOrNull()

    private fun querySize(context: Context, uri: Uri): Long? {
        if (uri.scheme == "file") return uri.path?.let { File(it).length() }
        context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getLong(0)
        }
        // 没有大小列时读一遍流来计数
        return runCatching {
            context.contentResolver.openInputStream(uri)?.use { input ->
                var total = 0L
                val buffer = ByteArray(8192)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    total += n
                }
                total
            }
        }.getOrNull()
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
