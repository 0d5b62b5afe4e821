/*
 * Second onboarding screen: it takes the gender and tag ids from GuidanceActivity1, then submits
 * them with free-text aesthetic and personality answers. Both buttons store the GENDER and
 * GUIDANCE preferences, submit the guide data, open MainActivity and finish. The observer for the
 * submit result also opens MainActivity and finishes.
 */
package com.prisavik.studio.ui.activity

import android.content.Intent
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.databinding.ActivityGuidance2Binding
import com.prisavik.studio.viewmodel.GuidanceViewModel

/**
 * Guidance 第二页：角色性格 + 兴趣爱好
 */
class GuidanceActivity2 : BaseActivity<ActivityGuidance2Binding, GuidanceViewModel>() {

    // 0 女，1 男
    private var gender = 0
    /**
     * Tag ids passed in from the first screen; used unchanged in both submissions.
     */
    private var tagIds: List<Long> = emptyList()

    override fun getViewModelClass() = GuidanceViewModel::class.java
    override fun getViewBinding(): ActivityGuidance2Binding =
        ActivityGuidance2Binding.inflate(layoutInflater)

    /**
     * Same mapping as the first screen: 1 stays 1, and anything else is sent as 2.
     */
    private fun getSubmitGender(): Int = if (gender == 1) 1 else 2

    override fun initObserver() {
        super.initObserver()
        // Any result opens MainActivity; its content is not checked.
        viewModel.guideSubmitV5Result.observe(this) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    override fun initData() {
        super.initData()
        // Defaults to 0 (girl) when the extra is missing.
        gender = intent.getIntExtra("gender", 0)
        // A missing or non-list extra gives an empty list, and non-Long elements are dropped, so
        // [3L, "x"] becomes [3].
        tagIds = when (val data = intent.getSerializableExtra("tagIds")) {
            is ArrayList<*> -> data.mapNotNull { it as? Long }
            else -> emptyList()
        }

    }

    override fun initClick() {
        super.initClick()
        // 跳过
        binding.jumpBtn.setOnClickListener {
            // Stores the raw 0/1 value, not the submit value.
            SpUtil.putInt(this, "GENDER", gender)
            SpUtil.putInt(this, "GUIDANCE", 1)
            // Skipping submits empty text with setupStep 2.
            viewModel.guideSubmitV5(
                gender = getSubmitGender(),
                tagIds = tagIds,
                aesthetic = "",
                personality = "",
                setupStep = 2
            )

            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }

        // 下一步
        binding.nextBtn.setOnClickListener {
            SpUtil.putInt(this, "GENDER", gender)
            SpUtil.putInt(this, "GUIDANCE", 1)
            // Submits the entered text with setupStep 3.
            viewModel.guideSubmitV5(
                gender = getSubmitGender(),
                tagIds = tagIds,
                aesthetic = binding.hobbyText.text.toString(),
                personality = binding.characterText.text.toString(),
                setupStep = 3
            )

            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }
}
