/*
 * Looks up intimacy stages from AppDataManager's config, sorted by minValue on every call; with no
 * config every lookup is null.
 */
package com.prisavik.studio.common.utils

import com.prisavik.studio.config.AppDataManager
import com.prisavik.studio.data.model.remote.system.IntimacyStageData

/**
 * 亲密度阶段工具：按 AppDataManager 中的亲密度配置计算当前阶段、下一阶段
 */
object IntimacyConfigUtil {

    private fun stages(): List<IntimacyStageData> =
        AppDataManager.intimacyConfigData?.stages.orEmpty().sortedBy { it.minValue }

    /** 当前所处阶段，配置未加载时为 null */
    fun getIntimacyConfig(intimacy: Int): IntimacyStageData? = stages().lastOrNull { intimacy >= it.minValue }

    /** 当前阶段等级，配置未加载时为 0 */
    fun getCurrentStageLevel(intimacy: Int): Int = getIntimacyConfig(intimacy)?.level ?: 0

    /** 下一阶段，已是最后阶段时为 null */
    fun getNextStage(intimacy: Int): IntimacyStageData? = stages().firstOrNull { it.minValue > intimacy }

    /** 第 index 个阶段（从 0 开始），越界时为 null */
    fun getStageByIndex(index: Int): IntimacyStageData? = stages().getOrNull(index)
}
