/*
 * Shows and edits one character's identity for the user: the exclusive name, a background persona
 * and a relationship, keyed by the aiAdConfigId taken from the launching Intent. initData fills
 * the header, requests the saved identity and logs a page-view event. The fetch result and both
 * unlock results all flow into setData, which refreshes the fields and the lock overlays. The
 * background persona unlocks after one rewarded ad, and the relationship after adCount ads counted
 * in num. Saving sends all three texts and closes the page when identitySaveResult emits.
 */
package com.prisavik.studio.ui.activity.role

import android.view.View
import com.cssky.adadapter.model.AdEcpmInfo
import com.prisavik.studio.App
import com.prisavik.studio.ad.AdIdGenerator
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.common.utils.GradientTextUtil
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.config.AppDataManager
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.data.model.remote.chat.IdentitySaveData
import com.prisavik.studio.databinding.ActivityChangeNameBinding
import com.prisavik.studio.viewmodel.chat.ChangeNameViewModel

class ChangeNameActivity : BaseActivity<ActivityChangeNameBinding, ChangeNameViewModel>() {
    private val TAG = "ChangeNameActivity"
    var aiAdConfigId: String = ""
    var aiAdConfigName: String = ""
    private var aiAdConfigImg: String = ""
    private val adsViewModel by lazy { App.adsViewModel }
    /**
     * Generated once per activity instance, so every relationship-unlock ad watched on this page
     * shares this group id, and the same id is passed to identityUnlockRoleRelation; the
     * background-persona path instead makes a new id on each click.
     */
    val adGroupIdRole = AdIdGenerator.generateIdForAdGroupId()
    /**
     * Counts relationship-unlock rewards in this activity instance; it starts at 0 and is changed
     * only by the reward callback. adCount below is read once at construction from the
     * ROLE_RELATION unlock config and is null when that config is absent.
     */
    var num: Int = 0
    // 解锁人物关系所需观看的广告数量
    var adCount = AppDataManager.getUnlockConfigByCode("ROLE_RELATION")?.adCount

    override fun getViewBinding(): ActivityChangeNameBinding =
        ActivityChangeNameBinding.inflate(layoutInflater)

    override fun getViewModelClass(): Class<ChangeNameViewModel> =
        ChangeNameViewModel::class.java

    override fun initObserver() {
        super.initObserver()
        // The emitted value is ignored; its arrival alone shows the toast and closes the page.
        viewModel.identitySaveResult.observe(this) {
            ToastUtil.showMessage("保存成功")
            finish()
        }
        // The fetch and both unlock calls deliver the same IdentitySaveData shape, so an unlock
        // also refreshes the text fields and hides the matching overlay.
        viewModel.identityGetResult.observe(this) {
            setData(it)
        }

        viewModel.identityUnlockRoleRelationResult.observe(this) {
            setData(it)
        }
        viewModel.identityUnlockBgPersonaResult.observe(this) {
            setData(it)
        }

    }

    override fun initData() {
        super.initData()
        setupWindowInsetsForTopBar()
        // getStringExtra gives null for a missing extra, and calling toString on null yields the
        // text "null", so these fields are never Kotlin null.
        aiAdConfigId = intent.getStringExtra("aiAdConfigId").toString()
        aiAdConfigName = intent.getStringExtra("aiAdConfigName").toString()
        aiAdConfigImg = intent.getStringExtra("aiAdConfigImg").toString()
        GlideUtil.loadImage(this, aiAdConfigImg, binding.avatar)
        binding.nameTitle.text = "$aiAdConfigName"+"对我的专属称呼"
        binding.relationshipTitle.text = "$aiAdConfigName"+"和我的关系"
        LogUtil.d(TAG, "aiAdConfigId: $aiAdConfigId")
        // Asynchronous; the fields stay empty until identityGetResult reaches setData.
        viewModel.identityGet(aiAdConfigId)
        viewModel.behaviorAdd(
            BehaviorTrigger.AI_CHANGE_NAME_EVENT.value,
            "other",
            "userInto",
            "专属身份页",
            BehaviorTrigger.AI_CHANGE_NAME_EVENT.desc,
            BehaviorTrigger.AI_CHANGE_NAME_EVENT.desc,
            "专属身份页展示-" + aiAdConfigId + "-" + aiAdConfigName,
            "启动页", ""
        )
    }

