/*
 * First onboarding screen: the user picks a gender, the hobby tags for that gender are loaded into
 * a label view, and the selected tag ids are passed on to GuidanceActivity2. initData schedules a
 * 5-second timeout and then requests the tags. A tag result cancels the timeout. If the timeout
 * fires, it triggers a login, and a successful login requests the tags again along with config and
 * user info. Creating a custom role either starts right away or goes through rewarded ads and an
 * unlock request, depending on a permission that is re-checked on every onResume.
 */
package com.prisavik.studio.ui.activity

import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.prisavik.studio.App
import com.prisavik.studio.R
import com.prisavik.studio.ad.AdIdGenerator
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.FontManager
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.config.AppDataManager
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.data.model.remote.role.GuideHobbyTagV5Data
import com.prisavik.studio.databinding.ActivityGuidance1Binding
import com.prisavik.studio.manage.PageEventTrack
import com.prisavik.studio.manage.TrackPage
import com.prisavik.studio.ui.activity.square.CreateRoleActivity
import com.prisavik.studio.viewmodel.GuidanceViewModel

class GuidanceActivity1 : BaseActivity<ActivityGuidance1Binding, GuidanceViewModel>() {
    /**
     * Starts at 0; the boy option sets 1 and the girl option sets 0.
     */
    private var gender = 0
    private val adsViewModel by lazy { App.adsViewModel }
    /**
     * Bound to the main looper, so the timeout runnable runs on the UI thread and can be cancelled
     * with removeCallbacks.
     */
    private val handler = Handler(Looper.getMainLooper())

    // 兴趣标签请求超时：已有 BOX_ID 时重新登录
    private val hobbyTagsTimeoutRunnable = Runnable {
        // Falls back to "0" when there is no system info or ad id.
        val adId = AppDataManager.systemInfoData?.ad?.id ?: "0"
        val boxId = SpUtil.getString(this, "BOX_ID", "")
        // Without a stored BOX_ID the timeout does nothing, and the tag list stays as it was.
        if ((boxId?.length ?: 0) > 0) App.loginViewModel.login(adId)
    }

    /**
     * Stays true until customCreatePermissionResult reports needUnlock.
     */
    private var createPermission = true
    /**
     * Counts ad callbacks in this instance and is never reset, so after an unlock each further
     * callback requests an unlock again.
     */
    private var roleAdsNum = 0
    /**
     * Read once when the activity is constructed; defaults to 1 when no config exists for the
     * code.
     */
    private var createRoleNum =
        AppDataManager.getUnlockConfigByCode("CUSTOM_ROLE_CREATE")?.adCount ?: 1

    override fun getViewModelClass(): Class<GuidanceViewModel> = GuidanceViewModel::class.java
    override fun getViewBinding(): ActivityGuidance1Binding =
        ActivityGuidance1Binding.inflate(layoutInflater)

    /**
     * Maps gender 1 to 1 and any other value to 2, so the girl option (0) is sent as 2.
     */
    private fun apiGender(): Int = if (gender == 1) 1 else 2

    override fun initObserver() {
        super.initObserver()

        // Only a non-empty token triggers the follow-up requests; a null or empty token is
        // ignored.
        App.loginViewModel.loginResult.observe(this) { loginData ->
            if ((loginData?.token?.length ?: 0) > 0) {
                viewModel.unlockConfigGetAll()
                viewModel.getAiIntimacy()
                viewModel.guideHobbyTagsByGender(apiGender())
                // 获取用户详细信息
                viewModel.findUserInfo()
            }
        }

        // Any tag result cancels the pending timeout, including results from gender switches.
        viewModel.guideHobbyTagsByGenderResult.observe(this) { hobbyTags ->
            handler.removeCallbacks(hobbyTagsTimeoutRunnable)
            // Positions in this list must line up with the labels shown, because nextBtn maps
            // selected positions back into it.
            this.hobbyTags = hobbyTags
            binding.labelView.setLabels(hobbyTags.map { it.tagName })
            FontManager.applyFont(binding.labelView, 0)
        }

        viewModel.customCreatePermissionResult.observe(this) {
            createPermission = !it.needUnlock
        }

        viewModel.customRoleUnlockResult.observe(this) {
            // A false result is ignored.
            if (it) startCreateRole()
        }
    }

    override fun initData() {
        super.initData()

        // Scheduled before the request; if no tag result arrives within 5000 ms, the timeout runs.
        handler.postDelayed(hobbyTagsTimeoutRunnable, 5000)
        // 拉取兴趣标签
        viewModel.guideHobbyTagsByGender(apiGender())
    }

