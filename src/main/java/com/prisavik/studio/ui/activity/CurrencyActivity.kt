/*
 * Coin purchase screen. The view model's LiveData fills in the balance, the two-column package
 * grid and a timed repurchase-gift banner. Tapping a package price starts VipPayActivity for
 * result 1001. A RESULT_OK reply re-requests the balance and the gift qualification, which can
 * show the banner again or hide it. Three CountDownTimers drive the on-screen text: a countdown to
 * local midnight that restarts itself, an hourly chain that grows a daily buyer count stored in
 * SharedPreferences, and the banner's countdown to its expiry. onDestroy cancels all three.
 */
package com.prisavik.studio.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.CountDownTimer
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.FontManager
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.data.model.remote.coin.BuyGiftQualificationData
import com.prisavik.studio.data.model.remote.coin.CoinBalanceData
import com.prisavik.studio.data.model.remote.coin.V5CoinPackageData
import com.prisavik.studio.data.model.remote.member.PayEntranceMethodData
import com.prisavik.studio.databinding.ActivityCurrencyBinding
import com.prisavik.studio.manage.PageEventTrack
import com.prisavik.studio.manage.TrackPage
import com.prisavik.studio.ui.adapter.CurrencyPackageBean
import com.prisavik.studio.ui.adapter.PurchaseCurrencyAdapter
import com.prisavik.studio.viewmodel.CurrencyViewModel
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.random.Random

/**
 * 心动币购买界面
 */
class CurrencyActivity : BaseActivity<ActivityCurrencyBinding, CurrencyViewModel>() {
    
    /**
     * Holds only the latest midnight countdown, because each restart cancels the previous one
     * first.
     */
    private var countdownTimer: CountDownTimer? = null
    private var peopleNumTimer: CountDownTimer? = null
    private var buyGiftCountdownTimer: CountDownTimer? = null
    /**
     * The banner's expiry in epoch milliseconds, parsed from the latest qualification result.
     */
    private var buyGiftExpiresAt: Long = 0L
    private var purchaseCurrencyAdapter: PurchaseCurrencyAdapter? = null
    private var paymentMethods: List<PayEntranceMethodData> = ArrayList()
    private var pendingShowPayDialog: Boolean = false

    /**
     * Stores the day stamp, the current count and the last hour already added in. It is lazy, so
     * the file is opened on first use from initPeopleNum.
     */
    private val peopleNumPrefs: SharedPreferences by lazy { getSharedPreferences("currency_people_num", Context.MODE_PRIVATE) }

    override fun getViewBinding(): ActivityCurrencyBinding {
        return ActivityCurrencyBinding.inflate(layoutInflater)
    }

    override fun getViewModelClass(): Class<CurrencyViewModel> {
        return CurrencyViewModel::class.java
    }

    override fun initObserver() {
        super.initObserver()
        viewModel.coinBalanceResult.observe(this) { coinBalanceData: CoinBalanceData ->
            binding.currencyCoin.text = coinBalanceData.totalCoin.toString()
        }
        // If initPackageList has not created the adapter yet, the ?. call drops this list.
        viewModel.coinPackageResult.observe(this) { packages: List<V5CoinPackageData> ->
            val dataList = packages.map { CurrencyPackageBean.from(it) }.toMutableList()
            purchaseCurrencyAdapter?.setData(dataList)
        }
        viewModel.buyGiftQualificationResult.observe(this) { data: BuyGiftQualificationData ->
            handleBuyGiftQualification(data)
        }
    }

    /**
     * The balance and qualification requests go out before the grid exists, and their results
     * arrive later through initObserver.
     */
    override fun initData() {
        super.initData()
        setupWindowInsetsForTopBar()
        PageEventTrack.track(TrackPage.VIP_PAGE, BehaviorTrigger.PAGE_EVENT_RECHARGE_PAGE_SHOW, "other")
        FontManager.applyFont(binding.title, 2)
        viewModel.coinBalance()
        viewModel.buyGiftQualification()
        initPackageList()
        startDayCountdown()
        initPeopleNum()
    }

    override fun initClick() {
        super.initClick()
        binding.back.setOnClickListener { finish() }
        binding.currencyDetails.setOnClickListener {
            startActivity(Intent(this, CurrencyDetailsActivity::class.java))
        }
        binding.goVip.setOnClickListener {
            startActivity(Intent(this, VipNewActivity::class.java))
        }
        binding.buyGiftBanner.setOnClickListener {
            PageEventTrack.track(
                TrackPage.CURRENCY,
                BehaviorTrigger.PAGE_EVENT_COIN_HOUR_REPURCHASE,
                "userClick",
                extra = "source=1\u5C0F\u65F6\u590D\u8D2D\u6A2A\u5E45"
            )
            startActivity(Intent(this, VipNewActivity::class.java))
        }
    }

