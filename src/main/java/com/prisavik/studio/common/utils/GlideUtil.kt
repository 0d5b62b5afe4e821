/*
 * Thin wrappers over Glide. Each drops the call when the context is null or a destroyed Activity,
 * and most also drop it when the url is null or empty. Requests are bound with
 * Glide.with(imageView), so they follow that view's lifecycle. loadAvatarFrame shows or hides the
 * frame view before delegating to loadImage.
 */
package com.prisavik.studio.common.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target

/**
 * 图片加载，页面已销毁时不加载
 */
object GlideUtil {
    private fun alive(context: Context?): Boolean =
        context != null && (context as? android.app.Activity)?.isDestroyed != true

    /** onLoaded 在图片加载成功后调用 */
    fun loadImage(context: Context?, url: String?, imageView: ImageView, onLoaded: (() -> Unit)? = null) {
        if (!alive(context) || url.isNullOrEmpty()) return
        Glide.with(imageView).load(url).listener(object : RequestListener<Drawable> {
            // Returning false in both callbacks lets Glide go on to set the image or the failure
            // state itself; onLoaded runs only on success.
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean) = false
            override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                onLoaded?.invoke()
                return false
            }
        }).into(imageView)
    }

    /** 开屏图铺满 */
    fun loadSplashImage(context: Context?, url: String?, imageView: ImageView) {
        if (!alive(context) || url.isNullOrEmpty()) return
        Glide.with(imageView).load(url).centerCrop().into(imageView)
    }

    fun loadCircleImage(context: Context?, url: String?, imageView: ImageView) {
        if (!alive(context) || url.isNullOrEmpty()) return
        Glide.with(imageView).load(url).apply(RequestOptions.circleCropTransform()).into(imageView)
    }

    fun loadGif(context: Context?, resId: Int, imageView: ImageView) {
        if (!alive(context)) return
        Glide.with(imageView).asGif().load(resId).into(imageView)
    }

    /** 头像框：无专属头像框时隐藏 */
    fun loadAvatarFrame(context: Context?, url: String?, exclusive: Boolean, imageView: ImageView) {
        imageView.visibility = if (exclusive && !url.isNullOrEmpty()) ImageView.VISIBLE else ImageView.GONE
        // With exclusive true but an empty url the view is hidden and loadImage returns early;
        // with exclusive false nothing is loaded into the hidden view.
        if (exclusive) loadImage(context, url, imageView)
    }
}
