package cache

import android.content.Context
import settings.SettingsHelper

/**
 * Drops what SettingsHelper caches from the frequency, so the service's next reads take the new one.
 */
object SettingsCache {
    fun clear(context: Context) {
        SettingsHelper.clearCache()
    }
}
