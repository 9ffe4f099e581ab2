/*
 * Broadcasts a package-scoped CLOCK_JUMP_NOTIFICATION once a second while the app is in the
 * foreground, plus one extra broadcast carrying the elapsed background time when it returns. The
 * constructor starts the timer. applicationDidEnterBackground saves the current epoch milliseconds
 * and stops the timer. applicationWillEnterForeground reads that time back, sends the difference
 * under CLOCK_TICKS_KEY and restarts the timer. Receivers can tell the two kinds of broadcast
 * apart only by whether that extra is present.
 */
package com.c2.comm.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.c2.comm.Comm;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class Timepiece {
    public static final String PREFS_CLOCK = "PREFS_CLOCK";
    public static final String CLOCK_ENTER_BACKGROUND_KEY = "CLOCK_ENTER_BACKGROUND_KEY";
    public static final String CLOCK_JUMP_NOTIFICATION = "CLOCK_JUMP_NOTIFICATION";
    public static final String CLOCK_TICKS_KEY = "CLOCK_TICKS";
    private Timer globalTimer = new Timer();
    private final Context context;

    public Timepiece(Context context) {
        this.context = context;

        startSecondTimer();
    }

    public void applicationDidEnterBackground(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_CLOCK, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(CLOCK_ENTER_BACKGROUND_KEY, new Date().getTime());
        edit.apply();

        globalTimer.cancel();
    }

    public void applicationWillEnterForeground(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_CLOCK, Context.MODE_PRIVATE);
        // Falls back to the current time when nothing was saved, so ticks comes out near zero;
        // e.g. saved 10,000 and now 70,000 gives 60,000 ms.
        long prevTicks = prefs.getLong(CLOCK_ENTER_BACKGROUND_KEY, new Date().getTime());
        long ticks = new Date().getTime() - prevTicks;

        Intent intent = new Intent(CLOCK_JUMP_NOTIFICATION);
        intent.putExtra(CLOCK_TICKS_KEY, ticks);
        intent.setPackage(Comm.context().getPackageName());
        context.sendBroadcast(intent);

        startSecondTimer();
    }

    private void startSecondTimer() {
        // A cancelled Timer cannot take new tasks, so each start replaces it with a fresh one.
        globalTimer.cancel();
        globalTimer = new Timer();

        globalTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                sendSecondNotification();
            }
        }, 1000, 1000);
    }

    private void sendSecondNotification() {
        Intent intent = new Intent(CLOCK_JUMP_NOTIFICATION);
        intent.setPackage(Comm.context().getPackageName());
        context.sendBroadcast(intent);
    }
}
