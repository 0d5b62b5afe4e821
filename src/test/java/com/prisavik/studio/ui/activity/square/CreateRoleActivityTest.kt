/*
 * Tests the custom-role page in both ways it is opened. From the guide, submitting creates a role
 * and leads to MainActivity. As an editor, it loads a role, uploads a picked picture and returns
 * the changes as its result. The server side is checked through SquareRepository and server.state
 * directly. Deleting and editing need an unlock operation that is already paid; paid() adds one to
 * server.state with unlocked set, so the repository call and the editor can find it.
 */
package com.prisavik.studio.ui.activity.square

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.data.repository.SquareRepository
import com.prisavik.studio.ui.activity.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.UnlockOperation

@RunWith(RobolectricTestRunner::class)
class CreateRoleActivityTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("create-role-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
    }

    /** An unlock the user has paid for, as V5UnlockFlow leaves it */
    private fun paid(code: String, resourceId: String): UnlockOperation =
        UnlockOperation("op_$code", user.id, code, resourceId, "grp_$code", 1, 0).also {
            it.unlocked = true
            // Appended under the server.state lock, the same lock the other tests take when
            // reading server data.
            synchronized(server.state) { server.state.unlockOperations += it }
        }

    @Test
    fun aCreatedRoleIsListedAndItsDeletionRemovesIt() {
        val intent = Intent(context, CreateRoleActivity::class.java)
            .putExtra("extra_from_guide", true)
            .putExtra("extra_guide_gender", 1)
        // The guide extras come with gender 1 and no role id, which makes this a create rather
        // than an edit.
        val activity = Robolectric.buildActivity(CreateRoleActivity::class.java, intent).setup().get()
        activity.binding.roleName.setText("小雨")
        activity.binding.prompt.setText("爱笑的邻家女孩")
        activity.binding.submit.performClick()
        // The page finishing is the signal that the create call returned.
        waitUntil("created") { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        val repository = SquareRepository()
        // runBlocking runs the suspend repository call on the test thread and waits for its list.
        val list = runBlocking { repository.customRoleList() }
        assertEquals(1, list.size)
        val role = server.state.role.customRoles.single()
        // The repository gives ids as strings while the server keeps them numeric, hence the
        // toString on the server side.
        assertEquals(list[0].id, role.id.toString())
        assertEquals("小雨", role.aiName)
        // 男用户默认创建女角色
        assertEquals(1, role.gender)

        val op = paid("AI_V5_CUSTOM_ROLE_DELETE", role.id.toString())
        // Deletion takes the paid operation's id and resource id along with the role id, and the
        // list is then expected to be empty.
        runBlocking { repository.customRoleDelete(role.id.toString(), op.id, op.resourceId) }
        assertTrue(runBlocking { repository.customRoleList() }.isEmpty())
    }

    @Test
    fun anEditLoadsTheRoleAndReturnsTheUpdatesWithAPickedPicture() {
        // Seeds the role through the repository with gender 0 and a background under
        // server.baseUrl. id is nullable in the response, hence the !!.
        val id = runBlocking {
            SquareRepository().customRoleCreateV5(
                com.prisavik.studio.data.api.CustomRoleCreateV5Request("阿远", 0, bgImg = "${server.baseUrl}img/bg_1.png")
            ).id!!
        }
        val op = paid("AI_V5_CUSTOM_ROLE_EDIT", id)
        // The role id, operation id and resource id together open the page as an editor for the
        // paid edit.
        val intent = Intent(context, CreateRoleActivity::class.java)
            .putExtra("extra_role_id", id)
            .putExtra("extra_operation_id", op.id)
            .putExtra("extra_resource_id", op.resourceId)
        val controller = Robolectric.buildActivity(CreateRoleActivity::class.java, intent).setup()
        val activity = controller.get()
        waitUntil("the role loaded") { activity.binding.roleName.text.toString() == "阿远" }
        activity.binding.roleName.setText("阿远远")
        // genderGirl is expected to come back as gender 1 in the result extras.
        activity.binding.genderGirl.performClick()
        // 选一张图作为角色形象，上传完成后才能保存
        activity.binding.roleImg.performClick()
        // The picture tap starts an ACTION_GET_CONTENT pick for a result, which is taken from the
        // shadow rather than from a real picker.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // The file holds the bytes 0 to 63; the test only checks where the upload ends up, not the
        // image itself.
        val file = java.io.File(context.filesDir, "role.png").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        // receiveResult hands the page RESULT_OK with the file's Uri, as a picker would.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(file)))
        waitUntil("the upload") { activity.binding.submit.isEnabled }
        activity.binding.submit.performClick()
        waitUntil("saved") { activity.isFinishing }

        val result = shadowOf(activity)
        // The editor returns RESULT_OK with the new name, the gender and the uploaded picture's
        // URL as extras.
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals("阿远远", result.resultIntent.getStringExtra("extra_updated_role_name"))
        assertEquals(1, result.resultIntent.getIntExtra("extra_updated_gender", -1))
        val picture = result.resultIntent.getStringExtra("extra_updated_bg_img")!!
        // The upload is stored under files/custom_role/ followed by the user's id.
        assertTrue(picture.startsWith("${server.baseUrl}files/custom_role/${user.id}/"))
        val role = server.state.role.customRoles.single()
        assertEquals("阿远远", role.aiName)
        assertEquals(picture, role.bgImg)
        // One upload sets both the background and the avatar to the same URL.
        assertEquals(picture, role.avatar)
    }
}
