/*
 * Checks that CreateViewModel's own-role list comes back filtered to the logged-in user and
 * ordered newest first. The test seeds custom roles for two users straight into server state, then
 * asks the view model and waits on its result LiveData.
 */
package com.prisavik.studio.viewmodel

import android.content.Context
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.viewmodel.square.CreateViewModel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.CustomRole

@RunWith(RobolectricTestRunner::class)
class CreateViewModelTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun reset() = AppTestSupport.reset()

    @Test
    fun myRolesAreMineOnlyNewestFirst() {
        val user = server.state.addUser("create-device")
        val other = server.state.addUser("create-other")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
        // Seeded under the server-state lock. 5002 belongs to the other user, so the expected list
        // is 5003 then 5001, the higher id first.
        synchronized(server.state) {
            server.state.role.customRoles += role(5001, user.id, "学姐")
            server.state.role.customRoles += role(5002, other.id, "别人的")
            server.state.role.customRoles += role(5003, user.id, "青梅")
        }
        val vm = CreateViewModel()
        vm.getMyRoleList()
        waitUntil("my roles") { vm.getMyRoleListResult().value != null }
        assertEquals(listOf(5003, 5001), vm.getMyRoleListResult().value!!.map { it.id })
        assertEquals("青梅", vm.getMyRoleListResult().value!![0].aiName)
    }

    /**
     * Only id, owner and name vary; the remaining constructor arguments are fixed at 1 and nulls.
     */
    private fun role(id: Long, owner: Long, name: String) =
        CustomRole(id, owner, name, 1, null, null, null, null, null, null)
}
