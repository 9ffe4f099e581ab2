/*
 * Second page of the serial fixer. It shows the device's model name and image, and triggers
 * identify when it runs or when the identify button is pressed. Three seconds after the most
 * recent identify, it sends a live demo scene that sets every LED in the device's visuals to 0.
 * While the page is active, the camera torch of a SerialFixerActivity is switched on, and it is
 * switched off when the page is deactivated.
 */
package com.evletia.mobius.deviceSetup.SerialFixer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.camera.core.Camera;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.Scene;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.schedule.LightPrimitive;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.evletia.mobius.settings.DeviceSettingsFragment;

import java.util.Timer;
import java.util.TimerTask;

public class SerialFixerPage1 extends SerialFixerPage {

	/**
	 * The Timer holds the pending turn-off. It is replaced on each identify.
	 */
	Timer timer = new Timer();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.dialog_serial_fixer_1, container, false);

		TDevice device = delegate.getDevice();

		TextView modelLabel = view.findViewById(R.id.modelLabel);
		modelLabel.setText(device.model.getName());

		ImageView deviceImage = view.findViewById(R.id.deviceImageView);
		device.model.setImageResource(deviceImage);

		Button manualButton = view.findViewById(R.id.manualButton);
		// The manual button skips identify and moves on to the next page.
		manualButton.setOnClickListener(v -> delegate.next());

		Button identifyButton = view.findViewById(R.id.identifyButton);
		identifyButton.setOnClickListener(v -> identifyPressed());

		return view;
	}


	@Override
	public int getIndex() {
		return 1;
	}


	@Override
	public void runProcess() {
		super.runProcess();

		identifyPressed();
	}

	@Override
	public void setActive(boolean state) {
		super.setActive(state);

		// The torch follows the page's active state. This happens only inside a
		// SerialFixerActivity whose camera exists and reports a flash unit.
		if (getActivity() instanceof SerialFixerActivity) {
			Camera camera = ((SerialFixerActivity)getActivity()).camera;
			if (camera != null && camera.getCameraInfo().hasFlashUnit()) {
				camera.getCameraControl().enableTorch(state);
			}
		}

	}

	private void identifyPressed() {

		DeviceSettingsFragment.identify(getContext(), delegate.getDevice());

		// Cancelling drops a turn-off still pending from an earlier press, so only the last press
		// counts. A fresh Timer is needed because a cancelled java.util.Timer throws
		// IllegalStateException on schedule.
		timer.cancel();
		timer = new Timer();

		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				turnOff();
			}
		}, 3000);
	}

	private void turnOff() {

		if (!active) { return; }

		TDevice device = delegate.getDevice();

		// With no visuals loaded there are no LED ids to set, so nothing is sent.
		if (device.visuals == null) {
			return;
		}

		LightPrimitive primitive = new LightPrimitive(new List<>());
		device.visuals.values().each(ledId -> primitive.add(ledId, (short) 0));

		Scene scene = new Scene(1, M.PrimitiveType.VisualV1);
		scene.setLightPrimitive(primitive);
		// The scene is built as scene 1, VisualV1, with a timeout of 120. The response is ignored.
		scene.timeout = 120;

		SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(device, response -> {});
		request.addAttribute(M.C2Attribute.LiveDemoScene, new byte[][]{scene.getLiveDemoData()});
		Comm.sendRequest(getContext(), request);
	}

}
