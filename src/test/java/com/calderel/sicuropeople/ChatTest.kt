/*
 * Robolectric tests that drive the chat screen against a tracking server started for each test,
 * with ClientService built and created in setUp. Setup runs in a fixed order: server first, then
 * location permissions and stored credentials, then the service, then the app's manifest content
 * providers. Each chat test opens MessageActivity through openChat, which waits until the resume's
 * message poll has finished. The test then types a message or picks a gallery image and checks
 * three things: the Realm chat and queue rows, the rows laid out in the list, and the packets the
 * server received. Teardown closes the activity first, then the service's connection, the service
 * and the server.
 */
package com.calderel.sicuropeople

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationManager
import android.media.ExifInterface
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import app.util.AppConstants
import app.util.BitmapUtils
import app.util.PrefsStore
import com.calderel.intelyseyou.R
import com.calderel.sicuropeople.models.CustomIncomingTextMessageViewHolder
import com.calderel.sicuropeople.models.CustomOutcomingImageMessageViewHolder
import com.calderel.sicuropeople.models.RealmChatMessages
import com.calderel.sicuropeople.models.RealmMessages
import com.calderel.sicuropeople.services.ClientService
import io.realm.Realm
import location.LocationTracker
import net.obderia.FileSender
import net.obderia.SendObserver
import net.obderia.SocketClient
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import protocol.Packet
import servers.TrackingServer
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import java.util.Date
import javax.imageio.ImageIO

