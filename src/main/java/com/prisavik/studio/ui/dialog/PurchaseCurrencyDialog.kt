/*
 * Shows a full-screen coin-shop dialog with a two-column grid of packages loaded asynchronously
 * from CoinRepository, a countdown to local midnight and a buyer counter that grows every hour.
 * onCreate binds the views, then init starts the package load, the day countdown and the counter.
 * Item taps and price taps go to the TipListener, and price taps also mark that package selected
 * in the adapter. Both timers reschedule themselves from onFinish until dismiss cancels them. The
 * counter's date, count and last hour live in SharedPreferences, so every dialog opened on the
 * same day shares them.
 */
package com.prisavik.studio.ui.dialog

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.CountDownTimer
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.FontManager
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.data.repository.CoinRepository
import com.prisavik.studio.ui.activity.VipNewActivity
import com.prisavik.studio.ui.adapter.CurrencyPackageBean
import com.prisavik.studio.ui.adapter.PurchaseCurrencyAdapter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.min
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PurchaseCurrencyDialog(context: Context) : Dialog(context, R.style.FullScreenDialog) {

    private val TAG = "PurchaseCurrencyDialog"
    private var back: ImageView? = null
    private var close: ImageView? = null
    private var recyclerView: RecyclerView? = null
    private var goVip: RelativeLayout? = null

    private var purchaseCurrencyAdapter: PurchaseCurrencyAdapter? = null
    
    // Set both as tipListener = and setTipListener(...)
    @set:JvmName("setTipListenerValue")
    var tipListener: TipListener? = null

    /**
     * The property's JVM setter is renamed so that this explicit method, which has the same Java
     * signature, can exist alongside it; both write the same field.
     */
    fun setTipListener(listener: TipListener?) { tipListener = listener }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_purchase_currency)
        FontManager.applyFontByTag(window?.decorView)
        back = findViewById(R.id.back)
        close = findViewById(R.id.close)
        recyclerView = findViewById(R.id.recyclerView)
        goVip=findViewById(R.id.goVip)
        init()
    }
    
    private fun init() {
        //初始化货币包列表
        initPackageList()
        //初始化限时倒计时（每天24点更新）
        startDayCountdown()
        //初始化限时人数
        initPeopleNum()

        close?.setOnClickListener { dismiss() }
        back?.setOnClickListener { dismiss() }
    }
    
    private fun initPackageList() {
        purchaseCurrencyAdapter = PurchaseCurrencyAdapter()
        recyclerView?.layoutManager = GridLayoutManager(context, 2)
        recyclerView?.adapter = purchaseCurrencyAdapter

        //获取商品列表
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val repo = CoinRepository()
                val packages = repo.packages()
                val list = packages.map { CurrencyPackageBean.from(it) }.toMutableList()
                purchaseCurrencyAdapter?.setData(list)
            } catch (e: Exception) {
                LogUtil.e(TAG, "coin packages error", e)
            }
        }

        // Opens the VIP screen from the dialog's context and then dismisses, which also fires the
        // listener's close.
        goVip?.setOnClickListener {
            context.startActivity(Intent(context, VipNewActivity::class.java))
            dismiss()
        }

        purchaseCurrencyAdapter?.setOnItemClickListener(object : PurchaseCurrencyAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int, dataBean: CurrencyPackageBean?) {
                tipListener?.selectPackage(dataBean)
            }
        })

        purchaseCurrencyAdapter?.setOnPriceClickListener(object : PurchaseCurrencyAdapter.OnPriceClickListener {
            override fun onPriceClick(view: View?, position: Int, dataBean: CurrencyPackageBean?) {
                // The selection is updated before the listener runs. A plain item tap only
                // notifies the listener and leaves the selection unchanged.
                purchaseCurrencyAdapter?.setSelectedIndex(position)
                tipListener?.clickPackage(dataBean)
            }
        })
    }

    /**
     * Lazy, so the preferences file is opened on the first counter call, after construction.
     */
    private val peopleNumPrefs by lazy {
        context.getSharedPreferences("currency_people_num", Context.MODE_PRIVATE)
    }
    private var peopleNumTimer: CountDownTimer? = null

    private fun initPeopleNum() {
        // 以日期字符串判断是否需要重置
        val today = SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(Date())
        val savedDate = peopleNumPrefs.getString(KEY_PEOPLE_DATE, null)
        if (today != savedDate) {
            // 新的一天，随机生成基础人数，并重置逐小时计数
            val randomBase = 2000 + Random.nextInt(201) // 2000-2200
            peopleNumPrefs.edit()
                .putString(KEY_PEOPLE_DATE, today)
                .putInt(KEY_PEOPLE_NUM, randomBase)
                .putInt(KEY_PEOPLE_HOUR, 0)
                .apply()
        }
        refreshPeopleNum()
        updatePeopleNumText()
        startPeopleNumTimer()
    }

    /**
     * 按小时递推人数（封顶9999）
     */
    internal fun refreshPeopleNum() {
        // Adds one random step of 500 to 800 for each hour between the stored hour and the current
        // hour, capped at 9999. For example, a stored hour of 2, a count of 3000 and a current
        // hour of 5 give three steps, ending between 4500 and 5400. If the stored hour is not
        // below the current hour, nothing is added.
        val currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        var lastUpdatedHour = peopleNumPrefs.getInt(KEY_PEOPLE_HOUR, 0)
        var peopleNum = peopleNumPrefs.getInt(KEY_PEOPLE_NUM, 0)
        if (peopleNum >= MAX_PEOPLE_NUM) {
            // 已达上限，若溢出为新天则交由 initPeopleNum 重置
            peopleNumPrefs.edit().putInt(KEY_PEOPLE_HOUR, currentHour).apply()
            return
        }
        while (lastUpdatedHour < currentHour && peopleNum < MAX_PEOPLE_NUM) {
            lastUpdatedHour++
            peopleNum += 500 + Random.nextInt(301) // +500到+800
            peopleNum = min(peopleNum, MAX_PEOPLE_NUM)
        }
        peopleNumPrefs.edit()
            .putInt(KEY_PEOPLE_NUM, peopleNum)
            .putInt(KEY_PEOPLE_HOUR, lastUpdatedHour)
            .apply()
    }

    internal fun updatePeopleNumText() {
        val peopleNum = peopleNumPrefs.getInt(KEY_PEOPLE_NUM, 0)
        val tv = findViewById<TextView>(R.id.peopleNum)
        // At the cap the text shows 9999+ rather than the exact number.
        tv?.text = if (peopleNum >= MAX_PEOPLE_NUM) {
            "抢购人数：9999+"
        } else {
            "抢购人数：$peopleNum"
        }
    }

    /**
     * Runs a one-shot timer to the next full hour; onTick does nothing, and onFinish refreshes the
     * count and schedules the next hour. The date is not checked again here: the daily reset
     * happens only in initPeopleNum, when the dialog is created.
     */
    internal fun startPeopleNumTimer() {
        peopleNumTimer?.cancel()
        val now = Calendar.getInstance()
        val nextHour = now.clone() as Calendar
        // Adds one hour and zeroes the smaller fields, so 14:37:12 becomes 15:00:00 and the timer
        // waits about 22m48s; at 23:xx the Calendar rolls over to 00:00 the next day.
        nextHour.add(Calendar.HOUR_OF_DAY, 1)
        nextHour.set(Calendar.MINUTE, 0)
        nextHour.set(Calendar.SECOND, 0)
        nextHour.set(Calendar.MILLISECOND, 0)
        val diff = nextHour.timeInMillis - System.currentTimeMillis()
        peopleNumTimer = object : CountDownTimer(diff, diff) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                refreshPeopleNum()
                updatePeopleNumText()
                startPeopleNumTimer()
            }
        }.start()
    }

    private var countdownTimer: CountDownTimer? = null

    internal fun startDayCountdown() {
        countdownTimer?.cancel()
        val now = Calendar.getInstance()
        val next24 = now.clone() as Calendar
        // A lenient Calendar turns hour 24 into 00:00 of the next day; at 22:30:00, for example,
        // the countdown lasts 1.5 hours.
        next24.set(Calendar.HOUR_OF_DAY, 24)
        next24.set(Calendar.MINUTE, 0)
        next24.set(Calendar.SECOND, 0)
        next24.set(Calendar.MILLISECOND, 0)
        val diff = next24.timeInMillis - System.currentTimeMillis()
        // Updates the countdownTime text every second; when the timer reaches midnight, onFinish
        // starts a new one for the next day.
        countdownTimer = object : CountDownTimer(diff, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val tv = findViewById<TextView>(R.id.countdownTime)
                tv?.text = "限时倒计时：" + formatRemainTime(millisUntilFinished)
            }
            override fun onFinish() {
                startDayCountdown()
            }
        }.start()
    }

    /**
     * Truncates to whole seconds; for example, 5,025,000 ms is 5025 s, shown as 01：23：45 with
     * full-width colons.
     */
    internal fun formatRemainTime(millis: Long): String {
        val totalSeconds = millis / 1000
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        return "%02d：%02d：%02d".format(hours, minutes, seconds)
    }

    /**
     * 获取选中的货币包
     */
    fun getSelectedPackage(): CurrencyPackageBean? {
        // Null before onCreate, or whenever the adapter reports no selection.
        return purchaseCurrencyAdapter?.getSelected()
    }
    
    /**
     * Both timers are cancelled before the base dismiss so they stop writing to views and
     * preferences; the listener's close runs last.
     */
    override fun dismiss() {
        countdownTimer?.cancel()
        countdownTimer = null
        peopleNumTimer?.cancel()
        peopleNumTimer = null
        super.dismiss()
        tipListener?.close()
    }

    interface TipListener {
        fun selectPackage(packageData: CurrencyPackageBean?)
        fun clickPackage(packageData: CurrencyPackageBean?)
        fun close()
    }

    companion object {
        private const val KEY_PEOPLE_NUM = "people_num"
        private const val KEY_PEOPLE_HOUR = "people_hour"
        private const val KEY_PEOPLE_DATE = "people_date"
        /**
         * Caps the hourly growth and marks when the text switches to 9999+.
         */
        private const val MAX_PEOPLE_NUM = 9999
    }
}
