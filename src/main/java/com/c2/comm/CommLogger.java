/*
 * Keeps one in-memory log string and persists it to the app's private storage. It is loaded lazily
 * on the first log() call, and the whole file is rewritten after each append or clear. The text is
 * capped at 100000 characters, keeping the newest entries.
 */
package com.c2.comm;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class CommLogger {

    private static final String FILENAME = "comm_log";

    private static CommLogger s_log;

    String logString;

    /**
     * Returns the cached instance. Otherwise it loads the first app file whose name contains
     * FILENAME and has content, and falls back to an empty log if none is found or any exception
     * occurs.
     */
    public static CommLogger log() {

        if (s_log != null) {
            return s_log;
        }



        try {
            Context context = Comm.context().getApplicationContext();

            String[] fileList = Comm.context().getApplicationContext().fileList();

            for (String filename : fileList) {
                if (filename.contains(FILENAME)) {

                    FileInputStream inputStream = context.openFileInput(filename);
                    // available() is used as the file size, and a single read fills the buffer.
                    byte[] bytes = new byte[inputStream.available()];


                    int bytesRead = inputStream.read(bytes);

                    if (bytesRead > 0) {
                        return s_log = new CommLogger(new String(bytes));
                    }
                }
            }

        } catch (Exception e) {
            return s_log = new CommLogger("");
        }



        return s_log = new CommLogger("");
    }

    private CommLogger(String string) {
        logString = string;
    }

    private void save() {
        try {
            // MODE_PRIVATE truncates the file, so each save replaces the whole log with the
            // current string.
            FileOutputStream outputStream = Comm.context().openFileOutput(FILENAME, Context.MODE_PRIVATE);
            outputStream.write(logString.getBytes());
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void append(String string) {
        logString += '\n' + string;
        int maxLogSize = 100000;
        //limit size if too long
        if (logString.length() > maxLogSize) {
            // Keeps only the last 100000 characters. For example, a 100010-character log loses its
            // first 10 characters.
            logString = logString.substring(logString.length() - maxLogSize);
        }

        save();

    }

    public void clear() {
        logString = "";
        save();
    }

    public static Uri uri(Context context) {
        // Builds the path from the files directory plus FILENAME, which is the same file save()
        // writes.
        Uri logUri = Uri.parse(context.getFilesDir().toURI().toString());
        return Uri.withAppendedPath(logUri, FILENAME);
    }

}
