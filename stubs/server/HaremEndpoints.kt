/*
 * Stand-in for the app's backend server: the harem games (HaremApiService) and the V5 cosmetic
 * purchase (UnlockApiService.cosmeticPurchase). The harem itself (who is in it, how many places)
 * is the chats' ChatStore (ChatEndpoints.kt: v5/harem/checkJoin, join, expand); each user has one
 * palace, its id the user id. The pillow talk needs an unlocked HAREM_PILLOW_TALK_UNLOCK operation.
 * Headwear and palace styles are the catalogue's HEADWEAR / PALACE cosmetics, owned per user and
 * equipped per palace.
 */
package server

import java.util.WeakHashMap

/** The baths a user has already wiped (role ids); keyed by the user object, so a reset clears it */
private val wipedBaths = WeakHashMap<User, MutableSet<Long>>()

private fun wipedBathsOf(u: User): MutableSet<Long> = synchronized(wipedBaths) { wipedBaths.getOrPut(u) { mutableSetOf() } }

/** How many sleep stories each user has had per character */
private val sleepCounts = WeakHashMap<User, MutableMap<Long, Int>>()

/** The characters in the user's harem, oldest first */
private fun haremMembers(u: User): List<Long> = u.chat.harem.mapNotNull { it.toLongOrNull() }

/** The story the dungeon plays; its detail, roles and room come from the story endpoints (content/story/...) */
private fun dungeonStoryId(c: Call): Long = 1L

private fun palaceIdOf(u: User): Int = u.id.toInt()

private fun aiIdOf(c: Call): Long =
    c.body.str("aiId")?.toDoubleOrNull()?.toLong()?.takeIf { it > 0 } ?: throw ApiError(400, "缺少角色 id")

/** The user's unlocked operation on a point for this character, or 607 */
private fun requireUnlocked(c: Call, u: User, code: String, aiId: Long) {
    val opId = c.body.str("operationId")
    val ok = c.state.unlockOperations.any {
        it.id == opId && it.userId == u.id && it.unlocked && it.businessCode == code &&
            (it.resourceId.isEmpty() || it.resourceId == aiId.toString())
    }
    if (!ok) throw ApiError(607, "请先解锁")
}

private fun palaceScope(palaceId: Int) = "PALACE:$palaceId"

