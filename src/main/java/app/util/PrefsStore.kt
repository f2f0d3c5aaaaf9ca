/*
 * Reads and writes settings in the private shared preferences file named by settingsFileName.
 * Booleans are stored as the strings "true" and "false", so every entry is a string. All keys and
 * values pass through encode and decode, which return the text unchanged, and every public method
 * is synchronized on this object.
 */
package app.util

import android.content.Context

object PrefsStore {
    private val codeKey = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)

    // Прочитанные значения возвращаются без преобразования
    @Synchronized
    private fun decode(str: String?, isKey: Boolean): String? {
        return str
    }

    // Ключи и значения записываются без преобразования
    @Synchronized
    private fun encode(str: String, isKey: Boolean): String {
        return str
    }

    @Synchronized
    fun getBoolean(context: Context, key: String, def: Boolean): Boolean {
        val ret = decode(context.getSharedPreferences(AppConstants.settingsFileName,
            Context.MODE_PRIVATE).getString(encode(key, true), def.toString()), false)
        // A missing key gives def. Any stored string that starts with "true" counts as true.
        return ret!!.startsWith("true")
    }

    @Synchronized
    fun getString(context: Context, key: String): String? {
        AppLog.logDebug("getStringValue" + key)

        // Returns null when the key has never been written.
        return decode(context.getSharedPreferences(AppConstants.settingsFileName,
            Context.MODE_PRIVATE).getString(encode(key, true), null), false)
    }

    @Synchronized
    fun putBoolean(context: Context, key: String, value: Boolean) {
        val edit = context.getSharedPreferences(AppConstants.settingsFileName,
            Context.MODE_PRIVATE).edit()
        edit.putString(encode(key, true), encode(value.toString(), false))
        // commit writes the change to storage before returning, so the value is saved by the time
        // the call ends.
        edit.commit()
    }

    @Synchronized
    fun putString(context: Context, key: String, value: String) {
        val edit = context.getSharedPreferences(AppConstants.settingsFileName,
            Context.MODE_PRIVATE).edit()
        edit.putString(encode(key, true), encode(value, false))
        edit.commit()
    }
}
