/*
 * Uploads, fetches and deletes named files on the cloud and decides which side's copy wins.
 * Per-file times and checksums are kept in SharedPreferences, and pending-upload state is kept in
 * static maps. forceSaveToServer uploads at once when forced, or when the interval has passed,
 * nothing is in flight and the CRC16 differs from the last accepted one. Otherwise it parks the
 * newest data and arms one timer, whose saveToServer retries through the same path. sync fetches
 * the server copy and compares its lastModified and CRC with the local change time and data. It
 * then uploads, passes the server's parsed object to the callback, or does nothing.
 */
package com.c2.comm.http;

import android.content.SharedPreferences;

import com.c2.comm.Comm;
import com.c2.comm.requests.cloud.DeleteFileRequest;
import com.c2.comm.requests.cloud.GetFileRequest;
import com.c2.comm.requests.cloud.UpdateFileRequest;
import com.c2.comm.responses.ErrorResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.ResponseListener;
import com.c2.comm.utilities.Crc;

import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class FileSync {
    private static final String LAST_CHANGED_KEY = "LAST_CHANGED_LIST_";
    private static final String LAST_CHECKSUM_KEY = "LAST_CHECKSUM_LIST_";
    private static final String LAST_SENT_KEY = "LAST_SENT_LIST_";
    private static final String FILE_SYNC_PREFS = "FILE_SYNC_PREFS";
    /**
     * Minimum gap in milliseconds between unforced uploads of one file, and also the delay of the
     * deferred-upload timer.
     */
    private static final long SEND_INTERVAL = 15000;
    
    /**
     * Keyed by filename, these maps hold whether an upload is in flight, the pending deferred
     * timer and the newest data waiting for it. They are read and written from callers, response
     * listeners and Timer threads.
     */
    private static HashMap<String, Boolean> sendingList = new HashMap<>();
    private static HashMap<String, Timer> timersList = new HashMap<>();
    private static HashMap<String, byte[]> dataList = new HashMap<>();
    
    public static void forceSaveToServer(String filename, byte[] data, boolean force,
                                         ResponseListener responseListener) {
        if (!Http.loggedIn()) {
            if (responseListener != null) {
                responseListener.handleResponse(new ErrorResponse(null, Response.ResponseCode.NOT_AUTHORIZED));
            }
            return;
        }
        
        /// check if currently sending, if so start a timer for it
        Date lastSent = getLastSent(filename);
        Boolean currentlySending = sendingList.get(filename);
        // A file with no entry counts as not sending.
        if (currentlySending == null) currentlySending = false;
        Timer timer = timersList.get(filename);

        short crc = Crc.crc16(data);
        // A missing checksum reads as 0. The short crc is widened to int before comparing, so a
        // CRC of 0x8001 is compared and later stored as -32767 on both sides.
        int lastCrc = getChecksum(filename);
        // Example: last send 20000 ms ago, nothing in flight and a changed CRC means the data goes
        // out now; at 10000 ms ago it is deferred. A never-sent file has lastSent 0, so the
        // interval test passes.
        if ((new Date().getTime() - lastSent.getTime() > SEND_INTERVAL && !currentlySending && (lastCrc != crc)) || force) {
            // Sending now supersedes any deferred upload, so its timer is cancelled and its parked
            // data dropped.
            if (timer != null) timer.cancel();
            timersList.put(filename, null);
            dataList.remove(filename);
            sendingList.put(filename, true);
            
            // The send time is recorded before the request goes out, so the interval counts from
            // the attempt even if it fails.
            updateLastSent(filename);
            UpdateFileRequest fileUpdateRequest =
                    new UpdateFileRequest(filename, data, response -> {
                        if (response.response_code == Response.ResponseCode.NO_ERROR) {
                            // Only a successful upload stores the CRC. After a failure, a later
                            // call with the same data can still send it, while sendingList is
                            // reset either way.
                            updateChecksum(filename, (int) crc);
                        }
                        sendingList.put(filename, false);
                        if (responseListener != null) {
                            responseListener.handleResponse(response);
                        }
                    });
            Comm.sendRequest(Comm.context(), fileUpdateRequest);
        } else if (timer == null) {
            timer = new Timer();
            dataList.put(filename, data);
            timersList.put(filename, timer);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    saveToServer(filename);
                }
            }, SEND_INTERVAL);
        } else {
            // A timer is already pending, so only the parked data is replaced and the timer will
            // upload the newest bytes.
            dataList.put(filename, data);
        }
    }
    
    /**
     * Runs on the Timer thread. Clearing the timer entry first lets the nested unforced call arm a
     * new timer when the upload is still held back, such as while an earlier send is in flight.
     */
    private static void saveToServer(String filename) {
        timersList.put(filename, null);
        byte[] data = dataList.get(filename);
        if (data != null) {
            forceSaveToServer(filename, data, false, null);
        }
    }
    
    /**
     * Forced upload used by sync. The callback gets the upload response and a null entity. With
     * null data nothing is sent and the callback is not called.
     */
    private static <T> void forceSave(String filename, byte[] data, Callback<T> callback) {
        if (data != null) {
            forceSaveToServer(filename, data, true, response -> callback.callback(response, null));
        }
    }
    
    public static <T> void sync(String filename, byte[] data, boolean force, Validator<T> validator,
                                Callback<T> callback) {
        if (!Http.loggedIn()) {
            callback.callback(new ErrorResponse(null, Response.ResponseCode.NOT_AUTHORIZED), null);
            return;
        }
        GetFileRequest fileInfoRequest = new GetFileRequest(filename, response -> {
            Date lastChanged = getLastChanged(filename);
            Date lastSent = getLastSent(filename);
            
            if (response.getData() != null
                    && response.response_code == Response.ResponseCode.NO_ERROR) {
                T newObject = validator.validate(response.getData());
                // A server copy that the validator rejects, or one without lastModified, is
                // overwritten by the local data.
                if (newObject == null || response.lastModified == null) {
                    forceSave(filename, data, callback);
                } else if (lastChanged.getTime() > response.lastModified.getTime()) {
                    System.out.println("Force Save - File out of Date | " + lastChanged.getTime()
                            + " is greater than " + response.lastModified.getTime());
                    // client has newer version
                    forceSave(filename, data, callback);
                } else if (Crc.crc16(data == null ? new byte[0] : data) != Crc.crc16(response.getData())) {
                    System.out.println("Server has newer version");
                    // server has newer version
                    callback.callback(response, newObject);
                } else {
                    System.out.println("Server has matching file");
                    // nothing to do...
                    callback.callback(response, null);
                }
            } else if (response.response_code == Response.ResponseCode.NOT_FOUND) {
                // Example: changed at 1000 and last sent at 900, with force set, uploads, but last
                // sent at 1200 does not. Equal times also upload, which includes a file never
                // changed nor sent, where both are 0.
                if (lastChanged.getTime() >= lastSent.getTime() && force) {
                    System.out.println("Force Save - File Not Found");
                    forceSave(filename, data, callback);
                } else {
                    callback.callback(response, null);
                }
            } else if (response.response_code != Response.ResponseCode.NO_ERROR) {
                callback.callback(response, null);
            } else {
                // Reached only when the request succeeded but carried no data.
                callback.callback(new ErrorResponse(null, Response.ResponseCode.GENERAL_ERROR), null);
            }
        });
        Comm.sendRequest(Comm.context(), fileInfoRequest);
    }
    
    public static void delete(String filename) {
        if (!Http.loggedIn()) {
            return;
        }
        // The delete result is ignored.
        DeleteFileRequest deleteRequest = new DeleteFileRequest(filename, response -> {
        });
        Comm.sendRequest(Comm.context(), deleteRequest);
    }
    
    private static Date getLastChanged(String filename) {
        // Mode 0 is MODE_PRIVATE, and a missing entry reads as time 0.
        SharedPreferences prefs = Comm.context().getSharedPreferences(FILE_SYNC_PREFS, 0);
        long lastChanged = prefs.getLong(LAST_CHANGED_KEY + filename, 0);
        return new Date(lastChanged);
    }
    
    /**
     * Stores the current time as the local change time that sync compares with the server's
     * lastModified.
     */
    public static void updateLastChanged(String filename) {
        SharedPreferences prefs = Comm.context().getSharedPreferences(FILE_SYNC_PREFS, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(LAST_CHANGED_KEY + filename, new Date().getTime());
        editor.apply();
    }
    
    private static int getChecksum(String filename) {
        SharedPreferences prefs = Comm.context().getSharedPreferences(FILE_SYNC_PREFS, 0);
        return prefs.getInt(LAST_CHECKSUM_KEY + filename, 0);
    }
    
    public static void updateChecksum(String filename, int checksum) {
        SharedPreferences prefs = Comm.context().getSharedPreferences(FILE_SYNC_PREFS, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(LAST_CHECKSUM_KEY + filename, checksum);
        editor.apply();
    }
    
    private static Date getLastSent(String filename) {
        SharedPreferences prefs = Comm.context().getSharedPreferences(FILE_SYNC_PREFS, 0);
        long lastSent = prefs.getLong(LAST_SENT_KEY + filename, 0);
        return new Date(lastSent);
    }
    
    private static void updateLastSent(String filename) {
        SharedPreferences prefs = Comm.context().getSharedPreferences(FILE_SYNC_PREFS, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(LAST_SENT_KEY + filename, new Date().getTime());
        editor.apply();
    }
    
    public static void clearStats() {
        SharedPreferences prefs = Comm.context().getSharedPreferences(FILE_SYNC_PREFS, 0);
        SharedPreferences.Editor editor = prefs.edit();
        // Removes every key in the prefs file for all filenames, then drops pending uploads.
        editor.clear();
        editor.apply();
        clearPending();
    }
    
    public static void clearPending() {
        // The maps are replaced rather than cleared, and every pending timer is cancelled so no
        // parked upload fires afterwards. An upload already in flight still completes, and its
        // listener writes false into the new sendingList.
        sendingList = new HashMap<>();
        dataList = new HashMap<>();
        
        for (Timer timer : timersList.values()) {
            if (timer != null) {
                timer.cancel();
            }
        }
        timersList = new HashMap<>();
    }
    
    /**
     * Receives the response and either the server's parsed object, when the server copy wins, or
     * null.
     */
    public interface Callback<T> {
        void callback(Response response, T entity);
    }
    
    /**
     * Parses the server bytes. Returning null marks the server copy as invalid, which makes sync
     * upload the local data.
     */
    public interface Validator<T> {
        T validate(byte[] data);
    }

    /**
     * Lets a plain parse function serve as a Validator<Object>, with validate forwarding to parse.
     */
    public interface Parser extends Validator<Object> {
        Object parse(byte[] data);
        default Object validate(byte[] data) { return parse(data); }
    }
}
