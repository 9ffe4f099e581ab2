/*
 * Keeps one Bluetooth LE GATT link to a peripheral and moves request and response bytes over it.
 * Setup is a callback chain: connect, request an MTU, discover services, then write descriptors
 * one at a time. The device is announced as connected only when the needed characteristics and
 * descriptors are in place; non-legacy devices first have their mesh address queried. Outgoing
 * requests are cut into MTU-sized slices, and each slice is written after the previous write's
 * callback. Incoming notifications are collected until a final slice arrives, OTAP traffic uses
 * its own characteristics and is passed on as broadcasts, and closing fails every queued request.
 */
package com.c2.comm.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.c2.comm.BaseConnection;
import com.c2.comm.Comm;
import com.c2.comm.IPv6;
import com.c2.comm.M;
import com.c2.comm.model.CommDevice;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.requests.Request;
import com.c2.comm.requests.otap.OtapRequest;
import com.c2.comm.requests.otap.RestartOtapRequest;
import com.c2.comm.requests.otap.StartOtapRequest;
import com.c2.comm.responses.ErrorResponse;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * State inherited from BaseConnection (requestQueue, the response buffer, handler, isConnected) is
 * shared between the GATT callbacks and the request path below.
 */
public class PeripheralConnection extends BaseConnection {
    // Services
    private static final UUID UUID_SERVICE_DEVICE_INFO = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");

    // Characteristics
    private static final UUID UUID_CHAR_MANUFACTURER_NAME = UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB");
    private static final UUID UUID_CHAR_MODEL_NUMBER = UUID.fromString("00002A24-0000-1000-8000-00805F9B34FB");
    private static final UUID UUID_CHAR_SERIAL_NUMBER = UUID.fromString("00002A25-0000-1000-8000-00805F9B34FB");
    private static final UUID UUID_CHAR_HARDWARE_REVISION = UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB");
    private static final UUID UUID_CHAR_FIRMWARE_REVISION = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");

    /**
     * RX characteristics carry notifications from the device and TX ones carry writes to it; in
     * each pair the Final one holds the last slice of a message, so its arrival or write ends that
     * message.
     */
    private static final UUID UUID_CHAR_RX_DATA = UUID.fromString("01FF0101-BA5E-F4EE-5CA1-EB1E5E4B1CE0");
    private static final UUID UUID_CHAR_RX_FINAL = UUID.fromString("01FF0102-BA5E-F4EE-5CA1-EB1E5E4B1CE0");
    private static final UUID UUID_CHAR_TX_DATA = UUID.fromString("01FF0103-BA5E-F4EE-5CA1-EB1E5E4B1CE0");
    private static final UUID UUID_CHAR_TX_FINAL = UUID.fromString("01FF0104-BA5E-F4EE-5CA1-EB1E5E4B1CE0");

    // Descriptors
    private static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Services
    private static final UUID UUID_SERVICE_OTAP = UUID.fromString("01FF5550-BA5E-F4EE-5CA1-EB1E5E4B1CE0");

    // Characteristics
    private static final UUID UUID_CHAR_OTAP_COMMAND = UUID.fromString("01FF5551-BA5E-F4EE-5CA1-EB1E5E4B1CE0");
    private static final UUID UUID_CHAR_OTAP_DATA = UUID.fromString("01FF5552-BA5E-F4EE-5CA1-EB1E5E4B1CE0");

    private final UUID UUID_SERVICE_GENERAL = UUID.fromString("01FF0100-BA5E-F4EE-5CA1-EB1E5E4B1CE0");

    /**
     * Set by connect and cleared only on an unexpected disconnect; the send paths and the
     * reconnect steps check it for null before using it.
     */
    private BluetoothGatt mBluetoothGatt;

    /**
     * Filled in by onServicesDiscovered and cleared by closeConnection; which of these and the
     * OTAP pair are non-null decides which connected case updateConnectionState matches.
     */
    private BluetoothGattCharacteristic mCharacteristicRxData;
    private BluetoothGattCharacteristic mCharacteristicRxFinal;
    private BluetoothGattCharacteristic mCharacteristicTxData;
    private BluetoothGattCharacteristic mCharacteristicTxFinal;

