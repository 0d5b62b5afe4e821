/*
 * Sends one page event through PageEventTrack.track and reads the single behaviour record the
 * server stored. It expects the trigger's value as triggerPoint and the page's display name as
 * behaviorTarget. The contentDetail must join the trigger description, the event value, the page
 * key and the extra with "|".
 */
package com.prisavik.studio.manage

import android.content.Context
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.data.model.BehaviorTrigger
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PageEventTrackTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun logIn() {
        AppTestSupport.reset()
        val user = server.state.addUser("M-track-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
    }

    @Test
    fun aPageEventReachesTheServerWithItsPageAndExtra() {
        PageEventTrack.track(TrackPage.INVITE, BehaviorTrigger.PAGE_EVENT_INVITE_COPY_CODE, "userClick", extra = "invite_code=AB;x=1")
        waitUntil("the behaviour record") { synchronized(server.state) { server.state.behaviours.isNotEmpty() } }
        val record = synchronized(server.state) { server.state.behaviours.single() }
        assertEquals(BehaviorTrigger.PAGE_EVENT_INVITE_COPY_CODE.value, record["triggerPoint"])
        assertEquals("邀请与分享页", record["behaviorTarget"])
        val trigger = BehaviorTrigger.PAGE_EVENT_INVITE_COPY_CODE
        // The extra's ";" separators become "|", so "invite_code=AB;x=1" ends as
        // "...|invite_code=AB|x=1".
        assertEquals("${trigger.desc}|event=${trigger.value}|target=invite|invite_code=AB|x=1", record["contentDetail"])
    }
}
