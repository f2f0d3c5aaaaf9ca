package com.calderel.sicuropeople.services

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.graphics.BitmapFactory
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Binder
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.gson.Gson

import com.calderel.intelyseyou.R
import com.calderel.sicuropeople.LoginActivity
import com.calderel.sicuropeople.MainActivity
import com.calderel.sicuropeople.MyCustomApplication
import com.calderel.sicuropeople.models.RealmChatMessages
import com.calderel.sicuropeople.models.RealmMessages

import protocol.Packet

import io.realm.Realm
import io.realm.RealmResults

import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.Vector

import debug.DebugTrace
import settings.SettingsHelper

import net.obderia.FileSender
import net.obderia.SendObserver
import net.obderia.SocketClient

import location.LocationTracker

import app.util.AppConstants
import app.util.AppLog
import app.util.ExternalPhoneStore
import app.util.MessageStore
import app.util.PrefsStore

/**
 * Foreground service that:
 * - Listens for connectivity changes to manage WakeLock
 * - Buffers outgoing messages when offline and retries on reconnect
 * - Tracks location with LocationTracker (timers, wake lock)
 * - Registers/unregisters BroadcastReceivers dynamically with proper lifecycle
 */
class ClientService : Service(), SocketClient.MessageListener {

    /* ---------- Realm / Communication ---------- */
    lateinit var realm: Realm
    var locationTracker: LocationTracker? = null
        private set
    var communicator: SocketClient? = null
        private set
    private var currentMode = ""

    /* ---------- Main-thread handler ---------- */
    lateinit var handler: Handler

    /* ---------- Buffered model ---------- */
    lateinit var bufferedModel: FileSender
    lateinit var messageModel: FileSender

    /* ---------- Locks & flags ---------- */
    var sendingLock = false
    private var wakeLock: PowerManager.WakeLock? = null

    /* ---------- Alarm & timers ---------- */
    private var alarmIntent: PendingIntent? = null

    /* ---------- Binder & notifications ---------- */
    private val binder = LocalBinder()
    lateinit var notificationManager: NotificationManager
    var messageNotificationId = 255
        private set
    var recentMessages: Vector<String?> = Vector()
        private set

    /**
     * Releases the WakeLock, tracker, alarm, receivers and timers when the service is destroyed.
     */
    override fun onDestroy() {
        // Release the WakeLock and disconnect the communicator
        releaseWakeLock()

        // Stop tracking & alarms
        locationTracker?.apply {
            removeLocationUpdates()
            stop()
        }
        (getSystemService(Context.ALARM_SERVICE) as? AlarmManager)?.let { mgr ->
            alarmIntent?.let { mgr.cancel(it) }
        }

        DebugTrace.log("Service destroy ")
        realm.close()
        AppLog.logDebug("onDestroy")

        // Unregister all receivers
        runCatching { unregisterReceiver(connectivityReceiver) }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. runCatching keeps teardown going in that case.
        runCatching { LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver) }

        // Cancel timers
        sendTimer?.cancel().also { sendTimer = null }
        passiveTimer?.cancel().also { passiveTimer = null }
        initTimer?.cancel().also { initTimer = null }
        messagesTimer?.cancel().also { messagesTimer = null }

