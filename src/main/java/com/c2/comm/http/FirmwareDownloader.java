/*
 * Checks a cloud service for newer firmware for a set of devices, downloads and verifies the
 * images, and records the results in AvailableFirmwareList. runFirmwareCheck gathers distinct
 * image/version pairs from the devices and drops pairs whose stored entry is still inside its
 * check interval. It sends one CheckFirmwareRequest per remaining pair and, after the last
 * callback, passes the collected infos to getFirmwareFiles. That method reuses a stored file with
 * the same MD5 and image, or downloads, hashes and saves the data, then broadcasts
 * FIRMWARE_CHECK_COMPLETE_NOTIFICATION. getAllAvailableFirmwares uses the same fan-out-and-count
 * pattern to return every listed release without downloading anything.
 */
package com.c2.comm.http;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.requests.cloud.CheckFirmwareRequest;
import com.c2.comm.requests.cloud.GetDataRequest;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import org.javatuples.Triplet;
import org.json.JSONArray;

public class FirmwareDownloader {
    
    /**
     * Receives exactly one call per check request: a parsed info, or null when the response had no
     * usable JSON.
     */
    interface CallCheckDelegate {
        void checked(AvailableFirmwareInfo info);
    }

    public interface GetAllCallCheckDelegate {
        void checked( List<AvailableFirmwareInfo> infos );
    }
    
    
    /**
     * Number of check runs in progress. runFirmwareCheck increments it, and onGetFirmwareFile
     * decrements it, floored at zero, when a run finishes.
     */
    public static int running = 0;

    // One day in milliseconds.
    static long DEFAULT_CHECK_MINUTE_INTERVAL = 86400000L;
    /**
     * Action of the broadcast sent at the end of each run. onGetFirmwareFile limits it to this
     * app's package.
     */
    public static final String FIRMWARE_CHECK_COMPLETE_NOTIFICATION = "mobius.FIRMWARE_CHECK_COMPLETE_NOTIFICATION";
    /**
     * Subfolder of the app's files directory where downloaded images are stored under random UUID
     * names.
     */
    private static final String FIRMWARE_FOLDER = "MOBIUS_FIRMWARE_FOLDER";
    
    public static void runFirmwareCheck( Application application, List<TDevice> devices ) {
        System.out.println("Run Firmware Check");
        running++;


        List<Triplet<M.FirmwareType, M.ImageId, String>> infosToCheck = new List<>();

        for (TDevice device : devices) {
            List<Triplet<M.FirmwareType, M.ImageId, String>> info = device.imageInfo();
            if (info != null) {
                for (Triplet<M.FirmwareType, M.ImageId, String> triplet : info) {
                    // Pairs count as duplicates when they share the ImageId (compared with ==) and
                    // the version string. The FirmwareType is ignored, so the first pair seen is
                    // kept.
                    if (!infosToCheck.contains((List.BooleanTest<Triplet<M.FirmwareType, M.ImageId, String>>) triplet1 -> triplet1.getValue1() == triplet.getValue1()
                            && triplet1.getValue2().equals(triplet.getValue2()))) {
                        infosToCheck.add(triplet);
                    }
                }
            }
        }

        // Stored results of earlier checks, used to skip pairs that were checked recently.
        AvailableFirmwareList list = AvailableFirmwareList.list(application);

        // Walks backwards so that removing index i does not shift entries that are still
        // unvisited.
        for( int i = infosToCheck.size() - 1; i >= 0; i-- ) {
            Triplet<M.FirmwareType, M.ImageId, String> triplet = infosToCheck.get(i);
            if( list.list.contains(info -> {
                if( info.image == triplet.getValue1() && info.previousVersion.equals(triplet.getValue2()) ) {
                    long now = new Date().getTime();
                    // An entry is fresh while checkTime + interval is in the future. For example,
                    // checked at T with interval 86400000 and now T+3600000, the pair is dropped
                    // from this run.
                    if( info.checkTime.getTime() + info.interval > now ) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return  false;
                }
            }) ) {
                infosToCheck.remove(i);
            }
        }
        
        final int size = infosToCheck.size();
        
        // With nothing to check, the run finishes here. The loop below runs zero times, so
        // getFirmwareFiles is never reached.
        if( size == 0 ) {
            onGetFirmwareFile(application, true);
        }
        
        List<AvailableFirmwareInfo> firmwareInfos = new List<>();
        // Its size serves as a callback counter, because lambdas cannot change a local int. Failed
        // checks still count. For example, with three pairs where one returns null,
        // getFirmwareFiles runs once, with two infos, after the third callback.
        List<Integer> completed = new List<>();

        
        for( Triplet<M.FirmwareType, M.ImageId, String> triplet : infosToCheck) {
            callCheck(application, triplet.getValue1(), triplet.getValue2(), info -> {
                completed.add(0);
                if( info != null ) {
                    firmwareInfos.add(info);
                }

                if( completed.size() == size ) {
                    getFirmwareFiles(application, firmwareInfos);
                }
            });
        }
    }
    
