/*
 * A full-screen dialog that stays locked until the user has watched a configured number of ads,
 * then enables share and download. init reads the ad target from the unlock config and wires the
 * buttons to TipListener. The caller plays an ad on sure and reports each completed one through
 * addNum. Visibility of maskLayer is the only lock state: share and download do nothing while it
 * is shown.
 */
package com.prisavik.studio.ui.dialog.chat

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.prisavik.studio.R
import com.prisavik.studio.ad.AdIdGenerator
import com.prisavik.studio.config.AppDataManager

class LoveRecordDialog(context: Context, var type: Int = 0) : Dialog(context, R.style.FullScreenDialog) {
     /**
      * Generated once per dialog instance, so every sure callback from this dialog passes the same
      * id.
      */
     val adGroupId = AdIdGenerator.generateIdForAdGroupId()
    private var download: TextView? = null
    private var share: TextView? = null
    private var close: TextView? = null
    private var tipListener: TipListener? = null
    private var sure: TextView? = null
    private var task_desc: TextView? = null
    private var maskLayer: LinearLayout? = null
    /**
     * Ads required to unlock, read in init; num counts completed ads, starts at zero for each
     * instance and only grows through addNum.
     */
    private var maxNum: Int = 0
    private var num: Int = 0
    private var img: ImageView? = null
    private var main_layout: RelativeLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_love_record)
        share = findViewById(R.id.share)
        download = findViewById(R.id.download)
        close = findViewById(R.id.close)
        main_layout = findViewById(R.id.main_layout)
        maskLayer = findViewById(R.id.maskLayer)
        sure = findViewById(R.id.sure)
        task_desc = findViewById(R.id.task_desc)
        img = findViewById(R.id.img)
        init()
    }

    private fun init() {
 val loveRecord = AppDataManager.getUnlockConfigByCode("LOVE_RECORD")


        // Requires the LOVE_RECORD config and its adCount to exist; otherwise the !! throws during
        // onCreate, which runs on the first show().
        maxNum = loveRecord?.adCount!!

        // type 1 opens the dialog already unlocked; any other value starts with the mask shown and
        // the actions locked.
        if (type==1){
            maskLayer?.visibility = View.GONE
        }else{
            maskLayer?.visibility = View.VISIBLE
        }

        sure?.text = "点击播放(" + num + "/" + maxNum + ")"
        task_desc?.text = "完成" + maxNum + "个视频任务，转成照片"

        share?.setOnClickListener {
            // The mask doubles as the unlocked flag, so share and download are ignored until it is
            // GONE.
            if (maskLayer?.visibility == View.GONE) {
                tipListener?.share()

            }
        }

        download?.setOnClickListener {
            if (maskLayer?.visibility == View.GONE) {
                tipListener?.download(main_layout)
            }
        }

        sure?.setOnClickListener {
            tipListener?.sure(adGroupId)
        }

        close?.setOnClickListener {
            dismiss()
            tipListener?.close()
        }
    }

    fun addNum() {
        num++
        sure?.text = "点击播放(" + num + "/" + maxNum + ")"
        // Uses >=, so with maxNum 3 the third call shows 3/3, hides the mask and fires success,
        // and each later call fires success again.
        if (num >= maxNum) {
            maskLayer?.visibility = View.GONE
            tipListener?.success()
        }
    }

    fun setTipListener(tipListener: TipListener) {
        this.tipListener = tipListener
    }

    interface TipListener {
        fun share()
        fun download(mainLayout: RelativeLayout?)
        fun sure(adGroupId: String)
        fun success()
        fun close()
    }

}
