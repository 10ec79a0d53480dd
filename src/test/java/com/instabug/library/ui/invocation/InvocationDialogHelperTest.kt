/*
 * Tests InvocationDialogHelper: prompt options in InvocationManager become InstabugDialogItem
 * extras on the intent that starts InstabugDialogActivity, and that activity lists the title
 * followed by the item titles.
 */
package com.instabug.library.ui.invocation

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.TextView
import com.instabug.library.core.plugin.PluginPromptOption
import com.instabug.library.invocation.InvocationManager
import com.instabug.library.invocation.invocationdialog.InstabugDialogActivity
import com.instabug.library.invocation.invocationdialog.InstabugDialogItem
import com.instabug.library.invocation.invocationdialog.InstabugDialogSpecialItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InvocationDialogHelperTest {

    /**
     * A new activity is built for each test, since JUnit creates a new test instance per test.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * The cast is unchecked because the extra comes back as Serializable, and the
     * getSerializableExtra overload used here is deprecated.
     */
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    private fun items(intent: Intent) = intent.getSerializableExtra(InstabugDialogActivity.EXTRA_ITEMS) as ArrayList<InstabugDialogItem>

    /**
     * promptOptions lives on a singleton, so it is cleared after each test to keep options from
     * leaking into the next one.
     */
    @After
    fun clear() = InvocationManager.getInstance().promptOptions.clear()

    @Test
    fun dialogStartsWithTheTitleAndItemsFromThePromptOptions() {
        val crash = PluginPromptOption(3, 12, "Crash", null, 0, false, null)
        // The arguments map to order, drawable, title, description, badge, screenshot flag and
        // sub-options, as the assertions on bug's fields show.
        InvocationManager.getInstance().promptOptions += listOf(
            PluginPromptOption(1, 11, "Report a bug", "Something is broken", 2, true, arrayListOf(crash)),
            PluginPromptOption(-1, 13, "Chats", null, 0, false, null))
        InvocationDialogHelper.getInstance().startDialog(activity, Uri.parse("app://shake"))

        val intent = shadowOf(activity).nextStartedActivity
        val dialog = Robolectric.buildActivity(InstabugDialogActivity::class.java, intent).setup().get()
        // The first child of the dialog's content view is the list whose text views hold the title
        // and then one title per top-level item.
        val list = dialog.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        assertEquals(listOf("How can we help?", "Report a bug", "Chats"),
            (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() })
        val (bug, chats) = items(intent)
        assertEquals(listOf(1, 11, "Something is broken", 2, true, null),
            listOf(bug.order, bug.resDrawable, bug.description, bug.badge, bug.initialScreenshotRequired, bug.parent))
        assertEquals("Crash", bug.subItems.single().title)
        // Each sub-item points back to its parent item.
        assertSame(bug, bug.subItems.single().parent)
        // The option with order -1 becomes an InstabugDialogSpecialItem with no sub-items.
        assertTrue(chats is InstabugDialogSpecialItem && chats.order == -1 && chats.subItems.isEmpty())
    }

    @Test
    fun noOptionsGiveNoItemsAndGivenItemsPassUnchanged() {
        val helper = InvocationDialogHelper.getInstance()
        assertTrue(helper.toDialogItems(null).isEmpty())
        val own = arrayListOf(InstabugDialogItem())
        helper.startDialogWithItems(activity, null, "Pick one", own)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("Pick one", intent.getStringExtra(InstabugDialogActivity.EXTRA_TITLE))
        // The caller's list is passed on as the same instance, not rebuilt.
        assertSame(own, items(intent))
    }
}
