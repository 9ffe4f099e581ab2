/*
 * Asks the cloud for the list of default pictures, then sends a separate data request for each
 * listed URL whose file is not yet in the folder, and writes the returned bytes to that file. Both
 * steps run inside request callbacks, so files appear some time after run returns, and
 * getImageForId sees only those already written. A tank gets the same picture only while the set
 * of saved files stays the same, since the choice depends on how many files there are.
 */
package com.c2.comm.http;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.c2.comm.Comm;
import com.c2.comm.requests.cloud.DefaultTankImagesRequest;
import com.c2.comm.requests.cloud.GetDataRequest;

import org.json.JSONArray;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Arrays;

/**
 * Keeps the cloud's default tank pictures, listed as {"images": ["https://...", ...]}, in a folder
 * of the app's files; a tank without its own picture shows one of them, chosen by its id.
 */
public class TankImageDownloader {
    private static final String FOLDER = "TANK_IMAGES";

    // Pictures already saved are not fetched again.
    public static void run(Application application) {
        Comm.sendRequest(application, new DefaultTankImagesRequest(response -> {
            // A missing body or a missing images array ends the run with nothing fetched and
            // nothing deleted.
            JSONArray images = response.json == null ? null : response.json.optJSONArray("images");
            if (images == null) return;
            File folder = new File(application.getFilesDir(), FOLDER);
            folder.mkdir();
            for (int i = 0; i < images.length(); i++) {
                try {
                    URL url = new URL(images.getString(i));
                    // Only the last path segment names the file, so two URLs ending in the same
                    // name share one file, and the second one is skipped.
                    File file = new File(folder, new File(url.getPath()).getName());
                    if (file.exists()) continue;
                    Comm.sendRequest(application, new GetDataRequest(url.getHost(), url.getPath(), r -> {
                        // An empty or absent body writes nothing, so no zero-length file is left
                        // behind to make the exists check skip that picture on a later run.
                        if (r.getData() == null || r.getData().length == 0) return;
                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            fos.write(r.getData());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }));
                } catch (Exception e) {
                    // A malformed URL or a non-string entry skips only that entry, and the loop
                    // goes on.
                    e.printStackTrace();
                }
            }
        }));
    }

    // Null until a picture has been downloaded.
    public static Bitmap getImageForId(int tankId) {
        File[] files = new File(Comm.context().getFilesDir(), FOLDER).listFiles();
        if (files == null || files.length == 0) return null;
        // Sorting gives the same order on every call, because listFiles order is not defined. With
        // three files, id 7 picks the second (7 mod 3 = 1), and id -1 picks the third, because
        // floorMod never returns a negative index.
        Arrays.sort(files);
        return BitmapFactory.decodeFile(files[Math.floorMod(tankId, files.length)].getPath());
    }
}
