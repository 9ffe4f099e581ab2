/*
 * Runs an over-the-air firmware update for one device. The constructor unpacks a gzip tar archive
 * of image files into the cache directory, matches each file name to a firmware type and version,
 * and writes a generated config image that lists them. start registers broadcast receivers,
 * connects over BLE and sends a start request. The device then asks for files by name, offset and
 * length, and the class streams those bytes in MTU-sized chunks from a fixed-rate timer.
 * Missed-chunk indications slow the rate and schedule a restart, a status indication ends the
 * transfer, and clock ticks plus scan results track the install phase that follows. fileName
 * selects the current update, and finished reports once, after which kill unregisters receivers
 * and stops every timer.
 */
package com.c2.comm.otap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.c2.comm.Comm;
import com.c2.comm.Connector;
import com.c2.comm.M;
import com.c2.comm.bluetooth.BluetoothCentral;
import com.c2.comm.bluetooth.Peripheral;
import com.c2.comm.bluetooth.PeripheralConnection;
import com.c2.comm.model.CommDevice;
import com.c2.comm.model.TDevice;
import com.c2.comm.requests.otap.QcaOtapDataRequest;
import com.c2.comm.requests.otap.QcaOtapRestartReadyRequest;
import com.c2.comm.requests.otap.QcaOtapStartRequest;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.indications.QcaMissedChunkResponse;
import com.c2.comm.responses.indications.QcaOtapFileResponse;
import com.c2.comm.responses.indications.QcaOtapStatusResponse;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;
import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;

import org.javatuples.Pair;
import org.javatuples.Quartet;
import org.javatuples.Triplet;
import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarInputStream;

public class QcaOtap extends Otap {
	/**
	 * Bytes of the file being served and the start offset the device asked for; chunk positions
	 * are taken relative to that offset.
	 */
	private byte[] fileData = new byte[0];
	private int fileOffset = 0;
	/**
	 * Milliseconds between chunk sends. connect resets it to 20, and each missed chunk or quiet
	 * restart adds 5, up to 150. getProgress also uses it as a weight.
	 */
	private long uploadRate = 20;
	/**
	 * Set once the upload succeeds, so that the disconnect that follows is consumed silently
	 * instead of ending the update as DISCONNECTED.
	 */
	private boolean expectDisconnect = false;
	/**
	 * A cancelled java.util.Timer cannot schedule again, so every reschedule below replaces the
	 * timer with a new one.
	 */
	private Timer uploadTimer = new Timer();
	private Timer restartTimer = new Timer();
	/**
	 * Abbreviation of the file currently being served. currentUpdate finds its item by this name,
	 * so changing it moves the whole state machine to another update.
	 */
	private String fileName = "";
	/**
	 * Starts at 200 and is replaced by the connection MTU minus 15 once a file request arrives.
	 */
	private int chunkSize = 200;
	/**
	 * sendLength, chunkNumber and totalChunks describe the current file request and are reset by
	 * each transferFile call.
	 */
	private int sendLength = 0;
	private short chunkNumber = 0;
	private short totalChunks = 0;
	
	/**
	 * Both fields start as the same total install time. installCurrent is then counted down by
	 * clock ticks once the upload has succeeded.
	 */
	public long installSeconds = 0;
	public long installCurrent = 0;
	/**
	 * Taken from the first install-time entry. When true, losing sight of the device during
	 * install counts as still installing.
	 */
	public boolean beaconGoesDown = true;
	public Date lastSeen = new Date();
	/**
	 * Tri-state. null means no scan has shown the installing flag yet. true means the flag was
	 * seen and is still followed. false means the flag cleared after being seen.
	 */
	public Boolean stillInstalling = null;
	private QcaConfigGenerator config;
	
	public final TDevice device;
	
	/**
	 * connAttempts and connReturns pair connection requests with their callbacks so that stale
	 * callbacks are ignored.
	 */
	private int connAttempts = 0;
	private int connReturns = 0;
	
