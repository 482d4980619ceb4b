/*
 * Checks resource lookups and view helpers under Robolectric. One part is a ResourceManager
 * implementation that reads strings, colours and dimensions through ResourceUtils once
 * ResourceUtils is initialised with the test context. Another part is a name-to-colour lookup. The
 * rest are static helpers for clicks, visibility and the soft keyboard. Keyboard checks read
 * visibility from the shadow InputMethodManager, so the views must sit in a set-up activity's
 * content.
 */
package com.zomato.commons.helpers

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import com.zomato.commons.R
import com.zomato.commons.TestKit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {

    @Test
    fun resourceHelperGivesStringsColoursAndDimensions() {
        ResourceUtils.initialize(TestKit.context)
        val helper: ResourceManager = ResourceHelper()
        val density = TestKit.context.resources.displayMetrics.density

        assertEquals("OK", helper.getString(android.R.string.ok))
        // The extra format argument has no effect because the OK string has no placeholder.
        assertEquals("OK", helper.getString(android.R.string.ok, 1))
        assertEquals(0xFF1C1C1C.toInt(), helper.getColor(R.color.z_text_color))
        // White at alpha 0.5 gives 0.5 × 255 = 127.5, which lands on 0x7F (127, not rounded up to
        // 128) in the top byte, over the unchanged FFFFFF colour bits.
        assertEquals(0x7FFFFFFF, helper.getColorWithAlpha(R.color.color_white, 0.5f))
        // The platform's app_icon_size is 48dp, so the pixel values are 48 times the screen
        // density. The offset variant is the same value as an Int.
        assertEquals(48 * density, helper.getDimension(android.R.dimen.app_icon_size))
        assertEquals((48 * density).toInt(), helper.getDimensionPixelOffset(android.R.dimen.app_icon_size))
    }

    @Test
    fun colourByName() {
        ResourceUtils.initialize(TestKit.context)
        // Each known name maps to a colour resource; some names share one, such as dark-grey and
        // light-grey. An unknown name falls back to the dark-blue text colour.
        val names = mapOf(
            "dark-blue" to R.color.z_text_color, "dark-grey" to R.color.z_color_divider,
            "teal-500" to R.color.network_teal_500, "orange" to R.color.runnr_orange,
            "blue-500" to R.color.network_blue_500, "light-blue" to R.color.blue_light_gradient,
            "light-gold" to R.color.z_gold_color, "light-grey" to R.color.z_color_divider,
            "light-orange" to R.color.color_light_orange, "red" to R.color.z_color_error_red,
            "blue" to R.color.z_color_blue, "gold" to R.color.z_color_gold_type,
            "grey" to R.color.z_color_grey, "pink" to R.color.color_pink_separator,
            "black" to R.color.sushi_color_black, "green" to R.color.z_color_green,
            "white" to R.color.color_white, "light-red" to R.color.color_light_red,
            "red-500" to R.color.network_red_500, "dark-red" to R.color.color_red_dark,
            "green-500" to R.color.network_green_500, "no-such-name" to R.color.z_text_color,
        )
        for ((name, id) in names) {
            assertEquals(name, TestKit.context.getColor(id), ResourceUtils.getColor(name))
        }
        // The lookup trims and ignores case, so " Red " matches red. An empty name gives 0 rather
        // than the fallback colour.
        assertEquals(0xFFE23744.toInt(), ResourceUtils.getColor(" Red "))
        assertEquals(0, ResourceUtils.getColor(""))
    }

    @Test
    fun viewHelpersActOnAnActivity() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = FrameLayout(activity)
        val edit = EditText(activity)
        val button = Button(activity).apply { id = View.generateViewId() }
        var clicks = 0
        button.setOnClickListener { clicks++ }
        root.addView(edit)
        root.addView(button)
        activity.setContentView(root)
        val imm = shadowOf(activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)

        // The child is found by id and clicked; an EditText with no listener reports false, so the
        // count stays at 1.
        assertTrue(Views.performSafeChildClick(root, button.id))
        assertFalse(Views.performSafeClick(edit))
        assertEquals(1, clicks)
        Views.setVisibilityBasedOn(false, button)
        assertEquals(View.GONE, button.visibility)

        Views.showKeyboard(edit)
        assertTrue(imm.isSoftInputVisible)
        Views.hideKeyboard(edit)
        assertFalse(imm.isSoftInputVisible)

        // A focused view is set explicitly so the activity-only KeyboardUtil overloads have a view
        // to act on.
        shadowOf(activity).setCurrentFocus(edit)
        KeyboardUtil.showKeyboard(activity)
        assertTrue(imm.isSoftInputVisible)
        KeyboardUtil.restartInputAndShowKeyboard(activity, edit)
        assertTrue(imm.isSoftInputVisible)
        KeyboardUtil.hideKeyBoard(activity, edit)
        assertFalse(imm.isSoftInputVisible)

        val keyboard = KeyboardUtil(activity, root)
        keyboard.enable()
        // After enable, a global layout pass resets the 30-pixel bottom padding to 0.
        root.setPadding(0, 0, 0, 30)
        root.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(0, root.paddingBottom)
    }
}
