/*
 * Formats a date with the full month name, day, year and time for the default locale, using a
 * 24-hour or 12-hour clock to match the device setting.
 */
package app.util

import android.content.Context
import android.text.format.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateFormatter {

    fun formatDateTime(context: Context, time: Date): CharSequence {
        val template = if (DateFormat.is24HourFormat(context)) "MMMMdyyyy Hms" else "MMMMdyyyy hms"
        val format = DateFormat.getBestDateTimePattern(Locale.getDefault(), template)
        return SimpleDateFormat(format, Locale.getDefault()).format(time)
    }
}
