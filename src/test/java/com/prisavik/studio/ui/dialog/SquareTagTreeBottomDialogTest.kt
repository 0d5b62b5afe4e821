/*
 * A Robolectric test runs the square tag tree dialog on tag data fetched through SquareViewModel,
 * then feeds the confirmed choice back into the popularity filter. It waits for the tree and opens
 * the dialog with the first parent and its first child already chosen. It then switches to another
 * parent, checks one child and confirms. The parent and ids from the confirm callback go into a
 * popularity query whose names must match the expected list, which ties the dialog's output to the
 * filtered result.
 */
package com.prisavik.studio.ui.dialog

import android.widget.CheckBox
import android.widget.TextView
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.find
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.R
import com.prisavik.studio.data.model.remote.square.PlazaTagParentData
import com.prisavik.studio.ui.activity.MainActivity
import com.prisavik.studio.ui.dialog.square.SquareTagTreeBottomDialog
import com.prisavik.studio.viewmodel.square.SquareViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SquareTagTreeBottomDialogTest {

    @Before
    fun reset() = AppTestSupport.reset()

    @Test
    fun confirmHandsOverTheParentAndItsCheckedChildrenAndTheFilterNarrowsTheList() {
        val vm = SquareViewModel()
        vm.plazaTagOptionsTree("popularity")
        // The view model fills its LiveData later, so the test polls for a value instead of
        // reading it at once.
        waitUntil("the tag tree") { vm.plazaTagOptionsTreeResult.value != null }
        val tree = vm.plazaTagOptionsTreeResult.value!!.getParents()

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        var picked: Pair<PlazaTagParentData?, List<Int>>? = null
        // 之前选的是"性格"下的"温柔"
        val dialog = SquareTagTreeBottomDialog(activity, tree, tree[0].id, listOf(tree[0].children[0].id))
        dialog.setOnConfirmClick { parent, ids -> picked = parent to ids }
        dialog.show()
        val root = dialog.window!!.decorView

        // 换到"关系"会清掉原来的勾选，再勾"职场"
        find(root, TextView::class.java).first { it.text == "关系" }.performClick()
        val boxes = find(root, CheckBox::class.java)
        // Only the new parent's three children are listed as check boxes, in this order.
        assertEquals(listOf("青梅竹马", "职场", "知己"), boxes.map { it.text.toString() })
        assertFalse(boxes.any { it.isChecked })
        boxes.first { it.text == "职场" }.performClick()
        root.findViewById<TextView>(R.id.tvConfirm).performClick()

        val (parent, ids) = picked!!
        // The confirm callback hands over the newly chosen parent, not the one the dialog was
        // opened with.
        assertEquals("关系", parent!!.tagName)
        vm.plazaPopularityByTagIds(ids, 1, 20)
        waitUntil("the filtered list") { vm.plazaPopularityResult.value != null }
        assertEquals(listOf("沈清歌", "顾言深", "夏小满", "秦朗"), vm.plazaPopularityResult.value!!.map { it.aiName })
        // Confirming also dismisses the dialog.
        assertFalse(dialog.isShowing)
        activity.finish()
        controller.pause().stop().destroy()
    }
}