    private BluetoothGattCharacteristic mCharacteristicOtapCommand;
    private BluetoothGattCharacteristic mCharacteristicOtapData;

    /**
     * Set once by closeConnection and never cleared, so a closed instance stops its reconnect
     * steps and ignores repeated closes.
     */
    private boolean mClosed = false;
    /**
     * Set while a failure-driven reconnect runs, so the clean STATE_DISCONNECTED it causes is not
     * treated as the link going away; cleared when the link reconnects or that disconnect arrives.
     */
    private boolean mReopening = false;

    /**
     * Payload bytes per slice; starts at 20 and is replaced in onMtuChanged by the negotiated MTU
     * minus five.
     */
    private Integer MTU = 20;
    private final Peripheral mPeripheral;

    /**
     * Keeps getDeviceInfo from being queued twice while isConnected is still false and its reply
     * is pending; reset on a failure-driven reconnect.
     */
    private boolean gettingDeviceInfo = false;

    /**
     * Both the index of the next step in setDescriptor and the count of steps written or skipped;
     * updateConnectionState compares it against thresholds.
     */
    private int mDescriptorsSet = 0;

    /**
     * The first OTAP command notification received, kept so a later StartOtapRequest can replay
     * it; empty means none has arrived yet.
     */
    private byte[] mInitialOtapCommand = new byte[0];

    /**
     * Printed in the reconnect log line only.
     */
    private final int random = new Random().nextInt();


    /**
     * Connection starts at once. The callback field is already set here because field initializers
     * run before the constructor body, even though it is declared further down.
     */
    PeripheralConnection(final Peripheral peripheral) {
        System.out.println("CREATE PERIPHERAL CONNECTION");
        mPeripheral = peripheral;

        connect();
    }

    private void connect() {
        // autoConnect false makes a direct connection attempt over LE transport; every later setup
        // step is driven from the callback.
        mBluetoothGatt = mPeripheral.getBluetoothDevice().connectGatt(Comm.context(), false, callback, BluetoothDevice.TRANSPORT_LE);
        mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
    }

