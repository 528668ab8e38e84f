/*
 * Builds a HiveDefaultPopupDialog with just a title, a message and a main button, then checks its
 * views by resource name and checks that a tap on the main button closes it and calls the listener
 * once.
 */
package com.galvivo.ui

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.galvivo.base.Resource
import com.galvivo.ui.dialog.HiveDefaultPopupDialog
import com.prilerex.hivecore.HiveCoreInitProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The common popup: texts in place, a button without text hidden, a tap dismisses then forwards. */
@RunWith(RobolectricTestRunner::class)
class HiveDefaultPopupDialogTest {

    @Test
    fun mainButtonDismissesThenCallsItsListener() {
        HiveCoreInitProvider.initContext = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val clicked = mutableListOf<String>()
        val dialog = HiveDefaultPopupDialog.Builder(activity)
            .setTitle("Title")
            .setMessage("Body")
            .setMainButton("OK", View.OnClickListener { clicked += "main" })
            .create()
        dialog.show()

        // Ids are looked up by name at run time through Resource.getViewId, not through R
        // constants.
        fun view(name: String) = dialog.findViewById<View>(Resource.getViewId(activity, name))
        assertEquals("Title", (view("hive_default_popup_dialog_title") as TextView).text.toString())
        // No sub button or close handler was set, so both views are expected to be GONE.
        assertEquals(View.GONE, view("popup_button_sub_button").visibility)
        assertEquals(View.GONE, view("hive_default_popup_dialog_close").visibility)

        view("hive_default_popup_dialog_main_button").performClick()
        // Runs anything the click posted to the main looper before the dialog state and the
        // listener list are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        // A list, rather than a flag, also shows that the listener ran only once.
        assertEquals(listOf("main"), clicked)
    }
}
