/*
 * Keeps two in-memory caches in a process-wide singleton: a list of script items, and generated
 * script text keyed by aid and scene type. save replaces the list sorted by sort, and item finds
 * an entry by sceneType. Nothing here survives a process restart.
 */
package com.prisavik.studio.manage

import com.prisavik.studio.data.model.remote.harem.AiScriptItemData

object AiScriptManager {

    @Volatile
    private var scriptItems: List<AiScriptItemData> = emptyList()

    /** key -> script; key = "${aid}|${sceneType}" */
    private val generatedScripts = mutableMapOf<String, String>()

    /**
     * For example, aid 5 and scene "date" give the key "5|date", so each aid and scene pair holds
     * one script.
     */
    private fun generatedKey(aid: Int, sceneType: String) = "$aid|$sceneType"

    /** 返回已生成的剧本，没有则返回 null */
    fun generatedScript(aid: Int, sceneType: String): String? =
        generatedScripts[generatedKey(aid, sceneType)]

    /** 保存已生成的剧本（仅缓存，不写磁盘） */
    fun saveGenerated(aid: Int, sceneType: String, content: String) {
        // Invalid input is ignored, so an earlier script for the same key stays in place.
        if (aid <= 0 || sceneType.isBlank() || content.isBlank()) return
        generatedScripts[generatedKey(aid, sceneType)] = content
    }

    fun items(): List<AiScriptItemData> = scriptItems

    /** 判断是否有缓存 */
    fun hasCache(): Boolean = scriptItems.isNotEmpty()

    fun save(list: List<AiScriptItemData>?) {
        // A null or empty list leaves the previous items, so hasCache stays true once it has been
        // filled.
        if (list.isNullOrEmpty()) return
        scriptItems = list.sortedBy { it.sort }
    }

    fun item(sceneType: String): AiScriptItemData? =
        scriptItems.find { it.sceneType == sceneType }

    /** 将 {{角色名}} 替换为实际昵称；roleName 为空时不替换 */
    fun renderTemplate(template: String, roleName: String): String {
        if (roleName.isBlank()) return template
        return template.replace("{{角色名}}", roleName)
    }
}
