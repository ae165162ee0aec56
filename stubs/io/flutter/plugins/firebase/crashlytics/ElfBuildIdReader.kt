// Stand-in for Crashlytics' ELF build-id reader: its stream source and the opening of a zip entry.
package io.flutter.plugins.firebase.crashlytics

import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

class ElfBuildIdReader {
    fun interface StreamSource {
        fun open(): InputStream
    }

    companion object {
        fun b(zip: ZipFile, entry: ZipEntry): InputStream = zip.getInputStream(entry)
    }
}
