/*
 * Stand-in for the app's backend server: the harem games (HaremApiService) and the V5 cosmetic
 * purchase (UnlockApiService.cosmeticPurchase). Each user has one palace (its id is the user id)
 * with HAREM_CAPACITY slots; joining needs an unlocked AI_V5_HAREM_ENTER_PALACE_UNLOCK operation
 * for that character, the pillow talk an unlocked HAREM_PILLOW_TALK_UNLOCK one. Headwear and palace
 * styles are the catalogue's HEADWEAR / PALACE cosmetics, owned per user and equipped per palace.
 */
package server

import java.util.WeakHashMap

private const val HAREM_CAPACITY = 3

/** One user's harem: the characters in it, oldest first, and the baths already wiped */
class HaremOfUser {
    val members = mutableListOf<Long>()
    val wipedBaths = mutableSetOf<Long>()
}

/** Keyed by the user object, so a server reset (new users) starts every harem empty; other endpoints
 * that put a character into the harem go through haremOf */
private val harems = WeakHashMap<User, HaremOfUser>()

fun haremOf(u: User): HaremOfUser = synchronized(harems) { harems.getOrPut(u) { HaremOfUser() } }

private fun palaceIdOf(u: User): Int = u.id.toInt()

private fun characterOf(c: Call, aiId: Long?): AiCharacter =
    c.state.catalog.characters.firstOrNull { it.id == aiId } ?: throw ApiError(404, "角色不存在")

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
        val harem = haremOf(u)
        val slots = (0 until maxOf(HAREM_CAPACITY, harem.members.size)).map { i ->
            val aiId = harem.members.getOrNull(i)
            if (aiId == null) {
                mapOf("occupied" to false, "aiId" to 0)
            } else {
                val ch = characterOf(c, aiId)
                mapOf(
                    "occupied" to true, "aiId" to aiId, "aiName" to ch.aiName, "avatar" to ch.avatar,
                    // Intimacy grows with the time in the harem: 10 per place behind the newest
                    "intimacyValue" to (harem.members.size - i) * 10
                )
            }
        }
        mapOf("palaceId" to palaceIdOf(u), "slots" to slots)
    }
    on("v5/harem/join") { c ->
        val u = c.me
        val aiId = aiIdOf(c)
        val ch = characterOf(c, aiId)
        val harem = haremOf(u)
        if (aiId !in harem.members) {
            requireUnlocked(c, u, "AI_V5_HAREM_ENTER_PALACE_UNLOCK", aiId)
            if (harem.members.size >= HAREM_CAPACITY) throw ApiError(606, "后宫宫位已满")
            harem.members += aiId
        }
        mapOf(
            "joined" to true, "palaceId" to palaceIdOf(u),
            "greeting" to "${u.nickname}，${ch.aiName}今日起入住你的后宫，往后朝朝暮暮，都请多关照。"
        )
    }
    on("v5/harem/coldPalace") { c ->
        val u = c.me
        val aiId = aiIdOf(c)
        val harem = haremOf(u)
        if (!harem.members.remove(aiId)) throw ApiError(404, "该角色不在后宫中")
        mapOf("joined" to false, "palaceId" to palaceIdOf(u))
    }
    on("v5/harem/pillowTalk") { c ->
        val u = c.me
        val aiId = aiIdOf(c)
        val ch = characterOf(c, aiId)
        if (aiId !in haremOf(u).members) throw ApiError(404, "该角色不在后宫中")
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
        val code = c.body.str("cosmeticCode")
        val item = c.state.catalog.cosmetics.firstOrNull { it.cosmeticCode == code } ?: throw ApiError(404, "装扮不存在")
        if (item.priceCoin > 0 && item.cosmeticCode !in c.state.data.cosmeticsOwned[u.id].orEmpty()) {
            throw ApiError(400, "请先购买该装扮")
        }
        c.state.data.cosmeticsEquipped.getOrPut(u.id to palaceScope(palaceId)) { mutableMapOf() }[item.slotCode] = item.cosmeticCode
        mapOf("cosmeticCode" to item.cosmeticCode, "equipped" to true)
    }
    on("v5/harem/photoTogether/roles") { c ->
        val u = c.me
        haremOf(u).members.map { aiId ->
            val ch = characterOf(c, aiId)
            mapOf("aiRoleId" to aiId, "name" to ch.aiName, "imageUrl" to ch.avatar)
        }
    }
    on("v5/harem/bath") { c ->
        val u = c.me
        val aiId = aiIdOf(c)
        val ch = characterOf(c, aiId)
        val harem = haremOf(u)
        if (aiId !in harem.members) throw ApiError(404, "该角色不在后宫中")
        // The fog is there the first time only
        val first = harem.wipedBaths.add(aiId)
        mapOf("imageUrl" to "{server}img/harem_bath_$aiId.png", "gender" to ch.gender, "needWipe" to first, "roleAlbumImage" to false)
    }
    on("v5/cosmetic/purchase") { c ->
        val u = c.me
        val requestId = c.body.str("requestId")?.takeIf { it.isNotBlank() } ?: throw ApiError(400, "缺少 requestId")
        c.state.data.cosmeticPurchases[u.id to "v5:$requestId"]?.let { return@on it }
        val item = c.state.catalog.cosmetics.firstOrNull { it.cosmeticCode == c.body.str("cosmeticCode") }
            ?: throw ApiError(404, "装扮不存在")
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
