/*
 * Third page of the serial fixer, where the serial is entered and written. When the account has
 * the checked permission, the serial is empty and a 6-byte BLE address is known, it proposes a
 * 14-character serial built from the model and the address. The set button is enabled only for a
 * serial that is valid for the model and not already used by a device in the tank list. Setting
 * the serial writes it as a superuser request, soft-resets the device, waits, and closes the
 * dialog with success and the serial.
 */
package com.evletia.mobius.deviceSetup.SerialFixer;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.AccountSettings;
import com.c2.comm.model.CommDevice;
import com.c2.comm.model.TankList;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.NumberUtilities;
import com.evletia.mobius.R;

import java.util.Timer;
import java.util.TimerTask;

public class SerialFixerPage2 extends SerialFixerPage {

	private Button setButton;
	private EditText textField;
	private ProgressBar loadingView;

	private TextView titleLabel;
	private TextView descriptionLabel;

	/**
	 * These are filled in from outside before runProcess. The non-empty check keeps a serial
	 * already present from being regenerated.
	 */
	public String serialNumber = "";
	public byte[] bleAddress = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.dialog_serial_fixer_2, container, false);

		setButton = view.findViewById(R.id.setButton);
		textField = view.findViewById(R.id.textField);
		loadingView = view.findViewById(R.id.loadingView);

		titleLabel = view.findViewById(R.id.titleLabel);
		descriptionLabel = view.findViewById(R.id.descriptionLabel);

		setButton.setOnClickListener(v -> setSerialPressed() );
		textField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void afterTextChanged(Editable s) {
				updateDisplay();
			}
		});

		return view;
	}

	@Override
	public int getIndex() {
		return 2;
	}

	@Override
	public void runProcess() {
		super.runProcess();

		if (AccountSettings.hasPermission(4096L) &&
				serialNumber.isEmpty() &&
				bleAddress != null && bleAddress.length == 6) {
			// The layout is "00", then the base-36 model value in 2 characters, then the last 6
			// hex characters of the address, then "M1", which gives 12 characters. For example, a
			// model value of 11 becomes "0B".
			serialNumber += padToLength("00", 2);

			String modelNumber = Integer.toString(delegate.getDevice().model.getValue(), 36).toUpperCase();
			serialNumber += padToLength(modelNumber, 2);

			String hexAddress = ByteUtilities.prettyPrint(bleAddress).replace(" ", "");
			serialNumber += padToLength(hexAddress, 6);

			serialNumber += "M";

			serialNumber += "1";

			int sum = 0;
			// The checksum covers those 12 characters. For example, a sum of 1000 gives 1000 % 256
			// = 232, which is "E8". A sum of 10 gives "A", padded to "0A", so the serial is always
			// 14 characters.
			for (char c : serialNumber.substring(0, 12).toCharArray()) {
				sum += NumberUtilities.getUnsignedShort((short)c);
			}

			sum %= 256;

			serialNumber += padToLength(Integer.toString(sum, 16).toUpperCase(), 2);
		}

		textField.setText(serialNumber);
		updateDisplay();
	}

	/**
	 * The string is left-padded with zeros, or truncated to keep its rightmost characters. For
	 * example, ("ABC", 6) gives "000ABC" and ("A1B2C3D4E5F6", 6) gives "D4E5F6".
	 */
	private String padToLength(String string, int length) {
		while (string.length() < length) {
			string = "0" + string;
		}

		if (string.length() > length) {
			string = string.substring(string.length() - length);
		}

		return string;
	}

	private void updateDisplay() {
		if (getActivity() != null) {
			// This also runs from afterTextChanged, so the button state is refreshed on the UI
			// thread.
			getActivity().runOnUiThread(() -> {
				if (delegate == null) { return; }

				boolean enabled = CommDevice.isValidSerialForModel(delegate.getDevice().model, textField.getText().toString()) &&
					!TankList.list(getContext()).allDevices().contains(commDevice -> commDevice.serialNumber.equals(textField.getText().toString()));

				setButton.setEnabled(enabled);
				setButton.setAlpha(enabled ? 1.0f : 0.5f);
			});
		}
	}

	private void setSerialPressed() {

		if (delegate == null) { return; }

		titleLabel.setText(R.string.setting_the_serial);
		descriptionLabel.setAlpha(0);
		textField.setEnabled(false);
		setButton.setEnabled(false);

		AlphaAnimation textFieldAnimation = new AlphaAnimation(1.0f, 0.6f);
		textFieldAnimation.setDuration(200);
		textFieldAnimation.setFillAfter(true);
		textField.startAnimation(textFieldAnimation);

		AlphaAnimation setButtonAnimation = new AlphaAnimation(1.0f, 0.6f);
		setButtonAnimation.setDuration(200);
		setButtonAnimation.setFillAfter(true);
		setButton.startAnimation(setButtonAnimation);

		AlphaAnimation loadingAnimation = new AlphaAnimation(0.0f, 1.0f);
		loadingAnimation.setDuration(200);
		loadingAnimation.setFillAfter(true);
		loadingView.startAnimation(loadingAnimation);

		// The checks from updateDisplay are repeated here. An invalid serial closes the dialog as
		// failed instead of writing.
		boolean valid = CommDevice.isValidSerialForModel(delegate.getDevice().model, textField.getText().toString()) &&
			!TankList.list(getContext()).allDevices().contains(commDevice -> commDevice.serialNumber.equals(textField.getText().toString()));

		if (valid) {
			setBarcode(textField.getText().toString());
		} else {
			delegate.close(false, null);
		}
	}

	private void setBarcode(String serialNumber) {
		// Closing is disabled for the rest of the write, reset and wait sequence.
		delegate.disableClose();

		SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(delegate.getDevice(), response -> {
			FsciConfirmResponse fsciConfirmResponse = new FsciConfirmResponse(response);

			// The response is parsed before the active check, but no result is acted on once the
			// page is inactive.
			if (!active) { return; }

			if (fsciConfirmResponse.response_code == Response.ResponseCode.NO_ERROR) {
				delayReboot();
			} else {
				if (getActivity() != null) {
					delegate.close(false, null);
					getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), fsciConfirmResponse.response_code.string(), Toast.LENGTH_LONG).show());
				}
			}
		});
		request.addAttribute(M.C2Attribute.SerialNumber, new byte[][]{serialNumber.getBytes()});
		request.superuser();
		Comm.sendRequest(getContext(), request);
	}

	private void delayReboot() {

		if (!active) { return; }

		// The soft reset is sent 1 s after the write is confirmed. Its response, whatever its
		// code, starts a 9 s wait.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				reboot();
			}
		}, 1000);
	}

	private void reboot() {
		if (!active) { return; }

		SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(delegate.getDevice(), response -> delayFinish());
		request.addAttribute(M.C2Attribute.Reset, new byte[][]{new byte[]{M.Reset.Soft.getValue()}});
		Comm.sendRequest(getContext(), request);
	}

	private void delayFinish() {

		if (!active) { return; }

		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				delayDone();
			}
		}, 9000);
	}

	private void delayDone() {

		if (!active) { return; }

		if (getActivity() != null) {
			getActivity().runOnUiThread(() -> titleLabel.setText(R.string.the_serial_has_been_set));
		}

		// After "the serial has been set" is shown, a further 2 s pass before the dialog closes.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				done();
			}
		}, 2000);
	}

	private void done() {

		if (!active) { return; }

		// On success the dialog closes with the serial from the text field, not a regenerated one.
		delegate.close(true, textField.getText().toString());
	}
}