    override fun initClick() {
        super.initClick()
        binding.back.setOnClickListener { finish() }
        binding.button.setOnClickListener {
            var exclusiveName = binding.exclusiveName.text.toString()
            // isBlank rejects empty and whitespace-only names, while the persona and relationship
            // fields may be empty.
            if (exclusiveName.isBlank()) {
                ToastUtil.showMessage("请输入专属名称")
            } else {
                viewModel.behaviorAdd(
                    BehaviorTrigger.AI_CHANGE_NAME_EVENT.value,
                    "other",
                    "userClick",
                    "专属身份页",
                    BehaviorTrigger.AI_CHANGE_NAME_EVENT.desc,
                    BehaviorTrigger.AI_CHANGE_NAME_EVENT.desc,
                    "点击保存-" + aiAdConfigId + "-" + aiAdConfigName,
                    "启动页", ""
                )
                // Sends the current text of all three fields, including locked ones, which hold
                // whatever setData last filled in.
                viewModel.identitySave(
                    aiAdConfigId,
                    binding.exclusiveName.text.toString(),
                    binding.bgPersona.text.toString(),
                    binding.roleRelation.text.toString()
                )
            }
        }

        binding.bgPersonaLock.setOnClickListener {
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_CHANGE_NAME_EVENT.value,
                "other",
                "userClick",
                "专属身份页",
                BehaviorTrigger.AI_CHANGE_NAME_EVENT.desc,
                BehaviorTrigger.AI_CHANGE_NAME_EVENT.desc,
                "点击背景人设解锁-" + aiAdConfigId + "-" + aiAdConfigName,
                "启动页", ""
            )
            //解锁背景人设
            val adGroupId = AdIdGenerator.generateIdForAdGroupId()
            // A fresh adGroupId per click makes each background-persona attempt its own group; a
            // single run of the lambda unlocks it at once, matching the fixed 0/1 label in
            // setData.
            AdShowManager.showRewardAd(
                this,
                object : RewardAdStateDelegate(this.adsViewModel, AdTrigger.AI_LOOK_ADS_UNLOCK_BG_PERSONA.value, adGroupId, false, 0,this.loadingDialog,
                    {
                        viewModel.behaviorAdd(
                            BehaviorTrigger.AI_CHANGE_NAME_EVENT.value,
                            "other",
                            "other",
                            "专属身份页",
                            BehaviorTrigger.AI_CHANGE_NAME_EVENT.desc,
                            BehaviorTrigger.AI_CHANGE_NAME_EVENT.desc,
                            "背景人设解锁成功-" + aiAdConfigId + "-" + aiAdConfigName,
                            "启动页", ""
                        )
                        // The server reply comes back through identityUnlockBgPersonaResult, and
                        // setData then hides bgPersonaLock.
                        viewModel.identityUnlockBgPersona(aiAdConfigId,adGroupId)
                     }
                ) {
                    // super.onAdClose runs first so the base delegate's close handling is kept,
                    // and the extra behavior event is recorded only when isRewardArrived is false.
                    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
                        super.onAdClose(adEcpmInfo, transId)
                        if (!isRewardArrived) {
                            viewModel.behaviorAdd(
                                BehaviorTrigger.AI_CHANGE_NAME_EVENT.value,
                                "other",
                                "other",
                                "专属身份页",
                                BehaviorTrigger.AI_CHANGE_NAME_EVENT.desc,
                                BehaviorTrigger.AI_CHANGE_NAME_EVENT.desc,
                                "背景人设解锁失败-" + aiAdConfigId + "-" + aiAdConfigName,
                                "启动页", ""
                            )
                        }
                    }
                },
                false
            )

        }
        // The relationship unlock needs adCount rewards, all under adGroupIdRole, and the count
        // survives across separate clicks within this activity instance.
        binding.roleRelationLock.setOnClickListener {
            viewModel.behaviorAdd(
                BehaviorTrigger.AI_CHANGE_NAME_EVENT.value,
                "other",
                "userClick",
                "专属身份页",
                BehaviorTrigger.AI_CHANGE_NAME_EVENT.desc,
                BehaviorTrigger.AI_CHANGE_NAME_EVENT.desc,
                "点击人物关系解锁-" + aiAdConfigId + "-" + aiAdConfigName,
                "启动页", ""
            )
            //解锁人物关系
            AdShowManager.showRewardAd(
                this,
                object : RewardAdStateDelegate(
                    this.adsViewModel,
                    AdTrigger.AI_LOOK_ADS_UNLOCK_ROLE_RELATION.value,
                    adGroupIdRole,
                    false,
                    0,
                    this.loadingDialog,
                    { success->
                        num++
                        binding.tvRoleRelationLock.text = "视频解锁（$num/$adCount）"
                        // Example with adCount 3: the first reward sets num to 1 and the label to
                        // (1/3), the second to (2/3), and the third reaches 3, which is the first
                        // time the unlock request is sent. adCount must be non-null here, or the
                        // !! throws.
                        if(num >= adCount!!) {
                            viewModel.behaviorAdd(
                                BehaviorTrigger.AI_CHANGE_NAME_EVENT.value,
                                "other",
                                "other",
                                "专属身份页",
                                BehaviorTrigger.AI_CHANGE_NAME_EVENT.desc,
                                BehaviorTrigger.AI_CHANGE_NAME_EVENT.desc,
                                "专属关系解锁成功-" + aiAdConfigId + "-" + aiAdConfigName,
                                "启动页", ""
                            )
                            // The comparison is >=, so any further reward after the threshold
                            // sends this request again.
                            viewModel.identityUnlockRoleRelation(aiAdConfigId, adGroupIdRole)
                        }
                    }
                ) {
                    // Mirrors the background-persona close handler: super runs first, then the
                    // event is logged only when isRewardArrived is false.
                    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
                        super.onAdClose(adEcpmInfo, transId)
                        if (!isRewardArrived) {
                            viewModel.behaviorAdd(
                                BehaviorTrigger.AI_CHANGE_NAME_EVENT.value,
                                "other",
                                "other",
                                "专属身份页",
                                BehaviorTrigger.AI_CHANGE_NAME_EVENT.desc,
                                BehaviorTrigger.AI_CHANGE_NAME_EVENT.desc,
                                "专属关系解锁失败-" + aiAdConfigId + "-" + aiAdConfigName,
                                "启动页", ""
                            )
                        }
                    }
                },
                false
            )

        }
    }

    /**
     * Applies one identity result to the screen and is shared by the fetch and unlock observers.
     */
    private fun setData(result: IdentitySaveData) {
        // A null field leaves the current text untouched, so a partial result does not clear what
        // the user typed.
        result.exclusiveName?.let {
            binding.exclusiveName.setText(it)
        }
        result.bgPersona?.let {
            binding.bgPersona.setText(it)
        }
        result.roleRelation?.let {
            binding.roleRelation.setText(it)
        }
        // The overlay on top of each locked field is its unlock button, so hiding it (GONE)
        // removes the click target along with it.
        if (result.bgPersonaUnlocked) {//已解锁
            binding.bgPersonaLock.visibility = View.GONE
        } else {//未解锁
            binding.bgPersonaLock.visibility = View.VISIBLE
            binding.tvbgPersonaLock.text = "视频解锁（0/1）"
            GradientTextUtil.applyPinkGradient(binding.tvbgPersonaLock)
        }
        if (result.roleRelationUnlocked) {//已解锁
            binding.roleRelationLock.visibility = View.GONE
        } else {//未解锁
            binding.roleRelationLock.visibility = View.VISIBLE
            // The label restarts from 0 whenever a locked result arrives. A null adCount is
            // printed as "null" by the string template.
            binding.tvRoleRelationLock.text = "视频解锁（0/$adCount）"
            GradientTextUtil.applyPinkGradient(binding.tvRoleRelationLock)
        }
    }
}
