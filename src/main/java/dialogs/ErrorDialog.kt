/*
 * The whole dialog is set up in its constructor, so a caller only creates it and calls show(). The
 * positive button's handler does nothing but dismiss it.
 */
package dialogs

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import com.calderel.intelyseyou.R

/**
 * An error message under the app's name, closed with OK.
 */
class ErrorDialog(context: Context, message: String) : AlertDialog(context) {
    init {
        setTitle(R.string.app_name)
        setMessage(message)
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.dialog_ok)) { _, _ -> dismiss() }
    }
}
