/*
 * Stand-in for the app's backend server: its catalogue (AI characters, guide hobby tags, unlock
 * configs and V5 unlock points, coin packages, intimacy stages, ad config, and the data-layer catalogue of DataEndpoints.kt), loaded from the JSON file named by system property
 * stub.catalog, by default stubs/server/catalog.json relative to the working directory.
 */
package server

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File

/** An AI character; gender as the app reads it: 0 男, 1 女 */
data class AiCharacter(
    val id: Long = 0,
    val aiName: String = "",
    val gender: Int = 0,
    val avatar: String? = null,
    val introduction: String? = null,
    val prompt: String? = null,
    val openingRemarks: String? = null,
    /** Role center profile: persona tags and height / age / birthday / constellation / mbti */
    val personaTags: List<String> = emptyList(),
    val profile: Map<String, String> = emptyMap()
)

data class HobbyTag(val id: Long = 0, val tagName: String = "")

data class UnlockConfig(val code: String = "", val adCount: Int = 0)

/** What a V5 unlock point asks for: reward ads (0: no ad option) and coins (0: no coin option) */
data class UnlockPoint(val code: String = "", val adCount: Int = 0, val coinCost: Long = 0)

/** A coin package; price in yuan as text */
data class CoinPackage(val id: Long = 0, val packageName: String = "", val coinAmount: Long = 0, val price: String = "")

data class IntimacyStage(val level: Int = 0, val name: String = "", val minValue: Int = 0)

data class IntimacyConfig(
    val stages: List<IntimacyStage> = emptyList(),
    val undoneCount: Int = 0,
    val companionSingleDuration: Int = 0,
    val intimacyDescription: String = ""
)

class Catalog(
    val characters: List<AiCharacter> = emptyList(),
    /** Guide hobby tags by user gender: "1" 男, "2" 女 */
    val hobbyTags: Map<String, List<HobbyTag>> = emptyMap(),
    val unlockConfigs: List<UnlockConfig> = emptyList(),
    val unlockPoints: List<UnlockPoint> = emptyList(),
    val coinPackages: List<CoinPackage> = emptyList(),
    val intimacy: IntimacyConfig = IntimacyConfig(),
    /** sys.ad: the ad platform's ids (AD) */
    val ad: JsonObject = JsonObject(),
    /** advertisement (AdData) less numberOfAds and statusType, which come from ServerConfig */
    val advertisement: JsonObject = JsonObject(),
    // Banners, classroom, seed plan, cosmetics, scenes, group photos, referral, new-user gift (DataEndpoints.kt)
    val banners: List<Banner> = emptyList(),
    val classroomCategories: List<ClassroomCategory> = emptyList(),
    val classroomVideos: List<ClassroomVideo> = emptyList(),
    val seedPlan: SeedPlan = SeedPlan(),
    val cosmetics: List<Cosmetic> = emptyList(),
    val scenes: List<Scene> = emptyList(),
    /** Plot stories (SceneEndpoints.kt) */
    val stories: List<Story> = emptyList(),
    val photoTemplates: List<PhotoTemplate> = emptyList(),
    /** ReferralAppConfigData as the app reads it */
    val referralConfig: JsonObject = JsonObject(),
    val newUserDay2Gift: Day2Gift = Day2Gift(),
    // Member packages by package code, payment entrances, avatar frames (PayEndpoints.kt)
    val memberPackages: Map<String, List<MemberPackage>> = emptyMap(),
    val payEntrances: List<PayEntrance> = emptyList(),
    val avatarFrames: List<AvatarFrame> = emptyList(),
    // Invite tiers, referral tasks, lucky wheel, adventure (MiscEndpoints.kt)
    val invite: InvitePlan = InvitePlan(),
    val referralTasks: List<ReferralTaskDef> = emptyList(),
    val luckyWheel: LuckyWheel = LuckyWheel(),
    val adventure: Adventure = Adventure()
) {
    companion object {
        const val DEFAULT_PATH = "stubs/server/catalog.json"

        fun load(path: String = System.getProperty("stub.catalog") ?: DEFAULT_PATH): Catalog {
            val file = File(path)
            require(file.isFile) { "stub server catalogue not found: ${file.absolutePath} (set -Dstub.catalog)" }
            return Gson().fromJson(file.readText(Charsets.UTF_8), Catalog::class.java)
        }
    }
}
