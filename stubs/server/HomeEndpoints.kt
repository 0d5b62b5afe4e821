/*
 * Stand-in for the app's backend server: the main screen's endpoints (HomeApiService,
 * SquareApiService's plaza / multi-scene / story lists, SearchApiService). The roles' tags and
 * popularity, the tag trees, multi-scenes, the stories' heat and tags, the marquee and the search
 * suggestions come from stubs/server/home.json (system property stub.home); the characters and the
 * stories themselves from the catalogue; the harem (joined through ChatApiService's v5 harem
 * endpoints) from the chat store.
 */
package server

import com.google.gson.Gson
import java.io.File
import java.util.WeakHashMap

class HomeRole(val aiId: Long = 0, val popularity: Int = 0, val tagIds: List<Int> = emptyList(), val bigImage: String? = null)

class HomeTag(val id: Int = 0, val tagName: String = "", val children: List<HomeTag> = emptyList())

class HomeScene(
    val id: Int = 0,
    val sceneName: String = "",
    val sceneDescription: String = "",
    val sceneBg: String? = null,
    val sceneType: String = "",
    val popularity: Int = 0,
    val tagIds: List<Int> = emptyList(),
    val aiIds: List<Long> = emptyList()
)

/** A story as the lists show it; its name, cover, description and roles are the catalogue story's */
class HomeStory(val storyId: Long = 0, val heatValue: Int = 0, val tagIds: List<Int> = emptyList())

class HomeCatalog(
    val roles: List<HomeRole> = emptyList(),
    val tagTrees: Map<String, List<HomeTag>> = emptyMap(),
    val multiScenes: List<HomeScene> = emptyList(),
    val stories: List<HomeStory> = emptyList(),
    val announcement: Map<String, String?> = emptyMap(),
    val suggestKeywords: List<String> = emptyList()
)

/** The tags one user tapped; dropped with the User on a server reset */
class HomeUserState {
    val tagClicks = mutableListOf<String>()
}

private val homeCatalog: HomeCatalog by lazy {
    val file = File(System.getProperty("stub.home") ?: "stubs/server/home.json")
    require(file.isFile) { "stub server home catalogue not found: ${file.absolutePath} (set -Dstub.home)" }
    Gson().fromJson(file.readText(Charsets.UTF_8), HomeCatalog::class.java)
}

private val homeUsers = WeakHashMap<User, HomeUserState>()

fun homeState(u: User): HomeUserState = synchronized(homeUsers) {
    homeUsers.getOrPut(u) { HomeUserState() }
}

private fun tagNames(tab: String): Map<Int, String> =
    homeCatalog.tagTrees[tab].orEmpty().flatMap { it.children + it }.associate { it.id to it.tagName }

/** A tag id chosen in the filter: a parent stands for all its children */
private fun expandTags(tab: String, ids: Collection<Int>): Set<Int> =
    ids.flatMap { id -> homeCatalog.tagTrees[tab].orEmpty().firstOrNull { it.id == id }?.children?.map { it.id } ?: listOf(id) }.toSet()

private fun tagFilter(c: Call, tab: String): Set<Int>? {
    val ids = c.body.longs("tagIds").map { it.toInt() } + listOfNotNull(c.body.int("tagId")?.takeIf { it > 0 })
    return if (ids.isEmpty()) null else expandTags(tab, ids)
}

/** The characters with their home data, most popular first */
private fun roleCards(c: Call, gender: Int?): List<Map<String, Any?>> {
    val names = tagNames("popularity")
    val harem = c.user?.chat?.harem.orEmpty()
    val roles = homeCatalog.roles.associateBy { it.aiId }
    return c.state.catalog.characters
        .filter { gender == null || it.gender == gender }
        .sortedByDescending { roles[it.id]?.popularity ?: 0 }
        .map { ai ->
            val role = roles[ai.id]
            mapOf(
                "aiId" to ai.id, "aiName" to ai.aiName, "avatar" to ai.avatar, "gender" to ai.gender,
                "bigImage" to (role?.bigImage ?: ai.avatar), "introduction" to ai.introduction,
                "popularity" to (role?.popularity ?: 0), "tagIds" to role?.tagIds.orEmpty(),
                "tags" to role?.tagIds.orEmpty().mapNotNull { names[it] },
                "inHarem" to (ai.id.toString() in harem), "joinedHarem" to (ai.id.toString() in harem)
            )
        }
}

private fun sceneCard(c: Call, s: HomeScene): Map<String, Any?> {
    val characters = c.state.catalog.characters.associateBy { it.id }
    val names = tagNames("multi_scene")
    return mapOf(
        "id" to s.id, "sceneName" to s.sceneName, "sceneDescription" to s.sceneDescription,
        "sceneBg" to s.sceneBg, "sceneType" to s.sceneType, "popularity" to s.popularity,
        "tags" to s.tagIds.mapNotNull { names[it] },
        "chats" to s.aiIds.mapNotNull { characters[it] }.map { ai ->
            mapOf("id" to ai.id.toString(), "aiId" to ai.id, "aiName" to ai.aiName, "avatar" to ai.avatar,
                "prompt" to ai.prompt, "introduction" to ai.introduction)
        }
    )
}

/** The listed stories with their catalogue stories */
private fun stories(c: Call): List<Pair<HomeStory, Story>> =
    homeCatalog.stories.mapNotNull { h -> c.state.catalog.stories.firstOrNull { it.id == h.storyId }?.let { h to it } }

