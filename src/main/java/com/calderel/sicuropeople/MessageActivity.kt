/*
 * Drives a chat screen: a ChatKit message list bound to a live, newest-first Realm query of stored
 * chat messages, a text input that stores each outgoing message and hands it to the client
 * service, and an attachment flow that captures or picks a photo, shrinks it on a worker thread
 * and uploads it. Typed text is written to Realm in a transaction and added to the adapter. It is
 * then saved as a packet in the message store and sent through the service's buffer when a network
 * is up, or passed to an SMS app otherwise. onCreate must run first because it opens Realm, builds
 * the query and adapter and assigns app; onResume and onPause pair the session activation, the
 * chat-open flag and the local broadcast receiver. The Realm change listener pushes the newest row
 * into the adapter, and an inner Drawable draws the send button's label as text.
 */
package com.calderel.sicuropeople

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.calderel.intelyseyou.R
import com.calderel.sicuropeople.models.CustomIncomingTextMessageViewHolder
import com.calderel.sicuropeople.models.CustomOutcomingImageMessageViewHolder
import com.calderel.sicuropeople.models.CustomOutcomingTextMessageViewHolder
import com.calderel.sicuropeople.models.RealmChatMessages
import com.calderel.sicuropeople.services.ClientService
import com.squareup.picasso.Picasso
import com.stfalcon.chatkit.commons.ImageLoader
import com.stfalcon.chatkit.messages.MessageHolders
import com.stfalcon.chatkit.messages.MessageInput
import com.stfalcon.chatkit.messages.MessagesList
import com.stfalcon.chatkit.messages.MessagesListAdapter
import com.stfalcon.chatkit.utils.DateFormatter
import io.realm.RealmResults
import io.realm.Realm
import io.realm.Sort
import net.obderia.FileSender
import protocol.Packet
import app.util.BitmapUtils
import app.util.ExifRotator
import app.util.MessageStore
import app.util.PrefsStore
import app.util.TempFileCreator
import java.io.File
import java.util.Date
import java.util.Locale
import settings.SettingsHelper
import debug.DebugTrace

/**
 * Implements the ChatKit input, attachment, date-header and content-checker callbacks itself, so
 * onCreate passes this to MessageInput, MessageHolders and the adapter.
 */
