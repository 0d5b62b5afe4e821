// Stand-in for the ad SDK's com.cssky.adadapter.model.AdEcpmInfo (no registry serves that SDK):
// the facts about one ad request that the SDK hands to every listener callback and the app reports.
package com.cssky.adadapter.model

/**
 * Every field is mutable and nullable: the app builds an empty one for its own request report and
 * stamps adUniqueId and requestId onto the ones it receives. AdSdk fills a fresh instance per call.
 */
class AdEcpmInfo {
    var adUniqueId: String? = null
    var adType: String? = null
    var placementId: String? = null
    var requestId: String? = null
    var showId: String? = null
    var networkId: String? = null
    var networkName: String? = null
    var networkPlacementId: String? = null
    var networkAdType: String? = null
    var groupId: String? = null
    var abFlag: String? = null
    var loadPriority: Int? = null
    var playPriority: Int? = null
    var ecpm: String? = null
    var currency: String? = null
    var isHeaderBidding: Boolean? = null
    var bidType: String? = null
    var adSourceIndex: Int? = null
    var scene: String? = null
    var channelObject: String? = null

    override fun toString(): String {
        return "AdEcpmInfo(adUniqueId=$adUniqueId, adType=$adType, placementId=$placementId, " +
            "requestId=$requestId, showId=$showId, networkId=$networkId, networkName=$networkName, " +
            "networkPlacementId=$networkPlacementId, networkAdType=$networkAdType, groupId=$groupId, " +
            "abFlag=$abFlag, loadPriority=$loadPriority, playPriority=$playPriority, ecpm=$ecpm, " +
            "currency=$currency, isHeaderBidding=$isHeaderBidding, bidType=$bidType, " +
            "adSourceIndex=$adSourceIndex, scene=$scene, channelObject=$channelObject)"
    }
}
