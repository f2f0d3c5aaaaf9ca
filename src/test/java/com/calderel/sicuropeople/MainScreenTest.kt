/*
 * Runs the signed-in app end to end: TrackingRun holds a running server, stored credentials and a
 * ClientService whose binder is registered before any bindService call. MainActivity requests the
 * service start, which is only carried out when a test calls startService or startAgain. Fixes are
 * injected through the LocationManager shadow. Queued packets are read from Realm, sent packets
 * from the server. Each test gets a fresh TrackingRun, because JUnit builds a new test instance
 * per test, and teardown waits for any send in flight before stopping the server.
 */
package com.calderel.sicuropeople

import android.Manifest
import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.util.AppConstants
import app.util.PrefsStore
import com.calderel.intelyseyou.R
import com.calderel.sicuropeople.models.RealmChatMessages
import com.calderel.sicuropeople.models.RealmMessages
import com.calderel.sicuropeople.services.ClientService
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import settings.SettingsHelper
import java.time.Duration

/**
 * The signed-in app as it runs: MainActivity starts and binds ClientService (created here from the
 * start request the app made), fixes come through the location shadow, packets go to the stand-in.
 */
internal class TrackingRun {
    val app = RuntimeEnvironment.getApplication() as MyCustomApplication
    /**
     * Started while the TrackingRun is built, so each test class instance owns one server for its
     * whole test.
     */
    val server = TestSupport.startTrackingServer()
    private val locations = app.getSystemService(LocationManager::class.java)
    /**
     * Only built here; the service is created in startService, from the intent the app itself
     * started.
     */
    private val serviceController = Robolectric.buildService(ClientService::class.java)
    /**
     * Returns the controller's instance even before create, which lets init bind to the same
     * object the tests later use.
     */
    val service: ClientService get() = serviceController.get()
    lateinit var screen: ActivityController<MainActivity>

    init {
        // Clears settings and session state that are static and would otherwise carry over from
        // the previous test.
        SettingsHelper.clearCache()
        MyCustomApplication.deactivateSession()
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Marks the user as signed in and stores the credentials that the login packet uses.
        PrefsStore.putBoolean(app, AppConstants.loggedInKey, true)
        PrefsStore.putString(app, AppConstants.logInKey, TestSupport.LOGIN)
        PrefsStore.putString(app, AppConstants.passwordKey, TestSupport.PASSWORD)
        // bindService calls for ClientService get this instance's binder, so the activity and the
        // test talk to the same service.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, ClientService::class.java), service.onBind(Intent()))
    }

