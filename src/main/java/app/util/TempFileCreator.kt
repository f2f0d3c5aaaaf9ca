/*
 * Creates an empty file in a temp folder under the app's external files directory, or under the
 * internal files directory when external storage isn't mounted.
 */
package app.util

import android.content.Context
import android.os.Environment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

object TempFileCreator {
    private fun getRootDirectory(context: Context): File? {
        return if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            context.getExternalFilesDir(null)
        } else {
            // Load another directory, probably local memory
            context.filesDir
        }
    }

    fun createFile(extension: String, context: Context): File {
        // The name is a yyyyMMdd_HHmmss timestamp followed by the extension as given, so the
        // caller must include any dot.
        val ts = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imgName = ts + extension

        val rootFile = getRootDirectory(context)

        val filesDirectory = "$rootFile/${AppConstants.tempDir}/"
        val directory = File(filesDirectory)

        // создание папки для временных файлов если ее нет
        directory.mkdirs()

        // Создание файла
        val file = File(directory, imgName)
        try {
            // Two calls in the same second with the same extension share one name, and the
            // existing file is kept. Creation errors are swallowed, so the returned file may not
            // exist.
            if (!file.exists()) file.createNewFile()
        } catch (e: Exception) {
            // ошибка создания файла игнорируется
        }
        return file
    }
}