    /**
     * The day is compared as a yyyyMMdd string in local time. The seed uses nextInt(201), which
     * gives 0 to 200 inclusive. The hour is reset to 0 so that refreshPeopleNum adds one increment
     * for each hour that has passed since midnight.
     */
    private fun initPeopleNum() {
        val today = SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(Date())
        val savedDate = peopleNumPrefs.getString(KEY_PEOPLE_DATE, null)
        if (today != savedDate) {
            // 新的一天，生成 2000~2200 的随机基数
            peopleNumPrefs.edit()
                .putString(KEY_PEOPLE_DATE, today)
                .putInt(KEY_PEOPLE_NUM, Random.nextInt(201) + 2000)
                .putInt(KEY_PEOPLE_HOUR, 0)
                .apply()
        }
        refreshPeopleNum()
        updatePeopleNumText()
        startPeopleNumTimer()
    }

    /**
     * Adds one increment for each full hour between the stored hour and the current hour. Example:
     * stored hour 0, count 2100, now 3 o'clock gives three increments, for a result between 3600
     * and 4500.
     */
    private fun refreshPeopleNum() {
        val currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        var lastHour = peopleNumPrefs.getInt(KEY_PEOPLE_HOUR, 0)
        var num = peopleNumPrefs.getInt(KEY_PEOPLE_NUM, 0)
        // This early return also moves the stored hour forward when the loop stopped short of the
        // current hour because it hit the cap.
        if (num >= MAX_PEOPLE_NUM) {
            // 已达到最大值，只同步小时，不再增长
            peopleNumPrefs.edit().putInt(KEY_PEOPLE_HOUR, currentHour).apply()
            return
        }
        // 每过一小时增加 500 + 0~300 随机偏移，并限制在最大值 9999
        while (lastHour < currentHour && num < MAX_PEOPLE_NUM) {
            lastHour++
            val increase = 500 + Random.nextInt(301)
            num = minOf(num + increase, MAX_PEOPLE_NUM)
        }
        peopleNumPrefs.edit()
            .putInt(KEY_PEOPLE_NUM, num)
            .putInt(KEY_PEOPLE_HOUR, lastHour)
            .apply()
    }

    /**
     * Shows the exact count below the cap and a fixed capped label once the count reaches 9999.
     */
    private fun updatePeopleNumText() {
        val num = peopleNumPrefs.getInt(KEY_PEOPLE_NUM, 0)
        binding.peopleNum.text = if (num >= MAX_PEOPLE_NUM) "\u62A2\u8D2D\u4EBA\u6570\uFF1A9999+" else "\u62A2\u8D2D\u4EBA\u6570\uFF1A" + num
    }

