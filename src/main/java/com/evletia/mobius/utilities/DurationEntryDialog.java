/*
 * Bottom-sheet keypad entry for either a duration or a time of day, held as an integer count of
 * seconds or of minutes depending on isSeconds, and returned with a request key to a Listener on
 * the host activity or parent fragment. create puts every option into the arguments, and
 * onCreateDialog reads them, or the saved state, and builds the sheet. onResume wires the views,
 * picks the time formatter and loads the start value into the digit list. Each typed or deleted
 * digit shifts that list, arrayToTime recomputes time from it, and the set button checks the
 * bounds before reporting and dismissing.
 */
package com.evletia.mobius.utilities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.c2.comm.utilities.List;
import com.c2.comm.utilities.TimeUtilities;
import com.evletia.mobius.R;
import com.evletia.mobius.settings.SettingsFragment;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class DurationEntryDialog extends DialogFragment {

    public interface Listener {
        void onDurationChanged(String requestKey, int duration);
    }

    private static final String KEY_REQUEST_KEY = "REQUEST_KEY";
    private static final String KEY_TIME = "TIME";
    private static final String KEY_MINIMUM = "MINIMUM";
    private static final String KEY_MAXIMUM = "MAXIMUM";
    private static final String KEY_MODIFIED= "MODIFIED";
    private static final String KEY_IS_DURATION = "IS_DURATION";
    private static final String KEY_IS_SECONDS = "IS_SECONDS";
    private static final String KEY_IS_PM= "IS_PM";
    private static final String KEY_LABEL_TEXT = "LABEL_TEXT";
    private static final String KEY_BOUND_ERROR = "BOUND_ERROR";

    private String requestKey = "";
    /**
     * Null means the digits do not form a valid time of day; only arrayToTime sets it to null, and
     * the set button then shows invalid_time.
     */
    private Integer time = 0;
    /**
     * Inclusive bounds for durations; for times of day the pair is passed to
     * TimeUtilities.timeContains instead.
     */
    private int min = 0;
    private int max = 0;
    /**
     * False until the user types or deletes, so the first typed digit replaces the preset value
     * instead of shifting into it; saved across recreation.
     */
    private boolean modified = false;
    private boolean isDuration = true;
    private boolean isSeconds = true;
    /**
     * Selected half of the day for 12-hour entry; onResume recomputes it from time.
     */
    private boolean isPm = true;
    private int labelText = R.string.duration;
    /**
     * Optional string resource shown when a time of day fails the bound check; when null,
     * invalid_time is shown.
     */
    private Integer boundError = null;
    /**
     * Replaced in onResume with the pattern matching the clock setting; timeToArray and
     * arrayToTime read it, so it must be chosen before they run.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("", Locale.getDefault());

    private EditText field;
    private TextView label;
    private TextView errorLabel;
    /**
     * One digit per position, six with seconds and four without, read left to right as hours,
     * minutes and optionally seconds.
     */
    private List<Integer> characters = new List<Integer>() {{
        addAll(new Integer[]{0, 0, 0, 0, 0, 0});
    }};

    private Listener listener;

    private Dialog dialog;
    private TextView meridianLabel;

    /**
     * Short form: a duration in seconds, labelled with the duration string, with no custom bound
     * error.
     */
    public static DurationEntryDialog create(String requestKey, int time, int min, int max) {
        return create(requestKey, time, min, max, true, true, R.string.duration);
    }

    public static DurationEntryDialog create(
            String requestKey, int time, int min, int max,
            boolean isDuration, boolean isSeconds, int labelText) {
        return create(requestKey, time, min, max, isDuration, isSeconds, labelText, null);
    }

    public static DurationEntryDialog create(
            String requestKey, int time, int min, int max,
            boolean isDuration, boolean isSeconds, int labelText,
            Integer errorMsg) {

        DurationEntryDialog dialog = new DurationEntryDialog();

        Bundle bundle = new Bundle();
        bundle.putString(KEY_REQUEST_KEY, requestKey);
        bundle.putInt(KEY_MINIMUM, min);
        bundle.putInt(KEY_MAXIMUM, max);
        bundle.putInt(KEY_TIME, time);
        bundle.putBoolean(KEY_IS_DURATION, isDuration);
        bundle.putBoolean(KEY_IS_SECONDS, isSeconds);
        bundle.putInt(KEY_LABEL_TEXT, labelText);

        // The error key is left out rather than stored as a placeholder value, so onCreateDialog
        // keeps boundError null when the key is missing.
        if (errorMsg != null) {
            bundle.putInt(KEY_BOUND_ERROR, errorMsg);
        }

        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // On first creation there is no saved state, so the create arguments go through the same
        // reading code; after recreation the saved bundle, which also carries IS_PM and MODIFIED,
        // is used instead.
        if (savedInstanceState == null) {savedInstanceState = arguments;}

        if (savedInstanceState != null) {
            requestKey = savedInstanceState.getString(KEY_REQUEST_KEY, "");

            // KEY_TIME is absent when a null time was saved; time then keeps its initial 0.
            if (savedInstanceState.containsKey(KEY_TIME)) {
                time = savedInstanceState.getInt(KEY_TIME);
            }
            min = savedInstanceState.getInt(KEY_MINIMUM, 0);
            max = savedInstanceState.getInt(KEY_MAXIMUM, 0);
            isDuration = savedInstanceState.getBoolean(KEY_IS_DURATION, isDuration);
            isSeconds = savedInstanceState.getBoolean(KEY_IS_SECONDS, isSeconds);
            labelText = savedInstanceState.getInt(KEY_LABEL_TEXT, labelText);
            isPm = savedInstanceState.getBoolean(KEY_IS_PM, isPm);
            modified = savedInstanceState.getBoolean(KEY_MODIFIED, modified);

            if (savedInstanceState.containsKey(KEY_BOUND_ERROR)) {
                boundError = savedInstanceState.getInt(KEY_BOUND_ERROR);
            }
        }

        if (getActivity() != null) {
            dialog = new BottomSheetDialog(getActivity());
            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_duration_entry, null);
            dialog.setContentView(view);

            Window window = dialog.getWindow();
            if (window != null) {
                // Clears the background of the sheet's library container so only the inflated
                // layout's own background shows.
                View bottomSheet =
                        window.findViewById(com.evletia.mobius.R.id.design_bottom_sheet);
                bottomSheet.setBackgroundResource(android.R.color.transparent);
            }

            // Opens fully expanded and skips the collapsed state, so dragging down hides the sheet
            // directly.
            BottomSheetBehavior<FrameLayout> behavior = ((BottomSheetDialog) dialog).getBehavior();
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            behavior.setSkipCollapsed(true);

            dialog.show();
        }
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Views are looked up here, after onCreateDialog has set the sheet's content view.
        TextView mainLabel = dialog.findViewById(R.id.mainLabel);
        mainLabel.setText(labelText);

        TextView subLabel = dialog.findViewById(R.id.subLabel);
        meridianLabel = dialog.findViewById(R.id.meridianLabel);

        if (isSeconds) {
            subLabel.setText(R.string.hours_minutes_seconds);
        } else {
            subLabel.setText(R.string.hours_minutes);
        }

        if (isDuration) {
            meridianLabel.setVisibility(View.INVISIBLE);
        } else {
            // The half comes from the start value and overrides any restored IS_PM: with seconds,
            // 50400 gives PM and 3600 gives AM; with minutes, 721 gives PM.
            isPm = time != null &&
                    ((isSeconds && time >= 43200) || (!isSeconds && time> 720));
            updateMeridian();
            meridianLabel.setOnClickListener(v -> toggleMeridian());

            // The 24-hour setting picks HH over hh and hides the AM/PM toggle, since the hour
            // digits alone then fix the time.
            if (isSeconds) {
                if (SettingsFragment.is24HourClock(getContext())) {
                    formatter = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                    meridianLabel.setVisibility(View.INVISIBLE);
                } else {
                    formatter = new SimpleDateFormat("hh:mm:ss", Locale.getDefault());
                    meridianLabel.setVisibility(View.VISIBLE);
                }
            } else {
                if (SettingsFragment.is24HourClock(getContext())) {
                    formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    meridianLabel.setVisibility(View.INVISIBLE);
                } else {
                    formatter = new SimpleDateFormat("hh:mm", Locale.getDefault());
                    meridianLabel.setVisibility(View.VISIBLE);
                }
            }
        }

        // The digit count follows isSeconds; the list is rebuilt on each resume before the start
        // value is loaded further down.
        characters = new List<Integer>() {{
            if (isSeconds) {
                addAll(new Integer[]{0,0,0,0,0,0});
            } else {
                addAll(new Integer[]{0,0,0,0});
            }
        }};

        ImageButton set = dialog.findViewById(R.id.set_button);
        set.setOnClickListener(v -> {
            // Duration bounds are inclusive: with min 60 and max 3600, both 60 and 3600 are
            // reported, while 59 shows duration_too_small.
            if (time == null) {
                errorLabel.setText(R.string.invalid_time);
            } else if (isDuration) {
                if (time < min) {
                    errorLabel.setText(R.string.duration_too_small);
                } else if (time > max) {
                    errorLabel.setText(R.string.duration_too_large);
                } else {
                    listener.onDurationChanged(requestKey, time);
                    hide();
                }
            } else {
                if (!TimeUtilities.timeContains(time, min, max)) {
                    if (boundError != null) {
                        errorLabel.setText(boundError);
                    } else {
                        errorLabel.setText(R.string.invalid_time);
                    }
                } else {
                    listener.onDurationChanged(requestKey, time);
                    hide();
                }
            }
        });

        field = dialog.findViewById(R.id.field);
        label = dialog.findViewById(R.id.label);
        errorLabel = dialog.findViewById(R.id.errorLabel);
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                errorLabel.setText("");
                // Only the first character is used; the field is cleared after each digit, so it
                // normally holds just one.
                String subString = s.toString().substring(0, Math.min(s.toString().length(), 1));
                // parseInt throws for a non-digit or an empty string, which is what s.clear() and
                // field.setText("") feed back into this watcher; the catch drops those calls
                // without shifting the digits.
                try {
                    if (!modified) {
                        characters = new List<Integer>() {{
                            if (isSeconds) {
                                addAll(new Integer[]{0,0,0,0,0,0});
                            } else {
                                addAll(new Integer[]{0,0,0,0});
                            }
                        }};
                    }
                    // Shift-left entry: with 00:00:12 showing, typing 3 appends it and drops the
                    // leading digit, giving 00:01:23.
                    characters.add(Integer.parseInt(subString));
                    characters.remove(0);
                    modified = true;
                    arrayToTime();
                    label.setText(stringFromTimeCharacters(characters));

                    s.clear();
                } catch (Exception ignored) {}
            }
        });

        // Delete shifts right: the last digit is dropped and a 0 inserted at the front, so
        // 00:01:23 becomes 00:00:12.
        field.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                errorLabel.setText("");
                if ((keyCode == KeyEvent.KEYCODE_DEL)) {
                    modified = true;
                    characters.remove(characters.size() - 1);
                    characters.add(0, 0);
                }

                arrayToTime();
                this.label.setText(stringFromTimeCharacters(characters));
            }
            // The field is emptied on every key event, down or up; returning false lets the
            // default key handling go on.
            field.setText("");
            return false;
        });

        // A null time starts from all zeros; otherwise the digits come from timeToArray, which
        // needs the formatter chosen above.
        if (time == null) {
            characters = new List<Integer>() {{
                if (isSeconds) {
                    addAll(new Integer[]{0,0,0,0,0,0});
                } else {
                    addAll(new Integer[]{0,0,0,0});
                }
            }};
        } else {
            characters = timeToArray(time);
        }

        label.setText(stringFromTimeCharacters(characters));
        field.requestFocus();

        // The keyboard request runs 100 ms later on the timer's thread, after the focus request
        // above, and is skipped if the fragment has no activity by then.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }
        }, 100);
    }

    /**
     * Flipping the half recomputes time at once, because the same digits stand for a different
     * time in the other half.
     */
    private void toggleMeridian() {
        isPm = !isPm;
        updateMeridian();
        arrayToTime();
    }

    /**
     * Stacks the AM and PM strings on two lines and bolds the selected one; the PM span starts at
     * the AM length, so it also covers the newline.
     */
    private void updateMeridian() {
        String amString = TimeUtilities.getAMPMString(0);
        String pmString = TimeUtilities.getAMPMString(1);
        Spannable hmMeridianSpan = new SpannableString(amString + "\n" + pmString) {};
        if (isPm) {
            hmMeridianSpan.setSpan(new StyleSpan(Typeface.BOLD), amString.length(),  hmMeridianSpan.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            hmMeridianSpan.setSpan(new StyleSpan(Typeface.BOLD), 0,  amString.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        meridianLabel.setText(hmMeridianSpan, TextView.BufferType.SPANNABLE);
    }

    /**
     * Durations are positional: with seconds, digits 0,1,3,0,4,5 give 3600 + 1800 + 40 + 5 = 5445;
     * without seconds, 1,2,3,4 give 600 + 120 + 30 + 4 = 754 minutes.
     */
    private void arrayToTime() {
        if (isDuration) {
            if (isSeconds) {
                time = (characters.get(0) * 36000) +
                        (characters.get(1) * 3600) +
                        (characters.get(2) * 600) +
                        (characters.get(3) * 60) +
                        (characters.get(4) * 10) +
                        (characters.get(5));
            } else {
                time = (characters.get(0) * 600) +
                        (characters.get(1) * 60) +
                        (characters.get(2) * 10) +
                        (characters.get(3));
            }
        } else {
            // Times of day are parsed strictly from the colon-separated text, so a value such as
            // 25:00 under HH:mm fails and sets time to null.
            String inputString = stringFromTimeCharacters(characters);
            Date date;
            formatter.setLenient(false);
            try {
                date = formatter.parse(inputString);
            } catch (ParseException e) {
                time = null;
                return;
            }

            // In 12-hour mode the first parse only checks the digits; the text is parsed again
            // with the selected AM/PM marker appended, so the result falls in the chosen half.
            if (!SettingsFragment.is24HourClock(getContext())) {
                SimpleDateFormat amPmFormatter = new SimpleDateFormat("a", Locale.getDefault());
                inputString += TimeUtilities.getAMPMString(isPm ? 1 : 0);

                SimpleDateFormat datePickerFormatter = new SimpleDateFormat(isSeconds ? "hh:mm:ssa" : "hh:mma", Locale.getDefault());
                datePickerFormatter.setLenient(false);
                try {
                    date = datePickerFormatter.parse(inputString);
                } catch (ParseException e) {
                    time = null;
                    return;
                }
            }

            // The count of seconds or of minutes is taken from the parsed date through
            // TimeUtilities, matching isSeconds.
            if (isSeconds) {
                time = TimeUtilities.secondsFromDate(date);
            } else {
                time = TimeUtilities.minuteFromDate(date);
            }
        }
    }

    /**
     * Inverse of arrayToTime for durations: 5445 seconds gives 1 hour as 0,1, then remainder 1845
     * gives 30 minutes as 3,0, and 45 gives 4,5.
     */
    private List<Integer> timeToArray(int inTime) {
        List<Integer> returnValue;
        if (isDuration) {
            if (isSeconds) {
                returnValue = new List<Integer>() {
                    {
                        add((inTime / 3600) / 10);
                        add((inTime / 3600) % 10);
                        add(((inTime % 3600) / 60) / 10);
                        add(((inTime % 3600) / 60) % 10);
                        add(((inTime % 60) / 10));
                        add(inTime % 10);
                    }
                };
            } else {
                returnValue = new List<Integer>() {
                    {
                        add((inTime / 60) / 10);
                        add((inTime / 60) % 10);
                        add(((inTime % 60) / 10));
                        add(inTime % 10);
                    }
                };
            }
        } else {
            // Times of day go through the formatter and keep only its digits, so a formatted 07:05
            // gives 0,7,0,5 whatever the separators are.
            Date date = TimeUtilities.dateFromMinute(inTime);
            if (isSeconds) {
                date = TimeUtilities.dateFromSecond(inTime);
            }

            String timeText = formatter.format(date);
            returnValue = new List<>();
            for (Character c : timeText.toCharArray()) {
                if (Character.isDigit(c)) {
                    returnValue.add(Integer.valueOf(new String(new char[]{c})));
                }
            }
        }

        return returnValue;
    }

    /**
     * Static form of the seconds-duration split for callers without a dialog instance: 754 gives
     * 0,0 hours, 1,2 minutes and 3,4 seconds.
     */
    public static List<Integer> durationToArray(int inTime) {
        return new List<Integer>() {
            {
                add((inTime / 3600) / 10);
                add((inTime / 3600) % 10);
                add(((inTime % 3600) / 60) / 10);
                add(((inTime % 3600) / 60) % 10);
                add(((inTime % 60) / 10));
                add(inTime % 10);
            }
        };
    }

    /**
     * Expects six digits with seconds or four without; 1,2,3,4 gives 12:34.
     */
    public String stringFromTimeCharacters(List<Integer> timeArray) {
        if (isSeconds) {
            return timeArray.get(0).toString() + timeArray.get(1) .toString()+ ":" +
                    timeArray.get(2).toString() + timeArray.get(3).toString() + ":" +
                    timeArray.get(4).toString() + timeArray.get(5).toString();
        } else {
            return timeArray.get(0).toString() + timeArray.get(1).toString() + ":" +
                    timeArray.get(2).toString() + timeArray.get(3).toString();
        }
    }

    /**
     * Writes the same keys onCreateDialog reads, so the edit state survives recreation; time is
     * left out when null.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        bundle.putString(KEY_REQUEST_KEY, requestKey);
        if (time != null) {
            bundle.putInt(KEY_TIME, time);
        }
        bundle.putInt(KEY_MINIMUM, min);
        bundle.putInt(KEY_MAXIMUM, max);
        bundle.putBoolean(KEY_IS_DURATION, isDuration);
        bundle.putBoolean(KEY_IS_SECONDS, isSeconds);
        bundle.putBoolean(KEY_IS_PM, isPm);
        bundle.putInt(KEY_LABEL_TEXT, labelText);
        bundle.putBoolean(KEY_MODIFIED, modified);

        if (boundError != null) {
            bundle.putInt(KEY_BOUND_ERROR, boundError);
        }
    }

    private void hide() {
        dialog.dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity is tried first and then the parent fragment; the set button reports
        // through this listener.
        try {
            listener = (Listener) context;
        } catch (ClassCastException e) {
            try {
                listener = (Listener) getParentFragment();
            } catch (ClassCastException e2) {
                throw new ClassCastException("Failed to cast Duration Entry Listener");
            }
        }
    }
}
