/*
 * Tests SeedPlanViewModel's screenshot uploads and the one-time claim of a reward tier. Pictures
 * are written to the cache directory and uploaded, and each returned URL must serve back the same
 * bytes. A submission is made through SeedRepository directly, and then claimed twice through the
 * view model: the first claim pays 30 coins and the second is refused. A picture over 5MB must be
 * rejected before any upload ticket exists on the server.
 */
package com.prisavik.studio.viewmodel

import android.content.Context
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.data.repository.SeedRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class SeedPlanViewModelTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("B-seed-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
    }

    /**
     * Each byte depends on its index and on the length of the name, so files with names of
     * different lengths hold different contents.
     */
    private fun picture(name: String, size: Int): File =
        File(context.cacheDir, name).apply { writeBytes(ByteArray(size) { (it * 7 + name.length).toByte() }) }

    @Test
    fun uploadedScreenshotsEarnTheTierOnce() {
        val files = listOf(picture("a.png", 2048), picture("b.jpg", 300))
        val vm = SeedPlanViewModel()
        vm.uploadSeedImages(files)
        waitUntil("the uploads") { vm.uploadImagesResult.value != null }
        val urls = vm.uploadImagesResult.value!!
        assertEquals(2, urls.size)
        // zip pairs URLs with files by position, so the uploads must come back in the order the
        // files were given, each serving the file's bytes unchanged.
        urls.zip(files).forEach { (url, file) -> assertArrayEquals(file.readBytes(), URL(url).readBytes()) }

        // The submission is made through the repository with runBlocking, using only the first URL
        // and the tier code "SHARE_ONE".
        val submitted = runBlocking { SeedRepository().seedSubmission(urls.take(1), "分享到朋友圈", "SHARE_ONE") }
        vm.seedClaim(submitted.submissionId)
        waitUntil("the claim") { vm.seedClaimResult.value != null }
        // Claiming this tier pays 30 coins, and the server's balance goes from 0 to 30.
        assertEquals(30L, vm.seedClaimResult.value!!.rewardCoin)
        assertEquals(30L, user.coins)

        // Claiming the same submission again must fail with an error message and leave the balance
        // at 30.
        vm.seedClaim(submitted.submissionId)
        waitUntil("the second claim's error") { vm.errorState.value != null }
        assertEquals("奖励已领取", vm.errorState.value)
        assertEquals(30L, user.coins)
    }

    @Test
    fun oversizedPictureIsNotUploaded() {
        val vm = SeedPlanViewModel()
        // 5 * 1024 * 1024 + 1 bytes is exactly one byte over the 5MB limit.
        vm.uploadSeedImages(listOf(picture("big.png", 5 * 1024 * 1024 + 1)))
        waitUntil("the error") { vm.errorState.value != null }
        assertEquals("单张图片不能超过5MB", vm.errorState.value)
        assertNull(vm.uploadImagesResult.value)
        // No upload ticket exists on the server, so the picture was rejected before any upload
        // started.
        assertEquals(0, server.state.data.uploadTickets.size)
    }
}
