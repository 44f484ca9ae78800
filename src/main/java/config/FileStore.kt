/*
 * Provides file access under a root directory kept in Defaults.label, which setRootDirectory
 * stores. Any path that does not already start with that root is resolved beneath it, then opened,
 * checked, measured or deleted. Each cache instance has a directory directly under the root, and
 * creating one removes the directories of other instances. Available space comes from StatFs, is
 * cached for up to 5 seconds, and feeds the space check. With no root set, the sink and source
 * calls fall back to empty in-memory buffers and exists returns false.
 */
package config

import android.os.StatFs
import com.briridor.common.utility.DiskUtils
import com.briridor.common.utility.Logger
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource
import okio.appendingSink
import okio.buffer
import okio.sink
import okio.source

object FileStore {
    /**
     * Always goes through the 5-second cache. hasEnoughSpace subtracts usedBytes from it, e.g. 100
     * MB free, 30 MB used and 70 MB required gives true.
     */
    private val availableBytes: Long
        get() = queryAvailableBytes(true)

    val describeAvailableSpace: String
        get() = formatAvailableSpace(true)

    /**
     * Serves as the filename filter for deleteOtherInstances: it is true for any non-null name
     * other than the current instance id.
     */
    fun matchesOtherInstance(
        currentCacheInstanceId: String,
        file: File,
        candidateId: String?
    ): Boolean {
        return candidateId != null && candidateId != currentCacheInstanceId
    }

    fun setRootDirectory(rootDirectory: String) {
        Defaults.label = rootDirectory
    }

    fun exists(path: String): Boolean {
        val fullPath: String
        Defaults.label?.let {
            // The check is a plain string prefix test. Otherwise the path is treated as relative,
            // e.g. root /x/braneria and "abc/seg1" give /x/braneria/abc/seg1. The path methods
            // below all repeat this rule.
            fullPath = if (path.startsWith(Defaults.label!!)) {
                path
            } else {
                "${Defaults.label}/$path"
            }
            val file = File(fullPath)
            return try {
                file.exists()
            } catch (ignored: IOException) {
                false
            }
        }
        return false
    }

    fun openSink(path: String): BufferedSink {
        val fullPath: String
        Defaults.label?.let {
        fullPath = if (path.startsWith(Defaults.label!!)) {
            path
        } else {
            "${Defaults.label}/$path"
        }
        val file = File(fullPath)
        val parentFile = file.parentFile
        // Parent directories are created first, so a nested relative path can be opened for
        // writing.
        DiskUtils.mkdirs(parentFile!!)

        // A new file gets a plain sink and an existing file is appended to, so repeated opens add
        // to its data. Open failures are logged and rethrown.
        return if (!file.exists()) {
            try {
                file.sink().buffer()
            } catch (ex: IOException) {
                Logger.Forest.e(
                    "Failed to open file to save cache: "
                            + ex.message + " for filepath " + fullPath
                )
                throw ex
            }
        } else {
            try {
                file.appendingSink().buffer()
            } catch (ex: IOException) {
                Logger.Forest.e(
                    "Failed to open file to save cache: "
                            + ex.message + " for filepath " + fullPath
                )
                throw ex
            }
        }
        }
        // Reached only when no root is set: the bytes go to an in-memory Buffer and are not
        // written to disk.
        return Buffer()
    }

    fun openSource(path: String): BufferedSource {
        val fullPath: String
        Defaults.label?.let {
        fullPath = if (path.startsWith(Defaults.label!!)) {
            path
        } else {
            "${Defaults.label}/$path"
        }

        val out: BufferedSource
        val file = File(fullPath)

        // A missing file and a failed open both give an empty Buffer rather than an exception, so
        // the caller reads zero bytes.
        if (file.exists()) {
            out = try {
                val fis = FileInputStream(file)
                fis.source().buffer()
            } catch (ex: IOException) {
                Logger.Forest.e("Exception raised getting BufferedSource for file " + fullPath + ", " + ex.message + ". Returning empty BufferedSource.")
                return Buffer()
            }
        } else {
            Logger.Forest.e("File " + fullPath + " does not exist. Returning empty BufferedSource.")
            out = Buffer()
        }

        return out
        }
        Logger.Forest.e("BraneRia root directory does not exist. Returning empty BufferedSource.")
        return Buffer()
    }