    fun grant() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)

    /** The system's answer to the app's start request. */
    fun startService() {
        // Takes the start request the app made off the queue; without one, the !! on component
        // fails.
        val started = shadowOf(app).nextStartedService
        assertEquals(ClientService::class.java.name, started.component!!.className)
        // The service is created from that intent and sees start id 1.
        serviceController.withIntent(started).create().startCommand(0, 1)
    }

    fun startAgain() {
        // A second start command with id 2 for the same, already created service, with no new
        // create.
        serviceController.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
    }

    /** MainActivity launched with permissions granted; returns once its first packet is acknowledged. */
    fun launch(): MainActivity {
        // Permissions are granted first so create does not stop at a permission request, and the
        // service is started between create and start as the system would do.
        grant()
        screen = Robolectric.buildActivity(MainActivity::class.java).create()
        startService()
        screen.start().resume()
        // Done once no send is in flight and the queue is empty, so the first packet has been
        // acknowledged.
        TestSupport.waitFor { !service.sendingLock && queue().isEmpty() }
        return screen.get()
    }

    /** A GPS fix, taken while the tracker is paused (active) as the service's own timers do. */
    fun fix(lat: Double, lon: Double, time: Long = service.location?.time ?: 0) {
        // Pausing and then resuming the tracker around the fix copies what the service's own
        // timers do when they take a fix.
        service.locationTracker!!.setPaused(true)
        gps(lat, lon, time)
        service.locationTracker!!.setPaused(false)
    }

    fun gps(lat: Double, lon: Double, time: Long = service.location?.time ?: 0) {
        // The clock moves on 1 s before the fix; idle then runs the callbacks the fix posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 5f; this.time = time
        })
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Like waitFor, but lets the clock run 200 ms a step so delayed sends go out. */
    fun drain(condition: () -> Boolean) {
        // Deadline of 20 s on a monotonic clock; each step moves the looper 200 ms, the queue's
        // send delay.
        val end = System.nanoTime() + 20_000_000_000L
        while (!condition()) {
            check(System.nanoTime() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(50)
        }
    }

    /**
     * Copies the queue rows sorted by id into a list and closes the Realm instance it opened.
     */
    fun queue(): List<RealmMessages> = Realm.getDefaultInstance().let { r ->
        r.where(RealmMessages::class.java).findAll().sort("id").toList().also { r.close() }
    }

    /**
     * Every received packet that contains part, in the order received.
     */
    fun sent(part: String) = server.received().filter { it.contains(part) }

    fun network(on: Boolean) = TestSupport.network(on)

    /** A line pushed by the server while the app holds its connection (its own message poll). */
    fun push(text: String) {
        // Starts the app's own message poll and waits for it to finish, so the pushed line reaches
        // an open connection.
        service.syncMessages()
        TestSupport.waitFor { !service.sendingLock }
        server.push(text)
    }

    /** Lets a send under way finish first: a send left retrying would hold up the next test's. */
    fun stop() {
        // Waits for sendingLock to clear before the server stops.
        TestSupport.waitFor { !service.sendingLock }
        server.stop()
    }

    fun foreground(): Notification = shadowOf(service).lastForegroundNotification

    /** The notification's own view, as the status bar shows it. */
    fun notificationView() = foreground().contentView.apply(app, FrameLayout(app))
}

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val run = TrackingRun()

    @After
    fun stop() = run.stop()

    @Test
    fun asksForPermissionsThenStartsAndBindsTheServiceWithItsNotification() {
        // Only created: create asks for permissions and starts nothing until they are granted.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val asked = shadowOf(controller.get()).lastRequestedPermission
        assertEquals(MainActivity.permissionRequestCode, asked.requestCode)
        assertTrue(asked.requestedPermissions.toList().containsAll(
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)))
        // Nothing is bound while the request is still unanswered.
        assertFalse(run.app.serviceBound)

        run.grant()
        controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // Granting all the permissions stores allPermission as true.
        assertTrue(PrefsStore.getBoolean(run.app, AppConstants.allPermission, false))
        run.startService()
        controller.start().resume()
        run.idle()
        assertTrue(run.app.serviceBound)
        // Same instance: the app's clientService is the binder-registered service from
        // TrackingRun.
        assertTrue(run.service === run.app.clientService)

        val view = run.notificationView()
        assertEquals(run.app.getString(R.string.service_active), view.findViewById<TextView>(R.id.txt).text.toString())
        assertEquals(run.app.getString(R.string.sos), view.findViewById<TextView>(R.id.btn_sos).text.toString())
        assertEquals(run.app.getString(R.string.check_in), view.findViewById<TextView>(R.id.btn_check_in).text.toString())

        // With background mode off, a new start command switches the notification text to
        // tracking_is_off.
        PrefsStore.putBoolean(run.app, AppConstants.backgroundModeOffKey, true)
        run.app.startClientService()
        run.startAgain()
        assertEquals(run.app.getString(R.string.tracking_is_off),
            run.notificationView().findViewById<TextView>(R.id.txt).text.toString())
    }

    @Test
    fun deniedPermissionsAreRecordedAndNothingStarts() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val asked = shadowOf(controller.get()).lastRequestedPermission
        controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        // Read with a default of true, so false proves that the denial was stored.
        assertFalse(PrefsStore.getBoolean(run.app, AppConstants.allPermission, true))
        // No start request was made.
        assertEquals(null, shadowOf(run.app).nextStartedService)
    }

    @Test
    fun firstFixIsQueuedSentWithBatteryAndShown() {
        val screen = run.launch()
        // the passive timer (5 minutes at the default frequency) wakes the tracker for a fix
        run.network(false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        run.network(true)
        run.service.syncMessages() // the message poll the timer runs, so none falls inside the fix's send
        TestSupport.waitFor { !run.service.sendingLock }
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 51.5; longitude = -0.12; accuracy = 7f; time = System.currentTimeMillis()
        }
        shadowOf(run.app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
        // 51.5 degrees is 51 degrees 30.00000 minutes, which the packet writes as "5130.00000;N".
        assertTrue(run.queue().any { it.message.startsWith("#D#") && "5130.00000;N" in it.message })

        // -0.12 degrees is 7.2 minutes, giving "00007.20000;W"; the fix is sent only once the
        // queue empties.
        TestSupport.waitFor { run.sent("5130.00000;N;00007.20000;W").isNotEmpty() && run.queue().isEmpty() }
        // The fix's packet carries the battery field.
        assertTrue(run.sent("5130.00000;N").single().contains("BATTERY:1:"))
        // The screen shows six decimals and the accuracy rounded to whole metres.
        assertEquals("51.500000, -0.120000", screen.findViewById<TextView>(R.id.latlngText).text.toString())
        assertEquals("7 m", screen.findViewById<TextView>(R.id.extraAccuracy).text.toString())
        assertTrue(screen.findViewById<TextView>(R.id.extraGenAt).text.isNotEmpty())
    }

    @Test
    fun redButtonTurnsSosOnAndOff() {
        val screen = run.launch()
        run.fix(51.5, -0.12)
        val red = screen.findViewById<TextView>(R.id.red_btn)
        red.performClick()
        // SOS mode also turns on work mode.
        assertTrue(PrefsStore.getBoolean(run.app, AppConstants.sosModeKey, false))
        assertTrue(PrefsStore.getBoolean(run.app, AppConstants.workModeKey, false))
        assertEquals(run.app.getString(R.string.sos_stop), red.text.toString())
        // The SOS packet carries "SOS:1:1" on; the second click sends "SOS:1:0".
        TestSupport.waitFor { run.sent("SOS:1:1").isNotEmpty() && !run.service.sendingLock }
        run.gps(51.501, -0.12) // active mode: the tracker takes GPS fixes without being paused
        assertEquals(51.501, run.service.location!!.latitude, 1e-9)

        red.performClick()
        TestSupport.waitFor { run.sent("SOS:1:0").isNotEmpty() }
        // Turning SOS off clears both flags and restores the button's label.
        assertFalse(PrefsStore.getBoolean(run.app, AppConstants.sosModeKey, true))
        assertFalse(PrefsStore.getBoolean(run.app, AppConstants.workModeKey, true))
        assertEquals(run.app.getString(R.string.sos), red.text.toString())
    }

    @Test
    fun checkInIsSentAndItsTimeShown() {
        val screen = run.launch()
        run.fix(51.5, -0.12)
        val shown = screen.findViewById<TextView>(R.id.lastSentCh)
        val before = shown.text.toString()
        val circle = screen.findViewById<View>(R.id.progressChCircle)
        screen.findViewById<TextView>(R.id.buttonChekIn).performClick()
        // The shown time changes on the click itself, before the packet is acknowledged.
        assertNotEquals(before, shown.text.toString())
        assertTrue(circle.animation != null)
        TestSupport.waitFor { run.sent("CHECKIN:1:1").isNotEmpty() && run.queue().isEmpty() }
        // The progress circle is hidden and its animation cleared once the check-in is sent.
        TestSupport.waitFor { circle.visibility == View.INVISIBLE }
        assertNull(circle.animation)
    }

    @Test
    fun notificationButtonsGoThroughSignInToTheMainScreen() {
        run.launch()
        run.fix(51.5, -0.12)
        for ((button, field) in listOf(R.id.btn_sos to "SOS:1:1", R.id.btn_check_in to "CHECKIN:1:1")) {
            run.notificationView().findViewById<TextView>(button).performClick()
            // A notification button first opens LoginActivity.
            val login = shadowOf(run.app).nextStartedActivity
            assertEquals(LoginActivity::class.java.name, login.component!!.className)
            // The user is already signed in, so LoginActivity goes straight on to MainActivity.
            val signIn = Robolectric.buildActivity(LoginActivity::class.java, login).create().get()
            val main = shadowOf(signIn).nextStartedActivity
            assertEquals(MainActivity::class.java.name, main.component!!.className)
            // The intent is delivered to the running MainActivity, which then sends that button's
            // packet.
            run.screen.newIntent(main)
            TestSupport.waitFor { run.sent(field).isNotEmpty() && !run.service.sendingLock }
        }
        // The SOS button left SOS mode on.
        assertTrue(PrefsStore.getBoolean(run.app, AppConstants.sosModeKey, false))
    }

    @Test
    fun serverTextIsStoredAndNotifiedOrShown() {
        run.launch()
        // While the screen is paused, a server line becomes a notification.
        run.screen.pause()
        run.push("Meeting at the gate")
        // More than one notification, because the foreground notification is counted too.
        TestSupport.waitFor { shadowOf(run.app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.size > 1 }
        val note = shadowOf(run.app.getSystemService(android.app.NotificationManager::class.java)).allNotifications
            .first { it !== run.foreground() }
        assertEquals("Meeting at the gate", shadowOf(note).contentText.toString())
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(note.contentIntent).savedIntent.component!!.className)
        val r = Realm.getDefaultInstance()
        assertEquals("Meeting at the gate", r.where(RealmChatMessages::class.java).findAll().single().text)
        r.close()

        run.screen.resume()
        run.push("Second note")
        // While resumed, the same kind of line is shown as a toast instead.
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == "Second note" }
    }

    @Test
    fun menuOpensChatAndSettings() {
        val screen = run.launch()
        shadowOf(screen).clickMenuItem(R.id.action_chat)
        // Each menu item starts its own activity, read from the app's started-activity queue.
        assertEquals(MessageActivity::class.java.name, shadowOf(run.app).nextStartedActivity.component!!.className)
        shadowOf(screen).clickMenuItem(R.id.action_settings)
        assertEquals(SettingActivity::class.java.name, shadowOf(run.app).nextStartedActivity.component!!.className)
    }
}
