// Stand-in for the ad SDK UI's com.cssky.splash.data.SplashAdData (no registry serves that SDK):
// what the pre-ad page shows, as SplashAdsActivity builds it from the backend's ad config.
package com.cssky.splash.data

import java.io.Serializable

/**
 * numberOfAds reward ads must be watched before the page completes. The *Json fields hold image
 * addresses: a JSON array (of strings, or of objects with a url), a JSON object with a url, or one
 * plain address; imageJson gives the page's image, progressImageJson one image per watched count,
 * and imageAdCountJson is carried for the host but not shown. isMinor is carried as given. The
 * floating ball shows when floatingBallTitle or floatingBallImageUrl is set;
 * floatingBallBtnText is its caption. buttonCooldown is the minimum time between two taps of the
 * watch button, in milliseconds.
 */
data class SplashAdData(
    val numberOfAds: Int,
    val imageJson: String?,
    val progressImageJson: String?,
    val imageAdCountJson: String?,
    val titleOfAds: String?,
    val isMinor: Boolean,
    val buttonCooldown: Long,
    val floatingBallTitle: String?,
    val floatingBallImageUrl: String?,
    val floatingBallBtnText: String?
) : Serializable
