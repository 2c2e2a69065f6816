package app.rar

import example.Engine
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RarPluginTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val engine = Engine()
    private val plugin = RarPlugin().also { it.onAttachedToEngine(engine.binding) }
    /**
     * "0123456789" repeated 2000 times is 20 000 bytes, which the listing test expects as the
     * entry's size 20000L.
     */
    private val big = "0123456789".repeat(2000)

    /** A zip with a folder entry, a file in a sub-folder, a file at the top and [extra] entries. */
    private fun archive(vararg extra: String): String {
        // newFile throws if test.zip already exists, so archive can be called only once per test.
        val file = tmp.newFile("test.zip")
        // use closes the stream, and closing finishes the zip so it can be read back.
        ZipOutputStream(file.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("docs/"))
            for ((name, text) in listOf("docs/sub/a.txt" to big, "b.txt" to "bee") + extra.map { it to "x" }) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
            }
        }
        return file.path
    }

    @Test
    fun listsEveryEntry() {
        val reply = engine.send("listRar", mapOf("rarPath" to archive()))
        assertEquals("success", reply.code)
        assertTrue(reply.onMainLooper)
        // Entries are keyed by path. The folder entry "docs/" is expected as "docs", without the
        // trailing slash.
        val entries = (reply.value as List<*>).associateBy { (it as Map<*, *>)["path"] }
        assertEquals(
            mapOf("path" to "docs", "isDirectory" to true, "size" to 0L, "isEncrypted" to false),
            entries["docs"],
        )
        assertEquals(
            mapOf("path" to "docs/sub/a.txt", "isDirectory" to false, "size" to 20000L, "isEncrypted" to false),
            entries["docs/sub/a.txt"],
        )
        // Three entries: docs, docs/sub/a.txt and b.txt. docs/sub has no entry of its own, so it
        // is not listed.
        assertEquals(3, entries.size)
    }

    @Test
    fun extractsEveryEntryInsideTheDestination() {
        val dest = tmp.newFolder("out")
        // The extra "../escaped.txt" entry names a path one level above out, which would be
        // tmp.root. The last assertion checks that nothing was written there.
        val reply = engine.send("extractRar", mapOf("rarPath" to archive("../escaped.txt"), "destPath" to dest.path))
        assertEquals("success: true", reply.toString())
        assertTrue(File(dest, "docs").isDirectory)
        assertEquals(big, File(dest, "docs/sub/a.txt").readText())
        assertEquals("bee", File(dest, "b.txt").readText())
        assertFalse(File(tmp.root, "escaped.txt").exists())
    }

    @Test
    fun otherMethodsAreNotImplementedAndDetachRemovesTheHandler() {
        assertEquals("notImplemented", engine.send("unpack", mapOf()).code)
        // After detach the messenger has no handler for the channel, so it answers notImplemented
        // by itself.
        plugin.onDetachedFromEngine(engine.binding)
        assertEquals("notImplemented", engine.send("listRar", mapOf("rarPath" to archive())).code)
    }

    @Test
    fun badArgumentsAndUnreadableFilesAreErrors() {
        val notAnArchive = tmp.newFile("plain.txt").apply { writeText("plain text") }.path
        assertEquals("INVALID_ARGS", engine.send("listRar", mapOf()).code)
        // The file is not an archive, yet the code expected is INVALID_ARGS rather than
        // EXTRACT_FAILED. A missing destPath must therefore be rejected before the file is read.
        assertEquals("INVALID_ARGS", engine.send("extractRar", mapOf("rarPath" to notAnArchive)).code)
        assertEquals("LIST_FAILED", engine.send("listRar", mapOf("rarPath" to notAnArchive)).code)
        val extract = engine.send("extractRar", mapOf("rarPath" to notAnArchive, "destPath" to tmp.root.path))
        assertEquals("EXTRACT_FAILED", extract.code)
    }
}
