/*
 * Creates public DCIM album folders and the Downloads folder when missing, reporting whether or
 * where they exist.
 */
package app.util

import android.os.Environment
import java.io.File

object StorageHelper {
    fun ensureAlbumDir(albumName: String): Boolean {
        // An empty name would resolve to DCIM itself.
        if (albumName.isEmpty()) return false

        val externalDCIM = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
        val album = File(externalDCIM, albumName)

        if (!album.exists()) album.mkdirs()

        // False when the folder could not be created.
        return album.isDirectory
    }

    /**
     * Returns the path even when mkdirs fails.
     */
    fun getDownloadsPath(): String =
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply {
            if (!exists()) {
                mkdirs()
            }
        }.absolutePath
}