    /**
     * True from the moment a slice write is issued until onCharacteristicWrite or a refused write
     * clears it. This keeps one slice in flight at a time, and calls made in between return at
     * once.
     */
    private boolean sendRequestFunctionExecuting = false;
    @Override
    protected void sendRequest() {
        if (sendRequestFunctionExecuting || mBluetoothGatt == null) {
            return;
        }

        sendRequestFunctionExecuting = true;

        // The request's sentCount records how far earlier calls got, so each call sends only the
        // next slice.
        Request request = getSendableRequest();
        if (request != null) {
            byte[] requestBytes = request.getData(true);
            int mtu = MTU();

            // The timeout timer and diagnostics are set up only on the first slice. The timer runs
            // on its own thread and defaults to 5000 ms when the request gives no timeout.
            if (request.sentCount == 0) {
                BleDiagnostics.incrementRequestCount(Comm.context(), requestBytes.length, mtu);
                request.timeoutTimer = new Timer();
                request.timeoutTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        requestTimeout(request);
                    }
                }, request.getTimeout() == null ? 5000 : request.getTimeout());
            }

            // Example: 50 bytes with an MTU of 20 go out as slices 0–20 and 20–40 on TX data, then
            // 40–50 on TX final, one slice per call.
            int sliceBegin = request.sentCount;
            int sliceEnd = Math.min(request.sentCount + mtu, requestBytes.length);
            byte[] requestBytesSegment = Arrays.copyOfRange(requestBytes, sliceBegin, sliceEnd);
            // sentCount advances before it is known whether the write is accepted;
            // retryRefusedWrite winds it back when the write is refused.
            request.sentCount += requestBytesSegment.length;

            log("-> " + ByteUtilities.prettyPrint(requestBytesSegment));

            if (mCharacteristicTxData != null && mCharacteristicTxFinal != null) {
                if (sliceEnd == requestBytes.length) { // This is final message
                    mCharacteristicTxFinal.setValue(requestBytesSegment);
                    mCharacteristicTxFinal.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    if (!mBluetoothGatt.writeCharacteristic(mCharacteristicTxFinal) && retryRefusedWrite(request, requestBytesSegment.length)) {
                        return;
                    }

                    // A request that expects no reply is finished once its last slice is written:
                    // it is dequeued, its timer is stopped and sentCount is reset. Other requests
                    // stay queued.
                    if (!request.isWaitForResponse()) {
                        requestQueue.remove(request);
                        request.timeoutTimer.cancel();
                        request.sentCount = 0;
                    }
                }
                else {
                    mCharacteristicTxData.setValue(requestBytesSegment);
                    mCharacteristicTxData.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    if (!mBluetoothGatt.writeCharacteristic(mCharacteristicTxData) && retryRefusedWrite(request, requestBytesSegment.length)) {
                        return;
                    }
                }

                // After an accepted write the flag stays set. The write callback clears it and
                // triggers the next slice. After a refused one it is already cleared.
                return;
            }
        }

        // Reached when nothing is sendable or the TX characteristics are unavailable, so the flag
        // is released with no write pending.
        sendRequestFunctionExecuting = false;
    }

    /**
     * A refused write gets no callback, so the flag is cleared here and the next call is posted.
     * When fewer than 15 attempts have been used, sentCount is moved back so the same slice is
     * sent again, and true is returned. From the 15th failure on, the slice counts as sent.
     */
    private boolean retryRefusedWrite(Request request, int sliceLength) {
        sendRequestFunctionExecuting = false;
        handler.post(this::sendRequest);
        // attempts is counted per request across all its slices, not per slice.
        if (request.attempts >= 15) {
            return false;
        }
        request.attempts++;
        request.sentCount -= sliceLength;
        return true;
    }

    @Override
    protected void sendOtapRequest(OtapRequest request) {
        // Starting OTAP sends nothing to the device; it re-broadcasts the first command
        // notification already received, if there is one.
        if (request instanceof StartOtapRequest) {
            if (mInitialOtapCommand.length > 0) {
                handler.post(() -> {
                    Intent intent = new Intent(getOtapCommandNotificationName(mPeripheral.getDevice().serialNumber));
                    Gson gson = new Gson();
                    intent.putExtra("com.aquaillumination.comm.bluetooth.KEY_RESPONSE_DATA", gson.toJson(mInitialOtapCommand));
                    intent.setPackage(Comm.context().getPackageName());
                    Comm.context().sendBroadcast(intent);
                });
            }
        }
        else if (request instanceof RestartOtapRequest) {
            // Restarting rewrites the indication-enable value to the OTAP command descriptor.
            if (mBluetoothGatt != null) {
                BluetoothGattDescriptor descriptor = mCharacteristicOtapCommand.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                mBluetoothGatt.writeDescriptor(descriptor);
            }
        }
        else if (request.isResponse()) {
            if (mBluetoothGatt != null) {
                mCharacteristicOtapCommand.setValue(request.getData(true));
                mCharacteristicOtapCommand.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                mBluetoothGatt.writeCharacteristic(mCharacteristicOtapCommand);
            }
        }
        else {
            if (mBluetoothGatt != null) {
                mCharacteristicOtapData.setValue(request.getData(true));
                mCharacteristicOtapData.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mBluetoothGatt.writeCharacteristic(mCharacteristicOtapData);
            }
        }
    }

    final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                System.out.println(device().serialNumber + " Connection State Changed Status: " + "SUCCESS");
            } else {
                // Status 133, 62 or GATT_FAILURE on a connection that is still open starts a full
                // reconnect. State is reset so descriptors and device info are redone, then
                // disconnect, close and connect run 100 ms apart. Each step checks again that the
                // connection was not closed in the meantime.
                if ((status == 133 || status == 62 || status == BluetoothGatt.GATT_FAILURE) && !mClosed && mBluetoothGatt != null) { // Error
                    System.out.println(device().serialNumber + " Connection State Changed Status: " + status);
                    System.out.println(device().serialNumber + " Try Connecting Again " + random + " " + status);

                    // The resulting clean STATE_DISCONNECTED then only clears this flag instead of
                    // tearing the connection down.
                    mReopening = true;
                    mDescriptorsSet = 0;
                    isConnected = false;
                    gettingDeviceInfo = false;

                    handler.postDelayed(() -> {
                        if (!mClosed && mBluetoothGatt != null) {
                            mBluetoothGatt.disconnect();

                            handler.postDelayed(() -> {
                                if (!mClosed && mBluetoothGatt != null) {
                                    mBluetoothGatt.close();

                                    handler.postDelayed(() -> {
                                        if (!mClosed && mBluetoothGatt != null) {
                                            connect();
                                        }
                                    }, 100);
                                }
                            }, 100);
                        }
                    }, 100);
                } else {
                    System.out.println(device().serialNumber + " Connection State Changed Status: " + status);
                }
            }

            // A successful connect continues with an MTU request; service discovery waits for its
            // result in onMtuChanged.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                System.out.println(device().serialNumber + " Connection State Changed: " + "STATE_CONNECTED");
                mReopening = false;

                gatt.requestMtu(500);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && status != 133 && status != 62 && status != BluetoothGatt.GATT_FAILURE) {
                System.out.println(device().serialNumber + " Connection State Changed: " + "STATE_DISCONNECTED");

                if (mReopening) {
                    mReopening = false;
                }
                else if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();
                    if (device() != null) {
                        System.out.println(device().serialNumber + " CLOSE");
                    }
                    // Nulling the GATT first means the disconnect posted by closeConnection is
                    // skipped, since the GATT is already closed.
                    mBluetoothGatt = null;

                    // false marks the loss as unexpected in the disconnected broadcast.
                    closeConnection(false);

                    BluetoothCentral.closeConnection(PeripheralConnection.this);
                }
            } else {
                System.out.println(device().serialNumber + " Connection State Changed: " + newState);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            System.out.println("MTU: " + (mtu - (byte)3 - 2));
            // Five bytes of the negotiated MTU are held back from each slice: a granted 500 gives
            // 495 and a granted 23 gives 18. The status is not checked, so discovery follows
            // either way.
            MTU = mtu - (byte)3 - 2;
            gatt.discoverServices();
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Both services are optional. A missing service leaves its characteristics null,
                // and setDescriptor and updateConnectionState treat them as absent.
                BluetoothGattService generalService = gatt.getService(UUID_SERVICE_GENERAL);
                if (generalService != null) {
                    System.out.println("Discovered General Service");

                    mCharacteristicRxData = generalService.getCharacteristic(UUID_CHAR_RX_DATA);
                    mCharacteristicRxFinal = generalService.getCharacteristic(UUID_CHAR_RX_FINAL);
                    mCharacteristicTxData = generalService.getCharacteristic(UUID_CHAR_TX_DATA);
                    mCharacteristicTxFinal = generalService.getCharacteristic(UUID_CHAR_TX_FINAL);

                    // This only enables delivery on the phone; the device also needs the
                    // descriptor writes that setDescriptor performs.
                    gatt.setCharacteristicNotification(mCharacteristicRxData, true);
                    gatt.setCharacteristicNotification(mCharacteristicRxFinal, true);
                }

                BluetoothGattService otapService = gatt.getService(UUID_SERVICE_OTAP);
                if (otapService != null) {
                    System.out.println("Discovered Otap Service");

                    mCharacteristicOtapCommand = otapService.getCharacteristic(UUID_CHAR_OTAP_COMMAND);
                    mCharacteristicOtapData = otapService.getCharacteristic(UUID_CHAR_OTAP_DATA);

                    gatt.setCharacteristicNotification(mCharacteristicOtapCommand, true);
                }

                // Only devices with the general service, or legacy devices, start the descriptor
                // chain; any other device never meets a connected condition.
                if (generalService != null || getPeripheral().getDevice().flags.legacy) {
                    setDescriptor();
                }

                // Checked here as well as after each descriptor write, because skipped steps can
                // already raise mDescriptorsSet. For example, a legacy device without the general
                // service reaches 2 before any write completes.
                updateConnectionState();
            } else {
                System.out.println("SERVICE DISCOVERY FAILURE: " + status);
            }
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            // A failed write status is only logged; the next slice still goes out.
            if (status != 0) {
                System.out.println("WRITE ERROR: " + status);
            }
            // The next slice is sent from the handler rather than from inside the GATT callback.
            handler.postDelayed(() -> {
                sendRequestFunctionExecuting = false;
                sendRequest();
            }, 1);
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // RX data slices are appended to the shared response buffer. An RX final slice
            // completes the message, handleBytes processes it, and the buffer is then replaced
            // with an empty one for the next message.
            if (characteristic.getUuid().equals(UUID_CHAR_RX_DATA)) {
                response.addAll(ByteUtilities.classify(characteristic.getValue()));
            } else if (characteristic.getUuid().equals(UUID_CHAR_RX_FINAL)) {
                response.addAll(ByteUtilities.classify(characteristic.getValue()));
                handleBytes();
                response = new List<>();
            }
            else if (characteristic.getUuid().equals(UUID_CHAR_OTAP_COMMAND) ) {
                byte[] command = characteristic.getValue();
                // Only the first command is kept for StartOtapRequest replays; every command, the
                // first included, is broadcast with its bytes as JSON.
                if (mInitialOtapCommand.length == 0) {
                    mInitialOtapCommand = command;
                }
                handler.post(() -> {
                    Intent intent = new Intent(getOtapCommandNotificationName(mPeripheral.getDevice().serialNumber));
                    Gson gson = new Gson();
                    intent.putExtra("com.aquaillumination.comm.bluetooth.KEY_RESPONSE_DATA", gson.toJson(command));
                    intent.setPackage(Comm.context().getPackageName());
                    Comm.context().sendBroadcast(intent);
                });
            }
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            // Each successful write advances the step counter and starts the next descriptor, so
            // descriptor writes never overlap. A failed write stops the chain, leaving the
            // connection as the thresholds stood.
            if (status == 0) {
                System.out.println("DESCRIPTOR WRITTEN: " + descriptor.getUuid().toString() + " " + status);
                mDescriptorsSet++;
                setDescriptor();
                updateConnectionState();
            } else {
                System.out.println("DESCRIPTOR WRITE FAILURE: " + status);
            }
        }

        @Override
        public void onDescriptorRead(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            // Device information values are stored on the peripheral. Any successful read then
            // gives the request queue a chance to send.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.getService().getUuid().equals(UUID_SERVICE_DEVICE_INFO)) {
                    System.out.println("Read Char: " + characteristic.getUuid().toString());

                    if (characteristic.getUuid().equals(UUID_CHAR_MANUFACTURER_NAME)) { // 0x2A29
                        mPeripheral.setManufacturerName(characteristic.getValue());
                    } else if (characteristic.getUuid().equals(UUID_CHAR_MODEL_NUMBER)) { // 0x2A24
                        mPeripheral.setModelNumber(characteristic.getValue());
                    } else if (characteristic.getUuid().equals(UUID_CHAR_SERIAL_NUMBER)) { // 0x2A25
                        mPeripheral.setSerialNumber(characteristic.getValue());
                    } else if (characteristic.getUuid().equals(UUID_CHAR_HARDWARE_REVISION)) { // 0x2A27
                        mPeripheral.setHardwareRevision(characteristic.getValue());
                    } else if (characteristic.getUuid().equals(UUID_CHAR_FIRMWARE_REVISION)) { // 0x2A26
                        mPeripheral.setFirmwareRevision(characteristic.getValue());
                    }
                }
                sendRequest();
            } else {
                System.out.println("CHAR READ FAILURE: " + status);
            }
        }
    };

    @Override
    public Integer MTU() {
        // Diagnostics can force the 20-byte default whatever MTU was negotiated.
        if (BleDiagnostics.shouldUseDefaultMtu(Comm.context())) {
            return 20;
        } else {
            return MTU;
        }
    }

    @Override
    public CommDevice device() {
        return mPeripheral != null ? mPeripheral.getDevice() : null;
    }

    /**
     * Runs its body once per instance; expected is used only in the disconnected broadcast.
     */
    void closeConnection(boolean expected) {
        if (!mClosed) {
            System.out.println("CLOSE CONNECTION");
            mClosed = true;

            // Captured now so the broadcast posted later still has the device.
            CommDevice device = mPeripheral.getDevice();

            // Clearing these makes sendRequest fall through without writing and makes
            // updateConnectionState see no connected case.
            mCharacteristicRxData = null;
            mCharacteristicRxFinal = null;
            mCharacteristicTxData = null;
            mCharacteristicTxFinal = null;

            mCharacteristicOtapCommand = null;
            mCharacteristicOtapData = null;

            isConnected = false;

            mDescriptorsSet = 0;

            // Disconnect and the broadcast run later on the handler; a GATT already closed and
            // nulled by an unexpected disconnect is skipped.
            handler.post(() -> {
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.disconnect();
                    System.out.println(device.serialNumber + " DISCONNECT");
                }

                Gson gson = new Gson();
                Intent intent = new Intent("com.c2.comm.Comm.NOTIFICATION_DEVICE_DISCONNECTED");
                intent.putExtra("com.c2.comm.Comm.DEVICE", gson.toJson(device));
                intent.putExtra("com.c2.comm.Comm.CONNECTION", M.Connection.BLE.toString());
                intent.putExtra("com.c2.comm.Comm.EXPECTED", expected);
                intent.setPackage(Comm.context().getPackageName());
                Comm.context().sendBroadcast(intent);
            });

            // Every request still queued is answered with a BLE_NOT_CONNECTED error response.
            for(Request request : requestQueue){
                request.handleResponse(new ErrorResponse(request.getTarget(), Response.ResponseCode.BLE_NOT_CONNECTED));
            }

            BluetoothCentral.closeConnection(PeripheralConnection.this);
        }
    }

    private void updateConnectionState() {
        // There are three connected cases. A legacy device needs both OTAP characteristics and at
        // least one descriptor step. A device with all general and OTAP characteristics needs all
        // three steps. A device with general but no OTAP characteristics needs more than one step.
        final boolean connected = (getPeripheral().getDevice().flags.legacy && mCharacteristicOtapData != null && mCharacteristicOtapCommand != null && mDescriptorsSet > 0)
                || (mCharacteristicRxData != null && mCharacteristicRxFinal != null && mCharacteristicTxData != null && mCharacteristicTxFinal != null && mCharacteristicOtapData != null && mCharacteristicOtapCommand != null && mDescriptorsSet > 2)
                || (mCharacteristicRxData != null && mCharacteristicRxFinal != null && mCharacteristicTxData != null && mCharacteristicTxFinal != null && mCharacteristicOtapData == null && mCharacteristicOtapCommand == null && mDescriptorsSet > 1);

        // Acts only on the change to connected. Legacy devices are announced at once; others first
        // query their mesh address, and gettingDeviceInfo stops a second query while isConnected
        // is still false.
        if (!isConnected && connected) {
            if (getPeripheral().getDevice().flags.legacy) {
                connected();
                sendRequest();
            }
            else {
                if (!gettingDeviceInfo) {
                    getDeviceInfo();
                }
            }
        }
    }

    private void getDeviceInfo() {
        if (getPeripheral().getDevice() == null) {
            return;
        }

        gettingDeviceInfo = true;

        // The reply handler announces the connection whatever response code it receives, so a
        // failed query still connects, just without an address.
        final GetC2AttrFsciRequest getC2AttrFsciRequest = new GetC2AttrFsciRequest(getPeripheral().getDevice(), response -> {
            GetC2AttrFsciResponse getC2AttrFsciResponse = new GetC2AttrFsciResponse(response);

            if (getC2AttrFsciResponse.response_code == Response.ResponseCode.NO_ERROR) {
                List<byte[]> meshLocalAddresses = getC2AttrFsciResponse.getAttributeValue(M.C2Attribute.MeshLocalAddresses);
                // The first mesh-local address is used only when it is 16 bytes long and has at
                // least one non-zero byte.
                if (meshLocalAddresses != null && meshLocalAddresses.get(0).length == 16 && ByteUtilities.classify(meshLocalAddresses.get(0)).contains(b -> b != (byte) 0x00)) {
                    getPeripheral().getDevice().address = new IPv6(meshLocalAddresses.get(0));
                }
            }

            connected();
            sendRequest();
        });
        getC2AttrFsciRequest.addAttribute(M.C2Attribute.MeshLocalAddresses);
        // 3000 ms instead of the 5000 ms that sendRequest uses when no timeout is set.
        getC2AttrFsciRequest.setTimeout(3000L);
        requestQueue.add(getC2AttrFsciRequest);

        sendRequest();
    }

    private void connected() {
        CommDevice device = device();
        // Without a device nothing is set or broadcast, so the connection stays not connected.
        if (device == null) {
            return;
        }

        isConnected = true;

        Gson gson = new Gson();
        Intent intent = new Intent("com.c2.comm.Comm.NOTIFICATION_DEVICE_CONNECTED");
        intent.putExtra("com.c2.comm.Comm.DEVICE", gson.toJson(device));
        intent.putExtra("com.c2.comm.Comm.CONNECTION", M.Connection.BLE.toString());
        intent.setPackage(Comm.context().getPackageName());
        Comm.context().sendBroadcast(intent);
    }

    /**
     * Each call does one step of the descriptor chain. Step 0 enables RX data notifications, step
     * 1 RX final notifications and step 2 OTAP command indications; step 3 or above does nothing.
     * A missing characteristic is skipped by advancing the counter and recursing. Example: with no
     * general service, the calls go 0 to 1 to 2 without writing, then write the OTAP command
     * descriptor.
     */
    private void setDescriptor() {
        BluetoothGattDescriptor descriptor = null;

        byte[] value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;

        switch (mDescriptorsSet) {
            case 0: {
                if (mCharacteristicRxData != null) {
                    System.out.println("SET DESCRIPTOR Rx Data");
                    descriptor = mCharacteristicRxData.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
                }
                else {
                    mDescriptorsSet++;
                    setDescriptor();
                }
                break;
            }
            case 1: {
                if (mCharacteristicRxFinal != null) {
                    System.out.println("SET DESCRIPTOR Rx Final");
                    descriptor = mCharacteristicRxFinal.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
                }
                else {
                    mDescriptorsSet++;
                    setDescriptor();
                }
                break;
            }
            case 2: {
                if (mCharacteristicOtapCommand != null) {
                    System.out.println("SET DESCRIPTOR Otap Command");
                    descriptor = mCharacteristicOtapCommand.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
                    value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                }
                else {
                    mDescriptorsSet++;
                    setDescriptor();
                }
                break;
            }
            default:
                break;
        }

        // Only the call that found a characteristic writes; the callers that recursed return with
        // a null descriptor.
        if (descriptor != null && mBluetoothGatt != null) {
            descriptor.setValue(value);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Reads at most one missing device information value per call, in the order manufacturer,
     * model, serial, hardware revision, firmware revision. It does nothing when the service is
     * missing or the peripheral is already interrogated.
     */
    private void readNextDeviceInfoCharacteristic(final BluetoothGatt gatt) {
        final BluetoothGattService service = gatt.getService(UUID_SERVICE_DEVICE_INFO);
        if (service == null || mPeripheral.isInterrogated()) {
            return;
        }

        BluetoothGattCharacteristic characteristic = null;
        if (mPeripheral.getManufacturerName() == null) { // 0x2A29
            characteristic = service.getCharacteristic(UUID_CHAR_MANUFACTURER_NAME);
        } else if (mPeripheral.getModelNumber() == null) { // 0x2A24
            characteristic = service.getCharacteristic(UUID_CHAR_MODEL_NUMBER);
        } else if (mPeripheral.getSerialNumber() == null) { // 0x2A25
            characteristic = service.getCharacteristic(UUID_CHAR_SERIAL_NUMBER);
        } else if (mPeripheral.getHardwareRevision() == null) { // 0x2A27
            characteristic = service.getCharacteristic(UUID_CHAR_HARDWARE_REVISION);
        } else if (mPeripheral.getFirmwareRevision() == null) { // 0x2A26
            characteristic = service.getCharacteristic(UUID_CHAR_FIRMWARE_REVISION);
        }

        if (characteristic != null) {
            gatt.readCharacteristic(characteristic);
        }
    }

    // getters
    BluetoothGatt getBluetoothGatt() { return mBluetoothGatt; }
    public Peripheral getPeripheral() { return mPeripheral; }
}
