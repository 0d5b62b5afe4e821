/*
 * Builds adjective + noun + the id's last four characters from a sign-cleared hash.
 */
package com.prisavik.studio.common.utils

/**
 * 没有昵称时按用户 id 生成一个固定的展示名：同一 id 总得到同一个名字
 */
object NicknameGenerator {

    private val adjectives = listOf("温柔的", "安静的", "快乐的", "害羞的", "勇敢的", "可爱的", "认真的", "浪漫的")
    private val nouns = listOf("星星", "月亮", "云朵", "晚风", "小鹿", "海豚", "萤火", "橘猫")

    fun generate(id: String?): String {
        val seed = id.orEmpty()
        val hash = seed.hashCode() and Int.MAX_VALUE
        val suffix = seed.takeLast(4).ifEmpty { "0000" }
        // E.g. hash 19: 19 % 8 = 3 gives "害羞的", and 19 / 8 % 8 = 2 gives "云朵".
        return adjectives[hash % adjectives.size] + nouns[(hash / adjectives.size) % nouns.size] + suffix
    }
}