        // Drops pending sendRunnable and locationRunnable posts, so neither fires after the
        // service is destroyed.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
        stopForeground(true)
    }


    /**
     * BroadcastReceiver that listens for network connectivity changes.
     * When internet is available, reconnects the client service.
     * When disconnected, releases WakeLock to save battery.
     */
    private val connectivityReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        /**
         * Handles connectivity change broadcasts from the system.
         */
        override fun onReceive(context: Context, intent: Intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION == intent.action) {
                if (isNetworkAvailable) {
                    DebugTrace.log("Internet ON - Restarting service")
                    // Internet is ON - Reconnect client service
                    acquireWakeLockIfNeeded()  // acquire WakeLock only if messages to send
                    getMyCustomApplication().startClientService()

                } else {
                    DebugTrace.log("Internet OFF - Disconnecting")
                    // Internet is OFF - release WakeLock to save battery
                    releaseWakeLock()
                }

            }
        }
    }


    /**
     * Helper to get the application instance.
     */
    private fun getMyCustomApplication(): MyCustomApplication {
        return application as MyCustomApplication
    }


    /**
     * Sends the next buffered message; used after a short delay when a broken record was removed.
     */
    private fun retrySendBuffered() {
        sendBufferedMessages()
    }


    /**
     * Retrieves the last known location, or null if none available.
     * @return The most recent device Location.
     */
    val location: Location?
        get() = locationTracker?.bestLocation


    /**
     * Releases the WakeLock (if held) and disconnects the communicator.
     */
    fun releaseWakeLock() {
        // The socket disconnect is posted on its own Handler one second later. Removing callbacks
        // from the service handler does not cancel it.
        communicator?.let {
            // disconnect after a short delay
            Handler(Looper.getMainLooper()).postDelayed({
                releaseCommunicator(this)
            }, 1000L)
        }

        // Nulling the field lets the next acquireWakeLock create a fresh lock.
        wakeLock?.let {
            it.release()
            AppLog.logDebug("Wakelock release attempt; still held? ${it.isHeld}")
            wakeLock = null
        }
    }

    private fun releaseCommunicator(service: ClientService) {
        service.communicator!!.disconnect()
    }

    /**
     * Disables any “SOS Mode” state and resets to normal mode.
     */
    fun disableSos() {
        DebugTrace.log("SOS Disabled")
        PrefsStore.putBoolean(applicationContext, AppConstants.sosModeKey, false)

        // While high_accuracy_lock is set, active mode survives the end of SOS.
        if (!PrefsStore.getBoolean(applicationContext, "high_accuracy_lock", false)) {
            PrefsStore.putBoolean(applicationContext, AppConstants.workModeKey, false)
            setTrackingMode(LocationTracker.TrackingMode.WAIT)
        }
        // sendPacket(2) returns null without a location. The SOS flag above is cleared even when
        // no SOS:1:0 packet is queued.
        sendPacket(2)
    }


    /**
     * Local broadcast receiver for new messages; shows a notification or forwards them to the UI.
     */
    private val messageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        /**
         * Invoked when a new message broadcast arrives.
         */
        override fun onReceive(context: Context, intent: Intent) {
            val senderSid = intent.extras!!.getString("text")
            val message = intent.extras!!.getString("title")
            // With no active session the message becomes a notification. Otherwise it goes to the
            // UI through the same service_bc broadcast used for locations.
            if (!MyCustomApplication.isSessionActive()) {
                notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                val notificationIntent = Intent(this@ClientService, MainActivity::class.java)
                notificationIntent.putExtra(AppConstants.messageExtra, senderSid)
                notificationIntent.putExtra("title", message)
                recentMessages.add(senderSid)
                notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                val pendingIntentFlags =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    else PendingIntent.FLAG_UPDATE_CURRENT

                val pendingIntent =
                    PendingIntent.getActivity(
                        this@ClientService,
                        0,
                        notificationIntent,
                        pendingIntentFlags
                    )

                (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                    NotificationChannel(
                        "SICURO_PEOPLE_SERVICE_MESSAGE", getString(
                            R.string.app_name
                        ), NotificationManager.IMPORTANCE_DEFAULT
                    )
                )

                val notification: Notification =
                    NotificationCompat.Builder(
                        this@ClientService,
                        "SICURO_PEOPLE_SERVICE_MESSAGE"
                    )
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(message)
                        .setContentText(senderSid)
                        .setContentIntent(pendingIntent)
                        .build()

                // Hide the notification after its selected
                notification.flags = Notification.FLAG_AUTO_CANCEL
                // A fixed id means only the latest incoming message is shown. Cancelling first
                // reposts it rather than updating it silently.
                notificationManager.cancel(messageNotificationId)

                notificationManager.notify(
                    messageNotificationId,
                    notification
                )
            } else {
                val updateIntent = Intent("service_bc")
                updateIntent.putExtra(AppConstants.messageExtra, senderSid)
                updateIntent.putExtra("title", message)
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(updateIntent)
                AppLog.logDebug("LocalBroadcastManager")
            }
        }
    }

    /**
     * Computes speed between lastLocation and new location, returns true if within threshold.
     * @param location New Location to evaluate.
     * @return True if speed is plausible.
     */
    private fun isSpeedPlausible(location: Location): Boolean {
        // With no previous location there is nothing to compare against, so the first fix is
        // always accepted.
        val last = lastLocation ?: return true
        // Integer division of the millisecond gap gives whole seconds. A gap under one second
        // becomes 0 and is raised to 1 on the next line to avoid dividing by zero.
        var dt = ((location.time - last.time) / AppConstants.second).toFloat()
        if (dt == 0f) dt = 1f
        // After a gap longer than 3200 s, any jump is accepted, since a long gap can cover any
        // distance.
        if (dt > 3200f) return true
        // Distance in metres per second times 3.6 gives km/h, and anything above 1000 km/h (about
        // 278 m/s) is rejected. Example: 5000 m in 10 s is 500 m/s, or 1800 km/h, so it is
        // rejected.
        val v = (last.distanceTo(location) / dt) * 3.6f
        AppLog.logDebug(v.toString())
        return (v <= 1000f)
    }

    /**
     * Adds battery and cell data to a Packet, persists it, updates last location, and broadcasts update.
     * @param location Location to attach.
     * @param packet Packet to persist and send.
     */
    private fun addLocationPacket(location: Location, packet: Packet) {
        // Ensure WakeLock is held before doing any work
        acquireWakeLock()

        DebugTrace.log("Add packet " + location + " " + packet.content)

        // BATTERY is always added, and the cell fields only when all four ids are known (-1 means
        // unknown).
        Packet.PacketField.addField(packet, "BATTERY:1:$batteryLevel")
        val cellInfo = locationTracker!!.cellInfo
        if (cellInfo.cid != -1 && cellInfo.lac != -1 && cellInfo.mcc != -1 && cellInfo.mnc != -1) {
            Packet.PacketField.addField(packet, "mcc:1:" + cellInfo.mcc)
            Packet.PacketField.addField(packet, "mnc:1:" + cellInfo.mnc)
            Packet.PacketField.addField(packet, "cell_id:1:" + cellInfo.cid)
            Packet.PacketField.addField(packet, "lac:1:" + cellInfo.lac)
        }
        // A (0,0) location, such as the one built in updateCurrentMode, never becomes the
        // reference for distance and speed checks.
        if (location.latitude != 0.0 && location.longitude != 0.0) {
            lastLocation = location
        }

        // Save packet persistently
        MessageStore.saveMessage(packet)

        // Trigger buffered send logic
        sendBufferedMessages()

        Log.i("BRX", "Add packet " + location + " " + packet.content)
        Log.i("BRX", "packet: $packet")

        // Notify UI of new location
        val updateIntent = Intent("service_bc")
        updateIntent.putExtra("location", location)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(updateIntent)
    }



    /**
     * Broadcasts location and resumes the tracker. Used by timed runnables.
     */
    private val locationRunnable = Runnable { broadcastLocation(this@ClientService) }

    private var lastLocation: Location? = null

    /**
     * Decides whether to send a packet based on distance and heartbeat rules.
     * @param location Location candidate to process.
     */
    private fun processLocation(location: Location) {
        AppLog.logDebug("calcDistanceAndTime")

        // Init case: first location ever
        if (lastLocation == null) {
            // The very first fix always produces a packet and becomes the reference location.
            lastLocation = location
            val packet = Packet.PacketFactory.fromLocation(location)
            addLocationPacket(location, packet)
            return
        }

        // Heartbeat
        if (location.time - lastLocation!!.time > AppConstants.heartbeatIntervalMs) {
            // Once the gap exceeds heartbeatIntervalMs, a heartbeat is sent regardless of
            // distance, and the passive timer restarts so it does not fire right after.
            val packet = Packet.PacketFactory.withCommand(location, "HEARTBEAT:1:1")
            addLocationPacket(location, packet)
            restartPassiveTimer()
            return
        }

        // Distance threshold logic
        val threshold = SettingsHelper.getDistanceThreshold(applicationContext)
        // Only a move beyond the configured distance threshold queues a packet. Smaller moves only
        // update the UI below.
        if (lastLocation!!.distanceTo(location) > threshold) {
            val packet = Packet.PacketFactory.fromLocation(location)
            addLocationPacket(location, packet)
            return
        }

        // Below threshold, just broadcast UI update
        val intent = Intent("service_bc")
        intent.putExtra("location", location)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }


    /**
     * Starts or updates the persistent foreground notification.
     * @param text Text to display on the notification.
     */
    private fun startForegroundNotification(text: String) {

        val intent = Intent(applicationContext, LoginActivity::class.java)
            .apply {
                action = Intent.ACTION_MAIN
                addCategory(Intent.CATEGORY_LAUNCHER)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }

        val launchPendingIntent =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12+ → must specify mutability
                PendingIntent.getActivity(
                    applicationContext,
                    0,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            } else {
                PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            }

        val channelId = "SICURO_PEOPLE_SERVICE_ID"
        val channel = NotificationChannel(
            channelId,
            getString(R.string.app_name),
            NotificationManager.IMPORTANCE_DEFAULT
        )
        channel.setShowBadge(false)
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)

        val notificationBuilder: NotificationCompat.Builder = NotificationCompat.Builder(this, channelId)
        notificationBuilder.setContentTitle(getString(R.string.app_name))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentText(text)
            .setOngoing(true)
            .setSmallIcon(R.drawable.logo_sicuro_2)
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(false)
            .setContentIntent(launchPendingIntent)
        val remoteViews = RemoteViews(
            packageName,
            R.layout.notification_widget
        )

        val sosClickIntent = Intent(Intent.ACTION_MAIN).apply {
            // Identify the app’s main launcher activity
            addCategory(Intent.CATEGORY_LAUNCHER)

            addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)

            // Start in a fresh task
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

            // Explicitly target LoginActivity by package + class name
            setComponent(
                ComponentName(
                    applicationContext.packageName,
                    LoginActivity::class.java.name
                )
            )

            // Extra that marks this as the SOS click
            putExtra(AppConstants.sosExtra, true)
        }

        // For SOS quick-action
        val sosPendingIntent =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12+ → specify IMMUTABLE
                PendingIntent.getActivity(
                    applicationContext,
                    3,    // requestCode 3 for SOS button
                    sosClickIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            } else {
                PendingIntent.getActivity(
                    applicationContext,
                    3,    // requestCode 3 for SOS button
                    sosClickIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }

        // Check-In Button
        val checkInClickIntent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER); addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            component = ComponentName(applicationContext.packageName, LoginActivity::class.java.name)
            putExtra(AppConstants.checkInExtra, true)
        }

        // For Check-In quick-action
        val checkInPendingIntent =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12+ → specify IMMUTABLE
                PendingIntent.getActivity(
                    applicationContext,
                    4,    // requestCode 4 for Check-In button
                    checkInClickIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            } else {
                PendingIntent.getActivity(
                    applicationContext,
                    4,    // requestCode 4 for Check-In button
                    checkInClickIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }

        // SOS and Check-In intents differ only in extras, and PendingIntent equality ignores
        // extras. The distinct request codes 3 and 4 keep FLAG_UPDATE_CURRENT from merging them
        // into one.
        remoteViews.setOnClickPendingIntent(R.id.btn_sos, sosPendingIntent)
        remoteViews.setOnClickPendingIntent(R.id.btn_check_in, checkInPendingIntent)

        // <- the text is the parameter passed into this function
        remoteViews.setTextViewText(R.id.txt, text)

        notificationBuilder.setCustomContentView(remoteViews)

        val notification = notificationBuilder.build()
        // Android 14+ needs a foreground service type here, and the location type must also be
        // declared for this service in the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                546,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            )
        } else {
            // The same notification id is used on every call, so repeated calls replace the
            // ongoing notification instead of adding new ones.
            startForeground(546, notification)
        }
    }

    /**
     * Shows a chat message notification that opens the given activity intent.
     * @param text Message text to display.
     * @param intent Intent launched when the notification is tapped.
     */
    private fun showNotification(text: String, intent: Intent) {
        notificationManager =
            applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val pendingIntentFlags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            else PendingIntent.FLAG_UPDATE_CURRENT
        val pendingIntent =
            PendingIntent.getActivity(applicationContext, 0, intent, pendingIntentFlags)

        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(
                "INTELYSE_SERVICE_MESSAGE",
                getString(R.string.app_name),
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )

        val notification: Notification = NotificationCompat.Builder(this, "INTELYSE_SERVICE_MESSAGE")
            .setContentTitle(getString(R.string.app_name))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentText(text)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
            .setWhen(System.currentTimeMillis())
            .setContentIntent(pendingIntent)
            .build()

        // Hide the notification after its selected
        notification.flags = Notification.FLAG_AUTO_CANCEL
        notificationManager.cancel(notificationId)
        notificationManager.notify(notificationId, notification)
    }

    /**
     * Returns current battery percentage, or 0 on failure.
     * @return Battery level (0–100).
     */
    val batteryLevel: Int
        get() {
            try {
                val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                // With a null receiver, registerReceiver only returns the sticky
                // ACTION_BATTERY_CHANGED intent and registers nothing.
                val batteryStatus = this.registerReceiver(null, ifilter)
                // Returns -1 if the intent lacks EXTRA_LEVEL and 0 if no sticky intent exists. The
                // raw level is not scaled by EXTRA_SCALE.
                return batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: 0
            } catch (e: Exception) {
                // Intentionally ignore battery level retrieval errors (e.g., disabled permission or device sensor issues).
            }
            return 0
        }

    /**
     * Pauses the tracker and broadcasts the location after a 7s delay.
     */
    fun scheduleLocationUpdate() {
        // Without a tracker nothing is paused or scheduled. Otherwise the location is broadcast
        // and the tracker unpaused after 7 s.
        locationTracker?.let { tracker ->
            tracker.setPaused(true)
            handler.postDelayed(locationRunnable, 7000L)
        }
    }

    /**
     * Starts the message timer (30s interval).
     */
    fun fetchMessages() {
        AppLog.logDebug("getMessages fun")
        startMessageTimer(30000)
    }

    /**
     * Sends an empty Packet so the server delivers pending messages.
     */
    fun syncMessages() {
        // Shares sendingLock with sendBufferedMessages, so a sync never overlaps a buffered send.
        // When the lock is held or the device is offline, the call does nothing.
        if (sendingLock) return
        if (!isNetworkAvailable) return
        sendingLock = true
        val packet = Packet.PacketFactory.empty()
        messageModel.send(communicator, packet, object : SendObserver<FileSender> {
            override fun onStarted(model: FileSender) {
                Log.e("BRX", "onStarted MessageModel: $model")
            }

            override fun onSucceeded(model: FileSender) {
                Log.e("BRX", "onSucceeded MessageModel: $model")
                sendingLock = false
                // A successful sync restarts the message timer, so the next poll waits a full
                // interval from now.
                fetchMessages()
                releaseWakeLock()

                // The observer is removed on a later main-loop pass, not from inside its own
                // callback.
                Handler(Looper.getMainLooper()).post {
                    try {
                        messageModel.unregisterObserver(this)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailed(model: FileSender) {
                Log.e("BRX", "onFailed MessageModel: $model")
                sendingLock = false
                releaseWakeLock()

                Handler(Looper.getMainLooper()).post {
                    try {
                        messageModel.unregisterObserver(this)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Checks device network connectivity (WiFi/Cellular/Ethernet).
     * @return True if connected.
     */
    val isNetworkAvailable: Boolean
        get() {
            val connService = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val activeNetwork = connService.activeNetwork ?: return false
                val capabilities = connService.getNetworkCapabilities(activeNetwork)
                capabilities != null &&
                        (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
            } else {
                @Suppress("DEPRECATION") val networkInfo = connService.activeNetworkInfo
                networkInfo != null && networkInfo.isConnected
            }
        }


    /**
     * Uploads a new media message, persists offline, and starts send pipeline.
     * @param url Location or URI of image.
     * @return True if saved successfully.
     */
    fun uploadMedia(url: String): Boolean {

        // Check network availability explicitly
        if (!isNetworkAvailable) {
            AppLog.logError("Device is offline. Cannot upload media.")
            return false
        }

        // Offline returns before anything is queued or saved.
        sendPacket(7)
        // Persist packet offline
        MessageStore.saveMessage(Packet.PacketFactory.withImage(url, Date()))

        // Insert into Realm
        val realm = Realm.getDefaultInstance()
        // Uses its own Realm instance, closed in finally. Only IllegalStateException turns into a
        // false result. The queued packets from sendPacket(7) and saveMessage stay queued either
        // way.
        try {
            realm.executeTransaction { r: Realm ->
                // Update Realm chat history
                saveMediaMessage(url, this, r)
            }
            sendBufferedMessages()

        } catch (e: IllegalStateException) {
            AppLog.logError("Realm transaction error: " + e.message)
            return false
        } finally {
            realm.close()
        }
        return true
    }

    /**
     * (Re)initializes or restarts the location tracker.
     */
    fun initLocationTracker() {
        if (locationTracker == null) {
            // An existing tracker is restarted rather than replaced.
            locationTracker = LocationTracker(this)
        } else {
            locationTracker?.restart()
        }
    }

    /** Reschedule the next “send” slot. */
    fun restartSendTimer() {
        // Does nothing before startTimers has created sendTimer.
        sendTimer?.apply { cancel(); start() }
    }

    /**
     * Callback from SocketClient when any raw text message arrives.
     */
    override fun onMessage(messages: String) {
        AppLog.logDebug(messages)
        try {
            if (messages.isNotEmpty()) {
                // Posted to the main looper. The shared realm was opened on the main thread in
                // onCreate, and Realm instances may only be used on the thread that opened them.
                // Empty strings are dropped.
                val runnable = Runnable { handleCommand(messages, this) }
                handler.post(runnable)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** Reset the passive timer whenever new activity occurs */
    fun restartPassiveTimer() {
        // Requires startTimers to have run. passiveTimer is created only when tracking is enabled
        // and all permissions were granted.
        passiveTimer!!.cancel()
        passiveTimer!!.start()
    }

    /**
     * Sends queued offline messages one by one, with retry on socket congestion.
     */
    fun sendBufferedMessages() {
        Log.e("BRX", "sendBufferedMessages")
        // sendingLock is the single-flight guard for both send pipelines (this queue and
        // syncMessages), so only one packet is in flight at a time. Every exit path below must
        // clear it, or the queue stalls until the service is recreated.
        if (sendingLock) return
        sendingLock = true
        Log.e("BRX", "isSendingLock: >$sendingLock")

        try {
            var packet: RealmMessages? = null
            val count = realm.where(RealmMessages::class.java).count()
            if (count > 0) {
                // Pick the oldest packet that has not failed yet (countToSend == 0).
                // A failed packet gets countToSend = 2, so it is only picked when no fresh packet is left.

                val ps: RealmResults<RealmMessages> =
                    realm.where(RealmMessages::class.java).equalTo("countToSend", 0)
                        .findAll().sort("id")

                // ps holds only fresh rows (countToSend == 0), sorted by ascending id, so first()
                // is the oldest packet not yet tried.
                if (!ps.isEmpty()) {
                    packet = ps.first()
                    // Offline with fresh rows: every fresh row is marked countToSend = 2, so each
                    // one later goes out with the BUFF tag. Broadcasting id 0 adds the isoffline
                    // extra for the UI.
                    if (!isNetworkAvailable) {
                        sendingLock = false
                        broadcastMessageStatus(0, true)
                        realm.executeTransaction { realm: Realm -> resetCountToSend(ps, realm) }
                        releaseWakeLock()
                        return
                    }
                } else {
                    // Only rows that already failed or were marked offline remain here. Without a
                    // network there is nothing useful to try.
                    if (!isNetworkAvailable) {
                        sendingLock = false
                        releaseWakeLock()
                        return
                    }
                    // Fallback to the oldest row of any state. It is reached only when no fresh
                    // row exists, so failed packets wait until every fresh packet has drained.
                    val res = realm.where(RealmMessages::class.java).findAll().sort("id")
                    packet = res.firstOrNull()
                }

                run {
                    // The table can become empty between the count above and this query, which
                    // leaves packet null.
                    if (packet == null) {
                        sendingLock = false
                        return
                    }
                    val row = packet
                    var a: Packet? = null
                    // IMAGE rows store the image path in message. The packet is rebuilt with the
                    // current date, not the date it was queued.
                    if (row!!.type == Packet.PacketType.IMAGE.code) {
                        a = Packet.PacketFactory.withImage(row.message, Date())
                    } else {
                        a = Packet.PacketField.fromMessage(row.message)
                    }
                    // A row that cannot be turned into a Packet is deleted rather than retried, so
                    // it cannot block the rows behind it. The lock is cleared first so the retry
                    // 200 ms later can take it.
                    if (a == null) {
                        try {
                            realm.executeTransaction { realm: Realm ->
                                deleteMessage(row, realm)
                            }
                        } catch (e2: Exception) {
                            AppLog.logDebug("Fail to send buffered message - $e2")
                        }
                        sendingLock = false
                        Handler(Looper.getMainLooper()).postDelayed(
                            { retrySendBuffered() }, 200L
                        )
                        return
                    }
                    // BUFF:1:1 marks a location or command packet that is being sent late
                    // (countToSend > 0). Chat (MESSAGES) and IMAGE packets never carry it.
                    if (a.type != Packet.PacketType.MESSAGES && a.type != Packet.PacketType.IMAGE &&
                        row.countToSend > 0
                    ) {
                        Packet.PacketField.addField(a, "BUFF:1:1")
                    }
                    bufferedModel.send(
                        communicator,
                        a,
                        object : SendObserver<FileSender> {
                            override fun onStarted(sender: FileSender) {
                            }

                            override fun onSucceeded(sender: FileSender) {
                                try {
                                    broadcastMessageStatus(row.id, true)
                                    DebugTrace.log(
                                        "System Event: Packet Sent:" +
                                                row.message?.replace("[\n\r]".toRegex(), "")
                                    )
                                    Log.i(
                                        "BRX",
                                        "System Event: Packet Sent:" +
                                                row.message?.replace("[\n\r]".toRegex(), "")
                                    )
                                    // isValid guards against the row having been deleted while the
                                    // send was in progress. Deleting it from Realm is what removes
                                    // it from the queue.
                                    realm.executeTransaction { r: Realm ->
                                        if (row.isValid) {
                                            // For a queued chat message, the matching
                                            // RealmChatMessages row (ids == messagesId) is flagged
                                            // as sent in the same transaction that dequeues it.
                                            if (row.type == Packet.PacketType.MESSAGES.code) {
                                                Log.e("BRX", "ms.type: " + row.type)
                                                val msg: RealmChatMessages? =
                                                    r.where(RealmChatMessages::class.java)
                                                        .equalTo("ids", row.messagesId)
                                                        .findFirst()
                                                if (msg != null) {
                                                    msg.sent = true
                                                }
                                            }
                                            row.deleteFromRealm()
                                            AppLog.logDebug("sendBufferedMessages-SendPacket-deleteFromRealm")
                                            Log.e(
                                                "BRX",
                                                "sendBufferedMessages-SendPacket-deleteFromRealm"
                                            )
                                        }
                                    }
                                } catch (e1: Exception) {
                                    AppLog.logDebug("Fail to send buffered message - $e1")
                                }
                                try {
                                    bufferedModel.unregisterObserver(this)
                                } catch (e_: Exception) {
                                    // Ignore if already unregistered
                                }
                                // On success fetchMessages() restarts the 30 s message timer, and
                                // the next queued row is tried 200 ms later. This chains sends
                                // until the queue is empty or a send fails.
                                fetchMessages()
                                Handler(Looper.getMainLooper()).postDelayed({
                                    this@ClientService.sendBufferedMessages()
                                }, 200L)
                                // Cleared after the postDelayed call, but the chained send runs
                                // 200 ms later on the main looper, so it finds the lock free.
                                sendingLock = false
                            }

                            override fun onFailed(sender: FileSender) {
                                try {
                                    Log.e(
                                        "BRX",
                                        "System Event: Packet Sent Failed:" +
                                                row.message?.replace("[\n\r]".toRegex(), "")
                                    )
                                    broadcastMessageStatus(row.id, false)
                                    DebugTrace.log(
                                        "System Event: Packet Sent Failed:" +
                                                row.message?.replace("[\n\r]".toRegex(), "")
                                    )
                                    AppLog.logDebug("System Event: Packet Sent Failed")
                                    // A failed packet is kept and set to countToSend = 2. It moves
                                    // behind all fresh packets and, when retried, carries the BUFF
                                    // tag.
                                    realm.executeTransaction { r: Realm ->
                                        if (row.isValid) {
                                            row.countToSend = 2
                                        }
                                        AppLog.logDebug("delete")
                                    }
                                    bufferedModel.unregisterObserver(this)
                                } catch (ignore: Exception) {
                                    // Ignore cleanup errors
                                }
                                // A failure does not chain another send. The queue resumes on the
                                // next call that adds a packet or restarts sending.
                                sendingLock = false
                                releaseWakeLock()
                            }
                        })
                }
            } else {
                // Empty queue: nothing to send, so the wake lock and the socket are released.
                sendingLock = false
                releaseWakeLock()
            }
        } catch (e: Exception) {
            // Any unexpected error clears the lock so later calls can still drain the queue.
            sendingLock = false
            releaseWakeLock()
            AppLog.logDebug("Fail to send buffered message - $e")
            e.printStackTrace()
        }
    }

    /**
     * Broadcasts whether a message has been sent successfully.
     *
     * @param id The ID of the message (or 0 if offline/general status).
     * @param isSent True if the message was sent, false otherwise.
     */
    fun broadcastMessageStatus(id: Long, isSent: Boolean) {
        val sendIntent = Intent("MessageReciever")
        sendIntent.putExtra("id", id)
        sendIntent.putExtra("issent", isSent)
        // Id 0 marks the offline status rather than a specific message.
        if (id == 0L) {
            sendIntent.putExtra("isoffline", true)
        }
        LocalBroadcastManager.getInstance(application).sendBroadcast(sendIntent)
        Log.e("BRX", "sendLocalBroadCastMessage")
        Log.e("BRX", "intent: $sendIntent")
    }

    /**
     * Signals the server that this client is ready to receive more messages.
     */
    fun resumeSending() {
        // sendPacket(6) already flushes the queue through addLocationPacket when a location
        // exists. This second call covers the case where no location was available.
        sendPacket(6)
        if (!sendingLock) {
            sendBufferedMessages()
        }
    }


    /**
     * Core send logic: constructs packet, updates metadata, persists, and calls sendBuffered.
     * @param state 0 = location, 1 = SOS on, 2 = SOS off, 3 = check-in, 6 = ready for chat, 7 = picture attached.
     * @return The constructed Packet, or null on error.
     */
    fun sendPacket(state: Int): Packet? {
        acquireWakeLockIfNeeded()  // acquire WakeLock only if messages to send

        val location = locationTracker?.bestLocation


        if (location == null) {
            DebugTrace.log("Location is null")
            return null
        }

        // Skip if speed exceeds realistic range (~278 m/s)
        val isIncorrect = !isSpeedPlausible(location)

        if (isIncorrect) {
            DebugTrace.log("Incorrect Location")
            return null
        }

        AppLog.logDebug("sendPacket-state:$state")

        // Adjust timestamp to UTC
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        val activeMode = PrefsStore.getBoolean(applicationContext, AppConstants.workModeKey, false)
        // Runs after the speed check, so the check uses the fix time and the packet carries the
        // current time. Epoch milliseconds are the same in every time zone, so the UTC calendar
        // only supplies "now".
        location.time = cal.timeInMillis

        // Construct packet depending on state
        val packet: Packet = when (state) {
            1 -> Packet.PacketFactory.withCommand(location, "SOS:1:1")

            2 -> Packet.PacketFactory.withCommand(location, "SOS:1:0")

            3 -> Packet.PacketFactory.withCommand(location, "CHECKIN:1:1")

            6 -> Packet.PacketFactory.withCommand(location, "chat_msg:1:1")

            7 -> Packet.PacketFactory.withCommand(location, "chat_msg:1:2")

            else -> {
                AppLog.logError("Invalid state: $state")
                Packet.PacketFactory.fromLocation(location)
            }
        }

        // Persist every non-zero state; state 0 only in active mode
        if (state != 0) {
            Log.d("ClientService", "Adding packet via addRealmPacket for state 0")
            addLocationPacket(location, packet)
        } else {
            // State 0 reaches the queue here only in active mode. Outside active mode,
            // processLocation below decides whether a location packet is queued.
            if (activeMode) {
                Log.d(
                    "ClientService",
                    "Adding packet via addRealmPacket for non-zero state in active mode"
                )
                addLocationPacket(location, packet)
            }
        }

        // Non-active mode: schedule wake-up
        if (!activeMode) {
            // For non-zero states, addLocationPacket has usually just set lastLocation to this location, so
            // this call only broadcasts a UI update. For state 0 outside active mode, it applies
            // the first-fix, heartbeat and distance rules.
            processLocation(location)
            val debounce = getLocationInterval(applicationContext)
            val alarmManager =
                getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // alarmIntent is set in onCreate. Before that no wake-up is scheduled, but the packet
            // is still returned.
            val pendingIntent = alarmIntent ?: return packet
            scheduleAlarm(alarmManager, pendingIntent, debounce)
        }

        return packet

    }

    /**
     * Helper to schedule alarm based on power save mode
     */
    private fun scheduleAlarm(
        alarmManager: AlarmManager,
        pendingIntent: PendingIntent,
        debounce: Long
    ) {
        // Modern Exact Alarm Permission Check
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12+ setExact throws SecurityException without the exact-alarm permission,
            // so scheduling is skipped and the next wake-up depends on other triggers.
            if (!alarmManager.canScheduleExactAlarms()) {
                AppLog.logDebug("Alarmmanager not enabled")
                return
            }
        }

        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        val triggerTime = System.currentTimeMillis() + debounce
        // In power-save mode the AllowWhileIdle variant is used so the alarm can still fire while
        // the device is idle.
        if (powerManager.isPowerSaveMode) {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerTime,
                pendingIntent
            )
        } else {
            alarmManager.setExact(
                AlarmManager.RTC_WAKEUP,
                triggerTime,
                pendingIntent
            )
        }
    }

    /**
     * Computes debounce delay based on settings and SDK version.
     * Android 13+ uses the configured interval minus 15s (30s if none); older versions use the default interval.
     */
    private fun getLocationInterval(context: Context): Long {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Example: 5 minutes gives 300000 − 15000 = 285000 ms. An unset interval of 0 gives
            // 30000 ms.
            SettingsHelper.getIntervalMinutes(context)
                .takeIf { it != 0 }
                ?.times(60 * 1000)
                ?.minus(15_000L)
                ?: 30_000L
        } else {
            AppConstants.locationIntervalMs
        }
    }


    /**
     * Returns the local binder so that bound components can call methods directly on ClientService.
     *
     * @param arg0 The Intent that was used to bind.
     * @return A LocalBinder instance, through which the service API is available.
     */
    override fun onBind(arg0: Intent): IBinder {
        return binder
    }

    /**
     * Sets up Realm, receivers, communicator, location tracking, timers and the alarm intent.
     */
    override fun onCreate() {
        super.onCreate()

        // Initialize Realm
        realm = Realm.getDefaultInstance()

        // Prepare our in-memory string collection of recent alerts
        recentMessages = Vector()

        // Register connectivity changes
        registerReceiver(
            connectivityReceiver,
            IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        )

        // Register for FirebaseMessages local broadcast
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(messageReceiver, IntentFilter("FirebaseMessages"))

        // Prepare file-sending helper models:
        //   bufferedModel: sends the queued (offline) Packets
        //   messageModel:  requests new messages from the server
        bufferedModel = FileSender()
        // Two separate senders, so a message sync and a buffered send each have their own
        // observers.
        messageModel = FileSender()

        // Initialize the socket client
        communicator = SocketClient(this).apply {
            setListener(this@ClientService)
        }

        // If location tracking is enabled, then:
        //  1) Create LocationTracker
        //  2) Wait for that tracker to get to a connected state (or timeout)
        //  3) If all permissions were granted, start the timers
        if (SettingsHelper.isTrackingEnabled(this)) {
            // Grab saved credentials (if any) and hand them off to the communicator, so that the socket can authenticate.
            val login = PrefsStore.getString(applicationContext, AppConstants.logInKey)
            val pass = PrefsStore.getString(applicationContext, AppConstants.passwordKey)
            if (login != null && pass != null) {
                communicator!!.setCredentials(login, pass)
            }

            locationTracker = LocationTracker(this)

            // Wait up to ~100ms for the tracker to get to CONNECTED state, so we don’t start timers too early.
            val maxWait = System.currentTimeMillis() + 100
            while (locationTracker!!.state != LocationTracker.ConnectionState.CONNECTED &&
                maxWait >= System.currentTimeMillis()
            ) {
                // Busy-wait until connected or timed out
                continue
            }

            // Timers and the saved lastLocation are restored only after all permissions were
            // granted.
            if (PrefsStore.getBoolean(applicationContext, AppConstants.allPermission, false)) {
                startTimers()

                // Restore the last saved “location”, so we can
                // restore our “lastLocation” (for distance‐calculation logic).
                val locName = PrefsStore.getString(applicationContext, "location")
                if (locName != null) {
                    // Restoring lastLocation lets distance, heartbeat and speed checks continue
                    // across service restarts instead of treating the next fix as the first.
                    lastLocation = Gson().fromJson(locName, Location::class.java)
                    val d = Date(lastLocation!!.time)
                    AppLog.logDebug("FROM JSON$d")
                }
            }
        }

        // Set up the PendingIntent that restarts this service from AlarmManager
        val intent = Intent(this, ClientService::class.java)
        alarmIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getService(this, 0, intent, 0)
        }
        val alarmManager: AlarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
        // A PendingIntent built from the same component and request code matches one from an
        // earlier instance, so this cancels any alarm it left behind.
        alarmManager.cancel(alarmIntent!!) // Cancel any existing alarm

        // Restore the emergency phone number from external storage if none is saved
        val phone = PrefsStore.getString(applicationContext, AppConstants.phoneKey)
        // A stored phone is kept only if it starts with "tel:". Otherwise a valid copy from
        // external storage is restored, and an invalid one is ignored.
        if (phone == null || !phone.startsWith("tel:")) {
            val externalPhone =
                ExternalPhoneStore.loadEmergencyPhone(applicationContext)
            if (externalPhone != null && externalPhone.startsWith("tel:")) {
                PrefsStore.putString(applicationContext, AppConstants.phoneKey, externalPhone)
            }
        }

        // Log that the service is now fully created
        DebugTrace.log("Service created")

        if (PrefsStore.getBoolean(applicationContext, AppConstants.workModeKey, false)
        ) {
            setTrackingMode(LocationTracker.TrackingMode.ACTIVE)
        }
        handler = Handler(Looper.getMainLooper())

        // The application gets this instance before startClientService is called.
        getMyCustomApplication().clientService = this
        getMyCustomApplication().startClientService()
    }

    /**
     * Called when a client binds again after an unbind. No special handling is needed here.
     *
     * @param arg0  The Intent used to bind.
     */
    override fun onRebind(arg0: Intent) {
        super.onRebind(arg0)
    }



    /**
     * When the service is started, schedules the next wake-up alarm and builds/updates the persistent
     * foreground notification. Returns START_STICKY so Android will try to recreate this service if it’s killed.
     *
     * @param intent   The Intent that was used to start the service.
     * @param flags    Additional data about this start request.
     * @param startId  A unique integer for this particular start request.
     * @return START_STICKY to indicate Android should try to restart the service if killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent arrives when the system recreates the sticky service. This path returns
        // before any alarm, wake lock or notification is set up.
        if (intent == null) {
            Log.w("ClientService", "onStartCommand received null intent; returning START_STICKY")
            return START_STICKY
        }
        try {
            val debounce = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13+
                val intervalMinutes = SettingsHelper.getIntervalMinutes(applicationContext)
                // Same formula as getLocationInterval. Example: 10 minutes gives 600000 − 15000 =
                // 585000 ms.
                if (intervalMinutes == 0) 30_000L else intervalMinutes * 60 * 1000L - 15_000L
            } else {
                // Android 12 and below
                AppConstants.locationIntervalMs
            }
            var exactAlarmsAllowed = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Check exact alarm permission
                val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
                if (!alarmManager.canScheduleExactAlarms()) {
                    Log.d("ClientService", "Exact alarms not enabled. Please enable them manually in settings.")
                    exactAlarmsAllowed = false
                }
            }
            if (alarmIntent == null) {
                val intent = Intent(this, ClientService::class.java)
                alarmIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
                } else {
                    PendingIntent.getService(this, 0, intent, 0)
                }
            }
            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The alarm fires alarmIntent, which starts this service again and comes back here.
            // Cancelling before rearming keeps exactly one pending wake-up in this loop.
            alarmManager.cancel(alarmIntent!!)
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager
            if (!exactAlarmsAllowed) {
                // setExact would throw SecurityException, so no wake-up alarm is set; the wake lock
                // and the foreground notification below still follow.
            } else if (powerManager.isPowerSaveMode) {
                // Save mode is on
                val triggerTime = System.currentTimeMillis() + debounce
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerTime,
                    alarmIntent!!
                )
            } else {
                val triggerTime = System.currentTimeMillis() + debounce
                alarmManager.setExact(
                    AlarmManager.RTC_WAKEUP,
                    triggerTime,
                    alarmIntent!!
                )
            }
            // Acquire WakeLock when service starts
            Log.d("ClientService", "Calling wakeLock in onStartCommand")
            // A wake lock is taken on every start. The send and sync paths release it when their
            // work ends.
            acquireWakeLock()
            val text = if (PrefsStore.getBoolean(
                    applicationContext,
                    AppConstants.backgroundModeOffKey,
                    false
                )
            ) {
                resources.getString(R.string.tracking_is_off)
            } else {
                resources.getString(R.string.service_active)
            }
            startForegroundNotification(text)
        } catch (e: Exception) {
            DebugTrace.log("Exception in onStartCommand: " + e.localizedMessage)
            e.printStackTrace()
        }
        return START_STICKY
    }

    /**
     * When the last client (bound activity) unbinds from this service, we return true
     * so that onRebind() gets called if they bind again.
     *
     * @param arg0  The Intent originally used to bind.
     * @return true so that onRebind() will be invoked later if needed.
     */
    override fun onUnbind(arg0: Intent): Boolean {
        super.onUnbind(arg0)
        return true
    }

    /**
     * Persists a packet and triggers a send of any queued offline messages.
     * Used when UI wants to push a custom Packet into the tracking pipeline.
     *
     * @param packet  The Packet to save and send.
     */
    fun addPacket(packet: Packet) {
        acquireWakeLock()
        DebugTrace.log("Add packet " + packet.content)
        MessageStore.saveMessage(packet)
        sendBufferedMessages()
    }


    /**
     * Switches location tracking mode and updates the foreground notification.
     *
     * @param mode  The new tracking mode, e.g. ACTIVE or WAIT.
     */
    fun setTrackingMode(mode: LocationTracker.TrackingMode) {
        // Requires a LocationTracker. It exists only when tracking was enabled at onCreate or
        // initLocationTracker was called.
        locationTracker!!.setMode(mode)
        val text =
            if (PrefsStore.getBoolean(applicationContext, AppConstants.backgroundModeOffKey, false)
            ) resources.getString(R.string.tracking_is_off) else resources.getString(R.string.service_active)
        startForegroundNotification(text)
    }

    /**
     * Builds a Packet containing a plain text string, persists it, and triggers a send of any queued packets.
     *
     * @param msg  The plain text to send.
     */
    fun addTextPacket(msg: String) {
        acquireWakeLock()
        DebugTrace.log("Add packet $msg")
        val packet = Packet.PacketFactory.withText(msg)
        MessageStore.saveMessage(packet)
        sendBufferedMessages()
    }

    /**
     * Puts the tracker into WAIT mode.
     */
    fun setWaitMode() {
        setTrackingMode(LocationTracker.TrackingMode.WAIT)
    }


    /**
     * Called by an Activity that needs to pass itself (e.g. for showing location settings dialogs).
     * Simply delegates to locationTracker.
     *
     * @param activity  The Activity context to perform location setting checks/resolution.
     */
    fun attachActivity(activity: Activity) {
        locationTracker?.checkLocationSettings(activity)
    }

    /**
     * In active mode, disables SOS if it is on; otherwise puts the tracker into WAIT mode.
     */
    fun updateSosState() {
        if (PrefsStore.getBoolean(applicationContext, AppConstants.workModeKey, false)
        ) {
            val state = PrefsStore.getBoolean(applicationContext, AppConstants.sosModeKey, false)

            if (state) {
                disableSos()
            } // Disable Sos when user click on all off button
        } else {
            setTrackingMode(LocationTracker.TrackingMode.WAIT)
        }
    }

    /**
     * Checks whether the user switched between the “hi,” “me” and “lo” location modes.
     * If so, packages the new mode into a Packet and persists/transmits it.
     */
    fun updateCurrentMode() {
        // No need to update mode flag for off mode
        if (PrefsStore.getBoolean(
                applicationContext,
                AppConstants.backgroundModeOffKey,
                false
            )
        ) return
        val mode = SettingsHelper.getCurrentMode(this)
        // currentMode starts empty, so the first call after service creation always sends the
        // mode. While tracking is off the mode is not recorded, so it is re-sent later if it
        // differs.
        if (currentMode != mode) {
            val location = Location("").apply {
                latitude = 0.0; longitude = 0.0
                time = Calendar.getInstance(TimeZone.getTimeZone("UTC")).timeInMillis
            }
            val packet = Packet.PacketFactory.locationOnly(location)
            // An unknown mode still queues the location-only packet, just without a mode field.
            when (mode) {
                "hi" -> Packet.PacketField.addField(packet, "mode:3:hi")
                "me" -> Packet.PacketField.addField(packet, "mode:3:me")
                "lo" -> Packet.PacketField.addField(packet, "mode:3:lo")
            }
            MessageStore.saveMessage(packet)
            sendBufferedMessages()
            currentMode = mode
            Log.e("BRX", "packet: $packet")
            Log.e("BRX", "currentMode: $currentMode")
        }
    }


    /**
     * Acquires a WakeLock if either:
     *–  There are still unsent Packets in Realm, or
     *–  The active-mode flag is set.
     *
     * This avoids unnecessary wakeups and battery drain when idle.
     */
    fun acquireWakeLockIfNeeded() {
        // The count includes failed rows (countToSend = 2). A failing query counts as empty.
        val unsentCount = try {
            realm.where(RealmMessages::class.java).count()
        } catch (e: Exception) {
            0
        }
        // The CPU is kept awake only when something is queued or active mode is on.
        if (unsentCount <= 0) {
            // No pending messages; no need to acquire wake‐lock unless in active mode
            val activeMode = PrefsStore.getBoolean(
                applicationContext,
                AppConstants.workModeKey,
                false
            )
            if (!activeMode) {
                return  // Don’t wake CPU if nothing to send
            }
        }
        AppLog.logDebug("Call Wakelock in continueWork")
        acquireWakeLock()
    }


    /**
     * Creates/starts the passiveTimer.
     * The passiveTimer runs for the configured interval and ticks every 6s; on each onTick(), if the time since
     * lastLocation.time exceeds the interval minus 12s, the tracker is paused and a packet is sent 12s later.
     * On finish (outside active mode) the same happens, then the timer restarts itself.
     */
    fun startPassiveTimer() {
        passiveTimer?.cancel()
        passiveTimer = null  // Ensure full reset
        val intervalMinutes = SettingsHelper.getIntervalMinutes(applicationContext)
        // An unset interval of 0 falls back to 30000 ms.
        val intervalMs = if (intervalMinutes == 0) 30000 else intervalMinutes * 60 * 1000
        passiveTimer = object :
            CountDownTimer(intervalMs.toLong(), 6000L) {
            override fun onFinish() {
                // On finish, a packet is forced only outside active mode and when tracking is not
                // switched off. In active mode sendTimer sends instead.
                if (!PrefsStore.getBoolean(applicationContext, AppConstants.backgroundModeOffKey, false)) {
                    if (!PrefsStore.getBoolean(applicationContext, AppConstants.workModeKey, false)) {
                        if (locationTracker != null) {
                            locationTracker!!.setPaused(true)
                            handler.postDelayed(
                                sendRunnable,
                                12000L
                            )
                        }
                    }
                }
                // The timer re-creates itself on finish, re-reading the interval, so a changed
                // setting takes effect from the next cycle.
                startPassiveTimer()
            }

            override fun onTick(millisUntilFinished: Long) {
                AppLog.logDebug("mPassiveTimer-onTick")
                if (PrefsStore.getBoolean(applicationContext, AppConstants.backgroundModeOffKey, false)
                ) return
                // Example: a 5 minute interval gives a 300000 ms timer ticking every 6 s. Once
                // lastLocation is older than 288000 ms, the tracker is paused and sendPacket(0)
                // runs 12 s later.
                if (lastLocation != null && System.currentTimeMillis() - lastLocation!!.time > intervalMs.toLong() - 12000) {
                    if (locationTracker != null) {
                        locationTracker!!.setPaused(true)
                        AppLog.logDebug("mPassiveTimer-onTick-postDelayed")
                        handler.postDelayed(sendRunnable, 12000L)
                    }
                }
            }
        }
        passiveTimer!!.start()
    }

    /**
     * Runnable that executes sendPacket(0) and resumes the tracker.
     */
    var sendRunnable = Runnable { runSendPack(this@ClientService) }
        private set

    /**
     * Starts all timers:
     *  – initTimer (5s) → repeats until the tracker has a location, then sends the first packet once.
     *  – passiveTimer → sends a packet when no new location arrived within the interval.
     *  – sendTimer → sends a packet on every expiry in active mode.
     */
    fun startTimers() {
        initTimer = object : CountDownTimer(5000L, 5000L) {
            /**
             * Called once initTimer expires:
             *   – If the tracker has a location, send the first packet (only once).
             *   – Otherwise create the tracker if needed and start over.
             */
            override fun onFinish() {
                if (locationTracker != null &&
                    locationTracker!!.bestLocation != null
                ) {
                    // firstStartKey is persisted, so this first packet is sent once per install,
                    // not once per service start.
                    if (!PrefsStore.getBoolean(applicationContext, AppConstants.firstStartKey, false)) {
                        sendPacket(0)
                        PrefsStore.putBoolean(
                            applicationContext,
                            AppConstants.firstStartKey,
                            true
                        )
                    }
                    return
                }
                if (locationTracker == null) {
                    initLocationTracker()
                }
                // Without a location the timer restarts, retrying every 5 s and creating the
                // tracker if it is missing.
                initTimer!!.start()
            }

            override fun onTick(millisUntilFinished: Long) {
            }
        }
        initTimer!!.start()

        startPassiveTimer()

        sendTimer = object :
            CountDownTimer(AppConstants.sendIntervalMs, AppConstants.sendIntervalMs) {
            /**
             * Called once sendTimer expires:
             *   – In active mode (and tracking not switched off), send a location packet.
             *   – Then restart the timer.
             */
            override fun onFinish() {
                // sendTimer sends only in active mode and only while tracking is not switched off.
                // It restarts after every expiry either way.
                if (!PrefsStore.getBoolean(applicationContext, AppConstants.backgroundModeOffKey, false)) {
                    if (PrefsStore.getBoolean(applicationContext, AppConstants.workModeKey, false)) {
                        sendPacket(0)
                    }
                }
                sendTimer!!.start()
            }

            override fun onTick(millisUntilFinished: Long) {
            }
        }
        // Start the send and message timers
        sendTimer!!.start()
        fetchMessages()
    }

    /**
     * Starts the “messagesTimer,” which ticks every 5 seconds and, if there’s no network activity for at least
     * timingMs milliseconds, calls syncMessages().
     *
     * @param timingMs  Timer length and maximum idle time in ms. (Typically 30,000 ms.)
     */
    fun startMessageTimer(timingMs: Int) {
        messagesTimer?.cancel()
        val debounce = timingMs.toLong()
        messagesTimer = object : CountDownTimer(debounce, 5000L) {
            /**
             * Called when messagesTimer completes.
             * Schedules the timer again immediately to loop indefinitely.
             */
            override fun onFinish() {
                // Restarting on finish makes this timer loop until cancelled. Each
                // startMessageTimer call cancels the previous instance first.
                messagesTimer!!.start()
            }

            /**
             * Check elapsed time since the communicator's last activity. If more than debounce,
             * acquire a WakeLock and request new messages.
             *
             * @param millisUntilFinished  Milliseconds remaining until onFinish() fires.
             */
            override fun onTick(millisUntilFinished: Long) {
                AppLog.logDebug("Messages tick")
                Log.e("BRX", "Messages tick")
                if (communicator != null) {
                    // Polls only when the socket has been idle longer than the timer length.
                    // Example: with 30000 ms and the last activity 40 s ago, a sync is requested.
                    // Any traffic inside that window skips the poll.
                    if (System.currentTimeMillis() - communicator!!.lastActivity > debounce) {
                        AppLog.logDebug("Call Wakelock in createUpdateMessagesTimer / Messages  > timing")
                        Log.e("BRX", "Call Wakelock in createUpdateMessagesTimer / Messages  > timing")
                        Log.e(
                            "BRX",
                            "System timing: " + (System.currentTimeMillis() - communicator!!.lastActivity > debounce)
                        )
                        Log.e("BRX", "mCommunicator.lastUpdatet: " + communicator!!.lastActivity)
                        Log.e("BRX", "timing: $debounce")
                        // syncMessages does nothing offline, so the lock is only taken with a network.
                        if (isNetworkAvailable) acquireWakeLock()
                        syncMessages()
                    }
                }
            }
        }
        messagesTimer!!.start()
    }



    /**
     * Acquires a WakeLock (PARTIAL_WAKE_LOCK) if one isn’t already held. This prevents the CPU from sleeping
     * while we finish any I/O (e.g. sending packets).
     */
    fun acquireWakeLock() {
        // A new lock is created only when none is held, and releaseWakeLock nulls the field. So
        // each instance is acquired once and released once.
        if (wakeLock == null) {
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "appservice:myWakeLockTag"
            )
            wakeLock!!.acquire()
            AppLog.logDebug("Wakelock enabled")
        }
    }

    /**
     * Binder that allows bound clients (e.g. Activities) to obtain a reference to this Service
     * via onBind(). Since we don’t need to do any IPC work here, we simply return `this@ClientService`.
     */
    inner class LocalBinder : Binder() {
        /** @return This service instance for direct method calls. */
        fun getService(): ClientService {
            return this@ClientService
        }
    }

    /**
     * The timers live in the companion object, so they are shared across service instances.
     * onDestroy cancels and nulls them. Their callbacks act on the instance that created them.
     */
    companion object {

        /**
         * Countdown that sends a packet on every expiry in active mode.
         */
        private var sendTimer: CountDownTimer? = null

        /**
         * Countdown that sends a packet when no location arrived within the interval.
         */
        private var passiveTimer: CountDownTimer? = null

        /**
         * Countdown that periodically checks whether new messages should be requested.
         */
        private var messagesTimer: CountDownTimer? = null

        /**
         * Countdown that waits 5s after the timers start before sending the first packet.
         */
        private var initTimer: CountDownTimer? = null

        /**
         * Notification ID used for incoming chat message notifications.
         */
        private var notificationId = 800

        /**
         * Inspects the incoming plain‐text command string and routes it appropriately:
         *–  “tel:…” → store the new emergency phone number and report the change
         *–  “sos:0” → disable SOS if it is on
         *–  “high accuracy:1/0” → set or clear the high‐accuracy lock and active mode
         *–  Otherwise: store the text as a chat message, then notify or broadcast to UI.
         * @param message  The incoming command string from the server.
         * @param service  The ClientService instance to operate on.
         */
        private fun handleCommand(message: String, service: ClientService) {

            // Handle emergency phone number change
            if (message.startsWith("tel:")) {
                DebugTrace.log("Emergency number was changed to " + message.substring(4))
                // The number is stored with its "tel:" prefix. onCreate accepts a stored phone
                // only when it starts with "tel:".
                PrefsStore.putString(
                    service.applicationContext,
                    AppConstants.phoneKey,
                    message.trim()
                )
                // The change is reported back as a queued text packet before the number is
                // mirrored to external storage.
                service.addTextPacket("Emergency phone changed to " + message.substring(4))
                val phone = PrefsStore.getString(service.applicationContext, AppConstants.phoneKey)
                ExternalPhoneStore.saveEmergencyPhone(service.applicationContext, phone)
                return
            }

            // Handle SOS status response
            if (message.startsWith("sos:0")) {
                // sos:0 only clears SOS when it is currently on, and it is never saved as a chat
                // message.
                if (PrefsStore.getBoolean(service.applicationContext, AppConstants.sosModeKey, false)) {
                    service.disableSos()
                }
                return
            }

            // Handle high accuracy response
            if (message.startsWith("high accuracy:")) {
                // Only the exact strings "high accuracy:1" and "high accuracy:0" act. Any other
                // "high accuracy:" text is dropped without being saved.
                if (message == "high accuracy:1") {
                    service.addTextPacket("high accuracy:1")
                    DebugTrace.log("high accuracy:1")
                    PrefsStore.putBoolean(
                        service.applicationContext,
                        "high_accuracy_lock",
                        true
                    )
                    service.setTrackingMode(LocationTracker.TrackingMode.ACTIVE)
                    service.restartSendTimer()
                    PrefsStore.putBoolean(service, AppConstants.workModeKey, true)
                } else if (message == "high accuracy:0") {
                    service.addTextPacket("high accuracy:0")
                    DebugTrace.log("high accuracy:0")
                    PrefsStore.putBoolean(
                        service.applicationContext,
                        "high_accuracy_lock",
                        false
                    )
                    // Clearing the lock leaves active mode on while SOS is still on.
                    if (!PrefsStore.getBoolean(service, AppConstants.sosModeKey, false)) {
                        PrefsStore.putBoolean(service, AppConstants.workModeKey, false)
                        service.setTrackingMode(LocationTracker.TrackingMode.WAIT)
                    }
                }
                return
            }

            // Handle regular text message
            service.realm.executeTransaction { r: Realm -> saveChatMessage(message, r) }

            // Flag that new messages arrived while the service is not bound
            val myApp = service.application as MyCustomApplication
            if (!myApp.serviceBound) {
                PrefsStore.putBoolean(
                    service.applicationContext,
                    "check_new_msg",
                    true
                )
            }
            if (!MyCustomApplication.isSessionActive()) {
                service.showNotification(
                    message,
                    Intent(service, MainActivity::class.java)
                )
            } else {
                // Send the message to the UI via local broadcast
                val intent = Intent("service_bc")
                intent.putExtra(AppConstants.messageExtra, message)
                LocalBroadcastManager.getInstance(service.applicationContext)
                    .sendBroadcast(intent)
            }
        }

        /**
         * Build a ChatMessages object in Realm for every incoming text that is not a command,
         * so it shows up in the chat history UI.
         *
         * @param message  The raw incoming text.
         * @param r        The open Realm instance (inside executeTransaction).
         */
        private fun saveChatMessage(message: String, r: Realm) {
            val messages = r.createObject(
                RealmChatMessages::class.java, MessageStore.nextId()
            )
            messages.createdAt = Date()
            messages.text = message
            messages.direction = RealmChatMessages.MESSAGE_DIRECTION_SERVER
        }

        /**
         * Creates a RealmChatMessages object for a newly uploaded picture,
         * including the current location when known.
         *
         * @param text         Image path.
         * @param service      the ClientService instance
         * @param r            The open Realm instance (inside executeTransaction).
         */
        private fun saveMediaMessage(
            text: String,
            service: ClientService,
            r: Realm
        ) {
            val messages = r.createObject(
                RealmChatMessages::class.java, MessageStore.nextId()
            )
            messages.createdAt = Date()
            messages.text = null
            messages.imagePath = text
            messages.mediaAttachmentType =
                RealmChatMessages.MESSAGE_MEDIA_ATTACHMENT_TYPE_PICTURE
            messages.direction = RealmChatMessages.MESSAGE_DIRECTION_MINE

            // Store current location as "(lat,lng)" string
            val bestLoc = service.locationTracker?.bestLocation
            // With no known location an empty string is stored.
            val locationStr =
                bestLoc?.let { String.format(Locale.US, "(%2.6f,%2.6f)", it.latitude, it.longitude) } ?: ""
            messages.location = locationStr

        }


        /**
         * Broadcasts a “service_bc” Intent containing “location,” then un-pauses tracker.
         */
        private fun broadcastLocation(service: ClientService) {
            val updateIntent = Intent("service_bc")
            val loc = service.location
            updateIntent.putExtra("location", loc)
            LocalBroadcastManager.getInstance(service.applicationContext).sendBroadcast(updateIntent)
            // Unpause tracker
            service.locationTracker!!.setPaused(false)
        }

        /**
         * Safely delete a Realm Message record if it still exists.
         * @param ms  The Realm Message to remove.
         * @param r  the Realm instance
         */
        private fun deleteMessage(ms: RealmMessages, r: Realm) {
            // The row may already be gone from a concurrent dequeue, so it is deleted only while
            // still valid.
            if (ms.isValid) {
                ms.deleteFromRealm()
            }
        }

        /**
         * Marks all given queued Packets with countToSend = 2 (not sent while offline).
         */
        private fun resetCountToSend(ps: RealmResults<RealmMessages>, r: Realm) {
            for (m in ps) {
                if (m == null) continue
                m.countToSend = 2
            }
        }

        /**
         * Sends a location Packet (sendPacket(0)) and then unpauses the tracker.
         */
        private fun runSendPack(service: ClientService) {
            AppLog.logDebug("sendpack:Runnable")
            service.sendPacket(0)
            service.locationTracker!!.setPaused(false)
        }
    }
}
