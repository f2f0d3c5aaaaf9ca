/*
 * Exercises ClientService through a TrackingRun, which launches the app, pushes server lines,
 * supplies GPS fixes, toggles the network and exposes the packets sent and still queued. The first
 * tests cover commands pushed by the server and the chat fallback for other text. The rest cover
 * when sendPacket queues a position, when a heartbeat is sent without movement and when a too-fast
 * jump is dropped. They also check that packets kept offline or after a failed send go out later,
 * behind fresh ones. Chat entries are read back from the default Realm, and the run is stopped
 * after every test.
 */
package com.calderel.sicuropeople.services

import android.location.Location
import android.os.Looper
import android.widget.TextView
import app.util.AppConstants
import app.util.MessageStore
import app.util.PrefsStore
import com.calderel.intelyseyou.R
import com.calderel.sicuropeople.TestSupport
import com.calderel.sicuropeople.TrackingRun
import com.calderel.sicuropeople.models.RealmChatMessages
import io.realm.Realm
import location.LocationTracker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import protocol.Packet
import java.io.File
import java.time.Duration

/** The service's jobs on server commands, then the rules its packets follow. */
@RunWith(RobolectricTestRunner::class)
class ClientServiceTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own run, and stop()
     * releases it afterwards.
     */
    private val run = TrackingRun()

    @After
    fun stop() = run.stop()

    private fun pref(key: String) = PrefsStore.getBoolean(run.app, key, false)

    /**
     * Opens a Realm for each call and closes it only after the texts have been mapped out, so
     * nothing read from it outlives the instance.
     */
    private fun chats(): List<String?> = Realm.getDefaultInstance().let { r ->
        r.where(RealmChatMessages::class.java).findAll().map { it.text }.also { r.close() }
    }

    /** Positions queued (the mode packet of the start aside). */
    private fun positions() = run.queue().map { it.message }.filter { it.startsWith("#D#") && "mode:" !in it }

    @Test
    fun serverCommandsSetThePhoneAccuracyAndEndSos() {
        run.launch()
        // A tel: line sets the emergency phone. It is stored in preferences and in a hidden file
        // in external storage, then acknowledged with an #M# message that lacks the tel: prefix.
        run.push("tel:+447700900123")
        TestSupport.waitFor { run.sent("#M#Emergency phone changed to +447700900123;").isNotEmpty() }
        assertEquals("tel:+447700900123", PrefsStore.getString(run.app, AppConstants.phoneKey))
        assertEquals("tel:+447700900123", File(run.app.getExternalFilesDir(null), ".EmergencyPhone").readText())

        // A value of 1 turns on both the accuracy lock and work mode, and a value of 0 clears
        // both.
        run.push("high accuracy:1")
        TestSupport.waitFor { run.sent("#M#high accuracy:1;").isNotEmpty() }
        assertTrue(pref("high_accuracy_lock") && pref(AppConstants.workModeKey))
        run.push("high accuracy:0")
        TestSupport.waitFor { run.sent("#M#high accuracy:0;").isNotEmpty() }
        assertFalse(pref("high_accuracy_lock") || pref(AppConstants.workModeKey))
        run.gps(52.0, -0.12) // back in WAIT, the tracker takes no fix
        assertNull(run.service.locationTracker!!.bestLocation)

        run.fix(51.5, -0.12)
        // The red button sends SOS:1:1. Waiting for sendingLock to drop keeps the sos:0 reply from
        // overlapping that send.
        run.screen.get().findViewById<TextView>(R.id.red_btn).performClick()
        TestSupport.waitFor { run.sent("SOS:1:1").isNotEmpty() && !run.service.sendingLock }
        // sos:0 clears SOS and work mode, is answered with SOS:1:0 and adds no chat entry.
        run.push("sos:0")
        TestSupport.waitFor { run.sent("SOS:1:0").isNotEmpty() }
        assertFalse(pref(AppConstants.sosModeKey) || pref(AppConstants.workModeKey))
        assertTrue(chats().isEmpty())
    }

    @Test
    fun onlyExactCommandsActAndOtherTextBecomesChat() {
        run.launch()
        // An out-of-range accuracy value, and sos:0 with no SOS running, are dropped with no reply
        // and no chat entry. Only the plain text line becomes chat.
        run.push("high accuracy:2")
        run.push("sos:0")
        run.push("tel is down")
        TestSupport.waitFor { chats().isNotEmpty() }
        assertEquals(listOf("tel is down"), chats())
        assertFalse(pref("high_accuracy_lock"))
        assertTrue(run.sent("#M#").isEmpty() && run.sent("SOS:").isEmpty())
    }

    @Test
    fun twoServerLinesHandledInOneGoBothBecomeChat() {
        run.launch()
        // Both lines are handed over before the looper runs, so they are handled in one pass.
        // Comparing sets accepts either order.
        run.service.onMessage("first")
        run.service.onMessage("second")
        run.idle()
        assertEquals(setOf("first", "second"), chats().toSet())
    }

    @Test
    fun aModeSetBeforePlayServicesConnectHoldsOnceConnected() {
        // There is no launch here: the mode is set right after the tracker is built, before any of
        // its looper callbacks have run, and the later fix must still be taken.
        run.grant()
        val tracker = LocationTracker(run.app)
        tracker.setMode(LocationTracker.TrackingMode.ACTIVE)
        run.gps(51.5, -0.12)
        assertEquals(51.5, tracker.bestLocation!!.latitude, 0.0)
    }

    @Test
    fun messagePollsOfflineLeaveNoWakeLockHeld() {
        run.launch()
        run.network(false)
        // Zeroing lastActivity makes a message poll due at once. Running the looper for 6 s lets
        // polls happen with no network, and the latest wake lock must still end up released.
        run.service.communicator!!.lastActivity = 0
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun aSaveThatFailsLeavesTheQueueUsable() {
        // Null packets save nothing and return 0. A real save afterwards must still succeed and be
        // the only item in the queue.
        assertEquals(0L, MessageStore.saveMessage(null))
        assertEquals(0L, MessageStore.saveMessageWithId(null, 1))
        assertNotEquals(0L, MessageStore.saveMessage(Packet.PacketFactory.createPing()))
        assertEquals(1, run.queue().size)
    }

    @Test
    fun positionsFollowTheFirstFixAndDistanceRules() {
        run.launch()
        run.network(false) // packets stay queued, to be read back
        // The first fix always queues a position.
        run.fix(51.5, -0.12)
        run.service.sendPacket(0)
        assertEquals(1, positions().size)
        // The sent fix's time anchors the timestamps of the later fixes.
        val start = run.service.location!!.time
        run.fix(51.501, -0.12, start + 60_000) // 111 m, under the 500 m of the default frequency
        run.service.sendPacket(0)
        assertEquals(1, positions().size)
        run.fix(51.51, -0.12, start + 120_000) // 1.1 km
        run.service.sendPacket(0)
        assertEquals(2, positions().size)
        // Latitude is written in degrees and decimal minutes: 51.51° is 51° plus 0.51 × 60 =
        // 30.6′, giving 5130.60000;N.
        assertTrue("5130.60000;N" in positions().last())

    }

    @Test
    fun anHourAfterTheLastPacketAHeartbeatIsSentWithoutMoving() {
        run.launch()
        run.network(false)
        run.fix(51.5, -0.12)
        run.service.sendPacket(0)
        // packets take the clock's time when sent: date the last one two hours back
        val last = ClientService::class.java.getDeclaredField("lastLocation").apply { isAccessible = true }
        (last.get(run.service) as Location).time -= 2 * 3_600_000
        // Same spot with no movement, but the last packet is now two hours old, over the one-hour
        // limit, so a HEARTBEAT packet is queued.
        run.fix(51.5, -0.12)
        run.service.sendPacket(0)
        assertEquals(2, positions().size)
        assertTrue("HEARTBEAT:1:1" in positions().last())
    }

    @Test
    fun aJumpFasterThan1000KmhIsDroppedUnlessTheGapIsLong() {
        run.launch()
        run.network(false)
        run.fix(51.5, -0.12)
        run.service.sendPacket(0)
        val start = run.service.location!!.time
        run.fix(51.95, -0.12, start + 10_000) // 50 km in 10 s
        // sendPacket returns null when a fix is dropped: 50 km in 10 s is 18,000 km/h.
        assertNull(run.service.sendPacket(0))
        assertEquals(1, positions().size)
        // Over 55 minutes the same 50 km works out to about 55 km/h, so this fix is queued.
        run.fix(51.95, -0.12, start + 3_300_000) // the same jump after 55 minutes
        run.service.sendPacket(0)
        assertEquals(2, positions().size)
    }

    @Test
    fun packetsQueuedOfflineAreSentLaterMarkedBuffAfterFreshOnes() {
        val screen = run.launch()
        run.fix(51.5, -0.12)
        run.network(false)
        // A check-in made offline stays queued with countToSend at 2, and nothing reaches the
        // server.
        screen.findViewById<TextView>(R.id.buttonChekIn).performClick()
        val kept = run.queue().single { "CHECKIN" in it.message }
        assertEquals(2, kept.countToSend)
        assertTrue(run.sent("CHECKIN").isEmpty())

        run.network(true)
        // A slightly moved fix backs the second check-in. drain keeps running until both check-ins
        // are sent and the queue is empty.
        run.fix(51.5001, -0.12)
        screen.findViewById<TextView>(R.id.buttonChekIn).performClick()
        run.drain { run.sent("CHECKIN").size == 2 && run.queue().isEmpty() }
        // The fresh check-in goes out first with no marker, and the kept one follows ending in
        // BUFF:1:1.
        val (fresh, late) = run.sent("CHECKIN")
        assertFalse("BUFF" in fresh)
        assertTrue(late.endsWith("BUFF:1:1"))
    }

    @Test
    fun aFailedSendIsKeptAndWaitsBehindFreshPackets() {
        run.launch()
        // a picture whose file is gone by the time it is sent
        assertTrue(run.service.uploadMedia(File(run.app.cacheDir, "gone.jpg").path))
        TestSupport.waitFor { !run.service.sendingLock && run.queue().single().countToSend == 2 }
        assertEquals(Packet.PacketType.IMAGE.code, run.queue().single().type)

        run.fix(51.5, -0.12)
        TestSupport.waitFor { !run.service.sendingLock } // a message poll may be under way
        // This send produces a CHECKIN:1:1 packet that goes out ahead of the kept image, which
        // stays queued with its count unchanged.
        run.service.sendPacket(3)
        TestSupport.waitFor { run.sent("CHECKIN:1:1").isNotEmpty() && !run.service.sendingLock }
        assertEquals(Packet.PacketType.IMAGE.code, run.queue().single().type)
        assertEquals(2, run.queue().single().countToSend)
    }
}
