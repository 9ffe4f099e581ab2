/*
 * First page of the serial fixer. It connects to the device over BLE, loads LED visuals for
 * VisualV1 models, reads the BLE address if the device supports it, hands that address to the
 * delegate and advances. Each asynchronous callback does nothing once the page is inactive. On any
 * failure the dialog closes unsuccessfully and a toast shows the error on the UI thread.
 */
package com.evletia.mobius.deviceSetup.SerialFixer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.c2.comm.Comm;
import com.c2.comm.Connector;
import com.c2.comm.M;
import com.c2.comm.model.Feature;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Visuals;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;

public class SerialFixerPage0 extends SerialFixerPage {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		return inflater.inflate(R.layout.dialog_serial_fixer_0, container, false);
	}

	@Override
	public int getIndex() {
		return 0;
	}

	@Override
	public void runProcess() {
		super.runProcess();

		connect();
	}

	private void connect() {
		TDevice device = delegate.getDevice();
		// If the device has an alternate serial, the first attempt uses a TDevice built from that
		// serial and the same model. The stored device is kept as the fallback.
		TDevice primaryDevice = device.alternateSerial == null ? device : new TDevice(device.alternateSerial, device.model);

		Connector.create(primaryDevice, M.Connection.BLE, connected -> {
			// A callback that arrives after the page was deactivated must not drive the flow
			// further.
			if (!active) { return; }

			if (connected != null) {
				// For VisualV1 models the Visuals feature is fetched first, and getBleAddress
				// follows only if that fetch succeeds.
				if (connected.model.primitiveGuess() == M.PrimitiveType.VisualV1) {
					getLeds();
				} else {
					getBleAddress();
				}
			} else {
				// The failed attempt used the alternate serial, so the second attempt uses the
				// device as stored. Without an alternate serial, nothing is left to try.
				if (delegate.getDevice().alternateSerial != null) {
					backupConnect();
				} else {
					if (getActivity() != null) {
						delegate.close(false, null);
						getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), Response.ResponseCode.FAILED_TO_CONNECT.string(), Toast.LENGTH_LONG).show());
					}
				}
			}
		});
	}

	private void backupConnect() {

		Connector.create(delegate.getDevice(), M.Connection.BLE, device -> {
			if (!active) { return; }

			if (device != null) {
				if (device.model.primitiveGuess() == M.PrimitiveType.VisualV1) {
					getLeds();
				} else {
					getBleAddress();
				}
			} else {
				if (getActivity() != null) {
					delegate.close(false, null);
					getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), Response.ResponseCode.FAILED_TO_CONNECT.string(), Toast.LENGTH_LONG).show());
				}
			}
		});
	}

	private void getLeds() {
		final TDevice device = delegate.getDevice();
		// Only the Visuals feature is requested.
		Feature.updateFeatures(getActivity(), device, new List<Class<? extends Feature>>() {{
			add(Visuals.class);
		}}, response -> {
			if (!active) { return; }

			if (response.response_code == Response.ResponseCode.NO_ERROR) {
				getBleAddress();
			} else {
				if (getActivity() != null) {
					delegate.close(false, null);
					getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), response.response_code.string(), Toast.LENGTH_LONG).show());
				}
			}
		});
	}

	private void getBleAddress() {
		TDevice device = delegate.getDevice();
		// Devices that do not support the BLEAddress attribute skip straight to the next page
		// without an address.
		if (device.isSupported(M.C2Attribute.BLEAddress)) {
			GetC2AttrFsciRequest request = new GetC2AttrFsciRequest(device, response -> {
				if (!active) { return; }

				GetC2AttrFsciResponse attrResponse = new GetC2AttrFsciResponse(response);

				if (attrResponse.response_code == Response.ResponseCode.NO_ERROR) {
					List<byte[]> bleAddresses = attrResponse.getAttributeValue(M.C2Attribute.BLEAddress);
					// A successful response with no address values still advances, but no address
					// is set. Only the first value is used, after passing through
					// ByteUtilities.reverse.
					if (bleAddresses != null && bleAddresses.size() > 0) {
						delegate.setBleAddress(ByteUtilities.reverse(bleAddresses.get(0)));
					}

					delegate.next();

				} else {
					if (getActivity() != null) {
						delegate.close(false, null);
						getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), attrResponse.response_code.string(), Toast.LENGTH_LONG).show());
					}
				}
			});
			request.addAttribute(M.C2Attribute.BLEAddress);

			Comm.sendRequest(getContext(), request);

		} else {
			delegate.next();
		}
	}

}
