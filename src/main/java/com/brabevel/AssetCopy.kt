/*
 * Copies a named file into the app's private files directory, either from the APK assets or from a
 * stream the caller has already opened, moving it through a 1 KB buffer. Both overloads close
 * their streams through use, and they log any IOException instead of rethrowing it, returning
 * nothing either way.
 */
package com.brabevel

import android.content.Context
import com.brabevel.core.nativecore.wrappers.Plog
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

fun copyAssetFile(applicationContext: Context, filename: String)
{
    try
    {
        // The filename is appended unchanged, so a name with slashes needs its subdirectories to
        // exist already, and any existing file at that path is overwritten.
        val outputFile = applicationContext.filesDir.absolutePath + "/" + filename
        applicationContext.assets.open(filename).use { inputStream ->
            FileOutputStream(outputFile).use { outputStream ->
                Plog.v("Extracting $filename from assets to $outputFile")
                val buffer = ByteArray(1024)
                var bytesRead: Int
                // read returns -1 only at end of stream, and bytesRead limits each write to the
                // bytes actually filled, so a final partial buffer adds no stale data.
                while (inputStream.read(buffer).also { bytesRead = it } != -1)
                {
                    outputStream.write(buffer, 0, bytesRead)
                }
            }
        }
    }
    catch (e: IOException)
    {
        Plog.e("copyAssetFile - \n" + e.message)
    }
}

fun copyAssetFile(inputStream: InputStream, applicationContext: Context, filename: String)
{
    try
    {
        val outputFile = applicationContext.filesDir.absolutePath + "/" + filename
        // The caller's stream is closed here even when the copy fails, so it cannot be reused
        // afterwards.
        inputStream.use { inputStream ->
            FileOutputStream(outputFile).use { outputStream ->
                Plog.v("Extracting $filename from assets to $outputFile")

                val buffer = ByteArray(1024)
                var bytesRead: Int
                while (inputStream.read(buffer).also { bytesRead = it } != -1)
                {
                    outputStream.write(buffer, 0, bytesRead)
                }
            }
        }
    }
    catch (e: IOException)
    {
        Plog.e("copyAssetFile - \n" + e.message)
    }
}