fun Routes.haremApi() {
    on("v5/harem/overview") { c ->
        val u = c.me
        val members = haremMembers(u)
        val capacity = c.state.chatConfig.haremCapacity + u.chat.haremExtra
        val slots = (0 until maxOf(capacity, members.size)).map { i ->
            val aiId = members.getOrNull(i)
            if (aiId == null) {
                mapOf("occupied" to false, "aiId" to 0)
            } else {
                val ch = c.character(aiId)
                mapOf(
                    "occupied" to true, "aiId" to aiId, "aiName" to ch.aiName, "avatar" to ch.avatar,
                    // Intimacy grows with the time in the harem: 10 per place behind the newest
                    "intimacyValue" to (members.size - i) * 10
                )
            }
        }
        mapOf("palaceId" to palaceIdOf(u), "slots" to slots)
    }
    on("v5/harem/coldPalace") { c ->
        val u = c.me
        val aiId = aiIdOf(c)
        if (!u.chat.harem.remove(aiId.toString())) throw ApiError(404, "该角色不在后宫中")
        mapOf("joined" to false, "palaceId" to palaceIdOf(u))
    }
    on("v5/harem/pillowTalk") { c ->
        val u = c.me
        val aiId = aiIdOf(c)
        val ch = c.character(aiId)
        if (aiId !in haremMembers(u)) throw ApiError(404, "该角色不在后宫中")
        requireUnlocked(c, u, "HAREM_PILLOW_TALK_UNLOCK", aiId)
        val about = ch.introduction?.takeIf { it.isNotBlank() } ?: "我"
        mapOf("aiName" to ch.aiName, "content" to "${u.nickname}，夜深了，${ch.aiName}想悄悄告诉你：$about 有你在身边，今晚睡得格外安心。")
    }
    on("v5/harem/cosmetic/list") { c ->
        val u = c.me
        val category = c.body.str("categoryCode") ?: throw ApiError(400, "缺少分类")
        val owned = c.state.data.cosmeticsOwned[u.id].orEmpty()
        val equipped = c.state.data.cosmeticsEquipped[u.id to palaceScope(palaceIdOf(u))].orEmpty()
        c.state.catalog.cosmetics.withIndex()
            .filter { it.value.categoryCode == category }
            .map { (i, item) ->
                val has = item.priceCoin == 0L || item.cosmeticCode in owned
                mapOf(
                    "cosmeticId" to i + 1, "cosmeticCode" to item.cosmeticCode, "name" to item.name,
                    "priceCoin" to item.priceCoin, "iconUrl" to item.imageUrl,
                    "owned" to has, "equipped" to (equipped[item.slotCode] == item.cosmeticCode),
                    "usable" to has, "canPurchase" to !has,
                    "purchaseStatus" to (if (item.cosmeticCode in owned) "FULFILLED" else null),
                    "priceType" to (if (item.priceCoin == 0L) "FREE" else "COIN")
                )
            }
    }
    on("v5/harem/cosmetic/equip") { c ->
        val u = c.me
        val palaceId = c.body.int("palaceId") ?: 0
        if (palaceId != palaceIdOf(u)) throw ApiError(404, "宫殿不存在")
        val item = cosmeticOf(c, c.body.str("cosmeticCode"))
        if (item.priceCoin > 0 && item.cosmeticCode !in c.state.data.cosmeticsOwned[u.id].orEmpty()) {
            throw ApiError(400, "请先购买该装扮")
        }
        c.state.data.cosmeticsEquipped.getOrPut(u.id to palaceScope(palaceId)) { mutableMapOf() }[item.slotCode] = item.cosmeticCode
        mapOf("cosmeticCode" to item.cosmeticCode, "equipped" to true)
    }
    on("v5/harem/photoTogether/roles") { c ->
        val u = c.me
        haremMembers(u).map { aiId ->
            val ch = c.character(aiId)
            mapOf("aiRoleId" to aiId, "name" to ch.aiName, "imageUrl" to ch.avatar)
        }
    }
    on("v5/harem/sleep/list") { c ->
        c.me
        c.state.catalog.characters.map { ch ->
            mapOf("aiId" to ch.id, "aiName" to ch.aiName, "avatar" to ch.avatar, "description" to "听${ch.aiName}讲一个睡前故事")
        }
    }
    on("v5/harem/sleep/unlock") { c ->
        val u = c.me
        val aiId = aiIdOf(c)
        val ch = c.character(aiId)
        val n = synchronized(sleepCounts) { sleepCounts.getOrPut(u) { mutableMapOf() }.merge(aiId, 1, Int::plus)!! }
        val about = ch.introduction?.takeIf { it.isNotBlank() } ?: ""
        mapOf(
            "id" to aiId * 1000 + n, "bigImage" to "{server}img/sleep_$aiId.png", "avatar" to ch.avatar, "aiName" to ch.aiName,
            "content" to "${u.nickname}，闭上眼睛，${ch.aiName}陪你。今晚是第${n}个故事：$about 慢慢呼吸，晚安。"
        )
    }
    // The dungeon is open every day from 20:00 to 23:00 (serverZone)
    on("v5/harem/dungeon/status") { c ->
        c.me
        val now = java.time.ZonedDateTime.now(serverZone)
        val open = now.hour in 20..22
        val remain = if (open) now.toLocalDate().atTime(23, 0).atZone(now.zone).toEpochSecond() - now.toEpochSecond() else 0L
        mapOf("open" to open, "storyId" to dungeonStoryId(c), "remainSeconds" to remain)
    }
    on("v5/harem/dungeon/config") { c ->
        c.me
        mapOf("storyId" to dungeonStoryId(c), "previewUrl" to "{server}img/harem_dungeon.png")
    }
    on("v5/harem/bath") { c ->
        val u = c.me
        val aiId = aiIdOf(c)
        val ch = c.character(aiId)
        if (aiId !in haremMembers(u)) throw ApiError(404, "该角色不在后宫中")
        // The fog is there the first time only
        val first = wipedBathsOf(u).add(aiId)
        mapOf("imageUrl" to "{server}img/harem_bath_$aiId.png", "gender" to ch.gender, "needWipe" to first, "roleAlbumImage" to false)
    }
    on("v5/cosmetic/purchase") { c ->
        val u = c.me
        val requestId = c.body.str("requestId")?.takeIf { it.isNotBlank() } ?: throw ApiError(400, "缺少 requestId")
        c.state.data.cosmeticPurchases[u.id to "v5:$requestId"]?.let { return@on it }
        val item = cosmeticOf(c, c.body.str("cosmeticCode"))
        val owned = c.state.data.cosmeticsOwned.getOrPut(u.id) { mutableSetOf() }
        if (item.cosmeticCode !in owned) {
            // 609 余额不足, as the chats answer it: the decoration page runs its own shortage flow
            if (u.coins < item.priceCoin) throw ApiError(609, "心动币不足")
            u.changeCoins(-item.priceCoin, "COSMETIC_PURCHASE", "购买装扮", item.cosmeticCode, "购买装扮·${item.name}")
            owned += item.cosmeticCode
        }
        val answer = mapOf("purchaseStatus" to "FULFILLED", "owned" to true)
        c.state.data.cosmeticPurchases[u.id to "v5:$requestId"] = answer
        answer
    }
}
