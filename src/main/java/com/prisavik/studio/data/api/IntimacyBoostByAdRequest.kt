package com.prisavik.studio.data.api

/**
 * Body for intimacyBoostByAd: the role and the ad group of the reward ad just watched.
 */
data class IntimacyBoostByAdRequest(
    val aiId: String,
    val adGroupId: String
)
