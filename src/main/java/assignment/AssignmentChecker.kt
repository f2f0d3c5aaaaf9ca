package assignment

import android.content.Context
import app.util.AppConstants
import app.util.PrefsStore

/**
 * A device belongs to the user who signed in on it first: it is assigned to another user when a
 * different login is already stored.
 */
object AssignmentChecker {
    fun checkAssignment(context: Context, login: String, onResult: (Boolean) -> Unit) {
        val stored = PrefsStore.getString(context.applicationContext, AppConstants.logInKey)
        onResult(!stored.isNullOrEmpty() && stored != login)
    }
}