private fun storyCard(c: Call, h: HomeStory, s: Story): Map<String, Any?> {
    val names = tagNames("story")
    // 用户进过这个剧情时带上它的房间，否则为 0
    val room = c.user?.let { u -> c.state.scene.rooms.lastOrNull { it.userId == u.id && it.storyId == s.id } }
    return mapOf(
        "storyId" to s.id, "roomId" to (room?.roomId ?: 0), "storyName" to s.storyName, "introduction" to s.description,
        "coverUrl" to s.coverUrl, "heatValue" to h.heatValue, "tagNames" to h.tagIds.mapNotNull { names[it] }
    )
}

/** The pageNo-th page of pageSize (defaultSize when not sent) items; 400 for a page or size below 1 */
fun <T> page(c: Call, list: List<T>, defaultSize: Int = 10): List<T> {
    val pageNo = c.body.int("pageNo") ?: 1
    val pageSize = c.body.int("pageSize") ?: defaultSize
    if (pageNo < 1 || pageSize < 1) throw ApiError(400, "分页参数错误")
    return list.drop((pageNo - 1) * pageSize).take(pageSize)
}


fun Routes.homeApi() {
    // ── HomeApiService ──
    on("content/aiAdConfig/recommendAll") { c ->
        val all = roleCards(c, shownCharacterGender(c, c.body.int("gender")))
        val records = page(c, all)
        mapOf("records" to records, "total" to all.size, "current" to (c.body.int("pageNo") ?: 1))
    }

    on("content/aiAdConfig/page") { c ->
        // 排行榜按人气排序
        val all = roleCards(c, shownCharacterGender(c, c.body.int("gender")))
        val records = page(c, all).map { card ->
            mapOf("id" to card["aiId"], "aiName" to card["aiName"], "avatar" to card["avatar"], "bigImage" to card["bigImage"],
                "introduction" to card["introduction"], "popularity" to card["popularity"], "tags" to card["tags"],
                "gender" to card["gender"], "intimacyValue" to (c.user?.let { intimacyOf(it, card["aiId"] as Long) } ?: 0))
        }
        mapOf("records" to records, "total" to all.size, "current" to (c.body.int("pageNo") ?: 1))
    }

    // ── SquareApiService: plaza ──
    on("content/plaza/popularity") { c ->
        val tags = tagFilter(c, "popularity")
        page(c, roleCards(c, shownCharacterGender(c, null)).filter { card ->
            tags == null || (card["tagIds"] as List<*>).any { it in tags }
        })
    }
    on("content/plaza/guessYouLike") { c ->
        roleCards(c, shownCharacterGender(c, null)).filter { it["inHarem"] != true }.take(6)
    }
    on("content/plaza/tagOptions") { c ->
        val tab = c.body.str("tab").orEmpty()
        homeCatalog.tagTrees[tab]?.flatMap { it.children }?.map { mapOf("id" to it.id, "tagName" to it.tagName) }
            ?: throw ApiError(400, "未知页签")
    }
    on("content/plaza/tagOptionsTree") { c ->
        val tab = c.query["tab"].orEmpty()
        val parents = homeCatalog.tagTrees[tab] ?: throw ApiError(400, "未知页签")
        mapOf("parents" to parents.map { p ->
            mapOf("id" to p.id, "tagName" to p.tagName,
                "children" to p.children.map { mapOf("id" to it.id, "tagName" to it.tagName) })
        })
    }
    on("content/plaza/tagReportClick") { c ->
        homeState(c.me).tagClicks += c.body.str("tagId").orEmpty()
        true
    }
    on("content/multiScene/list") { c ->
        val tags = tagFilter(c, "multi_scene")
        val list = homeCatalog.multiScenes.filter { s -> tags == null || s.tagIds.any { it in tags } }
        mapOf("records" to page(c, list).map { sceneCard(c, it) })
    }
    on("content/story/list") { c ->
        val tags = tagFilter(c, "story")
        stories(c).filter { (h, _) -> tags == null || h.tagIds.any { it in tags } }.map { (h, s) -> storyCard(c, h, s) }
    }
    on("content/story/announcement") { _ -> homeCatalog.announcement }

    // ── SearchApiService ──
    on("content/search/suggest") { c ->
        // 已加入后宫的角色名不再推荐
        val harem = c.user?.chat?.harem.orEmpty()
        val inHarem = c.state.catalog.characters.filter { it.id.toString() in harem }.map { it.aiName }.toSet()
        mapOf("items" to homeCatalog.suggestKeywords.filter { it !in inHarem }.map { mapOf("keyword" to it) })
    }
    on("content/search/query") { c ->
        val kw = c.body.str("keyword").orEmpty().trim()
        if (kw.isEmpty()) throw ApiError(400, "请输入关键词")
        val characters = roleCards(c, shownCharacterGender(c, c.body.int("gender"))).filter { card ->
            (card["aiName"] as String).contains(kw) || (card["tags"] as List<*>).any { it == kw } ||
                (card["introduction"] as String?).orEmpty().contains(kw)
        }
        val scenes = homeCatalog.multiScenes.filter { it.sceneName.contains(kw) || it.sceneDescription.contains(kw) }
        val stories = stories(c).filter { (_, s) -> s.storyName.contains(kw) || s.description.orEmpty().contains(kw) }
        val hit = when (c.body.str("category")) {
            "MULTI_SCENE" -> scenes.isNotEmpty()
            "PLOT_STORY" -> stories.isNotEmpty()
            else -> characters.isNotEmpty()
        }
        mapOf(
            "hasResult" to hit,
            "characters" to page(c, characters),
            "multiScenes" to page(c, scenes).map { sceneCard(c, it) },
            "stories" to page(c, stories).map { (h, s) -> storyCard(c, h, s) }
        )
    }
}
