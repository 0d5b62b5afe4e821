/*
 * Saves images into the public Pictures folder. saveImage downloads and decodes a URL on the IO
 * dispatcher and passes the bitmap to saveBitmap. saveBitmap writes a PNG through MediaStore on
 * Android 10 and later, or straight into the folder before that. Both return false instead of
 * throwing, logging the cause. Callers on older versions need the write permission that
 * hasStoragePermission checks.
 */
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
 * 保存图片到系统相册（Pictures 目录）
 */
object AlbumSaver {

    /** Android 10 起写入 MediaStore 不需要存储权限 */
    fun hasStoragePermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return true
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED
    }

    /** 下载远端图片并保存，成功返回 true */
    suspend fun saveImage(context: Context, imageUrl: String): Boolean {
        val bitmap = withContext(Dispatchers.IO) {
            try {
                // decodeStream returns null for data that is not an image, which also ends in
                // false.
                URL(imageUrl).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                LogUtil.e("AlbumSaver", "saveImage -> ${e.message}")
                null
            }
        } ?: return false
        return saveBitmap(context, bitmap, "AIChat_Image")
    }

    /** 以 PNG 保存，文件名为 namePrefix_时间戳 */
    suspend fun saveBitmap(context: Context, bitmap: Bitmap, namePrefix: String): Boolean = withContext(Dispatchers.IO) {
        // E.g. prefix "AIChat_Image" gives "AIChat_Image_<millis>.png".
        val fileName = "${namePrefix}_${System.currentTimeMillis()}.png"
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                }
                val resolver = context.contentResolver
                // A null insert means no row was created, so nothing is written.
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return@withContext false
                // The result is compress's own success flag; a null output stream gives false.
                resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } ?: false
            } else {
                @Suppress("DEPRECATION")
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                // mkdirs returns false when the folder already exists, so its result is not used.
                dir.mkdirs()
                FileOutputStream(File(dir, fileName)).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        } catch (e: Exception) {
            LogUtil.e("AlbumSaver", "saveBitmap -> ${e.message}")
            false
        }
    }
}
