/*
 * Ad formats with the integer codes used when reporting.
 */
package com.prisavik.studio.common.enum_

/** 广告类型及上报编码 */
enum class AdType(val code: Int) {
    BANNER(1),
    INTERSTITIAL(2),
    REWARDED(3),
    SPLASH(4),
    FEED(5)
}