    fun deleteFile(path: String): Boolean {
        val fullPath: String
        // The root must already be set here. A missing file returns false, and any exception from
        // the delete also becomes false.
        fullPath = if (path.startsWith(Defaults.label!!)) {
            path
        } else {
            "${Defaults.label}/$path"
        }
        val file = File(fullPath)
        return try {
            if (file.exists()) file.delete() else false
        } catch (ex: Exception) {
            false
        }
    }

    fun fileLength(path: String): Long {
        val fullPath: String
        fullPath = if (path.startsWith(Defaults.label!!)) {
            path
        } else {
            "${Defaults.label}/$path"
        }
        val file = File(fullPath)
        return try {
            // Returns 0 both for a missing file and when reading the length fails, so 0 alone does
            // not mean the file is empty.
            if (file.exists()) file.length() else 0
        } catch (ex: Exception) {
            0
        }
    }

    fun deleteDirectory(path: String): Boolean {
        val fullPath: String
        fullPath = if (path.startsWith(Defaults.label!!)) {
            path
        } else {
            "${Defaults.label}/$path"
        }
        val directory = File(fullPath)
        // Deletes only an existing directory. deleteRecursively returns false if any entry stays,
        // although other entries may already be removed.
        return directory.exists() && directory.isDirectory && directory.deleteRecursively()
    }

    private fun deleteOtherInstances(currentCacheInstanceId: String) {
        Defaults.label?.let {
        val root = File(Defaults.label!!)
        // Only entries directly under the root are listed. Each matching name is relative, so
        // deleteDirectory resolves it under the root and skips entries that are not directories.
        val dirs = root.list { dir, name ->
            return@list matchesOtherInstance(currentCacheInstanceId, dir, name)
        }
        dirs?.forEach {
            deleteDirectory(it)
            }
        }
    }

    fun removeInstanceFiles(currentCacheInstanceId: String) {
        Defaults.label?.let {
            // Whether the directory is missing or only partly deleted, this is logged at verbose
            // level and nothing is returned to the caller.
            if (!deleteDirectory(currentCacheInstanceId)) {
                Logger.Forest.v("Error removing cache files from " + Defaults.label + "/" + currentCacheInstanceId)
            }
        }
    }

    /*
     * Create the instance's directory if it doesn't exist.
     */
    fun createInstanceDirectory(cacheInstanceId: String) {
        // Delete the cache folders of any other cache instances.
        deleteOtherInstances(cacheInstanceId)
        // Other instances are cleared before this directory is made, which leaves only the current
        // instance's directory among the directories under the root.
        DiskUtils.mkdirs(File(Defaults.label + "/" + cacheInstanceId))
    }

    //region Internal API Functions
    /*
     * Query the amount of available bytes we have on this filesystem.
     * Optionally cache this answer for 5 seconds (default behavior)
     */
    private fun queryAvailableBytes(useCache: Boolean): Long {
        // lastQueryTime holds the time of the last filesystem query, or -1 before the first one;
        // availableBytes holds its result. Example: after a query at 10000 ms, a call at 14000 reuses
        // it and one at 15001 queries again.
        if (useCache && Defaults.lastQueryTime != -1L) {
            if (System.currentTimeMillis() - Defaults.lastQueryTime > 5000) {
                return queryAvailableBytes(false)
            }
        } else if (useCache) {
            return queryAvailableBytes(false)
        } else {
            // Available bytes are free blocks times block size, e.g. 1000 blocks of 4096 bytes
            // give 4,096,000 bytes.
            val statFs = StatFs(Defaults.label)
            Defaults.lastQueryTime = System.currentTimeMillis()
            Defaults.availableBytes = statFs.availableBlocksLong * statFs.blockSizeLong
        }

        return Defaults.availableBytes
    }

    private fun formatAvailableSpace(useCache: Boolean): String {
        // The result is in whole megabytes, truncated: 5,767,168 bytes is 5.5 MiB and shows as "5
        // Mb.".
        return (queryAvailableBytes(useCache) / (1024 * 1024).toDouble()).toLong()
            .toString() + " Mb."
    }

    //endregion
    fun hasEnoughSpace(usedBytes: Long, requiredBytes: Long): Boolean =
        (availableBytes - usedBytes >= requiredBytes)
}
