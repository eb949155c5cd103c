/*
 * Streams an HTTP GET into a file on the IO dispatcher, 64 KB per read, and checks a volatile flag
 * before every read. cancel may be called from any thread: it sets the flag and deletes the file,
 * so run stops at its next loop check, deletes the file again and returns false. A response other
 * than 200 throws an IOException instead of returning.
 */
package com.priveren.app.util

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One file download that can be cancelled: [url] into [file], whose partial copy a cancel removes. */
class DownloadTask(private val url: String, val file: File) {
    /**
     * Volatile so a cancel from another thread is seen by the download loop.
     */
    @Volatile
    private var cancelled = false

    /**
     * Downloads the file, giving [onProgress] the fraction done and its text ("42%") on the main thread at each whole
     * percent, or each MB ("3 MB", fraction 0) when the size is not known; the download waits for it. False when
     * cancelled.
     */
    suspend fun run(onProgress: (Float, String) -> Unit): Boolean = withContext(Dispatchers.IO) {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode}")
            // contentLengthLong is -1 when the server sends no length, which switches progress to
            // counting MB.
            val total = conn.contentLengthLong
            file.parentFile?.mkdirs()
            conn.inputStream.use { input ->
                file.outputStream().use { out ->
                    val buf = ByteArray(65536)
                    var done = 0L
                    // Starts at -1 so the first chunk always reports.
                    var shown = -1L
                    while (!cancelled) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // With a known total of 2,000,000 bytes and 65,536 done, step is 3 and
                        // "3%" is shown; with no total, 3,200,000 bytes shr 20 gives "3 MB".
                        val step = if (total > 0) done * 100 / total else done shr 20
                        if (step != shown) {
                            shown = step
                            // withContext suspends the read loop until the callback returns on the
                            // main thread.
                            withContext(Dispatchers.Main) { if (total > 0) onProgress(step / 100f, "$step%") else onProgress(0f, "$step MB") }
                        }
                    }
                }
            }
        } finally {
            // Runs on success, on exception and on cancel alike.
            conn.disconnect()
        }
        // If cancel ran before the output stream was opened, opening it created the file again;
        // this delete removes it after the streams are closed.
        if (cancelled) file.delete()
        !cancelled
    }

    fun cancel() {
        cancelled = true
        file.delete()
    }
}
