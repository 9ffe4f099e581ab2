/*
 * Reads every attribute the device reports as supported and shares the raw values as a plain-text
 * message. getAttributes first requests the supported attribute list, sorts it by id and hands off
 * to getNextAttribute. Each reply callback advances the (index, chunk) cursor and calls
 * getNextAttribute again, so requests go out one at a time until index passes the end and finished
 * builds the text. The cursor, the attribute list and the collected values are saved to the bundle
 * as JSON, so the walk resumes after recreation. requestPending stops onResume from sending a
 * second request while one is still awaiting its reply.
 */
package com.evletia.mobius.settings.troubleshoot;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.c2.comm.Comm;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.TankList;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.requests.GetC2AttrsElementsFsciRequest;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.GetC2AttrsElementsFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.evletia.mobius.utilities.ErrorMessage;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.javatuples.Pair;
import org.javatuples.Triplet;

@Keep
public class AttributeDumpFragment extends BaseNavFragment {
	//IDs for data that will be saved by onSaveInstanceState and retrieved by onCreate
	private static final String KEY_ATTRIBUTES = "ATTRIBUTES";
	private static final String KEY_DID_GET_SUPPORTED = "DID_GET_SUPPORTED";
	private static final String KEY_CHUNK = "chunk";
	private static final String KEY_INDEX = "index";
	private static final String KEY_SERIAL = "serial";
	private static final String KEY_VALUES = "values";

	/**
	 * True once the supported list has arrived; it picks between the list request and the
	 * per-attribute requests.
	 */
	private boolean didGetSupported = false;
	/**
	 * Position in attributes of the attribute being read; it only moves forward.
	 */
	private int index = 0;
	/**
	 * Position in indexChunks() for the current attribute; reset to 0 whenever index advances.
	 */
	private int chunk = 0;
	/**
	 * Each pair is an attribute id and its supported index bytes, kept sorted by id.
	 */
	private List<Pair<Short,short[]>> attributes = new List<>();
	/**
	 * Replies collected so far; the first element is the attribute id and the second is printed
	 * beside it.
	 */
	private List<Triplet<Short,Integer,List<byte[]>>> values = new List<>();
	private TextView statusLabel;
	private ProgressBar progressView;

	private TDevice device;
	/**
	 * Set before each send and cleared in each reply callback; volatile so a write from any thread
	 * is seen by onResume.
	 */
	private volatile boolean requestPending = false;

	@SuppressWarnings("unused")
	public AttributeDumpFragment() {
		super(R.layout.fragment_attribute_dump);
	}

