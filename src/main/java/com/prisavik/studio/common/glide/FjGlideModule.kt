/*
 * Sizes Glide's memory cache and bitmap pool to one full-screen ARGB image each, computed from the
 * display metrics at 4 bytes per pixel, and turns off manifest module scanning.
 */
package com.prisavik.studio.common.glide

import android.content.Context
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool
import com.bumptech.glide.load.engine.cache.LruResourceCache
import com.bumptech.glide.module.AppGlideModule

/**
 * Glide 全局模块配置
 * 配置缓存策略
 */
class FjGlideModule : AppGlideModule() {
    
    override fun applyOptions(context: Context, builder: GlideBuilder) {
        val displayMetrics = context.resources.displayMetrics
        
        // 计算一张全屏图像的大小
        val screenSizeBytes = (displayMetrics.widthPixels * 4L * displayMetrics.heightPixels)
        
        // 设置内存缓存为当前屏幕大小
        val memoryCacheBytes = screenSizeBytes
        builder.setMemoryCache(LruResourceCache(memoryCacheBytes))
        
        // 设置圖片池为当前屏幕大小
        val bitmapPoolBytes = screenSizeBytes
        builder.setBitmapPool(LruBitmapPool(bitmapPoolBytes))
    }
    
    override fun isManifestParsingEnabled(): Boolean {
        return false // 不解析 manifest 中的 <meta-data>
    }
}
