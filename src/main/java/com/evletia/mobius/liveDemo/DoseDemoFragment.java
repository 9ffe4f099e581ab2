/*
 * Lets the user edit one dosing primitive, turning the dose on or off and setting its volume and
 * its duration or rate through entry dialogs. State comes from JSON arguments or saved state in
 * onCreate. Each user change sets modified, calls the LiveDemoDelegate's primitiveChanged and
 * redraws. Allowed rates come from the delegate's devices for this primitive type, so the delegate
 * must be set in onAttach before any dialog opens or any rate is checked. Flag 2 on the primitive
 * disables and dims the editing controls, and it also stops hasError from reporting.
 */
package com.evletia.mobius.liveDemo;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.c2.comm.M;
import com.c2.comm.model.TankList;
import com.c2.comm.model.schedule.DosePrimitive;
import com.c2.comm.model.schedule.Primitive;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.UIColor;
import com.evletia.mobius.R;
import com.evletia.mobius.power.RoutineFragment;
import com.evletia.mobius.utilities.DurationEntryDialog;
import com.evletia.mobius.utilities.ValueEntryDialog;
import com.google.gson.Gson;

public class DoseDemoFragment extends PrimitiveFragment
		implements ValueEntryDialog.Listener, DurationEntryDialog.Listener, RadioGroup.OnCheckedChangeListener {
	public static final String KEY_PRIMITIVE = "PRIMITIVE";
	private static final String KEY_VOLUME = "VOLUME";
	private static final String KEY_DURATION = "DURATION";
	private static final String KEY_DOSE_RATE = "DOSE_RATE";
	private static final String KEY_SCENE_DURATION = "SCENE_DURATION";
	private static final String KEY_MODIFIED = "MODIFIED";
	private Button volumeButton, durationButton;
	private TextView doseLabel, rateLabel, unitLabel;
	private RadioGroup enabledSegment;
	private RadioGroup doseTypeSegment;

	private DosePrimitive dosePrimitive = new DosePrimitive();
	/**
	 * True: the duration button edits a time. False: it edits a rate, and the new duration is
	 * worked out from that rate.
	 */
	private boolean useTimeDose = true;
	/**
	 * Null means no scene limit. The editors then cap duration at 3600, and the rate checks use
	 * Short.MAX_VALUE.
	 */
	private Short sceneDuration = null;
	/**
	 * Stays false until the user changes something, so hasError never reports before the first
	 * edit.
	 */
	private boolean modified = false;

	/**
	 * With no primitive given, the default is volume 5000, duration 60 and flag 2 set. Both values
	 * are stored as Gson JSON, and a null sceneDuration is written as the JSON null, which reads
	 * back as null.
	 */
	public static DoseDemoFragment createInstance(@Nullable DosePrimitive dosePrimitive, @Nullable Short sceneDuration) {
		DosePrimitive defaultDosePrimitive = new DosePrimitive();
		defaultDosePrimitive.set(M.PumpParameterEntry.DoseVolume, 5000);
		defaultDosePrimitive.set(M.PumpParameterEntry.DoseDuration, 60);
		defaultDosePrimitive.set((byte) 2);

		Bundle args = new Bundle();
		Gson gson = TankList.getGson();
		String json = gson.toJson(dosePrimitive != null ? dosePrimitive : defaultDosePrimitive);
		args.putString(KEY_PRIMITIVE, json);
		json = gson.toJson(sceneDuration);
		args.putString(KEY_SCENE_DURATION, json);

		DoseDemoFragment fragment = new DoseDemoFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();

		// Saved state takes priority over arguments. onSaveInstanceState also writes the scene
		// duration, so it survives a restore.
		Bundle data = savedInstanceState == null ? args : savedInstanceState;

		// If there are neither arguments nor saved state, the field defaults stay in place.
		// Arguments never hold KEY_MODIFIED, so a new fragment starts unmodified.
		if (data != null) {
			Gson gson = TankList.getGson();
			String json = data.getString(KEY_PRIMITIVE);
			dosePrimitive = gson.fromJson(json, DosePrimitive.class);
			json = data.getString(KEY_SCENE_DURATION);
			sceneDuration = gson.fromJson(json, Short.class);
			modified = data.getBoolean(KEY_MODIFIED, false);
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.fragment_dose_demo, container, false);

		volumeButton = rootView.findViewById(R.id.volumeButton);
		durationButton = rootView.findViewById(R.id.durationButton);
		enabledSegment = rootView.findViewById(R.id.enabledSegment);
		doseLabel = rootView.findViewById(R.id.doseLabel);
		rateLabel = rootView.findViewById(R.id.rateLabel);
		doseTypeSegment = rootView.findViewById(R.id.doseTypeSegment);
		unitLabel = rootView.findViewById(R.id.unitLabel);

		enabledSegment.setOnCheckedChangeListener(this);
		doseTypeSegment.setOnCheckedChangeListener(this);

		volumeButton.setOnClickListener(b -> volumePressed());
		durationButton.setOnClickListener(b -> durationPressed());

		updateDisplay();

		return rootView;
	}

	@Override
	public void updateDisplay() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(() -> {
				Object volume = dosePrimitive.get(M.PumpParameterEntry.DoseVolume);
				Object duration = dosePrimitive.get(M.PumpParameterEntry.DoseDuration);

				boolean notAssociated = dosePrimitive.has((byte) 2);

				if (volume instanceof Integer && duration instanceof Integer) {
					volumeButton.setEnabled(!notAssociated);
					durationButton.setEnabled(!notAssociated);

					doseLabel.setAlpha(notAssociated ? 0.5f : 1.0f);
					volumeButton.setAlpha(notAssociated ? 0.5f : 1.0f);
					durationButton.setAlpha(notAssociated ? 0.5f : 1.0f);
					rateLabel.setAlpha(notAssociated ? 0.5f : 1.0f);
					unitLabel.setAlpha(notAssociated ? 0.5f : 1.0f);

					doseTypeSegment.setAlpha(notAssociated ? 0.5f : 1.0f);

					for (int i = 0; i < doseTypeSegment.getChildCount(); i++) {
						doseTypeSegment.getChildAt(i).setEnabled(!notAssociated);
					}

					// The listener is detached while the segment is set in code. Otherwise
					// onCheckedChanged would fire, mark the primitive modified and notify the
					// delegate for a change the user never made.
					enabledSegment.setOnCheckedChangeListener(null);
					enabledSegment.check(notAssociated ? R.id.nothingButton : R.id.doseButton);
					enabledSegment.setOnCheckedChangeListener(this);

					volumeButton.setText(RoutineFragment.formatDoseVolume(getContext(), (int)volume, false));

					if (useTimeDose) {
						// The six digits from durationToArray are joined in pairs, so a result of
						// 0,0,0,1,3,0 shows as 00:01:30.
						List<Integer> duplicates = DurationEntryDialog.durationToArray((int)duration);
						String newDuration =
								duplicates.get(0).toString() + duplicates.get(1).toString() + ":" +
								duplicates.get(2).toString() + duplicates.get(3).toString() + ":" +
								duplicates.get(4).toString() + duplicates.get(5).toString();
						durationButton.setText(newDuration);

						if (isTooSlow()) {
							rateLabel.setTextColor(Color.RED);
							rateLabel.setText(R.string.below_min_dose_rate);
						} else if (isTooFast()) {
							rateLabel.setTextColor(Color.RED);
							rateLabel.setText(R.string.over_max_dose_rate);
						} else {
							rateLabel.setTextColor(UIColor.create(0x84848A));;
							rateLabel.setText(
								getString(R.string.calculated_rate_,
								RoutineFragment.formatDoseRate(
									getContext(),
									((int) volume / Math.max((int) duration, 1.0))
								))
							);
						}
					} else {
						durationButton.setText(RoutineFragment.formatDoseRate(getContext(),
								((int) volume / Math.max((int) duration, 1.0))));
						rateLabel.setText("");
					}

					// This check runs last, so its message replaces any rate message set above.
					if (sceneDuration != null && (int) duration > sceneDuration) {
						rateLabel.setTextColor(Color.RED);
						rateLabel.setText(R.string.dose_time_is_greater_than_scene_duration);
					}
				}
			});
		}
	}

	@Override
	public boolean hasError() {
		Object duration = dosePrimitive.get(M.PumpParameterEntry.DoseDuration);
		return (duration instanceof Integer && modified &&
				(isTooFast() || isTooSlow() || (sceneDuration != null && (int)duration > sceneDuration)) && !dosePrimitive.has((byte) 2));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Gson gson = TankList.getGson();
		String json = gson.toJson(dosePrimitive);
		outState.putString(KEY_PRIMITIVE, json);
		outState.putString(KEY_SCENE_DURATION, gson.toJson(sceneDuration));
		outState.putBoolean(KEY_MODIFIED, modified);
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int i) {
		// Choosing doseButton clears flag 2, and any other choice sets it.
		if (radioGroup.getId() == R.id.enabledSegment) {
			if (i == R.id.doseButton) {
				dosePrimitive.unset((byte) 2);
			} else {
				dosePrimitive.set((byte) 2);
			}

			// When dosing is turned on, a zero volume becomes 1000 and a zero duration becomes the
			// scene duration, or 3600 without one, so the dose is usable straight away.
			if (!dosePrimitive.has((byte) 2)) {
				Object volume = dosePrimitive.get(M.PumpParameterEntry.DoseVolume);
				Object duration = dosePrimitive.get(M.PumpParameterEntry.DoseDuration);

				if (volume instanceof Integer && (int)volume == 0) {
					dosePrimitive.set(M.PumpParameterEntry.DoseVolume, 1000);
				}

				if (duration instanceof Integer && (int)duration == 0) {
					dosePrimitive.set(M.PumpParameterEntry.DoseDuration, sceneDuration == null ? 3600 : (int) sceneDuration);
				}
			}

			modified = true;

			if (delegate != null) {
				delegate.primitiveChanged(dosePrimitive);
			}
		} else if (radioGroup.getId() == R.id.doseTypeSegment) {
			// Switching between time and rate mode changes only the display. It neither marks the
			// primitive modified nor notifies the delegate.
			useTimeDose = i == R.id.dosageButton;
		}

		updateDisplay();
	}

	private void volumePressed() {
		Object volume = dosePrimitive.get(M.PumpParameterEntry.DoseVolume);
		Object duration = dosePrimitive.get(M.PumpParameterEntry.DoseDuration);

		if (volume instanceof Integer && duration instanceof Integer) {
			// The allowed volume range is duration times the allowed rate range. With duration 60
			// and a minimum rate of 0.5, the minimum volume is 30.
			double minimumVolume = ((int) duration) * minDoseRate();
			double maximumVolume = ((int) duration) * maxDoseRate();

			String minMessage = getString(R.string.min_volume_, RoutineFragment.formatDoseVolume(getContext(), minimumVolume));
			String maxMessage = getString(R.string.max_volume_, RoutineFragment.formatDoseVolume(getContext(), maximumVolume));

			ValueEntryDialog dialog = ValueEntryDialog.create(KEY_VOLUME, getString(R.string.dose), " ", getString(R.string.ml),
					(int) volume, minimumVolume, maximumVolume, minMessage, maxMessage);
			dialog.show(getChildFragmentManager(), "volume_dialog");
		}
	}

	@Override
	public void onValueChanged(String key, double value) {
		if (key.equals(KEY_VOLUME)) {
			dosePrimitive.set(M.PumpParameterEntry.DoseVolume, (int)value);
		} else if (key.equals(KEY_DOSE_RATE)) {
			// For a rate entry, the duration becomes volume divided by rate, at least 1 and at
			// most the scene duration. With volume 5000, rate 100 gives 50, while rate 1 gives
			// 5000, which is capped at 3600.
			int volume = (int)dosePrimitive.get(M.PumpParameterEntry.DoseVolume);

			short dosingSceneDuration = sceneDuration == null ? 3600 : sceneDuration;
			// A null scene duration falls back to 3600.
			double maximumDuration = dosingSceneDuration;
			double minDuration = Math.max(1, volume / value);

			if (minDuration >= maximumDuration) {
				dosePrimitive.set(M.PumpParameterEntry.DoseDuration, (int) maximumDuration);
			} else {
				dosePrimitive.set(M.PumpParameterEntry.DoseDuration, Math.max((int) minDuration, 1));
			}
		}

		modified = true;

		if (delegate != null) {
			delegate.primitiveChanged(dosePrimitive);
		}

		updateDisplay();
	}

	@Override
	public String format(String key, double value) {
		if (key.equals(KEY_VOLUME)) {
			return RoutineFragment.formatDoseVolume(getContext(), value, false);
		} else if (key.equals(KEY_DOSE_RATE)) {
			return RoutineFragment.formatDoseRate(getContext(), value, false);
		}

		return "";
	}

	@Override
	public double unformat(String key, String value) throws NumberFormatException {
		// The entry is parsed with a comma accepted as the decimal point. Volume is multiplied by
		// 1000, so "2,5" gives 2500. Rate is multiplied by 1000/60, so "6" gives 100. A parse
		// failure or any other key returns 0.
		try {
			if (key.equals(KEY_VOLUME)) {
				double d = Double.parseDouble(value.replace(',', '.'));
				return d * 1000f;
			} else if (key.equals(KEY_DOSE_RATE)) {
				double d = Double.parseDouble(value.replace(',', '.'));
				return d * 1000f / 60f;
			}
		} catch (Exception e) {}

		return 0;
	}

	private void durationPressed() {
		if (useTimeDose) {
			changeDuration();
		} else {
			changeRate();
		}
	}

	private void changeDuration() {
		Object duration = dosePrimitive.get(M.PumpParameterEntry.DoseDuration);

		if (duration instanceof Integer) {
			DurationEntryDialog dialog = DurationEntryDialog.create(KEY_DURATION, (int) duration, 1, sceneDuration == null ? 3600 : (int) sceneDuration);
			dialog.show(getChildFragmentManager(), "duration_dialog");
		}
	}

	private void changeRate() {
		// Expects both entries to be stored as Integer. A duration of 0 is divided as 1, so the
		// rate is never infinite.
		int volume = (int)dosePrimitive.get(M.PumpParameterEntry.DoseVolume);
		int duration = (int)dosePrimitive.get(M.PumpParameterEntry.DoseDuration);

		double rate = volume / Math.max(duration, 1.0);

		String minMessage = getString(R.string.min_rate_, RoutineFragment.formatDoseRate(getContext(), minDoseRate()));
		String maxMessage = getString(R.string.max_rate_, RoutineFragment.formatDoseRate(getContext(), maxDoseRate()));

		ValueEntryDialog dialog = ValueEntryDialog.create(KEY_DOSE_RATE, getString(R.string.dose_rate), getString(R.string.ml_per_minute), getString(R.string.ml_min),
				rate, minDoseRate(), maxDoseRate(), minMessage, maxMessage);
		dialog.show(getChildFragmentManager(), "rate_dialog");
	}

	@Override
	public void onDurationChanged(String key, int duration) {
		if (key.equals(KEY_DURATION)) {
			dosePrimitive.set(M.PumpParameterEntry.DoseDuration, duration);
			modified = true;

			if (delegate != null) {
				delegate.primitiveChanged(dosePrimitive);
			}

			updateDisplay();
		}
	}

	private boolean isTooSlow() {
		int volume = (int)dosePrimitive.get(M.PumpParameterEntry.DoseVolume);
		int timeDose = (int)dosePrimitive.get(M.PumpParameterEntry.DoseDuration);
		// Duration is capped at the scene duration before the rate is computed. For volume 5000,
		// duration 7200 and a scene of 3600, the rate is about 1.39 rather than 0.69.
		timeDose = Math.min(timeDose, sceneDuration == null ? Short.MAX_VALUE : sceneDuration);
		float rate = volume / (float)(timeDose);

		return rate < minDoseRate();
	}

	private boolean isTooFast() {
		int volume = (int)dosePrimitive.get(M.PumpParameterEntry.DoseVolume);
		int timeDose = (int)dosePrimitive.get(M.PumpParameterEntry.DoseDuration);
		timeDose = Math.min(timeDose, sceneDuration == null ? Short.MAX_VALUE : sceneDuration);
		float rate = volume / (float)timeDose;

		return rate > maxDoseRate();
	}

	private double minDoseRate() {
		// Starts from the pump model's minimum and keeps the largest device minimum. The result is
		// therefore at least every listed device's minimum.
		List<Double> minDoseRates = delegate.devices(dosePrimitive.primitiveType()).map(d -> d.model.minDoseRate());
		double leastRestrictiveMinimumDoseRate = M.Model.DosingPump.minDoseRate();

		for (double minDoseRate : minDoseRates) {
			if (minDoseRate > leastRestrictiveMinimumDoseRate) {
				leastRestrictiveMinimumDoseRate = minDoseRate;
			}
		}

		return leastRestrictiveMinimumDoseRate;
	}

	private double maxDoseRate() {
		// Starts from the pump model's maximum and keeps the smallest device maximum. The result
		// is therefore at most every listed device's maximum.
		List<Double> maxDoseRates = delegate.devices(dosePrimitive.primitiveType()).map(d -> d.model.maxDoseRate());
		double leastRestrictiveMaximumDoseRate = M.Model.DosingPump.maxDoseRate();

		for (double maxDoseRate : maxDoseRates) {
			if (maxDoseRate < leastRestrictiveMaximumDoseRate) {
				leastRestrictiveMaximumDoseRate = maxDoseRate;
			}
		}

		return leastRestrictiveMaximumDoseRate;
	}

	public LiveDemoDelegate delegate;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		try {
			// If the activity is not a LiveDemoDelegate, the cast fails, the exception is printed
			// and delegate keeps its earlier value.
			delegate = (LiveDemoDelegate) getActivity();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Primitive primitive() {
		// Returns the live primitive that every edit here changes in place.
		return dosePrimitive;
	}

	@Override
	public String info(String key, double timeDose) {
		return "";
	}
}