	@SuppressWarnings("unused")
	public AttributeDumpFragment(String serialNumber) {
		super(R.layout.fragment_attribute_dump);
		// Looks the device up by serial number among the selected tank's devices.
		device = TankList.list(getContext()).getSelectedTank().devices.find(d -> d.serialNumber.equals(serialNumber));
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null) {
			String serialNumber = savedInstanceState.getString(KEY_SERIAL);
			// Only the serial number is saved, so the device is found again in the selected tank.
			device = TankList.list(getContext()).getSelectedTank().devices.find(d -> d.serialNumber.equals(serialNumber));
			didGetSupported = savedInstanceState.getBoolean(KEY_DID_GET_SUPPORTED, false);
			index = savedInstanceState.getInt(KEY_INDEX, 0);
			chunk = savedInstanceState.getInt(KEY_CHUNK, 0);
			if(savedInstanceState.containsKey(KEY_ATTRIBUTES)) {
				// The TypeToken keeps the generic element types that Gson needs to rebuild the
				// pairs.
				attributes = new Gson().fromJson(savedInstanceState.getString(KEY_ATTRIBUTES),new TypeToken<List<Pair<Short,short[]>>>() {}.getType());
			}
			if(savedInstanceState.containsKey(KEY_VALUES)) {
				values = new Gson().fromJson(savedInstanceState.getString(KEY_VALUES),new TypeToken<List<Triplet<Short,Integer,List<byte[]>>>>() {}.getType());
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		statusLabel = view.findViewById(R.id.statusLabel);
		progressView = view.findViewById(R.id.progressView);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarts the walk on resume unless a request is still awaiting its reply. Once all
		// attributes are fetched, this does nothing, so finished() is not run again.
		if(!requestPending && (!didGetSupported || index < attributes.size())) {
			getAttributes();
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// The device itself is not stored; onCreate resolves it from this serial.
		outState.putString(KEY_SERIAL, device.serialNumber);
		outState.putBoolean(KEY_DID_GET_SUPPORTED, didGetSupported);
		outState.putInt(KEY_INDEX, index);
		outState.putInt(KEY_CHUNK, chunk);
		Gson gson = new Gson();
		outState.putString(KEY_VALUES, gson.toJson(values));
		outState.putString(KEY_ATTRIBUTES, gson.toJson(attributes));
	}

	@Override
	public boolean isScrollEnabled() {
		return false;
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.settings);
	}

	private void updateDisplay() {
		if(getActivity() == null) return;
		// Posted to the UI thread because reply callbacks call this method.
		getActivity().runOnUiThread(() -> {
			if(!didGetSupported) {
				statusLabel.setText(R.string.getting_supported_attributes);
				progressView.setProgress(0);
			}
			else if(index < attributes.size()) {
				statusLabel.setText(getString(R.string.getting_attribute_i,attributes.get(index).getValue0()));
				// Integer percent of attributes done, e.g. index 3 of 12 gives 3 * 100 / 12 = 25.
				progressView.setProgress(index * 100 / attributes.size());
			}
			else {
				statusLabel.setText(R.string.finished);
				progressView.setProgress(100);
			}
		});
	}

	private void getAttributes() {
		if(!isResumed()) return;
		if(didGetSupported) {
			getNextAttribute();
			return;
		}
		GetC2AttrsElementsFsciRequest request = new GetC2AttrsElementsFsciRequest(device,res -> {
			GetC2AttrsElementsFsciResponse response = new GetC2AttrsElementsFsciResponse(res);
			// Cleared before the resume check so a reply that arrives while paused still lets
			// onResume send the request again.
			requestPending = false;
			// A reply dropped here leaves didGetSupported false, so the next onResume repeats the
			// list request.
			if(!isResumed()) return;
			if(response.getResponseCode() == Response.ResponseCode.NO_ERROR) {
				didGetSupported = true;
				attributes = response.getRawElements();
				// Short.compare is signed, so an id such as 0x8000 (-32768) sorts before 0x0001.
				attributes.sort((p1, p2) -> Short.compare(p1.getValue0(),p2.getValue0()));
				updateDisplay();
				getNextAttribute();
			} else {
				new ErrorMessage(this, response.response_code,true);
			}
		});

		requestPending = true;
		Comm.sendRequest(getContext(),request);
	}

	private void getNextAttribute() {
		if(getActivity() == null || !isResumed()) return;
		getActivity().runOnUiThread(() -> {
			if(index < attributes.size()) {
				// The callback does no resume check of its own; the check at the top of
				// getNextAttribute ends the chain while paused, and onResume restarts it from the
				// cursor.
				GetC2AttrFsciRequest request = new GetC2AttrFsciRequest(device, res -> {
					GetC2AttrFsciResponse response = new GetC2AttrFsciResponse(res);
					requestPending = false;
					List<Triplet<Short,Integer,List<byte[]>>> rawValues = response.getAttributeRawValues();
					if(response.response_code != Response.ResponseCode.NO_ERROR) {
						// Not-permitted and failed replies skip the chunk without storing values,
						// so one unreadable attribute does not end the dump.
						if(response.response_code == Response.ResponseCode.THR_GET_ATTR_NOT_PERMITTED
								|| response.response_code == Response.ResponseCode.THR_GET_ATTR_FAILED) {    //no need to stop
							// Moves to the next chunk if one is left, otherwise to the next
							// attribute at chunk 0.
							if (chunk + 1 < indexChunks().size()) chunk++;
							else {
								index++;
								chunk = 0;
							}
							getNextAttribute();
							updateDisplay();
						} else {
							new ErrorMessage(this, response.response_code, true);
						}
					} else {
						if(response.response_code == Response.ResponseCode.NO_ERROR) {
							values.addAll(rawValues);
						}
						if (chunk + 1 < indexChunks().size()) chunk++;
						else {
							index++;
							chunk = 0;
						}
						getNextAttribute();
						updateDisplay();
					}
				});
				// Chunks are recomputed for the current attribute; each pair is (start index,
				// count).
				Pair<Short,Short> indexes = indexChunks().get(chunk);
				request.addAttribute(attributes.get(index).getValue0(), indexes.getValue0(), indexes.getValue1());
				requestPending = true;
				Comm.sendRequest(getContext(), request);
			} else {
				finished();
			}
		});
	}

	private static final int MAX_INDEXES = 40;

	// Splits the current attribute's indexes into (start, count) chunks when they are many and sequential,
	// otherwise requests the full index range at once
	private List<Pair<Short,Short>> indexChunks() {
		boolean sequential = true;
		// Sequential means each index byte, read unsigned, is one more than the one before: 5,6,7
		// is sequential and 5,7 is not.
		for(int i=1;i < attributes.get(index).getValue1().length;i++) {
			if((attributes.get(index).getValue1()[i] & 0xFF) != (attributes.get(index).getValue1()[i-1] & 0xFF) + 1) {
				sequential = false;
				break;
			}
		}
		// Forty or fewer indexes, or any gap, gives one request; an empty or single-index list
		// always takes this path.
		if(attributes.get(index).getValue1().length <= MAX_INDEXES || !sequential) {
			return new List<Pair<Short, Short>>() {{
				add(new Pair<>((short) 0, (short) 255));
			}};
		}

		List<Pair<Short,Short>> pairs = new List<>();
		// E.g. 100 sequential indexes starting at 10 give (10,40), (50,40), (90,20).
		for(int i=0;i < attributes.get(index).getValue1().length;i += MAX_INDEXES) {
			pairs.add(new Pair<>(attributes.get(index).getValue1()[i],(short) Math.min(MAX_INDEXES,attributes.get(index).getValue1().length - i)));
		}
		return pairs;
	}

	private void finished() {
		// Writes one "id: value" line per reply, with the id masked to print unsigned (-1 prints
		// 65535), then one tab-indented line per byte array and a blank line.
		values.sort((p1,p2) -> Short.compare(p1.getValue0(),p2.getValue0()));
		StringBuilder res = new StringBuilder();
		for(Triplet<Short,Integer,List<byte[]>> t : values) {
			res.append(t.getValue0() & 0xffff).append(": ").append(t.getValue1()).append("\n");
			for(byte[] bytes : t.getValue2()) res.append("\t").append(ByteUtilities.prettyPrint(bytes)).append("\n");
			res.append("\n");
		}
		// Hands the text to a chooser for any app that accepts a plain-text send.
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.settings_dump));
		i.putExtra(android.content.Intent.EXTRA_TEXT, res.toString());
		startActivity(Intent.createChooser(i, getString(R.string.sending_email)));
	}

}
