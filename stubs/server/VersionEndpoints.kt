/*
 * Stand-in for the backend's version update: the versions published per channel, and the
 * update prompts each user closed. The main screen asks for an update at start and reports the
 * "later" button.
 */
package server

/** One published version of the app for one channel; subChannelId names this release */
data class VersionRelease(
    val subChannelId: Long,
    val channel: String,
    val versionCode: Long,
    val apkPath: String,
    val forceUpdate: Boolean,
    val content: String
)

class VersionState {
    /** Nothing is published until a test publishes a release */
    val releases = mutableListOf<VersionRelease>()
    /** (userId, subChannelId) of the prompts a user closed */
    val closed = mutableSetOf<Pair<Long, Long>>()

    fun reset() {
        releases.clear()
        closed.clear()
    }
}

private fun updateOf(r: VersionRelease) = mapOf(
    "apkPath" to r.apkPath, "isForceUpdate" to r.forceUpdate,
    "tksyVersionUpdateSubChannelId" to r.subChannelId, "content" to r.content
)

fun Routes.versionApi() {
    // The newest release of the caller's channel above its version; a closed prompt stays closed
    // unless the release is forced
    on("system/version/check") { c ->
        val current = c.body.int("versionCode") ?: 0
        val newest = c.state.version.releases
            .filter { it.channel == c.header("channel") && it.versionCode > current }
            .maxByOrNull { it.versionCode }
        listOfNotNull(newest?.takeIf { it.forceUpdate || (c.me.id to it.subChannelId) !in c.state.version.closed }?.let(::updateOf))
    }
    on("system/version/close") { c ->
        val u = c.me
        val id = c.body.str("tksyVersionUpdateSubChannelId")?.toLongOrNull() ?: throw ApiError(400, "缺少版本更新标识")
        if (c.state.version.releases.none { it.subChannelId == id }) throw ApiError(404, "版本更新不存在")
        c.state.version.closed += u.id to id
        true
    }
}
