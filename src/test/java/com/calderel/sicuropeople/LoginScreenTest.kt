/*
 * Starts the app the way the system does: it checks that the Application is MyCustomApplication
 * and that the launch intent names LoginActivity. It then builds that activity from the launch
 * intent and checks the sign-in fields, buttons, label and theme.
 */
package com.calderel.sicuropeople

import android.view.View
import com.calderel.intelyseyou.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app starts as Android starts it: the manifest's Application, then the launcher activity. */
@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {

    @Test
    fun launcherShowsTheSignInScreen() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MyCustomApplication)
        // The !! fails if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)

        // Built from the launch intent itself, so the activity sees the same intent the launcher
        // would send.
        val activity = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        // Email, password, sign-in, privacy and terms must all be visible on first show.
        for (id in listOf(R.id.email, R.id.password, R.id.btn_login, R.id.privacyBtn, R.id.termsBtn)) {
            assertEquals(View.VISIBLE, activity.findViewById<View>(id).visibility)
        }
        assertEquals(activity.getString(R.string.login), activity.findViewById<android.widget.TextView>(R.id.btn_login).text.toString())
        // The theme used has no title.
        assertEquals(R.style.AppThemeNoTitle, shadowOf(activity).callGetThemeResId())
    }
}
