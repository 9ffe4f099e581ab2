/*
 * create puts the key, title, range and start value in the arguments. onCreateDialog builds the
 * slider from them and relays changes to the listener found in onAttach. The slider runs from 0 to
 * max minus min, so every value passed to the listener is shifted back by min. The current value
 * is saved on recreation and preferred over the start value when the dialog is rebuilt.
 */
package com.evletia.mobius.utilities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.evletia.mobius.R;

/**
 * Dialog with one vertical slider. The listener formats the value label and gets each value the
 * user drags to; the label button closes the dialog.
 */
public class SliderFragment extends DialogFragment {
    public interface SliderListener {
        String format(String key, int value);

        void onSliderChanged(String key, int value);
    }

    private static final String KEY_KEY = "KEY";
    private static final String KEY_TITLE = "TITLE";
    private static final String KEY_MIN = "MIN";
    private static final String KEY_MAX = "MAX";
    private static final String KEY_VALUE = "VALUE";

    private SliderListener listener;
    private RoundedSlider slider;

    public static SliderFragment create(String key, String title, int min, int max, int value) {
        SliderFragment fragment = new SliderFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_KEY, key);
        bundle.putString(KEY_TITLE, title);
        bundle.putInt(KEY_MIN, min);
        bundle.putInt(KEY_MAX, max);
        bundle.putInt(KEY_VALUE, value);
        fragment.setArguments(bundle);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = requireArguments();
        String key = bundle.getString(KEY_KEY);
        // The root is null because the view is handed to the dialog builder, which attaches it.
        View view = requireActivity().getLayoutInflater().inflate(R.layout.fragment_slider, null);
        Button valueLabel = view.findViewById(R.id.valueLabel);
        int min = bundle.getInt(KEY_MIN);
        slider = view.findViewById(R.id.slider);
        // Progress is offset from min: with min 10 and max 40 the bar runs from 0 to 30, and
        // progress 5 means 15.
        slider.setMax(bundle.getInt(KEY_MAX) - min);
        // A saved value wins over the argument, so recreation keeps the user's position instead of
        // the starting one.
        slider.setProgress((savedInstanceState != null ? savedInstanceState : bundle).getInt(KEY_VALUE) - min);
        // The label is set here once, because setProgress above ran before the change listener was
        // attached.
        valueLabel.setText(listener.format(key, slider.getProgress() + min));
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                valueLabel.setText(listener.format(key, progress + min));
                // Only user drags reach onSliderChanged; programmatic changes update the label
                // alone.
                if (fromUser) {
                    listener.onSliderChanged(key, progress + min);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        valueLabel.setOnClickListener(v -> dismiss());
        return new AlertDialog.Builder(requireActivity()).setTitle(bundle.getString(KEY_TITLE)).setView(view).create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved with min added back, in the same units as the start value in the arguments.
        outState.putInt(KEY_VALUE, slider.getProgress() + requireArguments().getInt(KEY_MIN));
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A parent fragment that implements the interface takes precedence; otherwise the hosting
        // activity is used.
        listener = getParentFragment() instanceof SliderListener ? (SliderListener) getParentFragment() : (SliderListener) context;
    }
}
