/*
 * File helpers. saveUriToTempFile chains the others: it creates a temp file whose suffix comes
 * from the content's MIME type, then copies the Uri's bytes into that file.
 */
package com.ll100.leaf.utils

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

object FileUtils {
    /**
     * Closes both streams after copying, so callers hand over both streams and must not use them
     * afterwards.
     */
    fun copyStream(input: InputStream, output: OutputStream) {
        input.copyTo(output)
        input.close()
        output.close()
    }

    fun getFileSize(path: String?): Long {
        if(path == null) {
            return 0
        } else {
            // File.length gives 0 for a missing file, which matches the null case.
            return File(path).length()
        }
    }

    fun saveUriToTempFile(context: Context, uri: Uri, baseDir: File): File {
        val mimeType = context.contentResolver.getType(uri)
        // For example, a MIME type of image/png gives the suffix ".png".
        val suffix = "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
        val target = createTempFileIn(suffix, baseDir)

        val inputStream = context.contentResolver.openInputStream(uri)
        val outputStream = FileOutputStream(target)

        copyStream(inputStream, outputStream)

        return target
    }

    fun createTempFileIn(suffix: String, dir: File): File {
        // createTempFile needs an existing directory, so any missing directories are made first.
        dir.mkdirs()
        return File.createTempFile("leaf-", suffix, dir)
    }

    fun deleteFile(file: File) {
        if (file.exists()) {
            file.delete()
        }
    }

    fun deleteFileByPath(path: String?) {
        if(path == null) {
            return
        }

        deleteFile(File(path))
    }
}