    private fun startCreateRole() {
        val intent =
            Intent(this@GuidanceActivity1, CreateRoleActivity::class.java)
        intent.putExtra("extra_from_guide", true)
        // Sends the raw 0/1 gender, not the apiGender value.
        intent.putExtra("extra_guide_gender", gender)
        startActivity(intent)
    }

    private var hobbyTags: List<GuideHobbyTagV5Data> = emptyList()

    override fun initClick() {
        super.initClick()
        // Stays disabled until at least one label is selected.
        binding.nextBtn.isEnabled = false

        binding.labelView.setOnLabelClickListener { label, data, position ->
            binding.nextBtn.isEnabled = binding.labelView.selectLabels.size > 0
        }

        binding.jumpBtn.setOnClickListener {
            // Skipping stores gender 0 whatever was picked, submits step 1 with no tags, and
            // leaves this activity on the back stack.
            SpUtil.putInt(this, "GENDER", 0)
            SpUtil.putInt(this, "GUIDANCE", 1)
            viewModel.guideSubmitV5(0, null, "", "", 1)
            startActivity(Intent(this, MainActivity::class.java))
        }

        binding.nextBtn.setOnClickListener {
            val selectTags = ArrayList(binding.labelView.selectLabels)
            // Selected labels are positions, so positions [0, 2] become the ids of the first and
            // third tags.
            val tagIds = selectTags.map { hobbyTags[it].id }
            PageEventTrack.track(
                TrackPage.MORE,
                BehaviorTrigger.PAGE_EVENT_MORE_TAG_SELECT,
                "other",
                extra = "tag_id=${tagIds.joinToString(",")};category=${apiGender()}"
            )
            val intent = Intent(this, GuidanceActivity2::class.java)
            intent.putExtra("gender", gender)
            // Wrapped in an ArrayList so it can go as a Serializable extra, which
            // GuidanceActivity2 reads with getSerializableExtra.
            intent.putExtra("tagIds", ArrayList(tagIds))
            startActivity(intent)
        }

        binding.hobbyImg.setOnClickListener {
            if (createPermission) {
                startCreateRole()
            } else {

                // The same id goes to the ad delegate and to customRoleUnlock, so the unlock
                // request names this ad group.
                val adGroupId = AdIdGenerator.generateIdForAdGroupId()
                AdShowManager.showRewardAd(this,
                    object : RewardAdStateDelegate(adsViewModel, AdTrigger.AI_SQUARE_CREATE_ROLE_UNLOCK.value, adGroupId, false, 0, loadingDialog, {
                        // With createRoleNum 3, the third callback logs the event and requests the
                        // unlock; the unlock result observer then opens role creation.
                        roleAdsNum++
                        if (roleAdsNum >= createRoleNum) {
                            viewModel.behaviorAdd(
                                BehaviorTrigger.AI_SQUARE_EVENT.value, "other", "other",
                                "广场页面", BehaviorTrigger.AI_SQUARE_EVENT.desc, BehaviorTrigger.AI_SQUARE_EVENT.desc,
                                "自创角色解锁成功", "首页", ""
                            )
                            viewModel.customRoleUnlock(adGroupId)
                        }
                    }) {}, false)
            }
        }

        binding.boy.setOnClickListener {
            binding.boyImg.setImageResource(R.drawable.ic_boy_true)
            binding.girlImg.setImageResource(R.drawable.ic_girl_false)
            binding.boyText.setTextColor(resources.getColor(R.color.color_796))
            binding.girlText.setTextColor(resources.getColor(R.color.white))
            // Reloads the tags for apiGender 1.
            gender = 1
            viewModel.guideHobbyTagsByGender(apiGender())
        }

        binding.girl.setOnClickListener {
            binding.boyImg.setImageResource(R.drawable.ic_boy_false)
            binding.girlImg.setImageResource(R.drawable.ic_girl_true)
            binding.boyText.setTextColor(resources.getColor(R.color.white))
            binding.girlText.setTextColor(resources.getColor(R.color.color_796))
            // Reloads the tags for apiGender 2.
            gender = 0
            viewModel.guideHobbyTagsByGender(apiGender())
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-checked on each resume, so returning from ads or role creation refreshes
        // createPermission.
        viewModel.customCreatePermission()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops a pending timeout so it cannot fire a login after the activity is gone.
        handler.removeCallbacks(hobbyTagsTimeoutRunnable)
    }
}
