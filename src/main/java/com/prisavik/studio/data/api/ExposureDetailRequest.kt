package com.prisavik.studio.data.api

data class ExposureDetailRequest(
    val aiAdConfigId: String,
    val exposureType: String
)
