/*
 * Shows a full-screen confirm prompt whose background is a blurred copy of the activity
 * underneath. onCreate binds the buttons and applies fonts. onStart posts the blur, which
 * snapshots the activity's decor view, shrinks it, blurs it with RenderScript and sets it behind
 * the dialog content. Any failed step switches to a plain translucent black backing instead.
 */
package com.prisavik.studio.ui.dialog.home

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.view.View
import android.widget.ImageView
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.FontManager

/**
 * ctx must be an Activity for the blur; any other Context always gets the fallback dim.
 */
class HomeMaskLayerDialog(var ctx: Context) : Dialog(ctx, R.style.FullScreenDialog) {
    var tipListener:TipListener?=null
    private var back: ImageView? = null
    private var sure: ImageView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_home_mask_layer)
        FontManager.applyFontByTag(window?.decorView)
        back=findViewById(R.id.back)
        sure=findViewById(R.id.sure)
        init()
    }

    override fun onStart() {
        super.onStart()
        // Posted to the message queue, so the snapshot runs after onStart returns rather than
        // during show().
        window?.decorView?.post { applyBlurToContent() }
    }

    // Uses a blurred snapshot of the host activity as background, or a plain dim if that fails.
    private fun applyBlurToContent() {
        val activity = ctx as? Activity
        if (activity == null) {
            applyFallbackDim()
            return
        }
        val rootView = activity.window?.decorView
        if (rootView == null) {
            applyFallbackDim()
            return
        }
        val w = rootView.width
        val h = rootView.height
        // A decor view that has not been laid out yet has zero size and cannot be drawn into a
        // bitmap.
        if (w <= 0 || h <= 0) {
            applyFallbackDim()
            return
        }
        val bitmap = createBitmapSafe(w, h) ?: run { applyFallbackDim(); return }
        val canvas = Canvas(bitmap)
        rootView.draw(canvas)
        // A quarter of each side is a sixteenth of the pixels, so 1080x2400 becomes 270x600 and
        // the blur is cheap. The full-size copy is recycled as soon as it has been scaled.
        val scaled = Bitmap.createScaledBitmap(bitmap, w / 4, h / 4, true)
        bitmap.recycle()
        val blurred = renderScriptBlur(scaled)
        scaled.recycle()
        if (blurred == null) {
            applyFallbackDim()
            return
        }
        val root = findViewById<View>(android.R.id.content)
        root?.background = BitmapDrawable(ctx.resources, blurred)
    }

    private fun applyFallbackDim() {
        findViewById<View>(android.R.id.content)?.setBackgroundColor(Color.argb(150, 0, 0, 0))
    }

    /**
     * Returns null only when both configs run out of memory; RGB_565 needs 2 bytes per pixel
     * against 4, about 5.2MB instead of 10.4MB for 1080x2400.
     */
    private fun createBitmapSafe(width: Int, height: Int): Bitmap? {
        return try {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        } catch (e: OutOfMemoryError) {
            try {
                Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
            } catch (e2: OutOfMemoryError) {
                null
            }
        }
    }

    private fun renderScriptBlur(source: Bitmap): Bitmap? {
        val activity = ctx as? Activity ?: return null
        var rs: RenderScript? = null
        var input: Allocation? = null
        var output: Allocation? = null
        var script: ScriptIntrinsicBlur? = null
        return try {
            rs = RenderScript.create(activity)
            input = Allocation.createFromBitmap(rs, source)
            output = Allocation.createTyped(rs, input.type)
            // The U8_4 element matches an ARGB_8888 source's four 8-bit channels; output shares
            // input's type, so the result has the same size as source.
            script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
            script.setRadius(25f)
            script.setInput(input)
            script.forEach(output)
            val result = Bitmap.createBitmap(
                source.width,
                source.height,
                Bitmap.Config.ARGB_8888
            )
            output.copyTo(result)
            input.destroy()
            output.destroy()
            script.destroy()
            rs.destroy()
            result
        } catch (e: Exception) {
            e.printStackTrace()
            input?.destroy()
            output?.destroy()
            script?.destroy()
            rs?.destroy()
            null
        }
    }

    private fun init() {
        sure?.setOnClickListener {
            tipListener?.sure()
            dismiss()
        }
        back?.setOnClickListener {
            dismiss()
        }
    }
    override fun dismiss() {
        super.dismiss()
        tipListener?.close()
    }
    interface TipListener{
        fun close()
        fun sure()
    }
}
