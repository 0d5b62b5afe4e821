/*
 * Prepares picked images and uploads them as a multipart form to the upload url in a server-issued
 * credential. Size checks apply the 5 MB limit to either a File or a content Uri. Picked images
 * are copied into the cache folder so they can be sent as Files. upload posts token, key and file,
 * then builds the public address from the credential's domain and key. Only upload switches to the
 * IO dispatcher; the copy and size helpers block the calling thread.
 */
package com.prisavik.studio.common.utils

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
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
        // isFile is false for a missing path or a folder, so both count as missing.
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
        // use closes the response on every path, including the thrown failure.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("上传失败(${response.code}): ${response.body?.string().orEmpty()}")
            }
        }
        // Trailing slashes are stripped from domain before joining, e.g. domain "d/" and key "k"
        // give "d/k".
        credential.domain.trimEnd('/') + "/" + credential.key
    }

    /** 相册选中的图片不超过 5MB；读不到大小时按不合格处理 */
    fun isImageSizeValid(context: Context, uri: Uri): Boolean {
        val size = runCatching {
            // Descriptor length can be unknown (negative), which falls through to counting the
            // stream.
            context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length }
        }.getOrNull()?.takeIf { it >= 0 } ?: runCatching {
            context.contentResolver.openInputStream(uri)?.use { input ->
                var total = 0L
                val buffer = ByteArray(8192)
                while (true) {
                    val n = input.read(buffer)
                    // Stops once the count passes the limit, so an oversized file is not read in
                    // full; the total is then above 5 MB and the range check below fails.
                    if (n < 0 || total > MAX_FILE_SIZE) break
                    total += n
                }
                total
            }
        }.getOrNull() ?: return false
        // Zero bytes also fail.
        return size in 1..MAX_FILE_SIZE
    }

    /**
     * 把选中的多张图片依次复制为缓存目录下的 prefix_序号.扩展名（扩展名取 MIME 子类型，缺省 jpg）；
     * 任一张读不到时抛出异常
     */
    fun copyPickedImages(context: Context, uris: List<Uri>, prefix: String): List<File> =
        uris.mapIndexed { i, uri ->
            val ext = context.contentResolver.getType(uri)?.substringAfter('/')?.takeIf { it.isNotBlank() } ?: "jpg"
            // Names are fixed by index, so a later call with the same prefix overwrites earlier
            // copies.
            val file = File(context.cacheDir, "${prefix}_$i.$ext")
            // A null stream makes !! throw, which ends the whole mapping.
            context.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            file
        }

    /** 把选中的图片复制到缓存目录，扩展名按类型定，供上传；失败时为 null */
    fun prepareUploadFile(context: Context, uri: Uri): File? = runCatching {
        val mime = context.contentResolver.getType(uri)
        // E.g. "image/jpeg" maps to "jpg"; with no MIME type the url's extension is tried, then
        // "jpg".
        val ext = mime?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
            ?: MimeTypeMap.getFileExtensionFromUrl(uri.toString()).takeIf { it.isNotEmpty() }
            ?: "jpg"
        val file = File(context.cacheDir, "upload_${System.currentTimeMillis()}.$ext")
        context.contentResolver.openInputStream(uri)?.use { input ->
            file.outputStream().use { input.copyTo(it) }
        } ?: return null
        // An empty copy counts as a failure.
        file.takeIf { it.length() > 0 }
    }.getOrNull()
}