	/**
	 * Decodes the JSON Response carried by the broadcast and handles it only while the update has
	 * started and only when it came from this device.
	 */
	private final BroadcastReceiver receivedCommand = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String jsonObj = intent.getStringExtra("com.aquaillumination.comm.bluetooth.KEY_RESPONSE");
			if (jsonObj != null) {
				Response response = (new Gson()).fromJson(jsonObj, Response.class);
				if (started() && response != null && response.source.equals(device)) {
					receivedCommand(response);
				}
			}
		}
	};
	
	/**
	 * Acts only after the upload succeeded. Once stillInstalling is true it follows the device's
	 * flag, so it can become false. From null it becomes true only when the flag is set. Once
	 * false, it stays false.
	 */
	private final BroadcastReceiver receivedBleScanResult = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (succeeded()) {
				List<Peripheral> list = BluetoothCentral.getPeripherals();
				for (Peripheral peripheral : list) {
					try {
						TDevice tdevice = new TDevice(peripheral);
						if (tdevice.equals(device)) {
							lastSeen = peripheral.lastSeen;
							if (stillInstalling != null && stillInstalling) {
								stillInstalling = tdevice.flags.installing;
							}
							else if (stillInstalling == null && tdevice.flags.installing) {
								stillInstalling = true;
							}
						}
					} catch (InvalidClassException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
	
	private final BroadcastReceiver clockAdvanced = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Falls back to 1000 ticks when the broadcast carries no count.
			long offset = intent.getLongExtra("CLOCK_TICKS", 1000);
			clockAdvanced(offset);
		}
	};
	
	/**
	 * Moving the app to the background pauses the update, and coming back to the foreground
	 * resumes it at the current state.
	 */
	private final BroadcastReceiver applicationWillResignActive = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			pause();
		}
	};
	
	private final BroadcastReceiver applicationWillEnterForeground = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			resume();
		}
	};
	
	/**
	 * The first disconnect of this device after success only clears expectDisconnect. Any other
	 * disconnect while started ends the update.
	 */
	private final BroadcastReceiver deviceDisconnected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if (intent.hasExtra("com.c2.comm.Comm.DEVICE")) {
	            final CommDevice d = (new Gson()).fromJson(intent.getStringExtra("com.c2.comm.Comm.DEVICE"), CommDevice.class);
	            if (QcaOtap.this.device.equals(d)) {
		            if (expectDisconnect) {
		            	expectDisconnect = false;
		            }
		            else if (started()) {
			            finished(OtapUpdate.FinishState.DISCONNECTED);
		            }
	            }
        	}
        }
    };
    
    /**
     * timeoutTimer is the single watchdog armed by startTimeout. lastProgress throttles progress
     * reports, and finishedCalled makes finished report only once.
     */
    private Timer timeoutTimer = new Timer();
    private double lastProgress = 0.0;
    private boolean finishedCalled = false;
    
	public QcaOtap(final Context c, final TDevice device, final List<Quartet<M.FirmwareType, URI, byte[], URL>> list) {
		this.device = device;
		
		// Both loops add the same values, so the two totals start equal. For example, entries of
		// 60 and 30 give 90 for each.
		device.installTime().each(new List.ListEnum<Triplet<M.FirmwareType, Long, Boolean>>() {
			@Override
			public void onEach(Triplet<M.FirmwareType, Long, Boolean> item) {
				installSeconds += item.getValue1();
			}
		});
		
		device.installTime().each(new List.ListEnum<Triplet<M.FirmwareType, Long, Boolean>>() {
			@Override
			public void onEach(Triplet<M.FirmwareType, Long, Boolean> item) {
				installCurrent += item.getValue1();
			}
		});
		
		Triplet<M.FirmwareType, Long, Boolean> triplet = device.installTime().first();
		if (triplet != null) {
			beaconGoesDown = triplet.getValue2();
		}
		
		// Only the first entry of the list is used. Value0 is its type, value1 the archive URI,
		// value2 the config version bytes and value3 an optional changelog URL.
		final Quartet<M.FirmwareType, URI, byte[], URL> firmware = list.first();
		if (firmware != null) {
			if (firmware.getValue3() != null) {
				changeLogs = new List<Pair<M.FirmwareType, URL>>() {{
					add(new Pair<M.FirmwareType, URL>(firmware.getValue0(), firmware.getValue3()));
				}};
			}
			
			try {
				String[] p = firmware.getValue1().getPath().split("/");
				String lastPathComponent = p[p.length - 1];
				log("Last Path Component: " + lastPathComponent);
				
				// The cache subdirectory is named after the archive's last path component.
				File dir = new File(c.getCacheDir(), lastPathComponent);
				dir.mkdir();
				
				log("Cache Directory: " + dir.toURI());
				
				TarInputStream tis = new TarInputStream(new GZIPInputStream(new FileInputStream(new File(firmware.getValue1()))));
				TarEntry entry;
				
				// Directory parts of each entry name are stripped, so every file lands flat in
				// dir. Names whose last part is empty or "." are skipped.
				while((entry = tis.getNextEntry()) != null) {
					p = entry.getName().split("/");
					String filename = p[p.length - 1];
					if (!filename.isEmpty() && !filename.equals(".")) {
						int count;
						byte data[] = new byte[2048];
						File file = new File(dir, filename);
						log("Create File: " + file.toURI());
						file.createNewFile();
						FileOutputStream fos = new FileOutputStream(file);
						BufferedOutputStream dest = new BufferedOutputStream(fos);
						// Reads only until the end of the current tar entry.
						while ((count = tis.read(data)) != -1) {
							dest.write(data, 0, count);
						}
						dest.flush();
						dest.close();
					}
				}
				tis.close();
				
				// Names are expected in the form "<abbr>_<a>.<b>.<c>". For example, an
				// abbreviation followed by "_1.2.3" gives version bytes {1,2,3}. Other names,
				// including the config file written below, which has no "_", are skipped. A
				// version part that is not a number in byte range throws, and the catch below
				// stops processing.
				File[] files = dir.listFiles();
				for (File file : files) {
					log(file.getName());
					String[] fn = file.getName().split("_");
					
					M.FirmwareType fburn = (new List<M.FirmwareType>() {{
						addAll(M.FirmwareType.values());
					}}).find(new List.QueryFunction<M.FirmwareType>() {
						@Override
						public boolean where(M.FirmwareType item) {
							return item.qcaAbbr().equals(fn[0]);
						}
					});
					
					if (fn.length == 2 && fburn != null) {
						List<String> versions = new List<String>() {{
							addAll(fn[1].split("[.]"));
						}};
						
						if (versions.size() == 3) {
							byte[] version = ByteUtilities.declassify(versions.map(item -> Byte.valueOf(item)));
							items.add(new OtapUpdate(device, fburn, file.toURI(), version));
						}
					}
				}
				
				// The config is built only when at least one image matched. It lists each image's
				// id, version, location and abbreviation.
				if (items.size() > 0) {
					config = new QcaConfigGenerator(items.map(item -> new QcaConfigUpdateEntry(item.firmware.qcaImageId(), item.version, (URI) item.imageLocation, item.firmware.qcaAbbr())));
					
					
					// Reverses value2, appends a zero byte and reads the result as an int. Three
					// version bytes therefore become the four bytes getInt needs.
					List<Byte> config_version = ByteUtilities.classify(ByteUtilities.reverse(firmware.getValue2()));
					config_version.add((byte)0);
					config.version = ByteUtilities.getInt(ByteUtilities.declassify(config_version));
					File config_file = new File(dir, M.FirmwareType.Unknown.qcaAbbr());
					
					FileOutputStream writeConfig = new FileOutputStream(config_file);
					writeConfig.write(config.data());
			        writeConfig.close();
			        
					// The config image joins items last under Unknown, with value2 as its version,
					// and start serves it first.
					items.add(new OtapUpdate(device, M.FirmwareType.Unknown, config_file.toURI(), firmware.getValue2()));
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public boolean busy() {
		// Not busy once finished has run, while every item is still idle, or during the install
		// phase after the upload.
		if (finishedCalled) { return false; }
		boolean itemIdle = !items.contains(new List.QueryFunction<OtapUpdate>() { @Override
			public boolean where(OtapUpdate item) { return item.state != OtapUpdate.State.IDLE; }});
		
		if (itemIdle) {
			return false;
		}
		
		if (installing()) {
			return false;
		}
		
		return true;
	}
	
	@Override
	public boolean installing() {
		// The install phase lasts from the upload's success until the countdown reaches zero.
		if (succeeded() && installCurrent > 0) {
			return true;
		}
		return false;
	}
	
	@Override
	public boolean failed() {
		return items.contains(new List.QueryFunction<OtapUpdate>() { @Override
			public boolean where(OtapUpdate item) { return item.finishState != null && item.finishState.isError(); }});
	}
	
	@Override
	public boolean succeeded() {
		// True only when every item has a finish state, none is an error, and at least one has
		// left IDLE.
		return !items.contains(new List.QueryFunction<OtapUpdate>() { @Override
			public boolean where(OtapUpdate item) { return item.finishState == null; }}) && !failed() && started();
	}
	
	@Override
	public boolean started() {
		return items.contains(new List.QueryFunction<OtapUpdate>() { @Override
			public boolean where(OtapUpdate item) { return item.state != OtapUpdate.State.IDLE; }});
	}
	
	@Override
	public OtapUpdate currentUpdate() {
		// Returns null when no item matches fileName.
		return items.first(new List.QueryFunction<OtapUpdate>() { @Override
			public boolean where(OtapUpdate item) { return item.firmware.qcaAbbr().equals(fileName); }});
	}
	
	/**
	 * Each image is weighted as length × uploadRate / chunkSize, which is roughly the time to send
	 * it. For example, 4000 bytes at rate 20 with chunk 200 weighs 400. A finished image counts
	 * fully. The current image counts only up to the offset of the latest file request, not the
	 * chunks sent within it. The config image is not in config.images, so it counts as a single
	 * unit.
	 */
	@Override
	public double getProgress(OtapUpdate update) {
		double val = 0;
		double max = 0;
		final OtapUpdate current = currentUpdate();
		
		if (update != null && config != null) {
			 QcaConfigUpdateEntry entry = config.images.find(new List.QueryFunction<QcaConfigUpdateEntry>() {
				@Override
				public boolean where(QcaConfigUpdateEntry item) {
					return item.filename.equals(update.firmware.qcaAbbr());
				}
			});
			
			 if (entry != null) {
				 if (update.finishState == OtapUpdate.FinishState.SUCCESS) {
					 val += (((double)entry.fileData.length) * uploadRate) / ((double)chunkSize);
				 }
				 else if (current != null && update.firmware == current.firmware) {
					 val += (((double)Math.min(entry.fileData.length, fileOffset)) * uploadRate) / ((double)chunkSize);
				 }
				 max +=  (((double)entry.fileData.length) * uploadRate) / ((double)chunkSize);
			 }
			 else if (update.firmware == M.FirmwareType.Unknown) {
				 if (update.finishState == OtapUpdate.FinishState.SUCCESS) {
					 val += 1.0;
				 }
				 max += 1.0;
			 }
		}
		else if (config != null) {
			for (final QcaConfigUpdateEntry entry : config.images) {
				OtapUpdate item = items.find(new List.QueryFunction<OtapUpdate>() { @Override
					public boolean where(OtapUpdate item) { return item.firmware.qcaAbbr().equals(entry.filename); }});
				
				if (item != null) {
					if (item.finishState == OtapUpdate.FinishState.SUCCESS) {
						val += (((double)entry.fileData.length) * uploadRate) / ((double)chunkSize);
					}
					else if (current != null && item.firmware == current.firmware) {
						val += (((double)Math.min(entry.fileData.length, fileOffset)) * uploadRate) / ((double)chunkSize);
					}
				}
				max += (((double)entry.fileData.length) * uploadRate) / ((double)chunkSize);
			}
			
			val += installSeconds - installCurrent;
			max += installSeconds;
		}
		// Clamped to at most 1. Dividing by at least 1 avoids division by zero when nothing is
		// weighted.
		return Math.min(val, max) / Math.max(max, 1);
	}
	
	@Override
	public void start(final OtapDelegate delegate) {
		this.delegate = delegate;
		isPaused = false;
		
		// From API 33 the overload taking the exported flag is used, so these receivers take
		// broadcasts only from this app.
		if (Build.VERSION.SDK_INT >= 33) {
			delegate.context().registerReceiver(deviceDisconnected, new IntentFilter("com.c2.comm.Comm.NOTIFICATION_DEVICE_DISCONNECTED"), Context.RECEIVER_NOT_EXPORTED);
			delegate.context().registerReceiver(receivedCommand, new IntentFilter("com.aquaillumination.comm.bluetooth.RESPONSE_RECEIVED_WITHOUT_REQUEST_NOTIFICATION"), Context.RECEIVER_NOT_EXPORTED);
			
			delegate.context().registerReceiver(applicationWillResignActive, new IntentFilter(M.WILL_RESIGN_ACTIVE_NOTIFICATION), Context.RECEIVER_NOT_EXPORTED);
			delegate.context().registerReceiver(applicationWillEnterForeground, new IntentFilter(M.DID_BECOME_ACTIVE_NOTIFICATION), Context.RECEIVER_NOT_EXPORTED);
			delegate.context().registerReceiver(clockAdvanced, new IntentFilter("CLOCK_JUMP_NOTIFICATION"), Context.RECEIVER_NOT_EXPORTED);
			
			delegate.context().registerReceiver(receivedBleScanResult, new IntentFilter("com.aquaillumination.comm.bluetooth.BluetoothService.ACTION_BLE_SCAN_UPDATED"), Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			delegate.context().registerReceiver(deviceDisconnected, new IntentFilter("com.c2.comm.Comm.NOTIFICATION_DEVICE_DISCONNECTED"));
			delegate.context().registerReceiver(receivedCommand, new IntentFilter("com.aquaillumination.comm.bluetooth.RESPONSE_RECEIVED_WITHOUT_REQUEST_NOTIFICATION"));
			
			delegate.context().registerReceiver(applicationWillResignActive, new IntentFilter(M.WILL_RESIGN_ACTIVE_NOTIFICATION));
			delegate.context().registerReceiver(applicationWillEnterForeground, new IntentFilter(M.DID_BECOME_ACTIVE_NOTIFICATION));
			delegate.context().registerReceiver(clockAdvanced, new IntentFilter("CLOCK_JUMP_NOTIFICATION"));
			
			delegate.context().registerReceiver(receivedBleScanResult, new IntentFilter("com.aquaillumination.comm.bluetooth.BluetoothService.ACTION_BLE_SCAN_UPDATED"));
		}
		
		// The config file is served first, so fileName points currentUpdate at the Unknown item.
		fileName = M.FirmwareType.Unknown.qcaAbbr();
		if (config != null) {
			log("File Data: " + ByteUtilities.prettyPrint(config.data()));
			connect();
		}
		else {
			finished(OtapUpdate.FinishState.FILE_NOT_FOUND);
		}
	}
	
	private void connect() {
		// Each connection restarts at the fastest send rate.
		uploadRate = 20;
		
		final OtapUpdate current = currentUpdate();
		if (current != null) {
			current.state = OtapUpdate.State.CONNECTING;
			if (delegate != null) {
				delegate.otapState(device, current.firmware, current.state);
			}
			
			// An existing connection skips straight to the start request. While paused nothing is
			// sent, and resume calls connect again because the state stays CONNECTING.
			if (BluetoothCentral.isConnected(device)) {
				startTransfer();
			}
			else if (!isPaused) {
				// Example: after two attempts, the first callback makes connReturns 1 and is
				// ignored, and the second makes it 2 and acts.
				connAttempts += 1;
				// Only the callback of the most recent connection attempt is acted on
				Connector.create(device, M.Connection.BLE, true, new Connector.ConnectionCallback() {
					@Override
					public void onConnection(List<PeripheralConnection> list) {
						connReturns += 1;
						if (connAttempts == connReturns) {
							// A null list means the connection failed.
							if (list != null) {
								startTransfer();
							}
							else {
								finished(OtapUpdate.FinishState.CONNECT_ERROR);
							}
						}
					}
				});
			}
		}
		else {
			finished(OtapUpdate.FinishState.FILE_NOT_FOUND);
		}
	}
	
	private void startTransfer() {
		final OtapUpdate current = currentUpdate();
		if (current != null) {
			current.state = OtapUpdate.State.TRANSFER_STARTING;
			if (delegate != null) {
				delegate.otapState(device, current.firmware, current.state);
			}
			
			System.out.println("IS PAUSED: " + isPaused);
			if (!isPaused) {
				System.out.println("SEND START REQUEST");
				// The device has 5 seconds to answer the start request with a file request before
				// the update ends as TIMEOUT.
				startTimeout(5000l);
				QcaOtapStartRequest request = new QcaOtapStartRequest(device);
				Comm.sendRequest(delegate.context(), request);
			}
		}
		else {
			finished(OtapUpdate.FinishState.FILE_NOT_FOUND);
		}
	}
	
	private void receivedCommand(Response response)  {
		log("Received Command: " + response.response_code + " " + response.getOpGroup() + " " + response.getOpCode());
		// Op group -65 carries the transfer indications: code 2 is a file request, 4 a status and
		// 5 a missed chunk. Responses with an error code are ignored.
		if (response.getOpGroup() == -65 && response.getOpCode() == 2) {
			QcaOtapFileResponse otapfileresponse = new QcaOtapFileResponse(response);
			if (otapfileresponse.response_code == Response.ResponseCode.NO_ERROR) {
				log("Transfer File: " + otapfileresponse.getFileName() + "  OFFSET: " + otapfileresponse.getOffset() + "  LENGTH: + " + otapfileresponse.getLength());
				final String name = otapfileresponse.getFileName().replace("ble://", "");
				final QcaConfigUpdateEntry entry = config.images.first(new List.QueryFunction<QcaConfigUpdateEntry>() {
					@Override
					public boolean where(QcaConfigUpdateEntry item) {
						return item.filename.equals(name);
					}
				});
				
				// The config file is not among config.images, so its bytes are generated again
				// from config.data().
				if (M.FirmwareType.Unknown.qcaAbbr().equals(name)) {
					transferFile(name, config.data(), otapfileresponse.getOffset(), otapfileresponse.getLength());
				}
				else if (entry != null) {
					transferFile(name, entry.fileData, otapfileresponse.getOffset(), otapfileresponse.getLength());
				}
				else {
					finished(OtapUpdate.FinishState.FILE_NOT_FOUND);
				}
			}
		}
		else if (response.getOpGroup() == -65 && response.getOpCode() == 4) {
			QcaOtapStatusResponse otapstatusresponse = new QcaOtapStatusResponse(response);
			if (otapstatusresponse.response_code == Response.ResponseCode.NO_ERROR) {
				QcaOtapStatusResponse.State state = otapstatusresponse.getState();
				QcaOtapStatusResponse.Status status = otapstatusresponse.getStatus();
				
				if (state != null && status != null) {
					System.out.println("Status: " + status + " State: " + state);
					// Only FINISH with OK means success. OK in any other state is ignored, and any
					// status other than OK ends the update with the mapped finish state.
					if (state == QcaOtapStatusResponse.State.QAPI_FW_UPGRADE_STATE_FINISH_E && status == QcaOtapStatusResponse.Status.QAPI_FW_UPGRADE_OK_E) {
						updateSucceeded();
					}
					else if (status != QcaOtapStatusResponse.Status.QAPI_FW_UPGRADE_OK_E) {
						finished(OtapUpdate.FinishState.create(status));
					}
				}
			}
		}
		else if (response.getOpGroup() == -65 && response.getOpCode() == 5) {
			QcaMissedChunkResponse qcaMissedChunkResponse = new QcaMissedChunkResponse(response);
			if (qcaMissedChunkResponse.response_code == Response.ResponseCode.NO_ERROR) {
				log("Missed Chunk");
				// Slows sending by 5 ms, capped at 150, for example from 20 to 25. It then stops
				// sending and asks for a restart after 3 seconds. Replacing restartTimer means
				// repeated indications keep pushing the restart back.
				uploadRate = Math.min(uploadRate + 5, 150);
				uploadTimer.cancel();
				restartTimer.cancel();
				restartTimer = new Timer();
				restartTimer.schedule(new TimerTask() {
					public void run() {
						restart();
					}
				}, 3000);
			}
		}
	}
	
	/**
	 * Marks the update as restarting and sends the restart-ready request. Sending resumes only
	 * when the device's next file request reaches transferFile.
	 */
	private void restart() {
		final OtapUpdate current = currentUpdate();
		if (current != null) {
		current.state = OtapUpdate.State.TRANSFER_RESTARTING;
			if (delegate != null) {
				delegate.otapState(device, current.firmware, OtapUpdate.State.TRANSFER_RESTARTING);
			}
			if (!isPaused) {
				QcaOtapRestartReadyRequest request = new QcaOtapRestartReadyRequest(device);
				Comm.sendRequest(delegate.context(), request);
			}
		}
	}
	
	private void transferFile(String fileName, byte[] fileData, int fileOffset, int sendLength) {
		// Negative values or an offset past the end are logged and ignored. An offset equal to the
		// length is allowed and yields zero chunks.
		if (fileOffset < 0 || sendLength < 0 || fileOffset > fileData.length) {
			log("Invalid Range: OFFSET: " + fileOffset + "  LENGTH: " + sendLength + "  Total: " + fileData.length);
			return;
		}
		
		// The same file at the same offset means the device asked again after losing data, so
		// sending slows by 5 ms, up to 150.
		if (fileOffset == this.fileOffset && fileName.equals(this.fileName)) {
			log("Quiet Restart");
			this.uploadRate = Math.min(this.uploadRate + 5, 150);
		}
		else if (!fileName.equals(this.fileName)) {
			OtapUpdate old = currentUpdate();
			if (old != null) {
				if (old.firmware != M.FirmwareType.Unknown) {
					device.firmwareVersion.put(old.firmware, old.version);
				}
				
				old.finishState = OtapUpdate.FinishState.SUCCESS;
				if (delegate != null) {
					delegate.otapState(device, old.firmware, old.state);
				}
			}
			
			this.fileName = fileName;
			
			OtapUpdate n = currentUpdate();
			if (n != null) {
				n.state = OtapUpdate.State.TRANSFERRING;
				if (delegate != null) {
					delegate.otapState(device, n.firmware, n.state);
				}
			}
		}
		
		this.fileData = fileData;
		this.fileOffset = fileOffset;
		
		PeripheralConnection connection = (PeripheralConnection) BluetoothCentral.getConnections().find(new List.QueryFunction<PeripheralConnection>() {
			@Override
			public boolean where(PeripheralConnection item) {
				return item.getPeripheral().getDevice().equals(device);
			}
		});
		
		// Leaves 15 bytes of the MTU for request overhead, for example MTU 247 gives 232. If no
		// connection is found, the previous chunk size is kept.
		if (connection != null) {
			chunkSize = connection.MTU() - 15;
		}
		this.sendLength = sendLength;
		chunkNumber = 0;
		// Counts chunks over the smaller of the requested length and the bytes left. Example:
		// length 1000, 700 bytes left and chunk 232 give ceil(700 / 232) = 4.
		totalChunks = (short)Math.ceil(((double)Math.min(sendLength, this.fileData.length - this.fileOffset)) / ((double)chunkSize));
		
		// Cancelling the pending restart stops it from firing in the middle of this send. The
		// first chunk goes out after uploadRate ms.
		restartTimer.cancel();
		uploadTimer.cancel();
		uploadTimer = new Timer();
		uploadTimer.scheduleAtFixedRate(new TimerTask() { public void run() { sendChunk(); } }, uploadRate, uploadRate);
	}
	
	/**
	 * Runs on the upload timer thread. The first tick after a start or restart switches the state
	 * to TRANSFERRING. In any other state the tick does nothing.
	 */
	private void sendChunk() {
		final OtapUpdate current = currentUpdate();
		if (current != null && delegate != null) {
			if (current.state == OtapUpdate.State.TRANSFER_STARTING || current.state == OtapUpdate.State.TRANSFER_RESTARTING) {
				current.state = OtapUpdate.State.TRANSFERRING;
				delegate.otapState(device, current.firmware, OtapUpdate.State.TRANSFERRING);
			}
			else if (current.state != OtapUpdate.State.TRANSFERRING) {
				return;
			}
			
			// Cancels the watchdog. While paused, the upload timer also stops, and resume
			// reschedules it from the same chunkNumber.
			startTimeout(null);
			
			if (isPaused) {
				uploadTimer.cancel();
			}
			else {
				// The watchdog is rearmed on every chunk. After the last chunk, the device has 30
				// seconds to request the next file or report its status.
				startTimeout(30000l);
				
				// Example: chunk 232, chunkNumber 3, length 1000 and 700 bytes left give start 696
				// and end min(928, 1000, 700) = 700, so 4 bytes are sent.
				int chunkStart = chunkNumber * chunkSize;
				int chunkEnd = Math.min(Math.min((chunkNumber + 1) * chunkSize, sendLength), fileData.length - fileOffset);
				log((chunkNumber + 1) + " / " + totalChunks + " | " + (fileOffset + chunkStart) + " / " + (fileOffset  + chunkEnd) + " | Total: " + fileData.length);
				
				// Also covers a request with zero chunks.
				if (chunkNumber >= totalChunks) {
					uploadTimer.cancel();
				}
				else {
					byte[] chunk = Arrays.copyOfRange(fileData, chunkStart + fileOffset, fileOffset  + chunkEnd);
					QcaOtapDataRequest request =  new QcaOtapDataRequest(device, chunkNumber, totalChunks, chunk);
					Comm.sendRequest(delegate.context(), request);
					
					chunkNumber += 1;
					sendProgress(current);
					
					if (chunkNumber >= totalChunks) {
						uploadTimer.cancel();
					}
				}
			}
		}
	}
	
	/**
	 * On success every item is marked SUCCESS, and the config item's version is recorded under
	 * QCA4020Firmware. When there is no install time, finished runs kill, which clears delegate,
	 * so the success call below is skipped and the delegate hears success only once. Otherwise the
	 * receivers stay registered for the install phase.
	 */
	private void updateSucceeded() {
		startTimeout(null);
		expectDisconnect = true;
		for (OtapUpdate update : items) {
			update.finishState = OtapUpdate.FinishState.SUCCESS;
			if (update.firmware == M.FirmwareType.Unknown) {
				device.firmwareVersion.put(M.FirmwareType.QCA4020Firmware, update.version);
			}
			else {
				device.firmwareVersion.put(update.firmware, update.version);
			}
		}
		
		if (installSeconds == 0) {
			finished(OtapUpdate.FinishState.SUCCESS);
		}
		
		if (delegate != null) {
			delegate.otapFinished(device, OtapUpdate.FinishState.SUCCESS);
		}
	}
	
	/**
	 * Acts only in the install phase. Each tick lowers installCurrent, flooring at 0, so 1500
	 * minus a 1000-tick offset leaves 500.
	 */
	private void clockAdvanced(long offset) {
		OtapUpdate first = items.first();
		if (succeeded() && first != null) {
			if (installCurrent > 0) {
				installCurrent = Math.max(0, installCurrent - offset);
			}
			
			// If the device was seen within 20 seconds, a cleared flag finishes the install. A set
			// flag keeps the countdown at least at 1000 so the install never looks complete. With
			// no flag ever seen, the install finishes when the countdown reaches 0.
			if (((new Date()).getTime() - lastSeen.getTime()) < 20000) {
				if (stillInstalling != null && !stillInstalling) {
					installCurrent = 0;
					finished(OtapUpdate.FinishState.SUCCESS);
				}
				else if (stillInstalling != null) {
					if (installCurrent <= 0) {
						installCurrent = 1000;
					}
					sendProgress(first);
				}
				else {
					if (installCurrent <= 0) {
						finished(OtapUpdate.FinishState.SUCCESS);
					}
					else {
						sendProgress(first);
					}
				}
			}
			else if (installCurrent > 0) {
				if (beaconGoesDown) {
					stillInstalling = true;
				}
				sendProgress(first);
			}
			else {
				finished(OtapUpdate.FinishState.SUCCESS);
			}
			
			// A new scan keeps lastSeen and stillInstalling current. After finished, delegate is
			// null, so no scan starts.
			if (installSeconds > 0 && delegate != null) {
				BluetoothCentral.startScan();
			}
		}
	}
	
	@Override
	public void kill() {
		// unregisterReceiver throws for a receiver that was never registered, for example when
		// start did not run, and those exceptions are ignored.
		if (delegate != null && delegate.context() != null) {
			try {
				delegate.context().unregisterReceiver(applicationWillEnterForeground);
				delegate.context().unregisterReceiver(deviceDisconnected);
				delegate.context().unregisterReceiver(applicationWillResignActive);
				delegate.context().unregisterReceiver(receivedCommand);
				delegate.context().unregisterReceiver(clockAdvanced);
				delegate.context().unregisterReceiver(receivedBleScanResult);
			} catch (Exception e) { }
		}
		
		// Clearing delegate stops later timer ticks and callbacks from reporting anything.
		delegate = null;
		pause();
		restartTimer.cancel();
		uploadTimer.cancel();
	}
	
	@Override
	public void pause() {
		// connect, startTransfer, restart and sendChunk read isPaused. The upload timer stops at
		// its next tick.
		isPaused = true;
		startTimeout(null);
	}
	
	@Override
	public void resume() {
		isPaused = false;
		final OtapUpdate current = currentUpdate();
		if (current != null) {
			// Each state goes back to its step. For TRANSFERRING, the upload timer is rescheduled
			// and keeps the current chunkNumber, so sending continues where it stopped. Other
			// states need no action.
			switch (current.state) {
				case CONNECTING: {
					connect();
					break;
				}
				case TRANSFER_STARTING: {
					startTransfer();
					break;
				}
				case TRANSFERRING: {
					uploadTimer.cancel();
					uploadTimer = new Timer();
					uploadTimer.scheduleAtFixedRate(new TimerTask() { public void run() { sendChunk(); } }, uploadRate, uploadRate);
					break;
				}
				case TRANSFER_RESTARTING: {
					restart();
					break;
				}
			}
		}
	}
    
	/**
	 * null only cancels. Any other value replaces the watchdog, so only the most recent one can
	 * fire.
	 */
	private void startTimeout(Long period) {
		timeoutTimer.cancel();
		if (period != null) {
			timeoutTimer = new Timer();
			timeoutTimer.schedule(new TimerTask() {
				public void run() {
					timeoutExpired();
				}
			}, period);
		}
	}
	
	private void timeoutExpired() {
		finished(OtapUpdate.FinishState.TIMEOUT);
	}
	
	private void sendProgress(OtapUpdate skip) {
		double progress = getProgress(null);
		// Reports only when progress moved by more than 0.001 since the last report, or whenever
		// it is above 0.95. The update passed in only supplies the firmware label.
		if ((progress > 0.95) || (Math.abs(progress - lastProgress) > 0.001)) {
			lastProgress = progress;
			if (delegate != null) {
				delegate.otapProgress(device, skip.firmware, progress);
			}
		}
	}
	
	private void finished(OtapUpdate.FinishState state) {
		// Only the first call records its state on the current update and notifies the delegate.
		// kill runs on every call.
		if (!finishedCalled) {
			finishedCalled = true;
			
			OtapUpdate current = currentUpdate();
			if (current != null) {
				current.finishState = state;
			}
			if (delegate != null) {
				delegate.otapFinished(device, state);
			}
		}
		
		kill();
	}
}
