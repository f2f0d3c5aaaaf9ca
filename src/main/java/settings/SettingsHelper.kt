/*
 * Keeps the tracking settings as PrefsStore entries under fixed keys. It maps the chosen frequency
 * to a distance and an interval by its position in three parallel arrays. getDistanceSetting and
 * getTimeSetting read the stored frequency on every call. getDistanceThreshold and
 * getIntervalMinutes go through cachedFrequency, which is filled on first use and emptied by
 * clearCache. The boolean getters fall back to the same values init stores: true for the
 * visibility, tracking and SMS flags, and false for the locks.
 */
package settings

import android.content.Context
import app.util.AppConstants
import app.util.PrefsStore

/**
 * The tracking settings, kept in PrefsStore. The frequency ("lo", "me", "hi") gives the distance
 * and the time between positions. The service reads them through a cache that SettingsCache.clear
 * drops; the settings screen reads the stored frequency directly.
 */
object SettingsHelper {
    /**
     * frequencies, distances and minutes must keep the same length and order, since one index
     * reads all three.
     */
    private val frequencies = arrayOf("lo", "me", "hi")
    // Metres and minutes per frequency, in the order above; 0 minutes means 30 seconds.
    private val distances = intArrayOf(500, 200, 50)
    private val minutes = intArrayOf(5, 1, 0)

    private const val frequencyKey = "frequency"
    private const val frequencyLockedKey = "frequency_locked"
    private const val lowLockedKey = "low_locked"
    private const val mediumLockedKey = "medium_locked"
    private const val highLockedKey = "high_locked"
    private const val statusVisibleKey = "status_visible"
    private const val statusLayoutVisibleKey = "status_layout_visible"
    private const val trackingEnabledKey = "tracking_enabled"
    private const val smsMessagingKey = "sms_messaging"
    private const val tripInfoKey = "trip_info"
    private const val fieldIdKey = "trip_field_id"

    /**
     * Shared by every caller in the process. setFrequency does not touch it, so clearCache must
     * run after a change before the service sees the new value.
     */
    private var cachedFrequency: String? = null

    /** Stores the defaults not yet stored; defaultFrequency indexes lo, me, hi. */
    fun init(context: Context, defaultFrequency: Int) {
        if (PrefsStore.getString(context, frequencyKey) == null) {
            // This is only evaluated when no frequency is stored yet; a defaultFrequency outside 0
            // to 2 then throws.
            PrefsStore.putString(context, frequencyKey, frequencies[defaultFrequency])
        }
        for (key in arrayOf(statusVisibleKey, statusLayoutVisibleKey, trackingEnabledKey, smsMessagingKey)) {
            // Only keys not yet stored get true, so values already stored survive a later init.
            if (PrefsStore.getString(context, key) == null) {
                PrefsStore.putBoolean(context, key, true)
            }
        }
    }

    /**
     * With nothing stored, the frequency is "lo".
     */
    fun getFrequency(context: Context): String = PrefsStore.getString(context, frequencyKey) ?: frequencies[0]

    fun setFrequency(context: Context, frequency: String) = PrefsStore.putString(context, frequencyKey, frequency)

    /** The frequency the service works with, until SettingsCache.clear. */
    fun getCurrentMode(context: Context): String {
        // The first call stores the frequency here; later calls return it even if the stored value
        // has changed since.
        return cachedFrequency ?: getFrequency(context).also { cachedFrequency = it }
    }

    fun clearCache() {
        cachedFrequency = null
    }

    /**
     * An unknown frequency gives -1 from indexOf, which is raised to 0, so it reads as "lo": 500 m
     * and 5 minutes. "me" gives 200 m and 1 minute.
     */
    private fun index(frequency: String) = frequencies.indexOf(frequency).coerceAtLeast(0)

    fun getDistanceSetting(context: Context): Int = distances[index(getFrequency(context))]

    fun getTimeSetting(context: Context): Int = minutes[index(getFrequency(context))]

    fun getDistanceThreshold(context: Context): Int = distances[index(getCurrentMode(context))]

    fun getIntervalMinutes(context: Context): Int = minutes[index(getCurrentMode(context))]

    fun isFrequencyLocked(context: Context) = PrefsStore.getBoolean(context, frequencyLockedKey, false)

    fun isLowLocked(context: Context) = PrefsStore.getBoolean(context, lowLockedKey, false)

    fun isMediumLocked(context: Context) = PrefsStore.getBoolean(context, mediumLockedKey, false)

    fun isHighLocked(context: Context) = PrefsStore.getBoolean(context, highLockedKey, false)

    fun isStatusVisible(context: Context) = PrefsStore.getBoolean(context, statusVisibleKey, true)

    fun isStatusLayoutVisible(context: Context) = PrefsStore.getBoolean(context, statusLayoutVisibleKey, true)

    fun isTrackingEnabled(context: Context) = PrefsStore.getBoolean(context, trackingEnabledKey, true)

    fun isSmsMessagingEnabled(context: Context) = PrefsStore.getBoolean(context, smsMessagingKey, true)

    /** The trip information last sent. */
    fun getToken(context: Context): String? = PrefsStore.getString(context, tripInfoKey)

    fun setTripInfo(context: Context, tripInfo: String) = PrefsStore.putString(context, tripInfoKey, tripInfo)

    /** The id of the unit's custom field that holds the trip information; 0 when none yet. */
    fun getFieldId(context: Context): Long = PrefsStore.getString(context, fieldIdKey)?.toLongOrNull() ?: 0L

    /**
     * The value is stored as a string under fieldIdKey, which getFieldId parses back.
     */
    fun setLastSentTime(context: Context, fieldId: Long) = PrefsStore.putString(context, fieldIdKey, fieldId.toString())

    /** The stored password, which the HTTP API takes as the login token. */
    fun getSid(context: Context): String? = PrefsStore.getString(context, AppConstants.passwordKey)

    /** The stored login, which names the user's unit. */
    fun getWialonSid(context: Context): String? = PrefsStore.getString(context, AppConstants.logInKey)
}
