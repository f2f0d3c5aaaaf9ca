/*
 * Sends error messages to the Android error log, tagged with the calling class, method and line
 * found by walking the current thread's stack. Debug messages produce no output.
 */
package app.util

import android.text.TextUtils
import android.util.Log

object AppLog {

    fun logError(text: String) {
        Log.e(callerTag(), text)
    }

    fun logDebug(text: String) {
        // отладочный вывод отключён
    }

    private fun callerTag(): String {
        val className = AppLog::class.java.name
        var foundInternalClass = false
        // The stack starts with the frames that gather the trace, so the tag comes from the first
        // frame after AppLog's own frames that is outside AppLog. If none is found, the tag is
        // "[]: ".
        for (el in Thread.currentThread().stackTrace) {
            try {
                if (foundInternalClass) {
                    if (!el.className.contains(className)) {
                        val callerClass: Class<*> = Class.forName(el.className)
                        return "[" + getClassSimpleName(callerClass) + ":" + el.methodName + ":" + el.lineNumber + "]: "
                    }
                } else if (el.className.contains(className)) foundInternalClass = true
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            }
        }
        return "[]: "
    }

    /**
     * Anonymous classes have an empty simple name, so the name of the nearest enclosing class is
     * used instead. A null class gives "".
     */
    private fun getClassSimpleName(clazz: Class<*>?): String {
        return if (clazz != null) {
            if (!TextUtils.isEmpty(clazz.simpleName)) clazz.simpleName else getClassSimpleName(
                clazz.enclosingClass
            )
        } else ""
    }
}