/** The chat with the client service running, against the tracking server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class ChatTest {
    /**
     * The getter casts on every read, so it fails with ClassCastException if the running
     * Application is not MyCustomApplication.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MyCustomApplication
    private lateinit var server: TrackingServer
    private lateinit var service: ServiceController<ClientService>
    /**
     * Null until a test calls openChat, so teardown uses safe calls and skips the activity
     * lifecycle for tests that never open the chat.
     */
    private var chat: ActivityController<MessageActivity>? = null

    @Before
    fun startServiceAndServer() {
        // Started before the service is created, so the server is already listening when the
        // service reads its credentials.
        server = TestSupport.startTrackingServer()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // These credentials are what the server sees in the first packet, "#L#login;password", as
        // the resume test asserts.
        PrefsStore.putString(app, AppConstants.logInKey, TestSupport.LOGIN)
        PrefsStore.putString(app, AppConstants.passwordKey, TestSupport.PASSWORD)
        service = Robolectric.buildService(ClientService::class.java).create()
        // Android creates the manifest's content providers (Picasso's among them) as the app starts
        TestSupport.forgetFileProviderRoots()
        // The cast is unchecked because Class.forName returns Class<*>; a provider class that is
        // not a ContentProvider would only fail when create runs.
        @Suppress("UNCHECKED_CAST")
        for (provider in app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers!!) {
            Robolectric.buildContentProvider(Class.forName(provider.name) as Class<ContentProvider>).create(provider)
        }
    }

    @After
    fun stop() {
        // Runs the lifecycle in reverse order (pause, stop, destroy) so the activity releases its
        // binding before the service is destroyed.
        chat?.pause()?.stop()?.destroy()
        // The connection is closed before the service and the server go away, so no socket is left
        // open for the next test.
        service.get().communicator?.disconnect()
        service.destroy()
        server.stop()
    }

    /** Opens the chat; its resume asks the server for pending messages, which ends with a ping. */
    private fun openChat(): MessageActivity {
        chat = Robolectric.buildActivity(MessageActivity::class.java).setup()
        // The resume sends login, ping, ping (see the resume test), so two pings received plus a
        // released sendingLock means the poll is over and nothing else is in flight.
        TestSupport.waitFor { server.received().count { it == "#P#" } >= 2 && !service.get().sendingLock }
        // Safe to force here because chat was assigned two lines above.
        return chat!!.get()
    }

    private fun send(activity: MessageActivity, text: String) {
        activity.requireViewById<EditText>(com.stfalcon.chatkit.R.id.messageInput).setText(text)
        activity.requireViewById<View>(com.stfalcon.chatkit.R.id.messageSendButton).performClick()
    }

    /** The newest row of the list, laid out as it shows. */
    private fun newestRow(activity: MessageActivity): RecyclerView.ViewHolder {
        // The list only creates view holders after a measure and layout pass, so one is forced at
        // a fixed 1080x1600 size.
        val list = activity.requireViewById<RecyclerView>(R.id.messagesList)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1600)
        // Adapter position 0 is the newest message in this list; the !! fails the test if no row
        // was laid out there.
        return list.findViewHolderForAdapterPosition(0)!!
    }

    private fun text(row: RecyclerView.ViewHolder, id: Int) = row.itemView.requireViewById<TextView>(id).text.toString()

    /** Runs the main looper with its clock moving on (the queue sends its next packet 200 ms after an ack). */
    private fun waitWhileTimePasses(condition: () -> Boolean) {
        // Wall-clock deadline of 20 s; check throws IllegalStateException("timed out") once it
        // passes.
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Each step moves the looper clock 250 ms, which is more than the queue's 200 ms
            // delay, so one step always reaches the next send.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            // The real sleep gives the socket threads time to deliver the server's reply before
            // the condition is checked again.
            Thread.sleep(50)
        }
    }

    @Test
    fun sentMessageShowsAtOnceIsQueuedAndMarkedSentWhenTheServerAcks() {
        val activity = openChat()
        // Leading tab and space, a double inner space and trailing spaces test what gets trimmed
        // and where.
        send(activity, "\t hello  server  ")

        val row = newestRow(activity)
        // The row shows the text trimmed at both ends while the inner double space is kept: "\t
        // hello  server  " becomes "hello  server".
        assertEquals("hello  server", text(row, com.stfalcon.chatkit.R.id.messageText))
        // Right after the click, before any ack, the status reads "sending".
        assertEquals(activity.getString(R.string.message_sending), text(row, R.id.messageStatus))
        val realm = Realm.getDefaultInstance()
        // single() also asserts that exactly one chat row was stored for one send.
        val stored = realm.where(RealmChatMessages::class.java).findAll().single()
        assertEquals("hello  server", stored.text)
        // The queue row is linked to the chat row through messagesId, which equals the chat row's
        // ids.
        val queued = realm.where(RealmMessages::class.java).equalTo("messagesId", stored.ids).findFirst()!!
        assertEquals(Packet.PacketType.MESSAGES.code, queued.type)
        // The queued packet keeps the untrimmed text after "#M#", followed by ';' and the CRC.
        assertTrue(queued.message!!.startsWith("#M#\t hello  server  ;"))

        // stored is a managed Realm object, so its sent field reflects the change made once the
        // ack arrives.
        TestSupport.waitFor { stored.sent }
        // the stand-in answers #AM#1 only when the CRC after the last ';' matches the text
        assertTrue(server.received().contains(queued.message!!.trim()))
        // The ack removes the queue row, leaving the queue empty.
        assertEquals(0L, realm.where(RealmMessages::class.java).count())
        // The list is laid out again so the bound row picks up the changed status.
        assertEquals(activity.getString(R.string.message_sent), text(newestRow(activity), R.id.messageStatus))
        realm.close()
    }

    @Test
    fun withoutNetworkTheMessageIsStoredAsSentAndTheSmsAppOpensWhenEnabled() {
        val activity = openChat()
        // The network is turned off only after openChat, so the resume poll itself still went out.
        TestSupport.network(false)
        send(activity, "on my way; late")

        val realm = Realm.getDefaultInstance()
        val stored = realm.where(RealmChatMessages::class.java).findAll().single()
        // Without a network, the chat row is still marked sent.
        assertTrue(stored.sent)
        // The packet stays queued under the chat row's id for a later send.
        assertEquals(stored.ids, realm.where(RealmMessages::class.java).findFirst()!!.messagesId)
        val sms = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sms.action)
        assertEquals("sms", sms.data!!.scheme)
        // The SMS body keeps only the text before the first ';', with the "#M#" prefix and CRLF:
        // "on my way; late" gives "#M#on my way\r\n".
        assertEquals("#M#on my way\r\n", sms.getStringExtra("sms_body"))
        realm.close()

        // With SMS messaging turned off, the same offline send must start no activity at all.
        PrefsStore.putBoolean(app, "sms_messaging", false)
        // The main looper is moved on 5 ms before the second send.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
        send(activity, "second")
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun resumingTheChatAsksTheServerForMessagesAndClearsTheNewMessageFlag() {
        // The flag is set before opening; getBoolean with default true below can only return false
        // if the flag was actually stored as false.
        PrefsStore.putBoolean(app, "check_new_msg", true)
        openChat()
        // The exact and complete packet list also proves that opening the chat sends nothing
        // besides the login and the two pings.
        assertEquals(listOf("#L#${TestSupport.LOGIN};${TestSupport.PASSWORD}", "#P#", "#P#"), server.received())
        assertFalse(PrefsStore.getBoolean(app, "check_new_msg", true))
    }

    @Test
    fun lineFromTheServerShowsInTheOpenChatAsIncoming() {
        val activity = openChat()
        server.push("Please call the office")
        // Waits until the pushed line reaches the adapter, because it arrives on the socket's
        // thread.
        TestSupport.waitFor { activity.requireViewById<RecyclerView>(R.id.messagesList).adapter!!.itemCount > 0 }
        val row = newestRow(activity)
        // A line pushed by the server is shown with the incoming-text holder, not the outgoing
        // one.
        assertTrue(row is CustomIncomingTextMessageViewHolder)
        assertEquals("Please call the office", text(row, com.stfalcon.chatkit.R.id.messageText))
    }

    /** A 2400x1800 JPEG whose EXIF says it was shot turned by 90 degrees. */
    private fun photo(): File {
        val file = File(app.cacheDir, "gallery.jpg")
        // ImageIO writes a plain 2400x1800 RGB JPEG; ExifInterface then adds only the orientation
        // tag.
        ImageIO.write(BufferedImage(2400, 1800, BufferedImage.TYPE_INT_RGB), "jpg", file)
        ExifInterface(file.path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        return file
    }

    private fun pickFromGallery(activity: MessageActivity, data: Uri) {
        activity.requireViewById<View>(com.stfalcon.chatkit.R.id.attachmentButton).performClick()
        // Item 1 of the attachment dialog is the gallery choice, which the ACTION_PICK check below
        // confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // Delivers RESULT_OK with the picked Uri as the intent's data, as the gallery app would.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(data))
    }

    @Test
    fun galleryImageIsShrunkRotatedAndUploadedInChunksWithAPictureAttachedPosition() {
        val locations = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Active tracking plus a simulated fix gives the service a position to send along with the
        // picture.
        service.get().setTrackingMode(LocationTracker.TrackingMode.ACTIVE)
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 51.5; longitude = -0.12; time = System.currentTimeMillis(); accuracy = 5f
        })
        val activity = openChat()
        pickFromGallery(activity, Uri.parse(photo().path))

        // Uploads run on background threads with delayed sends, so the test waits, moving the
        // clock, until a file appears in the server's image folder.
        waitWhileTimePasses { server.imagesDir().toFile().list()!!.isNotEmpty() }
        val position = server.received().single { it.startsWith("#D#") }
        // The position packet sent for the picture carries the field "chat_msg:1:2".
        assertTrue(position, position.contains("chat_msg:1:2"))
        // The image header packet has the form #I#digits;0;0;digits;name.jpg;uppercase hex.
        assertTrue(server.received().single { it.startsWith("#I#") }.matches(Regex("#I#\\d+;0;0;\\d+;[^;]+\\.jpg;[0-9A-F]+")))
        val saved = File(service.get().realm.where(RealmChatMessages::class.java).findFirst()!!.imagePath!!)
        // The shrunk copy is written to the app's temp folder, whose name is AppConstants.tempDir.
        assertEquals(AppConstants.tempDir, saved.parentFile!!.name)
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the saved copy is a JPEG.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), saved.readBytes().take(2))
        val uploaded = server.imagesDir().resolve(saved.name).toFile()
        // The chunks put back together on the server must match the saved file byte for byte.
        assertTrue(saved.readBytes().contentEquals(uploaded.readBytes()))
        // 2400x1800 sampled by 2, then turned upright
        val image = ImageIO.read(uploaded)
        // Ratios of 2 and 1.5 against 1200 both round to 2, so the photo is decoded at 1200x900
        // and turned a quarter turn to 900x1200.
        assertEquals(900 to 1200, image.width to image.height)

        assertTrue(newestRow(activity) is CustomOutcomingImageMessageViewHolder)
    }

    @Test
    fun pickedImageWithNoFilePathIsReadThroughItsProvider() {
        val activity = openChat()
        // The copy lives under externalCacheDir so the FileProvider can hand out a content Uri for
        // it, which has no file path to read directly.
        val picked = photo().copyTo(File(app.externalCacheDir, "picked.jpg"))
        pickFromGallery(activity, FileProvider.getUriForFile(app, app.getString(R.string.file_provider_authoriries), picked))
        waitWhileTimePasses { server.imagesDir().toFile().list()!!.isNotEmpty() }
    }

    @Test
    fun oneObserverServesTwoImageSendsAndTheFileIsClosedAfterEach() {
        // Uses a bare SocketClient without the service, so only FileSender and the observer are
        // exercised.
        val client = SocketClient(app).apply { setCredentials(TestSupport.LOGIN, TestSupport.PASSWORD) }
        // 120000 bytes counting 0 to 255 over and over, since toByte wraps at 256.
        val file = File(app.cacheDir, "photo.jpg").apply { writeBytes(ByteArray(120_000) { it.toByte() }) }
        val results = mutableListOf<Boolean>()
        val observer = object : SendObserver<FileSender> {
            override fun onStarted(sender: FileSender) {}
            override fun onSucceeded(sender: FileSender) { results += true }
            override fun onFailed(sender: FileSender) { results += false }
        }
        val sender = FileSender()
        // The same sender and observer are used twice; waiting for each result keeps the two sends
        // one after the other.
        for (round in 1..2) {
            sender.send(client, Packet.PacketFactory.withImage(file.path, Date()), observer)
            TestSupport.waitFor { results.size == round }
        }
        client.disconnect()
        assertEquals(listOf(true, true), results)
        // Reads Linux /proc/self/fd: no open descriptor may resolve to the file, so both sends
        // closed it; runCatching skips descriptors such as sockets whose path cannot be resolved.
        assertTrue(File("/proc/self/fd").listFiles()!!.none { runCatching { it.canonicalPath }.getOrNull() == file.canonicalPath })
    }

    @Test
    fun aSendThatFailsAfterTheRowIsStoredLeavesTheChatRunning() {
        val activity = openChat()
        // With the app's service reference cleared, sending fails after the chat row is stored;
        // the test passes only if no exception reaches the test.
        app.clientService = null
        send(activity, "hello")
        val realm = Realm.getDefaultInstance()
        assertEquals("hello", realm.where(RealmChatMessages::class.java).findFirst()!!.text)
        realm.close()
    }

    @Test
    fun pickedImageThatCannotBeReadShowsTheErrorToast() {
        val activity = openChat()
        // The Uri points to a file that does not exist, so reading the picked image fails.
        pickFromGallery(activity, Uri.parse(File(app.cacheDir, "missing.jpg").path))
        // Any toast ends the wait; its text is checked afterwards.
        waitWhileTimePasses { ShadowToast.getLatestToast() != null }
        assertEquals(activity.getString(R.string.problem_saving_photo), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sampleSizeKeepsTheSmallerRoundedRatio() {
        fun size(w: Int, h: Int) = BitmapUtils.calculateSampleSize(
            BitmapFactory.Options().apply { outWidth = w; outHeight = h }, 1200, 1200)
        // 1200/1200 gives 1 and 800/1200 rounds to 1, so the result is 1.
        assertEquals(1, size(1200, 800))
        // 4800/1200 is 4 and 3600/1200 is 3; the smaller ratio, 3, is kept.
        assertEquals(3, size(4800, 3600))
        // 3600/1200 is 3 but 1200/1200 is 1, so the result is 1.
        assertEquals(1, size(3600, 1200))
    }
}
