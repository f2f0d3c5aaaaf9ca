/*
 * Every trace line goes to logcat first and is then stored as a LogEntry in the default Realm,
 * numbered from the current entry count. Any failure to store it is logged and swallowed, so
 * callers never see an exception.
 */
package debug

import android.util.Log
import app.util.AppConstants
import io.realm.Realm
import model.LogEntry
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's debug trace: each line is stored as a LogEntry in Realm, which "send logs" in the
 * settings mails. Kotlin callers use DebugTrace.log(msg), Java ones DebugTrace.instance.log(msg).
 */
class DebugTrace private constructor() {

    fun log(message: String) {
        // Logcat comes first, so the line is still visible when the Realm write below fails.
        Log.i("DebugTrace", message)
        try {
            val realm = Realm.getDefaultInstance()
            try {
                // executeTransaction runs the block synchronously and commits it before the close
                // in the finally.
                realm.executeTransaction { r: Realm ->
                    // Entries are never deleted, so the count gives the next id in write order.
                    val entry = r.createObject(LogEntry::class.java, r.where(LogEntry::class.java).count() + 1)
                    entry.time = SimpleDateFormat(AppConstants.standardDateFormat, Locale.US).format(Date())
                    entry.message = message
                }
            } finally {
                realm.close()
            }
        } catch (e: Exception) {
            Log.e("DebugTrace", "Could not store the trace line", e)
        }
    }

    companion object {
        @JvmField
        val instance = DebugTrace()

        fun log(message: String) = instance.log(message)
    }
}