    /**
     * Sends a non-"all" CheckFirmwareRequest for one image and version. It calls the delegate
     * once, with null when the response has no JSON or AvailableFirmwareInfo.create rejects it.
     */
    private static void callCheck( Application application, M.ImageId image, String version, CallCheckDelegate delegate ) {
        Comm.sendRequest(application, new CheckFirmwareRequest(image, version, false, response -> {
            if( response.json != null ) {
                AvailableFirmwareInfo info = AvailableFirmwareInfo.create(version, image, response.json);
                if (info != null) {
                    delegate.checked(info);
                } else {
                    delegate.checked(null);
                }
            } else {
                delegate.checked(null);
            }
        }));
    }
    
    /**
     * Finds or fetches a file for each info and adds the entry to the list. Every branch adds to
     * completed and calls onGetFirmwareFile, so the completion broadcast fires once, when the last
     * info finishes.
     */
    private static void getFirmwareFiles( Application application, List<AvailableFirmwareInfo> infos) {
        AvailableFirmwareList list = AvailableFirmwareList.list(application);
        List<Integer> completed = new List<>();
        
        for( AvailableFirmwareInfo info : infos ) {
            // A stored entry matches only if it has a URL, a non-null MD5 equal to this info's
            // MD5, and the same image. An info with a null MD5 therefore never matches.
            AvailableFirmwareInfo info1 = list.list.find(info2 -> {
                if (info2.url != null) {
                    if (info2.md5 != null
                            && info2.md5.equals(info.md5)
                            && info2.image == info.image) {
                        return true;
                    }
                }
                return false;
            });
            if( info1 != null ) {
                System.out.println("Local Firmware File already available " + info1.newVersion);
                // Reuses the file already on disk, so no download is needed.
                info.localFile = info1.localFile;

                // Put in list w/ local file instead of url.
                list.add(application, info);
                completed.add(0);
                onGetFirmwareFile(application, completed.size() == infos.size() );
            } else {
                if( info.url != null ) {

                    System.out.println("Start Firmware File download " + info.url);
                    // The data request is built from the URL's host and path alone.
                    Comm.sendRequest(application, new GetDataRequest(info.url.getHost(), info.url.getPath(), response -> {
                        if (response.getData() != null && response.getData().length > 0) {
                            // The data is kept only when it is non-empty and its hex MD5 equals
                            // the expected value. On a mismatch or a failed save, no entry is
                            // added, but the info still counts as completed.
                            if (info.md5 != null && info.md5.equals(md5(response.getData()))) {
                                if (saveFirmware(application, info, response.getData())) {
                                    System.out.println("File download complete " + info.url);
                                    list.add(application, info);
                                }
                            }
                        }
                        completed.add(0);
                        onGetFirmwareFile(application, completed.size() == infos.size());
                    }));
                } else {
                    // No URL to fetch, so the entry is recorded without a local file.
                    System.out.println("Add Entry to list " + info.previousVersion);
                    list.add(application, info);
                    completed.add(0);
                    onGetFirmwareFile(application, completed.size() == infos.size());
                }
            }
        }

        // Covers a run where every check returned null. The loop did nothing, so completion must
        // be signalled here.
        if( infos.size() == 0 ) {
            onGetFirmwareFile(application, true);
        }

    }
    
    private static void onGetFirmwareFile(Application application, boolean complete ) {
        if( complete ) {
            // Decrements, then clamps: a counter at 0 goes to -1 and back to 0.
            running = Math.max(--running, 0);
            Intent intent = new Intent(FIRMWARE_CHECK_COMPLETE_NOTIFICATION);
            intent.setPackage(Comm.context().getPackageName());
            application.sendBroadcast(intent);
        }
    }
    
