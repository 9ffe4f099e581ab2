/*
 * Returns a random UUID string created on the first call and kept in private preferences, so later
 * calls read back the same value.
 */
package com.c2.comm.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.c2.comm.Comm;

import java.util.UUID;

/**
 * Creates a stable unique identifier for the app instead of the device.
 */
public class UniqueAppIdentifier {
    private static final String PREFS = "UNIQUE_APP_IDENTIFIER_PREFS";
    private static final String APP_ID_KEY = "APP_ID";

    public static String get() {
        SharedPreferences prefs = Comm.context().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        UUID id;
        // apply() updates the in-memory preferences at once and writes to disk later, so a second
        // call in the same run already finds the stored ID.
        if (prefs.contains(APP_ID_KEY)) {
            id = UUID.fromString(prefs.getString(APP_ID_KEY, ""));
        } else {
            id = UUID.randomUUID();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(APP_ID_KEY, id.toString());
            editor.apply();
        }

        return id.toString();
    }
}