    /**
     * Waits until the next full hour. Example: at 14:37:20 the wait is 1,360,000 ms. The tick
     * interval equals the whole wait, so only onFinish matters. It then recounts, redraws and
     * schedules itself again, which makes an hourly chain.
     */
    private fun startPeopleNumTimer() {
        peopleNumTimer?.cancel()
        val c = Calendar.getInstance()
        // After 23:00 this rolls into the next day, so the wait ends at midnight.
        c.add(Calendar.HOUR_OF_DAY, 1)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        val remaining = c.timeInMillis - System.currentTimeMillis()
        peopleNumTimer = object : CountDownTimer(remaining, remaining) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                refreshPeopleNum()
                updatePeopleNumText()
                startPeopleNumTimer()
            }
        }.start()
    }

    /**
     * Setting HOUR_OF_DAY to 24 on the lenient Calendar gives 00:00 of the next day. The countdown
     * ticks every second, and onFinish starts the next day's countdown.
     */
    private fun startDayCountdown() {
        countdownTimer?.cancel()
        val c = Calendar.getInstance()
        c.set(Calendar.HOUR_OF_DAY, 24)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        val remaining = c.timeInMillis - System.currentTimeMillis()
        countdownTimer = object : CountDownTimer(remaining, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                binding.countdownTime.text = "\u9650\u65F6\u5012\u8BA1\u65F6\uFF1A" + formatRemainTime(millisUntilFinished)
            }
            override fun onFinish() {
                startDayCountdown()
            }
        }.start()
    }

    /**
     * Splits milliseconds into zero-padded hours, minutes and seconds. Example: 3,725,000 ms is
     * 3725 s, which gives 01, 02 and 05.
     */
    private fun formatRemainTime(millis: Long): String {
        val seconds = millis / 1000
        val hour = seconds / 3600
        val minute = (seconds % 3600) / 60
        val second = seconds % 60
        return String.format("%02d\uFF1A%02d\uFF1A%02d", hour, minute, second)
    }

    /**
     * Cancels any running banner timer first, so a repeated result such as after a purchase never
     * leaves two timers writing the countdown. The banner stays visible only when the status is
     * "ACTIVE" and expiresAt parses with the pattern. The expiry must also still lie in the
     * future.
     */
    private fun handleBuyGiftQualification(data: BuyGiftQualificationData) {
        buyGiftCountdownTimer?.cancel()
        buyGiftCountdownTimer = null
        if (data.status != "ACTIVE" || data.expiresAt.isNullOrEmpty()) {
            binding.buyGiftBanner.visibility = View.GONE
            return
        }
        // No time zone is set, so the timestamp is read in the device's default zone.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.CHINA)
        // A parse failure becomes null, which hides the banner instead of throwing.
        val expireDate = try { format.parse(data.expiresAt!!) } catch (e: Exception) { null }
        if (expireDate == null) {
            binding.buyGiftBanner.visibility = View.GONE
            return
        }
        buyGiftExpiresAt = expireDate.time
        val remaining = buyGiftExpiresAt - System.currentTimeMillis()
        if (remaining <= 0) {
            binding.buyGiftBanner.visibility = View.GONE
            return
        }
        binding.buyGiftDesc.text = "1\u5C0F\u65F6\u5185\u5F00\u901A\u4F1A\u5458\uFF0C\u989D\u5916\u9001" + data.buyGiftCoinAmount + "\u5FC3\u52A8\u5E01"
        binding.buyGiftBanner.visibility = View.VISIBLE
        startBuyGiftCountdown(remaining)
    }

    /**
     * Shows minutes and seconds with no hour field, so 90 minutes shows as 90 minutes. Example:
     * 125,000 ms is 125 s, which gives 02 and 05. When the countdown ends, the banner is hidden.
     */
    private fun startBuyGiftCountdown(remainMillis: Long) {
        buyGiftCountdownTimer?.cancel()
        buyGiftCountdownTimer = object : CountDownTimer(remainMillis, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                val totalSec = millisUntilFinished / 1000
                val min = totalSec / 60
                val sec = totalSec % 60
                binding.buyGiftCountdown.text = String.format("%02d\uFF1A%02d", min, sec)
            }
            override fun onFinish() {
                binding.buyGiftBanner.visibility = View.GONE
            }
        }.start()
    }

    /**
     * Cancelling here stops tick and finish callbacks from writing to the binding after the
     * activity is destroyed.
     */
    override fun onDestroy() {
        countdownTimer?.cancel(); countdownTimer = null
        peopleNumTimer?.cancel(); peopleNumTimer = null
        buyGiftCountdownTimer?.cancel(); buyGiftCountdownTimer = null
        super.onDestroy()
    }

    /**
     * The adapter is attached before coinPackages() is called, so the observer has a target when
     * the packages arrive.
     */
    private fun initPackageList() {
        purchaseCurrencyAdapter = PurchaseCurrencyAdapter()
        binding.recyclerView.layoutManager = GridLayoutManager(this@CurrencyActivity, 2)
        binding.recyclerView.adapter = purchaseCurrencyAdapter
        viewModel.coinPackages()
        purchaseCurrencyAdapter?.setOnItemClickListener(object : PurchaseCurrencyAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int, dataBean: CurrencyPackageBean?) {
            }
        })
        // A price click logs the sku id, highlights that cell and opens the payment screen.
        purchaseCurrencyAdapter?.setOnPriceClickListener(object : PurchaseCurrencyAdapter.OnPriceClickListener {
            override fun onPriceClick(view: View?, position: Int, dataBean: CurrencyPackageBean?) {
                PageEventTrack.track(TrackPage.VIP_PAGE, BehaviorTrigger.PAGE_EVENT_RECHARGE_PLAN_CLICK, "other", "sku_id=${dataBean?.id ?: ""}")
                purchaseCurrencyAdapter?.setSelectedIndex(position)
                showPaymentMethodDialog(dataBean)
            }
        })
    }

    /**
     * Starts VipPayActivity with request code 1001. A null package sends an empty id and price and
     * a title starting with "0".
     */
    private fun showPaymentMethodDialog(packageData: CurrencyPackageBean?) {
        val intent = Intent(this, VipPayActivity::class.java)
        intent.putExtra("priceId", packageData?.id ?: "")
        intent.putExtra("price", packageData?.price ?: "")
        intent.putExtra("title", "${packageData?.coin ?: "0"}心动币")
        intent.putExtra("purchaseSource", "V5_COIN")
        startActivityForResult(intent, 1001)
    }

    /**
     * Replies with any other request code or result are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            ToastUtil.showMessage("\u5FC3\u52A8\u5E01\u8D2D\u4E70\u6210\u529F")
            viewModel.coinBalance()
            viewModel.buyGiftQualification()
        }
    }

    companion object {
        /**
         * The cap on the buyer count, which is checked both in the hourly growth loop and in the
         * displayed text.
         */
        private const val MAX_PEOPLE_NUM = 9999
        /**
         * SharedPreferences keys for the count, its day stamp and the last hour added in.
         */
        private const val KEY_PEOPLE_NUM = "people_num"
        private const val KEY_PEOPLE_DATE = "people_date"
        private const val KEY_PEOPLE_HOUR = "people_hour"
    }

}