    /**
     * Creates the folder if needed; the mkdir result is ignored, so an existing folder is fine. It
     * then writes the bytes to a new UUID-named file. Only on success is info.localFile set, to
     * the file's URI. Any exception returns false and leaves localFile unchanged.
     */
    public static boolean saveFirmware(Application application, AvailableFirmwareInfo info, byte[] bytes) {
        File folder = new File(application.getFilesDir(), File.separator + FIRMWARE_FOLDER);
        folder.mkdir();

        File file = new File(folder, UUID.randomUUID().toString());

        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bytes);
            fos.close();
            info.localFile = file.toURI();
            return true;
        } catch (Exception ex) {
            // Didn't work.
        }

        return false;
    }
    
    /**
     * Returns the digest as lowercase hex, two characters per byte. Masking with 0xFF turns a
     * signed byte into 0..255, so byte -1 becomes "ff" and byte 10 becomes "a", padded to "0a".
     * Returns "" if MD5 is unavailable.
     */
    public static String md5(byte[] array){
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(array);
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
    
    /**
     * Lists every stored image file, or returns an empty list when the folder does not exist.
     */
    static List<File> getFirmwareFiles(Context context) {
        File folder = new File(context.getFilesDir(), File.separator + FIRMWARE_FOLDER);
        List<File> files = new List<>();
        if( folder.exists() && folder.isDirectory() ){
            Collections.addAll(files, folder.listFiles());
        }
        return files;
    }

    /** Get all possible firmware releases for every device. */
    public static void getAllAvailableFirmwares( Application application, List<TDevice> devices, GetAllCallCheckDelegate delegate ) {
        // Uses the same duplicate test as runFirmwareCheck, but applies no freshness filter and
        // does not touch the running counter.
        List<Triplet<M.FirmwareType, M.ImageId, String>> infosToCheck = new List<>();

        for( TDevice device : devices ) {
            List<Triplet<M.FirmwareType, M.ImageId, String>> info = device.imageInfo();
            if( info != null ) {
                for (Triplet<M.FirmwareType, M.ImageId, String> triplet : info) {
                    List.BooleanTest<Triplet<M.FirmwareType, M.ImageId, String>> test = triplet1 -> triplet1.getValue1() == triplet.getValue1()
                            && triplet1.getValue2().equals(triplet.getValue2());
                    if( !infosToCheck.contains(test) ) {
                        infosToCheck.add(triplet);
                    }
                }
            }
        }

        final int size = infosToCheck.size();
        // With no pairs, the delegate gets an empty list at once and the loop below never runs.
        if( size == 0 ) {
            delegate.checked(new List<>());
        }

        // Its size counts finished requests. callGetAllCheck always calls back exactly once, even
        // on failure, so the delegate receives all releases concatenated after the last one. For
        // example, two pairs returning 3 and 0 releases give one call with 3 infos.
        List<Integer> refObject = new List<>();
        List<AvailableFirmwareInfo> result = new List<>();

        for( Triplet<M.FirmwareType, M.ImageId, String> triplet : infosToCheck ) {
            callGetAllCheck(application, triplet.getValue1(), triplet.getValue2(), infos -> {
                refObject.add(0);
                result.addAll(infos);
                if (refObject.size() == size) {
                    delegate.checked(result);
                }
            });
        }
    }
    
    /**
     * Sends the "all" variant of CheckFirmwareRequest. The JSON must have "interval" and a "fw"
     * array; each array element becomes one info sharing that interval. A missing key or any parse
     * exception yields an empty list.
     */
    static void callGetAllCheck( Application application, M.ImageId image, String version, GetAllCallCheckDelegate delegate ) {
        Comm.sendRequest(application, new CheckFirmwareRequest(image, version, true, response -> {
            System.out.println(response.json);
            System.out.println(ByteUtilities.prettyPrint(response.getData()));
            System.out.println(response.response_code);
            if( response.json != null && response.json.has("interval") && response.json.has("fw")) {
                try {
                    int interval = response.json.getInt("interval");
                    JSONArray fws = response.json.getJSONArray("fw");

                    List<AvailableFirmwareInfo> infos = new List<>();

                    for( int i = 0; i < fws.length(); i++ ) {
                        System.out.println("ADD FIRMWARE");
                        infos.add(AvailableFirmwareInfo.create(version, image, interval, fws.getJSONObject(i)));
                    }


                    delegate.checked(infos);


                } catch ( Exception ex ) {
                    ex.printStackTrace();
                    delegate.checked(new List<>());
                }

            } else {
                System.out.println("FAILED HERE 1");
                delegate.checked(new List<>());
            }
        }));
    }
}
