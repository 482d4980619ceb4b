/*
 * Deletes a file or a whole directory tree, depth first. A null argument does nothing.
 */
package com.zomato.commons.network.utils

import java.io.File

object FileUtils {

    fun deleteDirectory(file: File?) {
        file?.listFiles()?.forEach { deleteDirectory(it) }
        file?.delete()
    }
}
