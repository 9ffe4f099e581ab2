/*
 * Walks through a list of tooltips one at a time; each item gives the anchor view, a key title,
 * the text and the gravity. Dismissed titles are remembered in shared preferences so that they are
 * not shown again. show resets the static index and list, and showNext shows the next item whose
 * title isn't stored. The chain moves on only from the tooltip's dismiss listener, after it
 * records the title. reset empties the stored list so that the tooltips show again.
 */
package com.evletia.mobius.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.c2.comm.utilities.List;
import com.c2.comm.utilities.UIColor;
import com.evletia.mobius.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;
import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltipUtils;

import org.javatuples.Quartet;

import java.lang.reflect.Type;

public class InfoViewManager {

    private static final String DISMISSED_KEY = "DISMISSED_INFO_LIST";
    private static final String INFO_VIEW_PREFS = "mobius.INFO_VIEW_PREFS";
    /**
     * Static state is shared by the whole chain, so a new call to show replaces the running
     * sequence.
     */
    public static SimpleTooltip tooltip;
    private static int index;
    private static List<Quartet<View, String, String, Integer>> items = new List<>();
    /**
     * Makes the next showNext call return at once and clear the flag, which ends the chain at the
     * following dismissal.
     */
    public static boolean stopShowing = false;

    public static void show(final Context context, final List<Quartet<View, String, String, Integer>> items) {
        index = 0;
        InfoViewManager.items = items;
        showNext(context);
    }

    private static void showNext(final Context context) {
        if (stopShowing) {
            stopShowing = false;
            return;
        }
        // Items already dismissed are skipped by recursion. With items A, B and C where B is
        // stored, dismissing A shows C; after C the index equals the size and the chain stops.
        if (index < items.size()) {
            Quartet<View, String, String, Integer> item = items.get(index);
            if (shouldShow(context, item.getValue1())) {
                if (tooltip != null && tooltip.isShowing()) {
                    // The replaced tooltip's dismiss listener also calls showNext, and the flag
                    // makes that call return instead of advancing the new sequence.
                    stopShowing = true;
                    tooltip.dismiss();
                    tooltip = null;
                }
                tooltip = new SimpleTooltip.Builder(context)
                        .anchorView(item.getValue0())
                        .text(item.getValue2())
                        .gravity(item.getValue3())
                        .animated(false)
                        .arrowHeight(SimpleTooltipUtils.pxFromDp(9))
                        .arrowWidth(SimpleTooltipUtils.pxFromDp(16))
                        .arrowColor(UIColor.create(0xfc553e))
                        .contentView(R.layout.tooltip_custom, R.id.text)
                        .onDismissListener(dismissedTooltip -> {
                            // Recording the title before moving on keeps a dismissed tooltip
                            // hidden in later sequences.
                            setShown(context, item.getValue1());
                            showNext(context);
                        })
                        .dismissOnInsideTouch(false)
                        .dismissOnOutsideTouch(false)
                        .modal(true)
                        .build();
                tooltip.show();
                // The index moves past the shown item now, so the dismiss listener's showNext call
                // takes the next item.
                index++;
            } else {
                index++;
                showNext(context);
            }
        }
    }

    private static boolean shouldShow(final Context context, final String title) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(INFO_VIEW_PREFS, Activity.MODE_PRIVATE);
        Gson gson = new Gson();

        List<String> dismissedList = new List<String>();

        // With no stored list the empty list stands, so the title counts as not dismissed.
        if (sharedPreferences.contains(DISMISSED_KEY)) {
            String json = sharedPreferences.getString(DISMISSED_KEY, "");
            Type type = new TypeToken<List<String>>() {
            }.getType();
            dismissedList = gson.fromJson(json, type);
        }
        return !dismissedList.contains(title);
    }

    private static void setShown(final Context context, final String title) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(INFO_VIEW_PREFS, Activity.MODE_PRIVATE);
        Gson gson = new Gson();

        List<String> dismissedList = new List<String>();

        if (sharedPreferences.contains(DISMISSED_KEY)) {
            String json = sharedPreferences.getString(DISMISSED_KEY, "");
            Type type = new TypeToken<List<String>>() {
            }.getType();
            dismissedList = gson.fromJson(json, type);
        }
        // Appending only titles that are absent keeps the stored list free of duplicates.
        if (!dismissedList.contains(title)) {
            dismissedList.add(title);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(DISMISSED_KEY, gson.toJson(dismissedList));
            editor.apply();
        }
    }

    public static void reset(final Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences(INFO_VIEW_PREFS, Activity.MODE_PRIVATE);
        final Gson gson = new Gson();
        final List<String> dismissedList = new List<String>();
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        // An empty list is written rather than the key being removed; shouldShow treats both the
        // same, as nothing dismissed.
        editor.putString(DISMISSED_KEY, gson.toJson(dismissedList));
        editor.apply();
    }
}
