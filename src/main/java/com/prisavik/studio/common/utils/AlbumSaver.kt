package com.prisavik.studio.common.utils

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.net.URL

/**
 * 保存图片到系统相册：Android 10 起写入 MediaStore，之前写入公共图片目录（需存储权限）
 */
object AlbumSaver {

    /** Android 10 起无需存储权限 */
    fun hasStoragePermission(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED

    /** 保存位图，成功返回 true */
    suspend fun saveBitmap(
        context: Context,
        bitmap: Bitmap,
        displayName: String,
        mimeType: String = "image/png",
        subfolder: String = "",
        format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG
    ): Boolean = withContext(Dispatchers.IO) {
        val ext = if (format == Bitmap.CompressFormat.PNG) "png" else "jpg"
        val name = "${displayName}_${System.currentTimeMillis()}.$ext"
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, name)
                    put(MediaStore.Images.Media.MIME_TYPE, mimeType)
                    put(
                        MediaStore.Images.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + if (subfolder.isNotEmpty()) "/$subfolder" else ""
                    )
                }
                val resolver = context.contentResolver
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return@withContext false
                resolver.openOutputStream(uri)?.use { bitmap.compress(format, 100, it) } ?: false
            } else {
                @Suppress("DEPRECATION")
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), subfolder)
                if (!dir.exists()) dir.mkdirs()
                FileOutputStream(File(dir, name)).use { bitmap.compress(format, 100, it) }
            }
        } catch (e: Exception) {
            LogUtil.e("AlbumSaver", "saveBitmap failed: ${e.message}")
            false
        }
    }

    /** 下载网络图片并保存，成功返回 true */
    suspend fun saveImage(context: Context, url: String): Boolean {
        val bitmap = withContext(Dispatchers.IO) {
            try {
                URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                LogUtil.e("AlbumSaver", "download failed: ${e.message}")
                null
            }
        } ?: return false
        return saveBitmap(context, bitmap, "AIChat")
    }
}
