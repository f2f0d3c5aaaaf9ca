/*
 * Drives the sign-in screens under Robolectric against a local TrackingServer that is started
 * before each test and stopped after it. Each test builds an activity and fills in or clicks its
 * views. Sign-in finishes asynchronously, so the test then polls the main looper through
 * TestSupport.waitFor. Only after that does it check what the server received, what PrefsStore
 * holds and which activity was started next. The tests share the application's preferences, so a
 * test that seeds a key does so before building the activity it checks.
 */
package com.calderel.sicuropeople

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import app.util.AppConstants
import app.util.PrefsStore
import com.calderel.intelyseyou.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import servers.TrackingServer

/** Sign-in: LoginActivity against the tracking server stand-in, then InfoActivity. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * The Application that Robolectric creates for each test, used here both for string resources
     * and for PrefsStore reads and writes.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: TrackingServer

    @Before
    fun startServer() {
        // startTrackingServer also writes the chosen port to the tracking.port property, so it
        // runs before any test builds an activity.
        server = TestSupport.startTrackingServer()
    }

    @After
    fun stopServer() {
        server.stop()
    }

    private fun signIn(login: String, password: String): LoginActivity {
        // setup() takes the activity to its resumed state, so the views exist before text is set.
        // The click only starts sign-in, and its result has to be waited for.
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.requireViewById<TextView>(R.id.email).setText(login)
        activity.requireViewById<TextView>(R.id.password).setText(password)
        activity.requireViewById<View>(R.id.btn_login).performClick()
        return activity
    }

    /** Fields and button enabled (or not), with the progress circle shown and spinning (or hidden and still). */
    private fun assertBusy(activity: Activity, busy: Boolean) {
        for (id in listOf(R.id.email, R.id.password, R.id.btn_login)) {
            assertEquals(!busy, activity.requireViewById<View>(id).isEnabled)
        }
        val circle = activity.requireViewById<View>(R.id.progressCircle)
        assertEquals(if (busy) View.VISIBLE else View.INVISIBLE, circle.visibility)
        // A spinning circle has an animation attached. A still circle has none, which is why the
        // idle case checks for null and not for a stopped animation.
        if (busy) assertTrue(circle.animation != null) else assertNull(circle.animation)
    }

    /**
     * The cast throws if no dialog has been shown yet, so callers first cause the dialog or wait
     * for it.
     */
    private fun latestDialogMessage(): String =
        shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).message.toString()

    private fun stored(key: String) = PrefsStore.getString(app, key)

    @Test
    fun knownAccountInAnyCaseSignsInAndOpensInfo() {
        // A mixed-case login is entered, yet the packet and the stored value below carry the
        // lowercase LOGIN, so the login is expected to be lowercased before it is sent.
        val activity = signIn("Driver.One@Example.COM", TestSupport.PASSWORD)
        assertBusy(activity, true)

        // Finishing marks the end of sign-in. The server's first packet is then an #L# login
        // packet with login and password separated by a semicolon.
        TestSupport.waitFor { activity.isFinishing }
        assertEquals("#L#${TestSupport.LOGIN};${TestSupport.PASSWORD}", server.received().first())
        assertEquals(TestSupport.LOGIN, stored(AppConstants.logInKey))
        assertEquals(TestSupport.PASSWORD, stored(AppConstants.passwordKey))
        assertEquals(InfoActivity::class.java.name,
            shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun wrongPasswordShowsTheSignInErrorAndEnablesTheFormAgain() {
        val activity = signIn(TestSupport.LOGIN, "not-the-password")

        // On failure the activity stays open, so the test waits for the error dialog rather than
        // for finishing.
        TestSupport.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // Exactly one packet arrives, so a rejected attempt is not retried.
        assertEquals(listOf("#L#${TestSupport.LOGIN};not-the-password"), server.received())
        assertEquals(app.getString(R.string.sign_in_error), latestDialogMessage())
        assertBusy(activity, false)
        assertFalse(activity.isFinishing)
        // A rejected login stores no login key, so the device stays unassigned.
        assertNull(stored(AppConstants.logInKey))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun deviceOfAnotherUserSaysAlreadyAssignedAndSendsNothing() {
        // The other user's login is stored before the activity is built, so the check sees it when
        // the button is clicked.
        PrefsStore.putString(app, AppConstants.logInKey, "driver.two@example.com")
        val activity = signIn(TestSupport.LOGIN, TestSupport.PASSWORD)

        // The dialog is read straight after the click with no wait, so this refusal happens
        // synchronously, before any network work.
        assertTrue(latestDialogMessage().contains("already assigned"))
        assertBusy(activity, false)
        // Gives any stray send time to reach the server before the test asserts that it received
        // nothing.
        Thread.sleep(300)
        assertTrue(server.received().isEmpty())
        assertEquals("driver.two@example.com", stored(AppConstants.logInKey))
    }

    @Test
    fun signedInUserIsForwardedToMainWithTheExtras() {
        // With the logged-in flag set, create() alone is enough: during onCreate the activity
        // forwards to MainActivity and finishes, passing on the SOS, check-in and message extras.
        PrefsStore.putBoolean(app, AppConstants.loggedInKey, true)
        val intent = Intent(app, LoginActivity::class.java)
            .putExtra(AppConstants.sosExtra, true)
            .putExtra(AppConstants.checkInExtra, true)
            .putExtra(AppConstants.messageExtra, "from the server")
        val activity = Robolectric.buildActivity(LoginActivity::class.java, intent).create().get()

        assertTrue(activity.isFinishing)
        val main = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertTrue(main.getBooleanExtra(AppConstants.sosExtra, false))
        assertTrue(main.getBooleanExtra(AppConstants.checkInExtra, false))
        assertEquals("from the server", main.getStringExtra(AppConstants.messageExtra))
    }

    @Test
    fun privacyAndTermsLinksOpenTheirUrlsOnBothScreens() {
        // Both screens carry the same two buttons. nextStartedActivity consumes each click's
        // intent, so every click is checked on its own.
        for (type in listOf(LoginActivity::class.java, InfoActivity::class.java)) {
            val activity = Robolectric.buildActivity(type).setup().get()
            for ((button, url) in listOf(R.id.privacyBtn to R.string.privacy, R.id.termsBtn to R.string.terms)) {
                activity.requireViewById<View>(button).performClick()
                val view = shadowOf(activity).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, view.action)
                assertEquals(Uri.parse(app.getString(url)), view.data)
            }
        }
    }

    @Test
    fun agreeingOnInfoCompletesSignInAndOpensMain() {
        // No server is needed here: agreeing sets the logged-in flag that later lets LoginActivity
        // forward straight to MainActivity.
        val activity = Robolectric.buildActivity(InfoActivity::class.java).setup().get()
        activity.requireViewById<View>(R.id.agreeBtn).performClick()

        assertTrue(PrefsStore.getBoolean(app, AppConstants.loggedInKey, false))
        assertEquals(MainActivity::class.java.name,
            shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
