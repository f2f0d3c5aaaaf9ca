/*
 * Runs a two-page settings screen: it picks the tracking frequency, switches background tracking
 * on or off, sends trip text to a remote API and emails an encrypted zip of the stored log
 * entries. ClientService is bound in onStart and unbound in onStop, and the handlers that talk to
 * the service check bound before they use mService. Sending trip text is a chain of async Retrofit
 * calls: login for a session id, item lookup, then a field create or update, with one retry as
 * create on a not-found failure. Each step either queues the next callback or reports through
 * showSendError, and success ends in showTripInfoSent. The Realm instance opened in onCreate feeds
 * the log export and is closed in onDestroy.
 */
package com.calderel.sicuropeople

import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import base.BaseActivity
import cache.SettingsCache
import databinding.ActivitySettingBinding
import debug.DebugTrace
import ui.Tooltip
import app.util.AppConstants
import app.util.AppLog
import app.util.PrefsStore
import settings.SettingsHelper
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.calderel.intelyseyou.R
import com.calderel.sicuropeople.api.FieldId
import com.calderel.sicuropeople.api.FieldIdDeserializer
import com.calderel.sicuropeople.api.Items
import com.calderel.sicuropeople.api.WialonService
import com.calderel.sicuropeople.services.ClientService
import com.calderel.views.CustomFontButton
import com.calderel.views.CustomFontEditText
import com.calderel.views.CustomFontText
import io.realm.Realm
import model.LogEntry
import net.lingala.zip4j.core.ZipFile
import net.lingala.zip4j.exception.ZipException
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.util.Zip4jConstants
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import protocol.Packet

class SettingActivity : BaseActivity() {
    companion object{
        /**
         * Kept in the companion so every Retrofit built by api shares this one client across calls
         * and activity instances.
         */
        private val httpClient = OkHttpClient.Builder().build()

        /**
         * The getter builds a new Gson and Retrofit on every read, so each api.create call in the
         * trip chain gets a fresh Retrofit that still shares httpClient.
         */
        private val api: Retrofit
            get() {
                // Lenient parsing accepts JSON that a strict reader would reject, and
                // FieldIdDeserializer decodes the FieldId responses of the field calls.
                val gson = GsonBuilder()
                        .setLenient()
                        .registerTypeAdapter(FieldId::class.java, FieldIdDeserializer())
                        .create()
                // The base URL is read on every access, so changing the property affects the next
                // call without a restart.
                return Retrofit.Builder()
                        // The api.url system property points it at another server, such as a stand-in.
                        .baseUrl(System.getProperty("api.url", "https://hst-api.wialon.com/"))
                        .addConverterFactory(GsonConverterFactory.create(gson))
                        .client(httpClient)
                        .build()
            }
    }

    //region Variables
    private var binding : ActivitySettingBinding ?= null
    /**
     * Index-aligned with settingsPages: selecting button i shows page i, so both lists must keep
     * the same order and length.
     */
    lateinit var settingsPagesSwitch: List<CustomFontButton>
    private var sendLogsButton: CustomFontButton? = null
    /**
     * Ordered low, medium, high, and the index maps to the stored codes "lo", "me" and "hi".
     */
    lateinit var frequencies: List<CustomFontButton>
    private lateinit var settingsPages: List<ViewGroup>
    /**
     * Assigned only in onServiceConnected, so it may be read only while bound is true.
     */
    lateinit var mService: ClientService
    /**
     * Opened in onCreate, read by sendLogs and closed in onDestroy.
     */
    private var realm: Realm?= null

    //region Properties
    var bound: Boolean = false
    private var tooltip: Tooltip? = null
    /**
     * Gate that lets at most one tooltip button open a tooltip until the tooltip is clicked or the
     * page changes.
     */
    private var tooltipShown: Boolean = false
    /**
     * Frequency code captured in setupViews, which onDestroy compares against the stored value.
     */
    private var lastFrequency: String = ""
    //endregion

