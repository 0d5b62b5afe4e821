/*
 * Plays rock-paper-scissors on GameRpsActivity with a fixed Random put into page.random, so the
 * character's throw can be predicted. open logs a user in, launches the page for character 1001
 * and swaps in the fixed Random before any round starts; leave finishes the page and drives its
 * controller to destroyed. The test checks the thinking text shown during a round, then the line
 * and score that follow.
 */
package com.prisavik.studio.ui.activity.game

import android.content.Context
import android.content.Intent
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.pass
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.common.utils.SpUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class GameRpsActivityTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<GameRpsActivity>
    private val page: GameRpsActivity get() = controller.get()

    /** The character always throws rock */
    private val alwaysRock = object : Random() {
        // Every draw built on nextBits yields zero, so a call such as nextInt(3) returns 0 each
        // time.
        override fun nextBits(bitCount: Int): Int = 0
    }

    @Before
    fun open() {
        AppTestSupport.reset()
        val user = server.state.addUser("rps-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
        val intent = Intent(context, GameRpsActivity::class.java).putExtra("aiId", 1001).putExtra("aiName", "林晚晴")
        controller = Robolectric.buildActivity(GameRpsActivity::class.java, intent).setup()
        // The Random is swapped in after setup but before the first click, so every round uses it.
        page.random = alwaysRock
        pass(100)
    }

    @After
    fun leave() {
        page.finish()
        controller.pause().stop().destroy()
    }

    @Test
    fun paperBeatsTheCharactersRockAfterItThinks() {
        page.binding.tvPaper.performClick()
        // 450 ms into the round the page is still showing its thinking text, not the result.
        pass(450)
        assertTrue(page.binding.tvDialog.text.toString().startsWith("林晚晴 正在思考."))
        waitUntil("the round's line") { page.binding.tvDialog.text.toString() == "林晚晴：我出石头……你赢了，算你厉害！" }
        // Paper against rock wins, giving 1 : 0 with the player's score first.
        assertEquals("1 : 0", page.binding.tvScore.text.toString())

        page.binding.tvScissors.performClick()
        waitUntil("the second line") { page.binding.tvDialog.text.toString() == "林晚晴：我出石头，我赢啦！" }
        // Scissors against the same rock loses, which evens the score at 1 : 1.
        assertEquals("1 : 1", page.binding.tvScore.text.toString())
    }
}
