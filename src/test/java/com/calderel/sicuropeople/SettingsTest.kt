/*
 * Tests the settings screen with a real ClientService whose binder is registered before launch,
 * and with the network off so queued packets stay in Realm and can be read back. Trip-information
 * tests start an HTTP API server after making Retrofit deliver its callbacks on the main thread,
 * and tearDown stops that server when one was started. Helpers launch the activity, run the main
 * looper after clicks, read labels and the foreground notification text, and sign in by storing
 * credentials. The remaining tests cover the frequency, tracking, tooltip, log mailing and link
 * behaviour of the screen, the defaults of SettingsHelper, and the field-id JSON parser.
 */
package com.calderel.sicuropeople

import android.Manifest
import android.app.Application
import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.util.AppConstants
import app.util.PrefsStore
import cache.SettingsCache
import com.calderel.intelyseyou.R
import com.calderel.sicuropeople.api.FieldId
import com.calderel.sicuropeople.api.FieldIdDeserializer
import com.calderel.sicuropeople.models.RealmMessages
import com.calderel.sicuropeople.services.ClientService
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import debug.DebugTrace
import io.realm.Realm
import net.lingala.zip4j.core.ZipFile
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import servers.ApiServer
import settings.SettingsHelper
import java.io.File

/** The settings screen, bound to ClientService, with the HTTP API stand-in for trip information. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private lateinit var app: Application
    private lateinit var service: ClientService
    private var api: ApiServer? = null

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // The cache is cleared before anything reads settings, so this test starts from the stored
        // defaults.
        SettingsCache.clear(app) // SettingsHelper's cache outlives the app of the previous test
        // No tracking server here: queued packets stay queued instead of retrying in the background.
        TestSupport.network(false)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The service is created directly here; its binder is then registered so the screen's
        // bindService reaches this instance.
        service = Robolectric.buildService(ClientService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ClientService::class.java),
            service.onBind(Intent(app, ClientService::class.java)))
    }

    /**
     * On a device (java.vm.name "Dalvik") Retrofit runs its callbacks on the main thread, as
     * SettingActivity expects; on the JVM it would run them on OkHttp's threads. Retrofit picks its
     * platform once, on first use, so it is made to pick the device's one (OkHttp keeps the JVM's).
     */
    private fun retrofitAsOnDevice() {
        // OkHttp is loaded first, under the real VM name, so it keeps its JVM platform.
        OkHttpClient()
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        try {
            // Passing true for initialize runs Platform's static setup now, while the VM name
            // reads "Dalvik".
            Class.forName("retrofit2.Platform", true, javaClass.classLoader)
        } finally {
            // In finally, so the real VM name comes back even if the class cannot be loaded.
            System.setProperty("java.vm.name", vm)
        }
    }

    private fun startApi(): ApiServer {
        retrofitAsOnDevice()
        // Kept in api so tearDown stops it; tests without the API leave api null.
        return TestSupport.startApiServer().also { api = it }
    }

    @After
    fun tearDown() {
        api?.stop()
    }

    /**
     * setup runs create, start and resume; the idle then runs what they posted.
     */
    private fun launch(): ActivityController<SettingActivity> =
        Robolectric.buildActivity(SettingActivity::class.java).setup().also { idle() }

    private fun idle() = shadowOf(android.os.Looper.getMainLooper()).idle()

    private fun SettingActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    private fun SettingActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Message text of every queued packet, to check which packets the screen queued.
     */
    private fun queued() = Realm.getDefaultInstance().where(RealmMessages::class.java).findAll().map { it.message }

    private fun notificationText() =
        shadowOf(service).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun pageButtonsShowTheirPageAndHideTheOther() {
        val a = launch().get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.trackingSettingsView).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.otherSettingsView).visibility)
        // Each page button shows its page, hides the other one and marks itself selected.
        a.click(R.id.otherBtn)
        assertEquals(View.GONE, a.findViewById<View>(R.id.trackingSettingsView).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.otherSettingsView).visibility)
        assertTrue(a.findViewById<View>(R.id.otherBtn).isSelected)
        assertFalse(a.findViewById<View>(R.id.trackingBtn).isSelected)
        a.click(R.id.trackingBtn)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.trackingSettingsView).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.otherSettingsView).visibility)
    }

    @Test
    fun frequencyButtonsStoreSelectAndRelabel() {
        val a = launch().get()
        val buttons = listOf(R.id.lowBtn, R.id.mediumBtn, R.id.highBtn)
        val cases = listOf(
            Triple(R.id.mediumBtn, "me", listOf("200", a.getString(R.string.time_one_setting, "1"))),
            Triple(R.id.highBtn, "hi", listOf("50", "Time: 30 seconds")),
            Triple(R.id.lowBtn, "lo", listOf("500", a.getString(R.string.time_setting, "5"))))
        for ((button, frequency, labels) in cases) {
            a.click(button)
            assertEquals(frequency, SettingsHelper.getFrequency(app))
            // Only the clicked button is selected.
            for (b in buttons) assertEquals(b == button, a.findViewById<View>(b).isSelected)
            assertEquals(a.getString(R.string.distance_setting, labels[0]), a.text(R.id.distanceText))
            assertEquals(labels[1], a.text(R.id.timeText))
        }
    }

    @Test
    fun lockedFrequencyButtonsAreDisabled() {
        // medium_locked disables only the medium button.
        PrefsStore.putBoolean(app, "medium_locked", true)
        var a = launch().get()
        assertEquals(listOf(true, false, true),
            listOf(R.id.lowBtn, R.id.mediumBtn, R.id.highBtn).map { a.findViewById<View>(it).isEnabled })

        // frequency_locked disables all three; the stored frequency "hi" keeps high selected.
        PrefsStore.putBoolean(app, "frequency_locked", true)
        SettingsHelper.setFrequency(app, "hi")
        a = launch().get()
        assertEquals(listOf(false, false, false),
            listOf(R.id.lowBtn, R.id.mediumBtn, R.id.highBtn).map { a.findViewById<View>(it).isEnabled })
        assertTrue(a.findViewById<View>(R.id.highBtn).isSelected)
    }

    @Test
    fun leavingAfterAChangeClearsTheSettingsCache() {
        assertEquals("lo", SettingsHelper.getCurrentMode(app))
        val controller = launch()
        controller.get().click(R.id.highBtn)
        // the service keeps working with the cached frequency while the screen is open
        assertEquals("lo", SettingsHelper.getCurrentMode(app))
        assertEquals(5, SettingsHelper.getIntervalMinutes(app))
        // Only after the screen is destroyed does the service read the new values: high frequency
        // gives 0 whole minutes and 50 m.
        controller.pause().stop().destroy()
        assertEquals("hi", SettingsHelper.getCurrentMode(app))
        assertEquals(0, SettingsHelper.getIntervalMinutes(app))
        assertEquals(50, SettingsHelper.getDistanceThreshold(app))
    }

    private fun confirmTrackingOff(a: SettingActivity): AlertDialog {
        // Turning tracking off asks for confirmation first.
        a.click(R.id.opt_off)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(a.getString(R.string.service_alert), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        return dialog
    }

    @Test
    fun trackingOffWhenConfirmedAndOnAgain() {
        val a = launch().get()
        assertTrue(a.bound)
        assertTrue(a.findViewById<RadioButton>(R.id.opt_on).isChecked)

        // Confirming stores background mode off and queues a "Tracking OFF" message, which stays
        // queued because the network is off.
        confirmTrackingOff(a).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(PrefsStore.getBoolean(app, AppConstants.backgroundModeOffKey, false))
        assertTrue(queued().any { it.startsWith("#M#Tracking OFF;") })
        // updateSosState, out of active mode, puts the tracker in WAIT with the "off" notification
        assertEquals(a.getString(R.string.tracking_is_off), notificationText())

        // Turning tracking on needs no dialog; it confirms with a toast and queues "Tracking ON".
        a.click(R.id.opt_on)
        assertFalse(PrefsStore.getBoolean(app, AppConstants.backgroundModeOffKey, true))
        assertEquals(a.getString(R.string.service_on), ShadowToast.getTextOfLatestToast())
        assertTrue(queued().any { it.startsWith("#M#Tracking ON;") })
        assertEquals(a.getString(R.string.service_active), notificationText())
    }

    @Test
    fun trackingOffDeclinedChecksOnAgain() {
        val a = launch().get()
        // Declining checks "on" again and queues no tracking message.
        confirmTrackingOff(a).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(a.findViewById<RadioButton>(R.id.opt_on).isChecked)
        assertFalse(PrefsStore.getBoolean(app, AppConstants.backgroundModeOffKey, false))
        assertTrue(queued().none { it.contains("Tracking") })
    }

    @Test
    fun aSettingNeverStoredReadsAsTheDefaultGiven() {
        // An absent key returns whichever default is passed.
        assertTrue(PrefsStore.getBoolean(app, "never_stored", true))
        assertFalse(PrefsStore.getBoolean(app, "never_stored", false))
    }

    private fun sendTrip(a: SettingActivity, trip: String): String {
        a.findViewById<EditText>(R.id.extraRegistration).setText(trip)
        val button = a.findViewById<View>(R.id.sendTextBtn)
        button.performClick()
        // The button is disabled while the request runs and comes back when the reply has been
        // handled; the latest toast holds the result.
        assertFalse(button.isEnabled)
        TestSupport.waitFor { button.isEnabled }
        return ShadowToast.getTextOfLatestToast()
    }

    private fun signIn(login: String, password: String) {
        PrefsStore.putString(app, AppConstants.logInKey, login)
        PrefsStore.putString(app, AppConstants.passwordKey, password)
    }

    @Test
    fun tripInformationCreatesTheFieldThenUpdatesIt() {
        val server = startApi()
        signIn(TestSupport.LOGIN, TestSupport.PASSWORD)
        val a = launch().get()
        val sent = a.getString(R.string.trip_information_sent)

        // The first send creates the field (id 1 under item 1001) and stores the field id and the
        // trip text.
        assertEquals(sent, sendTrip(a, "Bus 12 to Milan"))
        assertTrue(server.requests().last().contains("\"itemId\":1001,\"id\":1,\"callMode\":\"create\""))
        assertEquals(1L, SettingsHelper.getFieldId(app))
        assertEquals("Bus 12 to Milan", SettingsHelper.getToken(app))

        // The second send updates field 1 instead of creating a new one.
        assertEquals(sent, sendTrip(a, "Train 4 to Rome"))
        assertTrue(server.requests().last().contains("\"id\":1,\"callMode\":\"update\""))
        assertEquals("Train 4 to Rome", SettingsHelper.getToken(app))
        assertEquals(1L, SettingsHelper.getFieldId(app))
        // Each send makes three requests (login, search, field), so two sends make six.
        assertEquals(6, server.requests().size) // login, search, field: twice
    }

    @Test
    fun tripInformationFieldGoneIsCreatedAgain() {
        val server = startApi()
        signIn(TestSupport.LOGIN, TestSupport.PASSWORD)
        // The value stored here is the id the first field call tries to update, 9.
        SettingsHelper.setLastSentTime(app, 9) // a field id the server doesn't have
        val a = launch().get()
        assertEquals(a.getString(R.string.trip_information_sent), sendTrip(a, "Night shift"))
        val fieldCalls = server.requests().filter { it.contains("update_custom_field") }
        assertEquals(2, fieldCalls.size)
        // The update of id 9 fails, so a second field call creates the field and id 1 is stored.
        assertTrue(fieldCalls[0].contains("\"id\":9,\"callMode\":\"update\""))
        assertTrue(fieldCalls[1].contains("\"callMode\":\"create\""))
        assertEquals(1L, SettingsHelper.getFieldId(app))
    }

    @Test
    fun tripInformationErrors() {
        startApi()
        signIn(TestSupport.LOGIN, "wrong-token")
        val a = launch().get()
        // A wrong password gives error code 1.
        assertEquals("Error sending Trip Information. Error code 1", sendTrip(a, "x"))

        signIn("nobody@example.com", TestSupport.PASSWORD) // a token the server knows, no unit by this name
        // An unknown user gives error code 2 and no trip text is stored.
        assertEquals("Error sending Trip Information. Error code 2", sendTrip(a, "x"))
        assertEquals(null, SettingsHelper.getToken(app))
    }

    @Test
    fun sendLogsMailsTheEncryptedTrace() {
        TestSupport.forgetFileProviderRoots()
        val pm = shadowOf(app.packageManager)
        val mail = ComponentName("org.example.mail", "org.example.mail.Compose")
        // An activity that handles ACTION_SEND for application/zip, so the mail intent resolves to
        // something.
        pm.addActivityIfNotPresent(mail)
        pm.addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SEND, "application/zip").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        DebugTrace.log("first line")
        DebugTrace.log("second line")
        val a = launch().get()
        a.click(R.id.otherBtn)
        // The logs button is on the other page, so that page is opened first.
        a.click(R.id.buttonSendLogs)

        val dir = File(a.filesDir, "templog")
        // Only the zip is kept; the plain log file is deleted.
        assertFalse(File(dir, "log.txt").exists())
        val zip = ZipFile(File(dir, "logs.zip"))
        assertTrue(zip.isEncrypted)
        zip.setPassword("ZIP_PASSWORD_PLACEHOLDER")
        val out = File(a.cacheDir, "unzipped").apply { mkdirs() }
        zip.extractFile("log.txt", out.path)
        // Blank lines are dropped; each remaining line is one stored log row.
        val lines = File(out, "log.txt").readLines().filter { it.isNotBlank() }
        val stored = Realm.getDefaultInstance().where(model.LogEntry::class.java).findAll().sort("id")
        assertEquals(stored.size, lines.size)
        // Lines read " index ; time ; ... ; text ", starting at index 0, in id order.
        assertTrue(lines[0].startsWith(" 0 ; ${stored[0].time} ; "))
        assertTrue(lines.any { it.endsWith(" ; first line ") })
        assertTrue(lines.indexOfFirst { it.contains("first line") } < lines.indexOfFirst { it.contains("second line") })

        val intent = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertArrayEquals(arrayOf(a.getString(R.string.log_email)), intent.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals(a.getString(R.string.log_email_subject), intent.getStringExtra(Intent.EXTRA_SUBJECT))
        // The zip is shared as a FileProvider content URI under templog.
        assertEquals(Uri.parse("content://${a.getString(R.string.file_provider_authoriries)}/templog/logs.zip"),
            intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        // The intent grants the receiving app read access to the URI.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test
    fun tooltipsShowAboveTheirButtonsOneAtATime() {
        val a = launch().get()
        val tips = listOf(R.id.trackingTooltipBtn to R.string.trackingTooltip, R.id.tripRegTooltipBtn to R.string.tripRegTooltip,
            R.id.trackingFrTooltipBtn to R.string.trackingFrTooltip, R.id.phoneTooltipBtn to R.string.phoneToolTip)
        for ((i, tip) in tips.withIndex()) {
            // The phone tooltip is on the other page, so that page is opened first.
            if (tip.first == R.id.phoneTooltipBtn) a.click(R.id.otherBtn)
            a.click(tip.first)
            val popup = shadowOf(app).latestPopupWindow
            assertTrue(popup.isShowing)
            val content = popup.contentView as ViewGroup
            // The tooltip text is the popup's first child.
            assertEquals(a.getString(tip.second), (content.getChildAt(0) as TextView).text.toString())
            val anchor = IntArray(2).also { a.findViewById<View>(tip.first).getLocationOnScreen(it) }
            val y = (content.rootView.layoutParams as WindowManager.LayoutParams).y
            // The popup sits wholly above its button: its top and its bottom are both at or above
            // the button's top.
            assertTrue(y < anchor[1] && y + content.measuredHeight <= anchor[1])

            // The index wraps, so the last tooltip clicks the first one's button.
            a.click(tips[(i + 1) % tips.size].first) // another tooltip waits until this one is closed
            assertSame(popup, shadowOf(app).latestPopupWindow)
            assertTrue(popup.isShowing)
            // Clicking the popup's content closes it.
            content.performClick()
            idle()
            assertFalse(popup.isShowing)
        }
    }

    @Test
    fun otherPageShowsPhoneVersionAndLinks() {
        // With no phone stored, the page shows the no-number text.
        assertEquals(app.getString(R.string.settings_no_emergency_number), launch().get().text(R.id.phoneText))

        PrefsStore.putString(app, AppConstants.phoneKey, "tel:+390612345678")
        val a = launch().get()
        // The stored "tel:" prefix is left out of the shown number.
        assertEquals("+390612345678", a.text(R.id.phoneText))
        val version = a.packageManager.getPackageInfo(a.packageName, 0).versionName
        assertEquals("Version $version", a.text(R.id.versionText))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.versionText).visibility)
        // Privacy and tutorial each open their URL with ACTION_VIEW.
        for ((button, url) in listOf(R.id.privacyBtn to R.string.privacy, R.id.tutorialBtn to R.string.tutorial)) {
            a.click(button)
            val intent = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(Uri.parse(a.getString(url)), intent.data)
        }
    }

    @Test
    fun settingsDefaultsAreStoredOnceAndUnknownFrequencyReadsAsLow() {
        // MyCustomApplication.onCreate ran SettingsHelper.init(context, 0)
        assertEquals("lo", SettingsHelper.getFrequency(app))
        assertTrue(SettingsHelper.isTrackingEnabled(app))
        assertTrue(SettingsHelper.isStatusVisible(app) && SettingsHelper.isStatusLayoutVisible(app))
        assertFalse(SettingsHelper.isFrequencyLocked(app) || SettingsHelper.isLowLocked(app))
        assertEquals(0L, SettingsHelper.getFieldId(app))

        SettingsHelper.setFrequency(app, "hi")
        // init with a different value leaves the already stored frequency as it is.
        SettingsHelper.init(app, 1)
        assertEquals("hi", SettingsHelper.getFrequency(app))

        // An unknown frequency reads as low: 500 m and 5 minutes.
        SettingsHelper.setFrequency(app, "??")
        assertEquals(500, SettingsHelper.getDistanceSetting(app))
        assertEquals(5, SettingsHelper.getTimeSetting(app))
    }

    @Test
    fun fieldReplyOtherThanTheArrayFailsWithTheReply() {
        val gson = GsonBuilder().setLenient().registerTypeAdapter(FieldId::class.java, FieldIdDeserializer()).create()
        // A lenient parser reads an array reply as the id it carries.
        assertEquals(7L, gson.fromJson("[7,{\"id\":7}]", FieldId::class.java).id)
        // the reply in the message is compact JSON, so ItemFieldCallback finds {"error":4} in any spacing
        val gone = runCatching { gson.fromJson("{ \"error\" : 4 }", FieldId::class.java) }.exceptionOrNull()
        assertTrue(gone is JsonParseException && gone.message!!.contains("{\"error\":4}"))
        // an empty or other reply fails too (Error code 3), rather than crashing
        for (reply in listOf("[]", "{\"error\":7}")) {
            val failure = runCatching { gson.fromJson(reply, FieldId::class.java) }.exceptionOrNull()
            // Error 4 is the only reply whose message carries {"error":4}; an empty array or any
            // other error fails without it.
            assertTrue(failure is JsonParseException && !failure.message!!.contains("{\"error\":4}"))
        }
    }
}