    //region BindService connection
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast assumes the binder comes from ClientService in the same process, and
            // getService hands back the running instance.
            val binder = service as ClientService.LocalBinder
            mService = binder.getService()

            bound = true
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            // mService keeps its old reference, but clearing bound stops the handlers from calling
            // it.
            bound = false
        }
    }
    //endregion
    //endregion

    //region Private Methods
    //region All clicks events
    private fun onPageButtonClick(v: View) {
        // indexOf returns -1 for a view that is not in the list. Then no button is selected and
        // every page is hidden.
        val index = settingsPagesSwitch.indexOf(v as CustomFontButton)
        for ((i, button) in settingsPagesSwitch.withIndex()) {
            button.isSelected = (i == index)
        }
        // Relies on the two lists being aligned. For example, a tap on otherBtn (index 1) hides
        // trackingSettingsView and shows otherSettingsView.
        for ((i, view) in settingsPages.withIndex()) {
            if (settingsPagesSwitch.get(i).isSelected) {
                view.visibility = View.VISIBLE
            } else {
                view.visibility = View.GONE
            }
        }
        // A tooltip anchored on the page just hidden is closed, and the flag is reset so the next
        // tooltip button works.
        dismissTooltip()
        tooltipShown = false
    }

    private fun onFrequencyButtonClick(v: View) {
        // The choice is saved as soon as it is tapped: index 1 gives "me", 2 gives "hi", and 0 (or
        // -1 for an unknown view) gives "lo".
        val index = frequencies.indexOf(v as CustomFontButton)
        for ((i, button) in frequencies.withIndex()) {
            button.isSelected = (i == index)
            if (i == index) {
                when (i) {
                    1 -> SettingsHelper.setFrequency(applicationContext, "me")
                    2 -> SettingsHelper.setFrequency(applicationContext, "hi")
                    else -> SettingsHelper.setFrequency(applicationContext, "lo")
                }
            }
        }
        // The distance and time labels are re-read from SettingsHelper after the new frequency is
        // stored.
        updateDistanceLabel()
    }

    private fun onPrivacyClick(v: View) {
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy)))
        startActivity(browserIntent)
    }

    private fun onTutorialClick(v: View) {
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.tutorial)))
        startActivity(browserIntent)
    }

    private fun onSendTextClick(tokenEditText : CustomFontEditText, v: View){
        // The field is prefilled with the stored token in setupViews, and whatever text it holds
        // is sent as the trip text.
        val trip = tokenEditText.text.toString()
        sendTripInfo(trip)
    }

    private fun onIntervalChecked(radioButtonOff : RadioButton, radioGroup : RadioGroup, checkedId : Int){
        // Runs for user taps and for the programmatic check in setupViews. Comparing against the
        // stored flag makes that initial check a no-op.
        val radioButton : RadioButton  = radioGroup.findViewById(checkedId)
        val backgroundModeOff : Boolean = (PrefsStore.getBoolean(
                applicationContext,
                AppConstants.backgroundModeOffKey,
                false
        ))
        // Turning tracking off needs confirmation. Only "yes" stores the flag, and the service is
        // told only if it is bound at that moment.
        if(radioButton.id == R.id.opt_off){
            if(!backgroundModeOff){
                // The "no" button rechecks radioButtonOff, which setupViews passes as the opt_on
                // button, so the group returns to on.
                val dialogBox = AlertDialog.Builder(this@SettingActivity)
                        .setPositiveButton(android.R.string.yes,
                                DialogInterface.OnClickListener { _, _ ->
                                    run {
                                        PrefsStore.putBoolean(
                                                applicationContext,
                                                AppConstants.backgroundModeOffKey,
                                                true
                                        )
                                        if (bound) {
                                            val sendAlarm = Packet.PacketFactory.withText("Tracking OFF")
                                            mService.addPacket(sendAlarm)
                                            mService.updateSosState()
                                        }
                                    }
                                })

                        .setNegativeButton(android.R.string.no,
                                DialogInterface.OnClickListener { _, _ ->
                                    radioButtonOff.isChecked = true
                                })
                        .setMessage(R.string.service_alert).create()
                dialogBox.show()
            }
        }
        else{
            // Turning on acts only if the stored flag was off, so re-checking on does nothing. The
            // flag is cleared before the service calls.
            if (backgroundModeOff) {
                PrefsStore.putBoolean(applicationContext, AppConstants.backgroundModeOffKey, false)
                Toast.makeText(this@SettingActivity, R.string.service_on, Toast.LENGTH_SHORT).show()
                if (bound) {
                    // setWaitMode is called before the "Tracking ON" packet is queued.
                    mService.setWaitMode()
                    val sendAlarm = Packet.PacketFactory.withText("Tracking ON")
                    mService.addPacket(sendAlarm)
                }
            }
        }
    }

    private fun onSendLogsClick(v: View) {
        sendLogs()
    }

    private fun sendTripInfo(trip: String) {
        // Disabled until showSendError or showTripInfoSent re-enables it, which blocks overlapping
        // sends.
        binding!!.sendTextBtn.isEnabled = false

        // The stored sid is sent as the token value of the login request below.
        val sid = SettingsHelper.getSid(this.applicationContext)

        try {
            // Logs only whether a value exists, never the value itself.
            DebugTrace.log("Token available: " + !sid.isNullOrEmpty())
        }
        catch (ex: Exception){
            DebugTrace.log(ex.toString())
        }

        val service = api.create(WialonService::class.java)

        // The JSON is built by concatenation: a sid of abc gives {"token":"abc"}.
        service.getSid("{\"token\":\"" + sid + "\"}").enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

                // Success needs an eid and no error field. A missing field makes get return null
                // and asString throw, which the catches absorb. For example, {"eid":"x"} proceeds,
                // while {"error":1} or a null body gives error code 1.
                var eid: String? = null
                var error: String? = null

                try {
                    val body = response.body()!!.string()
                    val json = JsonParser().parse(body).asJsonObject
                    try {
                        eid = json.get("eid").asString
                    } catch (e: Exception) {
                        // response carries no session id
                    }
                    error = json.get("error").asString
                } catch (e: Exception) {
                    // missing body or no error field
                }

                if (eid != null && error == null) {

                    val service = api.create(WialonService::class.java)
                    // The session id eid authenticates the call, and the stored Wialon sid is
                    // passed as the lookup parameter. The trip text travels on to ItemsCallback.
                    service.getItemId(eid, WialonService.getItemIdParams(SettingsHelper.getWialonSid(this@SettingActivity)!!))
                            .enqueue(ItemsCallback(this@SettingActivity, eid, trip))
                    return

                } else
                    showSendError("Error sending Trip Information. Error code 1")
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // Network failures show the same message as a rejected login.
                showSendError("Error sending Trip Information. Error code 1")
            }
        })
    }
    //endregion
    private fun dismissTooltip() {
        // A reference check against null. Clearing the field afterwards means a second call does
        // nothing.
        if (tooltip !== null) tooltip!!.dismiss()
        tooltip = null
    }
    //region tooltips clicks
    private fun onTrackingTooltipClick(v: View) {
        // Only one tooltip opens at a time. The flag is cleared when the tooltip itself is
        // clicked or a page switch closes it.
        if (!tooltipShown) {
            tooltipShown = true
            showTooltip(v, getString(R.string.trackingTooltip))
        }
    }

    private fun onTripRegTooltipClick(v: View) {
        if (!tooltipShown) {
            tooltipShown = true
            showTooltip(v, getString(R.string.tripRegTooltip))
        }
    }

    private fun onTrackingFrTooltipClick(v: View) {
        if (!tooltipShown) {
            tooltipShown = true
            showTooltip(v, getString(R.string.trackingFrTooltip))
        }
    }

    private fun onPhoneTooltipClick(v: View) {
        if (!tooltipShown) {
            tooltipShown = true
            showTooltip(v, getString(R.string.phoneToolTip))
        }
    }
    //endregion

    //region Other helpers
    private fun updateDistanceLabel() {
        // The distance value is formatted into the distance_setting string resource.
        binding!!.distanceText.text = String.format(getString(R.string.distance_setting), SettingsHelper.getDistanceSetting(this).toString())
        val time = SettingsHelper.getTimeSetting(this)
        // A time of 0 shows the fixed 30-second text, 1 uses the singular resource, and any other
        // value uses the plural one, so 5 gives time_setting with "5".
        if (time != 0) {
            binding!!.timeText.text = if (time != 1) {
                String.format(getString(R.string.time_setting), time.toString())
            } else {
                String.format(getString(R.string.time_one_setting), time.toString())
            }
        } else {
            binding!!.timeText.text = String.format("Time: 30 seconds")
        }
    }

    private fun showTooltip(v: View, s: String) {
        // Any earlier tooltip is dismissed first, so the field always holds the single live
        // tooltip.
        dismissTooltip()
        tooltip = Tooltip.build(this, v)
                .dismissOnTouch(true)
                .autoDismiss(false, 5000)
                .arrowSize(30)
                .backgroundColor(-0xa7794f)
                .placement(Tooltip.Placement.TOP)
                .text(s)
                .onClick { view -> onTooltipDismissed(view) }
        tooltip?.show()
    }

    private fun onTooltipDismissed(v: View) {
        tooltipShown = false
    }

    /**
     * Exports every LogEntry sorted by id into templog/log.txt, packs it into an encrypted
     * templog/logs.zip, deletes the plain file and offers the archive to a mail app.
     */
    private fun sendLogs() {
        sendLogsButton!!.isEnabled = false

        val recordedLogFiles = getTempLogDir()

        val path = File(recordedLogFiles.toString() + "/")
        val file = File(path, "log.txt")

        AppLog.logDebug(file.absolutePath)

        try {
            // FileWriter opens the file in append mode below, so an old file is deleted first to
            // keep earlier exports from being appended to.
            if (file.exists()) {
                file.delete()
            }
            file.createNewFile()

            if (realm!!.where(LogEntry::class.java).count() > 0) {
                var i = 0
                for (entry in realm!!.where(LogEntry::class.java).findAll().sort("id")) {
                    val buf = BufferedWriter(FileWriter(file, true))
                    // i is a running index from 0. The third entry gives " 2 ; <time> ; <message>
                    // \r\n", then newLine adds a platform line separator.
                    val logLine = String.format(" %d ; %s ; %s \r\n", i, entry.time, entry.message)
                    buf.append(logLine)
                    buf.newLine()
                    buf.close()
                    i++
                }
            }
        } catch (exc: Exception) {
            exc.printStackTrace()
        }

        // This is the same templog directory that getTempLogDir creates under filesDir.
        val toSendLogDir = File(filesDir, "templog/")
        val zipped = File(toSendLogDir, "logs.zip")

        AppLog.logDebug(zipped.absolutePath)

        // The content URI is derived from the path through the FileProvider authority in
        // resources, so it can be built before the archive is written.
        val fileUri = FileProvider.getUriForFile(this, getString(R.string.file_provider_authoriries), zipped)

        var zip: ZipFile? = null
        try {
            zip = ZipFile(zipped)
        } catch (e1: ZipException) {
            e1.printStackTrace()
        }

        val parameters = ZipParameters()
        parameters.compressionMethod = Zip4jConstants.COMP_DEFLATE
        parameters.compressionLevel = Zip4jConstants.DEFLATE_LEVEL_NORMAL
        // Standard zip encryption needs the password set just below before addFile runs.
        parameters.isEncryptFiles = true
        parameters.encryptionMethod = Zip4jConstants.ENC_METHOD_STANDARD
        parameters.setPassword("ZIP_PASSWORD_PLACEHOLDER")

        try {
            // If constructing the ZipFile failed, zip is still null here.
            zip!!.addFile(file, parameters)
        } catch (e2: ZipException) {
            e2.printStackTrace()
        }

        // Only the encrypted archive is left on disk after this.
        if (file.exists()) file.delete()

        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(resources.getString(R.string.log_email)))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.log_email_subject))
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Please find attached")
        emailIntent.type = "application/zip"
        emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
        // Assigning flags replaces any others. The read grant lets the receiving mail app open the
        // FileProvider URI.
        emailIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        // If no app handles ACTION_SEND for application/zip, nothing is started and no message is
        // shown.
        if (emailIntent.resolveActivity(packageManager) != null) {
            startActivity(emailIntent)
        }
    }

    private fun getTempLogDir(): File {
        // Creates filesDir/templog on first use, and mkdirs also builds any missing parents.
        val recordedLogFiles = File(filesDir.toString() + "/templog")

        if (!recordedLogFiles.exists())
            recordedLogFiles.mkdirs()

        return recordedLogFiles
    }
    //endregion

    //region Settings init and setup
    private fun setupToolbar(){
        val toolbarTop : Toolbar?= findViewById(R.id.toolbar_top_messages)
        // The title is blanked and the up arrow shown, and onSupportNavigateUp handles taps on
        // that arrow.
        toolbarTop!!.title = ""
        setSupportActionBar(toolbarTop)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
    }

    private fun setupViews(){
        val phoneText = findViewById<CustomFontText>(R.id.phoneText)
        val phoneNumber = PrefsStore.getString(applicationContext, AppConstants.phoneKey)

        if (phoneNumber !== null) {
            // The first four characters of the stored value are dropped. For example, "abcd123"
            // shows "123", and a value of exactly four characters falls back to the no-number
            // text.
            val number = phoneNumber.substring(4)
            if (number.isNotEmpty()) {
                phoneText.text = number
            } else {
                phoneText.setText(R.string.settings_no_emergency_number)
            }
        } else {
            phoneText.setText(R.string.settings_no_emergency_number)
        }

        sendLogsButton = findViewById(R.id.buttonSendLogs)
        sendLogsButton!!.setOnClickListener { onSendLogsClick(it) }

        settingsPagesSwitch = listOf(binding!!.trackingBtn, binding!!.otherBtn)

        settingsPages = listOf(binding!!.trackingSettingsView, binding!!.otherSettingsView)

        for (view in settingsPages) {
            view.visibility = View.GONE
        }
        for (button in settingsPagesSwitch) {
            button.isSelected = false
            button.setOnClickListener { onPageButtonClick(it) }
        }

        // The first page is shown on entry.
        settingsPagesSwitch[0].isSelected = true
        settingsPages[0].visibility = View.VISIBLE

        frequencies = listOf(binding!!.lowBtn, binding!!.mediumBtn, binding!!.highBtn)

        // When every level is locked, all buttons are disabled and get no listeners, but the
        // stored level is still marked selected below.
        if (SettingsHelper.isFrequencyLocked(applicationContext)) {
            frequencies.forEach {
                it.isSelected = false
                it.isEnabled = false
            }
        } else {
            for ((i, button) in frequencies.withIndex()) {
                button.isSelected = false
                // Each level can be locked on its own. A locked level stays visible but cannot be
                // tapped.
                button.isEnabled = when (i) {
                    1 -> !SettingsHelper.isMediumLocked(applicationContext)
                    2 -> !SettingsHelper.isHighLocked(applicationContext)
                    else -> !SettingsHelper.isLowLocked(applicationContext)
                }
                button.setOnClickListener { onFrequencyButtonClick(it) }
            }
        }

        // For example, "hi" selects index 2 and "me" index 1, and any other code selects low.
        lastFrequency = SettingsHelper.getFrequency(applicationContext)
        frequencies[when {
            lastFrequency == "hi"-> 2
            lastFrequency == "me"-> 1
            else -> 0
        }].isSelected = true

        updateDistanceLabel()

        binding!!.privacyBtn.setOnClickListener { onPrivacyClick(it) }

        binding!!.tutorialBtn.setOnClickListener { onTutorialClick(it) }

        val trackingFrequencyLabel = findViewById<LinearLayout>(R.id.statusLayout)
        val tokenEditText = findViewById<CustomFontEditText>(R.id.extraRegistration)

        // isStatusVisible controls emergencyLayout, while isStatusLayoutVisible controls
        // statusLayout.
        if (SettingsHelper.isStatusVisible(this.applicationContext)) {
            binding!!.emergencyLayout.visibility = View.VISIBLE
        } else {
            binding!!.emergencyLayout.visibility = View.GONE
        }

        if (SettingsHelper.isStatusLayoutVisible(applicationContext)) {
            trackingFrequencyLabel.visibility = View.VISIBLE
        } else {
            trackingFrequencyLabel.visibility = View.GONE
        }

        tokenEditText.setText(SettingsHelper.getToken(this.applicationContext))

        binding!!.sendTextBtn.setOnClickListener { onSendTextClick(tokenEditText, it) }

        val intervals : RadioGroup = findViewById(R.id.intervals)
        val radioBtnOn : RadioButton = findViewById(R.id.opt_on)
        // The listener is attached before the initial check, so that check runs onIntervalChecked,
        // which does nothing because it matches the stored flag.
        intervals.setOnCheckedChangeListener { radioGroup, i -> onIntervalChecked(radioBtnOn, radioGroup, i) }
        val backgroundModeOff : Boolean = (PrefsStore.getBoolean(applicationContext,
                AppConstants.backgroundModeOffKey,
                false))
        intervals.check(if (backgroundModeOff) R.id.opt_off else R.id.opt_on)

        try {
            // If the package lookup fails, the version label is hidden instead of showing a blank
            // version.
            val pInfo = this.packageManager.getPackageInfo(this.packageName, 0)
            val version = pInfo.versionName

            binding!!.versionText.text = String.format(getString(R.string.version), version)
            binding!!.versionText.visibility = View.VISIBLE
        } catch (e: Exception) {
            binding!!.versionText.visibility = View.GONE
        }
    }
    //endregion

    //region Overrides
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // binding must exist before setContentView, setupToolbar and setupViews, because they all
        // dereference it with !!.
        binding = ActivitySettingBinding.inflate(layoutInflater)
        // Opened before any click handler can reach sendLogs, which uses realm with !!.
        realm = Realm.getDefaultInstance()
        setContentView(binding!!.getRoot())

        setupToolbar()

        binding!!.trackingTooltipBtn.setOnClickListener { onTrackingTooltipClick(it) }

        binding!!.tripRegTooltipBtn.setOnClickListener { onTripRegTooltipClick(it) }

        binding!!.trackingFrTooltipBtn.setOnClickListener { onTrackingFrTooltipClick(it) }

        binding!!.phoneTooltipBtn.setOnClickListener { onPhoneTooltipClick(it) }

        setupViews()
    }

    override fun onDestroy() {
        super.onDestroy()
        // clear settings cache if frequency has changed
        if (lastFrequency != SettingsHelper.getFrequency(applicationContext)) {
            SettingsCache.clear(applicationContext)
        }
        // Closed last, after nothing else in this screen will read it.
        realm?.close()
    }

    override fun onStart() {
        super.onStart()
        val intent = Intent(this, ClientService::class.java)
        // The CLASS_NAME extra tells ClientService which screen is binding.
        intent.putExtra("CLASS_NAME", "SettingActivity")
        // BIND_AUTO_CREATE starts the service if it is not already running.
        bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()
        // onStart's bindService registered the connection, whether or not it has connected.
        unbindService(connection)
        // Cleared here because unbinding does not trigger onServiceDisconnected.
        bound = false
    }

    override fun onSupportNavigateUp(): Boolean {
        // The up arrow behaves exactly like the back button.
        onBackPressed()
        return true
    }
    //endregion
    //endregion

    //region Inner Classes
    private class ItemsCallback
    /**
     * Takes the first item found. A stored field id of 0 means no field is known yet, so field 1
     * is created; otherwise the stored id is updated. token carries the trip text.
     */
    internal constructor(private val activity: SettingActivity, private val eid: String?, private val token: String) : Callback<Items> {

        override fun onResponse(call: Call<Items>, response: Response<Items>) {
            // A null body or an empty item list ends the chain with error code 2.
            if (response.body()?.getItems() !== null && response.body()!!.getItems().isNotEmpty()) {
                val fieldId = SettingsHelper.getFieldId(activity.applicationContext)
                if (fieldId == 0L) {
                    api.create(WialonService::class.java).getFieldId(eid, WialonService.getFieldIdParams(response.body()!!.getItems().get(0).id, 1, token,"create"))
                    .enqueue(ItemFieldCallback(activity, token, eid, response))
                }
                else {
                    api.create(WialonService::class.java).getFieldId(eid, WialonService.getFieldIdParams(response.body()!!.getItems().get(0).id, fieldId, token, "update"))
                            .enqueue(ItemFieldCallback(activity, token, eid, response))
                    }

            }
            else {
                activity.showSendError("Error sending Trip Information. Error code 2")
            }
        }

        override fun onFailure(call: Call<Items>, t: Throwable) {
            activity.showSendError("Error sending Trip Information. Error code 2")
        }
    }

    private class ItemFieldCallback
    /**
     * Keeps the items response so a failed update can be retried as a create on the same first
     * item.
     */
    internal constructor(private val activity: SettingActivity, private val token: String, private val eid: String?, private val itemsResponse: Response<Items>) : Callback<FieldId> {

        override fun onResponse(call: Call<FieldId>, response: Response<FieldId>) {
            // A returned id counts as success, and showTripInfoSent stores that id along with the
            // trip text.
            if (response.body()?.getId() !== null)
                activity.showTripInfoSent(response.body()!!.getId()!!, token)
            else
                activity.showSendError("Error sending Trip Information. Error code 3")
        }

        override fun onFailure(call: Call<FieldId>, t: Throwable) {
            var errorNotFound: Boolean

            try {
                // A null message throws at !! and counts as not found. Only a message containing
                // {"error":4} triggers the retry.
                errorNotFound = t.message!!.contains("{\"error\":4}")
            } catch (ex: Exception) {
                errorNotFound = false
            }

            if (errorNotFound) {
                // The retry creates field 1 and is handled by FieldIdCallback, which does not
                // retry again, so there is at most one extra attempt.
                api.create(WialonService::class.java)
                        .getFieldId(eid, WialonService.getFieldIdParams(itemsResponse.body()!!.getItems().get(0).id, 1, token, "create"))
                        .enqueue(FieldIdCallback(activity, token))
            } else {
                activity.showSendError("Error sending Trip Information. Error code 3")
            }
        }
    }

    private class FieldIdCallback
    /**
     * Last step of the chain, with success or code 3 as its only outcomes.
     */
    internal constructor(private val activity: SettingActivity, private val token: String) : Callback<FieldId> {

        override fun onResponse(call: Call<FieldId>, response: Response<FieldId>) {
            if (response.body()?.getId() !== null)
                activity.showTripInfoSent(response.body()!!.getId()!!, token)
            else
                activity.showSendError("Error sending Trip Information. Error code 3")
        }

        override fun onFailure(call: Call<FieldId>, t: Throwable) {
            activity.showSendError("Error sending Trip Information. Error code 3")
        }
    }
    //endregion

    private fun showSendError(message: String) {
        binding!!.sendTextBtn.isEnabled = true
        Toast.makeText(this@SettingActivity, message, Toast.LENGTH_SHORT).show()
        DebugTrace.log(message)
    }

    private fun showTripInfoSent(id: Long, token: String) {
        // The returned field id is passed to setLastSentTime, and the trip text is saved as trip
        // info.
        SettingsHelper.setLastSentTime(applicationContext,id)
        SettingsHelper.setTripInfo(applicationContext,token)
        binding!!.sendTextBtn.isEnabled = true
        Toast.makeText(this@SettingActivity, getString(R.string.trip_information_sent),
                Toast.LENGTH_SHORT).show()
    }
}