class MessageActivity: AppCompatActivity(), MessageInput.InputListener ,MessageInput.AttachmentsListener,
    DateFormatter.Formatter, MessageHolders.ContentChecker<RealmChatMessages> {

    /**
     * Opened in onCreate and closed and nulled in onDestroy; every other use dereferences it with
     * !!, so those calls assume the activity is between the two.
     */
    private var realm: Realm? = null

    companion object {
        /**
         * Request codes that onActivityResult matches to tell a camera result from a gallery
         * result.
         */
        private const val CAPTURE_IMAGE_REQUEST = 2
        private const val PICK_IMAGE_REQUEST = 1
        /**
         * Runs on the worker thread started by processImage. It decodes the image sampled against
         * a 1200x1200 bound, passes it with the original path through ExifRotator, compresses it
         * into a new temp JPEG and switches to the UI thread to upload it. Any failure, including
         * a null bitmap reaching !!, ends instead in the error toast on the UI thread.
         */
        private fun compressAndSaveImage(path: String, activity: MessageActivity) {
            try {
                // A content URI (a picked image with no file path) is read through its provider.
                val fileUrl = if (path.startsWith("content:")) Uri.parse(path) else Uri.fromFile(File(path))
                val bitmap = ExifRotator.rotateBitmap(
                    path,
                    BitmapUtils.decodeSampledBitmap(activity, fileUrl, 1200, 1200)
                )
                // Overwrites pendingImageFile, so sendCapturedImage uploads this compressed copy
                // and not the camera's output file.
                activity.pendingImageFile = TempFileCreator.createFile(".jpg", activity)
                BitmapUtils.compressToFile(750, bitmap!!, activity.pendingImageFile!!)
                activity.runOnUiThread {
                    sendCapturedImage(activity)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                activity.runOnUiThread {
                    showImageSaveError(activity)
                }
            }
        }

        /**
         * Message image URLs are treated as local file paths and given the file scheme before
         * Picasso loads them; the payload is not used.
         */
        private fun loadImage(imageView: ImageView, url: String?, payload: Any?) {
            Picasso.get().load("file://${url!!}").into(imageView)
        }

        /**
         * Pushes only the first result, which is the newest because the query sorts ids
         * descending. A text message not from the server is updated in place, matching the item
         * onSubmit already added, for example when its sent flag changes; server texts and any
         * message with an image are added at the top with scrolling.
         */
        private fun onMessagesChanged(activity: MessageActivity, results: RealmResults<RealmChatMessages>) {
            val last = results.first()!!
            if (last.imageUrl == null) {
                if (last.direction != RealmChatMessages.MESSAGE_DIRECTION_SERVER) {
                    activity.messagesAdapter!!.update(last)
                } else {
                    activity.messagesAdapter!!.addToStart(last, true)
                    activity.hideLoading()
                }
            } else {
                activity.messagesAdapter!!.addToStart(last, true)
                activity.hideLoading()
            }
        }

        /**
         * Empty positive-button handler, so OK only dismisses the dialog.
         */
        private fun onPermissionDialogOk(di: DialogInterface, i: Int) {}

        /**
         * Relies on compressAndSaveImage having just set pendingImageFile to the compressed file.
         */
        private fun sendCapturedImage(activity: MessageActivity) {
            activity.sendImageFile(activity.pendingImageFile!!.absolutePath)
        }
        /**
         * Index 0 is the "take photo" item and any other index the gallery, following the item
         * order in showAttachmentDialog. The camera branch checks the feature and that some app
         * handles the capture intent. It then points the capture output at a FileProvider URI for
         * a file in the external cache dir and keeps that file in pendingImageFile for
         * onActivityResult; errors are only printed.
         */
        private fun onImageSourceSelected(
            activity: MessageActivity,
            di: DialogInterface,
            i: Int
        ) {
            if (i == 0) {
                if (!activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.no_camera),
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                if (intent.resolveActivity(activity.packageManager) != null) {
                    activity.pendingImageFile = null
                    try {
                        activity.pendingImageFile = File(activity.getExternalCacheDir(), "images")
                        intent.putExtra(
                            "output",
                            FileProvider.getUriForFile(
                                activity,
                                activity.getString(R.string.file_provider_authoriries),
                                activity.pendingImageFile!!
                            )
                        )
                        activity.startActivityForResult(intent, CAPTURE_IMAGE_REQUEST)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } else {
                // The gallery branch picks from external image media, narrowed to image MIME
                // types.
                val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                pickIntent.type = "image/*"
                activity.startActivityForResult(
                    pickIntent,
                    PICK_IMAGE_REQUEST
                )
            }
        }
        /**
         * Content type id registered for the custom text holders in onCreate; hasContentFor
         * accepts it for every message.
         */
        private const val CONTENT_TYPE_TEXT : Byte = 1
        /**
         * Called on the UI thread from the worker's catch block.
         */
        private fun showImageSaveError(activity: MessageActivity) {
            activity.hideLoading()
            Toast.makeText(
                activity,
                activity.getString(R.string.problem_saving_photo),
                Toast.LENGTH_SHORT
            ).show()
        }

    }

    /**
     * Asks the content resolver for the DATA column to turn a picked content URI into a file path.
     * It returns null when there is no row, when the column is missing (getColumnIndexOrThrow
     * throws and the exception is caught) or on any other error, and the caller then falls back to
     * the URI string. The cursor is closed in finally, and failures while closing are ignored.
     */
    private fun getPathFromUri(uri: Uri): String? {
        var cursor: Cursor? = null
        return try {
            val proj = arrayOf(MediaStore.Images.Media.DATA)
            cursor = contentResolver.query(uri, proj, null, null, null)
            if (cursor != null && cursor.moveToFirst()) {
                val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                cursor.getString(columnIndex)
            } else {
                null
            }
        } catch (e: Exception) {
            null
        } finally {
            try {
                cursor?.close()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Only acts when some view holds focus, because the window token comes from that view.
     */
    private fun hideKeyboard() {
        val view = currentFocus
        if (view != null) {
            val inputMethodManager =
                getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Scans the running services for ClientService by class name; onResume uses the answer to
     * decide whether to start it.
     */
    private fun isServiceRunning():Boolean{

        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE))
            if (ClientService::class.java.name == service.service.className)
                return true
        return false
    }

    /**
     * Returns true when write-storage permission is already held. Otherwise it starts the request
     * with MainActivity's request code and returns false, so the attachment dialog is not opened.
     * The answer arrives in onRequestPermissionsResult, which only reports a denial.
     */
    private fun checkStoragePermission(): Boolean {
        val list = ArrayList<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (list.size > 0) {
            ActivityCompat.requestPermissions(this, list.toTypedArray(), MainActivity.permissionRequestCode)
            return false
        }
        return true
    }

    /**
     * Set to this in onCreate; isNetworkAvailable returns false until then, and onPause and
     * onResume dereference it with !!.
     */
    private var context: Context? = null
    /**
     * On Android 10 and later the active network counts as available only if it has Wi-Fi,
     * cellular or Ethernet transport, so a network with none of these counts as unavailable. Older
     * versions fall back to the deprecated NetworkInfo.isConnected.
     */
    private fun isNetworkAvailable(): Boolean {
        val context = this.context ?: return false
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val network = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            return capabilities != null && (
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            )
        }

        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    /**
     * Blank title plus an up button; onSupportNavigateUp maps that button to back.
     */
    fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar_top_messages)
        toolbar.title = ""
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
    }

    /**
     * ChatKit compares each message author's id with this value to choose outgoing or incoming
     * view holders.
     */
    private val senderId = "0"
    private lateinit var mainLayout: RelativeLayout
    private var messagesList: MessagesList? = null

    private var messagesAdapter: MessagesListAdapter<RealmChatMessages>? = null

    private var imageLoader: ImageLoader? = null

    /**
     * Live, newest-first query results; the change listener in onCreate is attached to this object
     * and removed in onDestroy.
     */
    private var messages: RealmResults<RealmChatMessages>? = null

    /**
     * Holds the id returned by MessageStore for the last packet onSubmit saved.
     */
    private var packetId: Long = 0

    lateinit var app: MyCustomApplication

    /**
     * A false result from uploadMedia is treated as a failed upload: loading is hidden and a toast
     * shown. It requires app.clientService to be non-null.
     */
    fun sendImageFile(url: String) {
        if (!app.clientService!!.uploadMedia(url)) {
            hideLoading()
            Toast.makeText(
                context,
                getString(R.string.problem_saving_photo),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Keeps only the packet text before its first ";" and appends CRLF. If SMS messaging is
     * enabled in settings, it opens an SMS composer through ACTION_VIEW on an sms: URI with the
     * body prefilled, so the user still has to send it; errors are only logged.
     */
    fun sendSms(packet: Packet) {
        var messageText = packet.getMessage()
        messageText = messageText.substring(0, messageText.indexOf(";"))
        messageText = messageText + "\r\n"
        DebugTrace.log("try to send sms: $messageText")
        if (SettingsHelper.isSmsMessagingEnabled(getApplicationContext())) {
            try {
                val phoneNo = "+447700900123"
                val smsIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.fromParts("sms", phoneNo, null)
                )
                smsIntent.putExtra("sms_body", messageText)
                startActivity(smsIntent)
            } catch (e: Exception) {
                DebugTrace.log("" + e)
            }
        } else {
            DebugTrace.log("try to send sms - no firebase messages option ")
        }
    }

    fun showPermissionDeniedDialog() {
        androidx.appcompat.app.AlertDialog.Builder(this).setPositiveButton(
            R.string.dialog_ok,
            { di, i -> onPermissionDialogOk(di, i) }).setMessage(
            R.string.permission_deny).show()
    }

    /**
     * The order of these two items sets the index that onImageSourceSelected checks.
     */
    fun showAttachmentDialog() {
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setTitle("")
        alertDialogBuilder.setItems(
            arrayOf<CharSequence>(
                getString(R.string.take_photo),
                getString(R.string.choose_from_gallery)
            ),
            { di, i -> onImageSourceSelected(this, di, i) })
        alertDialogBuilder.show()
    }

    /**
     * First the camera's output target, then replaced by the compressed temp file; written and
     * read by both the UI thread and the compression thread.
     */
    private var pendingImageFile: File? = null

    /**
     * Last path handed to processImage, either a file path or a content URI string.
     */
    private var imagePath: String? = null

    /**
     * Set by a successful activity result. onResume, which runs right after the picker or camera
     * returns, then skips one syncMessages call and clears the flag.
     */
    private var resultPending = false

    /**
     * Created in onCreate.
     */
    private lateinit var sessionHelper:FileSender

    fun showLoading() {
    }

    fun hideLoading() {
    }

    /**
     * Rejects a null or empty path with a toast; otherwise it moves decoding and compression off
     * the UI thread.
     */
    private fun processImage(path: String?) {
        if (path == null || path.isEmpty()) {
            Toast.makeText(this, "Error processing image", Toast.LENGTH_SHORT).show()
            return
        }
        showLoading()
        Thread {
            compressAndSaveImage(path, this)
        }.start()
    }

    /**
     * Date header labels: "today" and "yesterday" strings, otherwise the day-month-year template.
     */
    override fun format(date: Date): String {
        return when {
            DateFormatter.isToday(date) -> getString(R.string.date_header_today)
            DateFormatter.isYesterday(date) -> getString(R.string.date_header_yesterday)
            else -> DateFormatter.format(date, DateFormatter.Template.STRING_DAY_MONTH_YEAR)
        }
    }
    /**
     * Ignores the message and answers only by type, so every message reports content for the
     * custom text type.
     */
    override fun hasContentFor(message: RealmChatMessages, type: Byte): Boolean {
        return type == CONTENT_TYPE_TEXT
    }

    /**
     * Only RESULT_OK is handled, and it sets resultPending even when the request code matches
     * neither branch. A picked image prefers a real file path; a camera result needs
     * pendingImageFile to exist on disk.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (resultCode == Activity.RESULT_OK) {
            resultPending = true
            if (requestCode == PICK_IMAGE_REQUEST) {
                val uri = intent?.data
                if (uri != null) {
                    val path = getPathFromUri(uri)
                    // When no file path is found the URI string is used, and compressAndSaveImage
                    // recognises it by its content: prefix.
                    imagePath = path ?: uri.toString()
                    processImage(imagePath)
                } else {
                    Toast.makeText(this, "Error selecting image", Toast.LENGTH_SHORT).show()
                }
            }
            if (requestCode == CAPTURE_IMAGE_REQUEST) {
                if (pendingImageFile != null && pendingImageFile!!.exists()) {
                    imagePath = pendingImageFile!!.absolutePath
                    processImage(imagePath)
                } else {
                    Toast.makeText(this, "Error capturing image", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * From Android 13 the dialog opens without a storage check; older versions open it only if the
     * permission is already held.
     */
    override fun onAddAttachments() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            // no storage permission needed
            showAttachmentDialog()
        } else {
            if (checkStoragePermission()) {
                showAttachmentDialog()
            }
        }
    }


    /**
     * Order matters: Realm is opened before the query runs, the adapter exists before the listener
     * and the initial load use it, and app is assigned near the end, so nothing earlier may touch
     * it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messages)
        sessionHelper = FileSender()
        realm = Realm.getDefaultInstance()
        context = this
        mainLayout = findViewById(R.id.mainLayout)
        messagesList = findViewById(R.id.messagesList)
        // Descending ids give newest first, the order ChatKit's addToEnd expects when reverse is
        // false.
        messages = realm!!.where(RealmChatMessages::class.java).findAll().sort("ids", Sort.DESCENDING)
        imageLoader = ImageLoader { imageView, url, payload ->
            loadImage(imageView, url, payload)
        }
        // Registers custom incoming and outgoing holders for the text content type, with this
        // activity as the checker. The same outgoing-image holder and layout serve both image
        // directions.
        val contentTypeHolders: MessageHolders = MessageHolders()
            .registerContentType(
                CONTENT_TYPE_TEXT,
                CustomIncomingTextMessageViewHolder::class.java,
                R.layout.item_incoming_text_message,
                CustomOutcomingTextMessageViewHolder::class.java,
                R.layout.item_custom_outcoming_msg,
                this
            )
            .setOutcomingImageConfig(
                CustomOutcomingImageMessageViewHolder::class.java,
                R.layout.item_outcoming_image_message
            ).setIncomingImageConfig(
                CustomOutcomingImageMessageViewHolder::class.java,
                R.layout.item_outcoming_image_message
            )
        messagesAdapter = MessagesListAdapter(senderId, contentTypeHolders, imageLoader)
        messagesAdapter!!.setDateHeadersFormatter(this)
        try {
            // The listener reports later changes only; a failure to attach it is logged and the
            // screen still loads.
            messages!!.addChangeListener { results -> onMessagesChanged(this, results) }
        } catch (e: Exception) {
            DebugTrace.log("Thrown Exception while using chat")
            e.printStackTrace()
            DebugTrace.log(Unit.toString())
        }
        // Loads every stored message once; later changes reach the adapter only through the
        // listener.
        messagesAdapter!!.addToEnd(messages!!, false)
        messagesList!!.setAdapter(messagesAdapter)
        val messageInput: MessageInput = findViewById(R.id.input)
        messageInput.setInputListener(this)
        messageInput.setAttachmentsListener(this)
        setupToolbar()
        app = application as MyCustomApplication
        // The send button shows the localized send label drawn by TextDrawable instead of an icon.
        messageInput.getButton().setImageDrawable(TextDrawable(getString(R.string.send)))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Listeners are removed before Realm is closed, because the results belong to this Realm
        // instance.
        messages!!.removeAllChangeListeners()
        if (realm != null) {
            realm!!.close()
            realm = null
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
    /**
     * Undoes what onResume set up: session, chat-open flag and receiver registration.
     */
    override fun onPause() {
        super.onPause()
        MyCustomApplication.deactivateSession()
        hideKeyboard()
        app.setChatOpen(false)
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(receiver)
    }

    /**
     * For MainActivity's request code, any non-granted result shows the denied dialog; an empty
     * result array keeps hasPermission true, so no dialog appears.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        var hasPermission = true
        if (requestCode == MainActivity.permissionRequestCode) {
            if (grantResults.isNotEmpty()) {
                for (grantResult in grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        hasPermission = false
                    }
                }
            }
            if (!hasPermission) {
                showPermissionDeniedDialog()
            }
        }
    }

    /**
     * Marks the chat open, clears the check_new_msg preference and listens for the MessageReciever
     * action, which senders must spell the same way. Syncing uses app.clientService with !!, so
     * the service field must already be set when this runs.
     */
    override fun onResume() {
        super.onResume()
        MyCustomApplication.activateSession()
        app.setChatOpen(true)
        PrefsStore.putBoolean(applicationContext, "check_new_msg", false)
        LocalBroadcastManager.getInstance(context!!)
            .registerReceiver(receiver, IntentFilter(("MessageReciever")))
        if(!isServiceRunning()){
            app.startClientService()
        }
        if(!resultPending) {
            app.clientService!!.syncMessages()
        }
        resultPending = false
    }

    /**
     * Stores the message in Realm, adds it to the list, saves it as a packet and hands it off to
     * the service or to SMS. It always returns true, which tells ChatKit to clear the input.
     */
    override fun onSubmit(input: CharSequence): Boolean {
        try {
            // beginTransaction throws if a transaction is already open, so any leftover one is
            // cancelled first.
            if (realm!!.isInTransaction) {
                realm!!.cancelTransaction()
            }
            realm!!.beginTransaction()
            // The primary key is the current time in milliseconds; onMessagesChanged later matches
            // rows to adapter items by this id.
            val message: RealmChatMessages = realm!!.createObject(RealmChatMessages::class.java,System.currentTimeMillis())
            message.createdAt = Date()
            val str = input.toString()
            var end = str.length - 1
            var start = 0
            var startFound = false
            // trims characters up to and including ' ' from both ends
            while (start <= end) {
                val index = if (startFound) {
                    end
                } else {
                    start
                }
                // Every char at or below ' ' counts as blank. For example, "  hi \n" ends with
                // start 2 and end 3, giving "hi"; all-blank input pushes start past end and gives
                // "".
                val isWhiteSpace = str[index] <= ' '
                if (startFound) {
                    if (!isWhiteSpace) {
                        break
                    } else {
                        end--
                    }
                } else if (!isWhiteSpace) {
                    startFound = true
                } else {
                    start++
                }
            }
            message.text = str.subSequence(start, end + 1).toString()
            message.sent = false
            message.direction = RealmChatMessages.MESSAGE_DIRECTION_MINE
            val currentLocation = app.clientService?.locationTracker?.bestLocation
            var packetLocation = ""
            if (currentLocation != null) {
                // Locale.US forces '.' as the decimal separator, so latitude 51.5 and longitude
                // -0.12 become "(51.500000,-0.120000)"; with no location the field stays "".
                packetLocation = String.format(Locale.US,
                    "(%2.6f,%2.6f)",
                        currentLocation.latitude, currentLocation.longitude)
            }
            message.location = packetLocation
            // With no network the row is stored with sent set to true, and delivery goes through
            // the SMS branch below.
            if (!isNetworkAvailable()) {
                message.sent = true
            }
            realm!!.commitTransaction()
            messagesAdapter!!.addToStart(message, true)
            // The packet is built from the untrimmed input, not the trimmed text stored in Realm.
            val packet = Packet.PacketFactory.withText(input.toString())
            packetId = MessageStore.saveMessageWithId(packet, message.ids)
            // Connectivity is checked again here rather than reusing the earlier result.
            if (isNetworkAvailable()) {
                app.clientService!!.sendBufferedMessages()
            } else {
                DebugTrace.log("Messaging sms Enabled, internet is off" )
                sendSms(packet)
            }
        } catch (e:Exception) {
            // The transaction is already committed when sending the packet fails.
            if (realm!!.isInTransaction) realm!!.cancelTransaction()
            DebugTrace.log("Thrown Exception while using chat")
            e.printStackTrace()
            DebugTrace.log(Unit.toString())
        }
        hideKeyboard()
        return true
    }


    /**
     * Acts only on the MessageReciever action: when the extras have no id (or id 0) and isoffline
     * is true, it hides the loading state.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if("MessageReciever"==intent.getAction()){
                val bundle = intent.extras
                if (bundle != null && bundle.getLong("id", 0) == 0L) {
                    if(bundle.getBoolean("isoffline", false))
                        hideLoading()
                }
            }

        }
    }

    /**
     * Inner class so it can reach the activity's getColor and resources. Width is the measured
     * text width and height is twice the font's line spacing from getFontMetricsInt.
     */
    inner class TextDrawable(private var text: String?) : Drawable() {

        private val textPaint = Paint()
        private val textPath = Path()
        private var intrinsicWidth = 0
        private var intrinsicHeight = 0

        init {
            textPaint.color = getColor(R.color.colorPrimary)
            // Sized as 13 scaled pixels, so the label follows the user's font-size setting.
            textPaint.textSize = 13 * resources.displayMetrics.scaledDensity
            textPaint.isAntiAlias = true
            textPaint.isFakeBoldText = true
            textPaint.style = Paint.Style.FILL
            textPaint.textAlign = Paint.Align.CENTER
            textPath.fillType = Path.FillType.EVEN_ODD
            // Adding 0.5 before toInt rounds the measured width to the nearest pixel.
            intrinsicWidth = (textPaint.measureText(this.text!!, 0, this.text!!.length) + 0.5).toInt()
            val textBotAndTop = textPaint.getFontMetricsInt(null)
            intrinsicHeight = textBotAndTop * 2
        }

        /**
         * Draws centered horizontally, with the baseline a fifth of the intrinsic height below
         * center to offset the glyphs' ascent. For example, with a line spacing of 20 the height
         * is 40 and the baseline sits 8 px below centerY.
         */
        override fun draw(canvas: Canvas) {
            val textLen = this.text!!.length
            canvas.drawText(
                this.text!!, 0, textLen,
                bounds.centerX().toFloat(),
                (bounds.centerY() + intrinsicHeight / 5.0f),
                textPaint
            )
        }

        override fun getIntrinsicHeight(): Int {
            return intrinsicHeight
        }

        override fun getIntrinsicWidth(): Int {
            return intrinsicWidth
        }

        /**
         * Translucent, because only the glyphs are painted and the rest of the bounds stays
         * transparent.
         */
        override fun getOpacity(): Int {
            return PixelFormat.TRANSLUCENT
        }

        override fun setAlpha(alpha: Int) {
            textPaint.alpha = alpha
        }

        override fun setColorFilter(cf: android.graphics.ColorFilter?) {
            textPaint.colorFilter = cf
        }
    }
}
