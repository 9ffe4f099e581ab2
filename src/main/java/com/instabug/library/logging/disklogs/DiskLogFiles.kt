package com.instabug.library.logging.disklogs

import android.text.format.DateUtils
import com.instabug.library.internal.resolver.LoggingSettingResolver
import com.instabug.library.util.FileUtils
import com.instabug.library.util.TimeUtils
import java.io.File
import java.io.IOException

internal object DiskLogFiles {
    /**
     * Create a new logs file in the provided disk path
     *
     * @param diskPath the path on device disk
     * @return the file if it exists or was successfully created, and null otherwise
     * @throws IOException in case of an error while creating the file
     */
    @Throws(IOException::class)
    @JvmStatic
    fun createLogFile(diskPath: File?): File? {
        if (diskPath == null) {
            return null
        }
        // The file name is the creation time in milliseconds, e.g. 1700000000000.txt, which
        // getFileTimestamp parses back.
        val timeStamp = TimeUtils.currentTimeMillis()
        val path = diskPath.absolutePath + "/" + timeStamp + ".txt"

        val logFile = File(path)
        // Two calls within the same millisecond reuse the existing file instead of failing to
        // create it.
        if (!logFile.exists()) {
            return if (logFile.createNewFile()) logFile else null
        }
        return logFile
    }

    /**
     * Deletes the oldest created file in the disk path directory
     *
     * @param logsDir the directory on disk
     */
    @JvmStatic
    fun deleteOldestFile(logsDir: File?) {
        logsDir?.listFiles()?.let { filesList ->
            if (filesList.isNotEmpty()) {
                // Sorting needs a mutable list; after an ascending sort by last modified, index 0
                // is the least recently modified file.
                val files = filesList.toMutableList()
                FileUtils.sortByLastModifiedAsc(files)
                files[0].delete()
            }
        }
    }

    /**
     * Checks if the provided file's size reaches the size limit for a file
     * The default size limit for a file is 20000 bytes
     *
     * @param logsFile the logs file created on disk
     * @return true if the file size reaches the limit, and false otherwise
     */
    @JvmStatic
    fun isFileOverSizeLimit(logsFile: File?): Boolean {
        return logsFile?.let {
            val config = LoggingSettingResolver.getInstance().getLoggingSettings()
            // Without logging settings the limit falls back to 20000 bytes; a file exactly at the
            // limit counts as over it.
            val limit = config?.getMaxFileSize() ?: 20000L
            FileUtils.getSize(logsFile) >= limit
        } ?: false
    }

    /**
     * Checks if the provided log file's size reaches the size limit for a log file in bytes
     * The default size limit for a log file is 5000 bytes
     *
     * @param logFile the log file created on disk
     * @return true if the file size reaches the limit, and false otherwise
     */
    @JvmStatic
    fun isLogOverSizeLimit(logFile: File): Boolean {
        val config = LoggingSettingResolver.getInstance().getLoggingSettings()
        // Without logging settings the limit falls back to 5000 bytes; reaching it counts as over.
        val limit = config?.getMaxLogSize() ?: 5000L
        return FileUtils.getSize(logFile) >= limit
    }

    /**
     * Gets the creation time stamp encoded in the file's name.
     *
     * @param file the File
     * @return creation time, -1 if the file is null or its name can't be parsed
     */
    @JvmStatic
    fun getFileTimestamp(file: File?): Long {
        file?.let {
            try {
                var fileName = file.name
                // Every occurrence of ".txt" is removed, then the remainder must be a plain
                // number, otherwise -1 is returned.
                if (fileName.contains(".txt")) {
                    fileName = fileName.replace(".txt", "")
                }
                return fileName.toLong()
            } catch (e: Exception) {
            }
        }
        return -1
    }

    /**
     * Retrieve latest log disk file, if file was created 'today'.
     * If not, create a new file on disk and return it.
     *
     * If logsDir is null, this will return null
     * If logsDir is empty (zero files), this will create a new file on disk and return the File object
     *
     * @param logsDir the directory on disk
     * @throws IOException in case of an error while creating the file
     * @return the latest log file, or null if none could be provided
     */
    @Throws(IOException::class)
    @JvmStatic
    fun getLatestLogFile(logsDir: File?): File? {
        logsDir?.let {
            val fileList = logsDir.listFiles()
            if (fileList != null && fileList.isNotEmpty()) {
                val files = fileList.toMutableList()
                FileUtils.sortByLastModifiedAsc(files)
                // The most recently modified file is reused only if the timestamp in its name
                // falls on today; otherwise a new file is created.
                if (isCreatedToday(files[files.size - 1])) {
                    return files[files.size - 1]
                }
            }
            //if created date != today then create a new file and return it
            return createLogFile(logsDir)
        }
        return null
    }

    /**
     * A file whose name cannot be parsed yields -1, which is never today, so it is never reused.
     */
    @JvmStatic
    fun isCreatedToday(file: File?): Boolean {
        return file != null && DateUtils.isToday(getFileTimestamp(file))
    }
}
