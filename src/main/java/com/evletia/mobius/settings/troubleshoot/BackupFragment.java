/*
 * Shows whether a configuration backup exists on the server and lets the user restore it over the
 * local tank list or upload a new one. checkForBackup fetches the backup file, parses it into a
 * TankList and records its last-modified date. updateDisplay then shows one of four states, chosen
 * from loading, tanks, backupDate and response. Backing up sets loading, forces the current tank
 * list to the server and, once that finishes, runs checkForBackup again so the screen shows the
 * new backup.
 */
package com.evletia.mobius.settings.troubleshoot;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.c2.comm.Comm;
import com.c2.comm.http.FileSync;
import com.c2.comm.model.TankList;
import com.c2.comm.requests.cloud.GetFileRequest;
import com.c2.comm.responses.Response;
import com.evletia.mobius.R;
import com.evletia.mobius.deviceSetup.DeviceSetupActivity;
import com.evletia.mobius.vitals.BaseNavFragment;

import java.text.DateFormat;
import java.util.Date;

@Keep
public class BackupFragment extends BaseNavFragment {
	/**
	 * Starts true so the spinner shows until the first reply arrives.
	 */
	private boolean loading = true;
	private TankList tanks = null;
	private Date backupDate = null;
	/**
	 * Code of the last fetch, or PARSE_ERROR when the file could not be parsed.
	 */
	private Response.ResponseCode response = Response.ResponseCode.NO_ERROR;

	final DateFormat formatter = DateFormat.getDateInstance(DateFormat.MEDIUM);

	private final String BACKUP_FILE = "config_backup.json";

	private ImageView backupImage;
	private TextView mainLabel;
	private TextView subLabel;
	private TextView deviceLabel;
	private Button restoreButton;
	private Button backupButton;
	private ProgressBar loadingView;

	public BackupFragment() {
		super(R.layout.fragment_backup);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		backupImage = view.findViewById(R.id.backupImage);
		mainLabel = view.findViewById(R.id.mainLabel);
		subLabel = view.findViewById(R.id.subLabel);
		deviceLabel = view.findViewById(R.id.deviceLabel);
		restoreButton = view.findViewById(R.id.restoreButton);
		backupButton = view.findViewById(R.id.backupButton);
		loadingView = view.findViewById(R.id.loadingView);

		restoreButton.setOnClickListener(v -> restorePressed());
		backupButton.setOnClickListener(v -> backupPressed());

		updateDisplay();
		checkForBackup();
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.backup);
	}

	private void updateDisplay() {
		if(getActivity() == null) return;
		getActivity().runOnUiThread(() -> {
			// Every view is hidden or cleared first, so each branch only turns on what its state
			// needs.
			loadingView.setVisibility(View.GONE);
			backupImage.setVisibility(View.GONE);
			mainLabel.setText("");
			subLabel.setText("");
			deviceLabel.setText("");
			restoreButton.setVisibility(View.GONE);
			backupButton.setVisibility(View.GONE);
			if(loading) loadingView.setVisibility(View.VISIBLE);
			else if (tanks != null && backupDate != null && response == Response.ResponseCode.NO_ERROR) {
				backupImage.setVisibility(View.VISIBLE);
				// A backup with version above 9 is shown without either button, so it cannot be
				// restored or overwritten here.
				if(tanks.version > 9) mainLabel.setText(R.string.please_update_the_app);
				else {
					mainLabel.setText(R.string.backup_available);
					subLabel.setText(String.format(getString(R.string.backup_date_), formatter.format(backupDate)));
					int count = tanks.allDevices().size();
					// One device uses the singular string; 3 devices give i_devices formatted with
					// 3.
					if (count == 1) deviceLabel.setText(R.string.device);
					else
						deviceLabel.setText(String.format(getString(R.string.i_devices), count));
					restoreButton.setVisibility(View.VISIBLE);
					backupButton.setVisibility(View.VISIBLE);
				}
			} else if (response == Response.ResponseCode.NOT_FOUND) {
				backupImage.setVisibility(View.VISIBLE);
				mainLabel.setText(R.string.no_backup_available);
				backupButton.setVisibility(View.VISIBLE);
			} else {
				backupImage.setVisibility(View.VISIBLE);
				mainLabel.setText(response.string());
				backupButton.setVisibility(View.VISIBLE);
			}
		});
	}

	private void checkForBackup() {
		GetFileRequest request = new GetFileRequest(BACKUP_FILE, res -> {
			response = res.response_code;
			// Without data, a NO_ERROR code and a date, tanks and backupDate are left as they were
			// and the response code alone drives the display.
			if(res.getData() != null && res.response_code == Response.ResponseCode.NO_ERROR && res.lastModified != null) {
				// parse the backup as external data, then switch back to internal mode
				try {
					TankList.IS_INTERNAL = false;
					tanks = TankList.getGson().fromJson(new String(res.getData()),TankList.class);
					backupDate = res.lastModified;
				} catch (Exception e) {
					// A parse failure lands in the error branch, which shows this code's string.
					response = Response.ResponseCode.PARSE_ERROR;
				}
				// Outside the try, so internal mode is restored even when parsing throws.
				TankList.IS_INTERNAL = true;
			}
			loading = false;
			updateDisplay();
		});
		Comm.sendRequest(getContext(),request);
	}

	private void restorePressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.are_you_sure)
				.setMessage(R.string.the_backup_will_replace_your_current_configuration)
				.setPositiveButton(R.string.okay, (dialog, id) -> confirmRestore())
				.setNegativeButton(android.R.string.cancel, null);
		builder.create().show();
	}

	private void confirmRestore() {
		// Does nothing until a backup has been parsed.
		if(tanks == null) return;
		TankList list = TankList.list(getContext());
		// Only version and tanks of the live list are replaced before it is saved.
		list.version = tanks.version;
		list.tanks = tanks.tanks;
		list.save(getContext());

		DeviceSetupActivity.showIfNoDevices(getActivity());
	}

	private void backupPressed() {
		loading = true;
		updateDisplay();
		// The reply's content is ignored; fetching the file again refreshes the screen.
		FileSync.forceSaveToServer(BACKUP_FILE, TankList.list(getContext()).data(),true, res -> checkForBackup());
	}
}
