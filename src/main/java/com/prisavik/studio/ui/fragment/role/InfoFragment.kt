/*
 * Shows one character's detail page. initData reads the id from the arguments built by newInstance
 * and asks InfoViewModel.characterDetail for it. The observer registered in initObserver then
 * fills the tag list, a multi-line profile and the introduction each time characterDetailResult
 * emits. The profile skips null or blank fields and keeps a fixed order: height, age,
 * measurements, birthday, constellation, MBTI. aiName is read from the arguments but only stored.
 */
package com.prisavik.studio.ui.fragment.role

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import com.prisavik.studio.App
import com.prisavik.studio.common.base.BaseFragment
import com.prisavik.studio.common.utils.FontManager
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.databinding.FragmentInfoBinding
import com.prisavik.studio.viewmodel.ads.AdsViewModel
import com.prisavik.studio.viewmodel.role.InfoViewModel

class InfoFragment : BaseFragment<FragmentInfoBinding, InfoViewModel>() {

    private val TAG = "InfoFragment"

    // ✅ 懒加载，依赖 App.adsViewModel
    private val adsViewModel: AdsViewModel by lazy { App.adsViewModel }

    private var aiId: String = ""
    private var aiName: String = ""

    companion object {
        private const val ARG_AI_ID = "aiId"
        private const val ARG_AI_NAME = "aiName"


        fun newInstance(aiId: String, aiName: String = ""): InfoFragment {
            return InfoFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_AI_ID, aiId)
                    putString(ARG_AI_NAME, aiName)
                }
            }
        }
    }

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?) =
        FragmentInfoBinding.inflate(inflater, container, false)

    override fun getViewModelClass(): Class<InfoViewModel> {
        return InfoViewModel::class.java
    }

    override fun initObserver() {
        super.initObserver()

        // Every emission rebuilds tags, profile and introduction from that result alone, replacing
        // whatever an earlier result showed.
        viewModel.characterDetailResult.observe(this) {
            LogUtil.d(TAG, "characterDetailResult: $it")
            binding.labelsView.setLabels(it.personaTags)

            // Runs after setLabels so that the freshly created tag views receive the font.
            FontManager.applyFont(binding.labelsView, 0)

            // Profile lines, skipping blank fields
            val profileLines = mutableListOf<String>()
            it.height?.takeIf { height -> height.isNotBlank() }
                ?.let { height -> profileLines.add("身高：$height cm") }
            it.age?.takeIf { age -> age.isNotBlank() }
                ?.let { age -> profileLines.add("年龄：$age 岁") }
            // Blank values become null through takeIf and are dropped by listOfNotNull. With bust
            // "86", a blank waist and hip "88" the line is "三围：86-88", with no marker for the
            // missing value.
            val measurements = listOfNotNull(
                it.bust?.takeIf { bust -> bust.isNotBlank() },
                it.waist?.takeIf { waist -> waist.isNotBlank() },
                it.hip?.takeIf { hip -> hip.isNotBlank() },
            )
            // When all three measurements are missing, the whole line is left out rather than
            // shown empty.
            if (measurements.isNotEmpty()) {
                profileLines.add("三围：" + measurements.joinToString("-"))
            }
            it.birthday?.takeIf { birthday -> birthday.isNotBlank() }
                ?.let { birthday -> profileLines.add("生日：$birthday") }
            it.constellation?.takeIf { constellation -> constellation.isNotBlank() }
                ?.let { constellation -> profileLines.add("星座：$constellation") }
            it.mbti?.takeIf { mbti -> mbti.isNotBlank() }
                ?.let { mbti -> profileLines.add("MBTI：$mbti") }

            // If every field is missing, the profile text is set to an empty string.
            binding.roleProfile.text = profileLines.joinToString("\n")
            binding.tvInfo.text = it.introduction
        }

    }

    override fun initData() {
        super.initData()

        aiId = arguments?.getString(ARG_AI_ID) ?: ""
        aiName = arguments?.getString(ARG_AI_NAME) ?: ""

        // The request is made even when aiId fell back to an empty string.
        viewModel.characterDetail(aiId)

    }

    override fun initClick() {
        super.initClick()
    }

}
