/*
 * Receives per-item callbacks from 7-Zip-JBinding during an extract call and writes each entry
 * under destPath. For each item, getStream resolves the entry's path, refuses anything that
 * escapes the destination, creates the directories it needs, and opens a RarPlugin.FileOutStream
 * that it keeps in stream. setOperationResult then closes that stream, so the two calls pair up
 * per item.
 */
package app.rar

import android.util.Log
import java.io.File
import net.sf.sevenzipjbinding.ExtractAskMode
import net.sf.sevenzipjbinding.ExtractOperationResult
import net.sf.sevenzipjbinding.IArchiveExtractCallback
import net.sf.sevenzipjbinding.IInArchive
import net.sf.sevenzipjbinding.ISequentialOutStream
import net.sf.sevenzipjbinding.PropID

/**
 * Callback for extracting archives
 */
class ExtractCallback(
    private val archive: IInArchive,
    private val destPath: String,
    private val plugin: RarPlugin
) : IArchiveExtractCallback {
    /** The stream of the item being extracted, closed when 7-Zip reports that item's result. */
    private var stream: RarPlugin.FileOutStream? = null
    
    override fun getStream(index: Int, extractAskMode: ExtractAskMode): ISequentialOutStream? {
        // Test and skip modes get no stream, so nothing is written for them.
        if (extractAskMode != ExtractAskMode.EXTRACT) {
            return null
        }
        
        try {
            val filePath = archive.getStringProperty(index, PropID.PATH)
            // A missing or non-Boolean folder flag counts as a file.
            val isFolder = archive.getProperty(index, PropID.IS_FOLDER) as? Boolean ?: false
            
            val outputFile = File(destPath, filePath)

            // Entries resolving outside the destination directory are skipped
            val destDir = File(destPath).canonicalPath
            val outputPath = outputFile.canonicalPath
            // Canonical paths resolve ".." and links. With destPath /data/out, an entry ../x
            // becomes /data/x and is skipped. The added separator stops /data/outside from passing
            // the prefix test.
            if (outputPath != destDir && !outputPath.startsWith(destDir + File.separator)) {
                Log.e(plugin.TAG, "Skipping entry outside destination for index $index")
                return null
            }
            
            if (isFolder) {
                plugin.ensureDirectory(outputFile)
                return null
            } else {
                plugin.ensureDirectory(outputFile.parentFile)
                return RarPlugin.FileOutStream(outputFile).also { stream = it }
            }
        } catch (e: Exception) {
            // Failures are logged and the item gets a null stream instead of an exception.
            Log.e(plugin.TAG, "Error getting stream for index $index", e)
        }
        return null
    }

    override fun prepareOperation(extractAskMode: ExtractAskMode?) {}
    override fun setOperationResult(extractOperationResult: ExtractOperationResult?) {
        stream?.close()
        stream = null
    }
    override fun setCompleted(complete: Long) {}
    override fun setTotal(total: Long) {}
}
