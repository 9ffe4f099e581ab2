/*
 * Holds the outcome of one request to a CommDevice, built either from an HTTP reply or from a
 * framed byte buffer. The HTTP constructor starts from the caller's status, body and headers. It
 * pulls Last-Modified, Etag and Content-Type from the headers, then lets a JSON body's
 * response_code replace the given status. create() instead slices opcode fields and a payload out
 * of a buffer that FsciHelper has accepted. ResponseCode maps numeric codes to constants by
 * position, and maps each constant to a string resource id for display.
 */
package com.c2.comm.responses;

import com.c2.comm.FsciHelper;
import com.c2.comm.R;
import com.c2.comm.model.CommDevice;
import com.c2.comm.utilities.ByteUtilities;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * A mutable holder in which every constructor first writes the same neutral defaults before
 * filling anything in. Subclasses can read mData directly and override validate(), which in this
 * class is called only by the copy constructor.
 */
public class Response {

    /**
     * Device the response came from; every constructor stores it exactly as given, including null.
     */
    public CommDevice source;
    /**
     * HTTP status passed to the header-parsing constructor; it stays null for responses built by
     * create() or by the single-argument constructor.
     */
    public Integer httpResult;

    // response_code
    public enum ResponseCode {

        /**
         * get() decodes constants by ordinal, so declaration order is the numeric code, as the
         * trailing comments show. Inserting, removing or reordering a constant shifts the code of
         * every constant after it.
         */
        NO_ERROR, // No error 0
        REQUEST_TIMED_OUT, // Request timed out 1
        INVALID_URI, // Invalid URI 2
        UNSUPPORTED_OPERATION, // Unsupported Operation 3
        BAD_DEV_ID, // Bad Device ID 4
        BAD_GROUP_ID, // Bad Group ID 5
        AUTHENTICATION_ERROR, // Authentication Error 6
        NOT_AUTHORIZED, // Not Authorized 7
        INVALID_PASSWORD, // Invalid Password 8
        WAITING_FOR_AUTHORIZATION, // Waiting for user’s authorization 9
        INVALID_EMAIL_ADDRESS, // Invalid Email Address 10
        PARSE_ERROR, // Parse Error 11
        INVALID_DIRECTOR, // Invalid Director 12
        INTERNAL_ERROR, // Internal Error 13
        GROUP_FULL, // Group is already full 14
        GROUP_EXISTS, // Group Already Exists 15
        BAD_REQUEST, // Bad Request 16
        DEVICE_FAILURE, // Device error 17 (The device returned an error but no description)
        UPDATE_FAILED, // Update attempt failed 18
        UPDATE_ALREADY_STARTED, // Firmware update already in progress 19
        CONNECTION_TIMEOUT, // Request timed out 20
        SERVICE_UNAVAILABLE, // Service unavailable 21
        SERVER_FAILED_TO_CONNECT, // Reached server, but server unable to connect to device 22
        NOT_CONNECTED_TO_INTERNET, // Not Connected to the Internet 23
        NOT_FOUND, // Address unreachable 24
        NETWORK_CONNECTION_LOST, // Network connection lost 25
        CANNOT_FIND_HOST, // Cannot find host specified 26
        FAILED_TO_CONNECT, // Failed to connect to address/port 27
        SOCKET_EXCEPTION, // Socket communication error 28
        SSL_EXCEPTION, // Secure communications error 29
        DEVICE_OFFLINE, // The network is available, but the device is not 30
        DUPLICATE_FILE, // A file of the same filename exists 31
        INTERNAL_SERVER_ERROR, // An error on the server occurred. 32
        REDIRECTED_CLOUD, // The request was redirected to the cloud. 33
        REDIRECTED_LOCAL, // The request was redirected to the local server. 34
        BLE_NOT_SUPPORTED, // Device does not support Bluetooth Low Energy technology. 35
        BLE_DISABLED, // Bluetooth Low Energy permissions or services are not enabled. 36
        BLE_NOT_CONNECTED, // Device is not connected to a Bluetooth Low Energy device. 37
        CRC_FAILED, // CRC of bundle is incorrect 38
        LOCATION_DISABLED, // Locations Service not enabled on the device. 39

        /**
         * Fallback for codes get() cannot match, and the starting value in every constructor, so
         * position 40 doubles as "unknown".
         */
        GENERAL_ERROR, // 40
        PASSWORDS_MISMATCH, // 41
        PASSWORD_TOO_SHORT, // 42
        CONTROL_NO_GROUPS, // 43
        CONTROL_REGIONAL_WEATHER_ENABLED, // 44
        EFFECT_NEED_WOEID, // 45
        EFFECT_PREVIEW_STARTED, // 46
        EFFECT_CLOUD_ENABLED, // 47
        EFFECT_LIGHTNING_ENABLED, // 48
        EFFECT_REGIONAL_WEATHER_ENABLED, // 49
        ADD_DIRECTOR_NO_NAME, // 50
        ADD_DIRECTOR_INVALID_SERIAL, // 51
        MANUAL_SERIAL_INVALID_SERIAL, // 52
        MANUAL_SERIAL_NOT_FOUND, // 53
        DROPCAM_ID_NOT_FOUND, // 54
        EASY_SETUP_INVALID_TIMES, // 55
        RSMAX_VERSION_WITHOUT_EFFECTS, // 56
        FIRMWARE_UPLOAD_FAILED, // 57
        FIRMWARE_UPLOAD_FILE_NOT_FOUND, // 58
        DEVICE_IS_CHILD, // 59
        NO_DEVICE_SELECTED, // 60
        THR_GET_ATTR_FAILED, // 61
        THR_GET_ATTR_INVALID_INSTANCE, // 62
        THR_GET_ATTR_INVALID_ELEMENT, // 63
        THR_GET_ATTR_NOT_PERMITTED, // 64
        THR_GET_ATTR_INVALID_MODE, // 65
        THR_GET_ATTR_NO_MEM, // 66
        THR_GET_ATTR_UNSUPPORTED_ATTRIBUTE, // 67
        THR_GET_ATTR_EMPTY_ENTRY, // 68
        THR_GET_ATTR_INVALID_VALUE, // 69
        THR_GET_ATTR_ALREADY_CONNECTED, // 70
        THR_GET_ATTR_ALREADY_CREATED, // 71
        THR_GET_ATTR_NO_TIMERS, // 72
        THR_GET_ATTR_ENTRY_NOT_FOUND, // 73
        THR_GET_ATTR_INVALID_REQUEST, // 74
        THR_GET_ATTR_INVALID_DEVICE_TYPE, // 75
        THR_GET_ATTR_INVALID_PRIMITIVE_TYPE, // 76
        THR_GET_ATTR_TIMEOUT, // 77
        THR_GET_ATTR_BUSY, // 78
        THR_GET_ATTR_INVALID_RANGE, // 79
        THR_GET_ATTR_INVALID_SIZE, // 80
        THREAD_NOT_CONNECTED, // 81
        BLE_CONNECTION_FAILED, // 82
        BLE_REQUEST_TIMEOUT, // 83
        JOINER_NETWORK_CREATE_FAILED, // 84 (Creating Thread Network Failed)
        JOINER_NETWORK_INFO_FAILED, // 85 (Querying Thread Network Info Failed)
        JOINER_ADD_DEVICE_FAILED; // 86 (Adding Thread Device to Access Control List failed)

        /**
         * Returns an R.string id for this code's message. NO_ERROR, SOCKET_EXCEPTION,
         * SSL_EXCEPTION and DEVICE_OFFLINE have no case and fall to default, so they share
         * GENERAL_ERROR's id; any constant added later without a case does the same.
         */
        public int string() {
            switch (this) {
                case REQUEST_TIMED_OUT:
                    return R.string.ERROR_REQUEST_TIMED_OUT;
                case INVALID_URI:
                    return R.string.ERROR_INVALID_URI;
                case UNSUPPORTED_OPERATION:
                    return R.string.ERROR_UNSUPPORTED_OPERATION;
                case BAD_DEV_ID:
                    return R.string.ERROR_BAD_DEV_ID;
                case BAD_GROUP_ID:
                    return R.string.ERROR_BAD_GROUP_ID;
                case AUTHENTICATION_ERROR:
                    return R.string.ERROR_AUTHENTICATION_ERROR;
                case NOT_AUTHORIZED:
                    return R.string.ERROR_NOT_AUTHORIZED;
                case INVALID_PASSWORD:
                    return R.string.ERROR_INVALID_PASSWORD;
                case WAITING_FOR_AUTHORIZATION:
                    return R.string.ERROR_WAITING_FOR_AUTHORIZATION;
                case INVALID_EMAIL_ADDRESS:
                    return R.string.ERROR_INVALID_EMAIL_ADDRESS;
                case PARSE_ERROR:
                    return R.string.ERROR_PARSE_ERROR;
                case INVALID_DIRECTOR:
                    return R.string.ERROR_INVALID_DIRECTOR;
                case INTERNAL_ERROR:
                    return R.string.ERROR_INTERNAL_ERROR;
                case GROUP_FULL:
                    return R.string.ERROR_GROUP_FULL;
                case GROUP_EXISTS:
                    return R.string.ERROR_GROUP_EXISTS;
                case BAD_REQUEST:
                    return R.string.ERROR_BAD_REQUEST;
                case DEVICE_FAILURE:
                    return R.string.ERROR_DEVICE_FAILURE;
                case UPDATE_FAILED:
                    return R.string.ERROR_UPDATE_FAILED;
                case UPDATE_ALREADY_STARTED:
                    return R.string.ERROR_UPDATE_ALREADY_STARTED;
                case CONNECTION_TIMEOUT:
                    return R.string.ERROR_CONNECTION_TIMEOUT;
                case SERVICE_UNAVAILABLE:
                    return R.string.ERROR_SERVICE_UNAVAILABLE;
                case SERVER_FAILED_TO_CONNECT:
                    return R.string.ERROR_SERVER_FAILED_TO_CONNECT;
                case NOT_CONNECTED_TO_INTERNET:
                    return R.string.ERROR_NOT_CONNECTED_TO_INTERNET;
                case NOT_FOUND:
                    return R.string.ERROR_NOT_FOUND;
                case NETWORK_CONNECTION_LOST:
                    return R.string.ERROR_NETWORK_CONNECTION_LOST;
                case CANNOT_FIND_HOST:
                    return R.string.ERROR_CANNOT_FIND_HOST;
                case FAILED_TO_CONNECT:
                    return R.string.ERROR_FAILED_TO_CONNECT;
                case DUPLICATE_FILE:
                    return R.string.ERROR_DUPLICATE_FILE;
                case INTERNAL_SERVER_ERROR:
                    return R.string.ERROR_INTERNAL_SERVER_ERROR;
                case REDIRECTED_CLOUD:
                    return R.string.ERROR_REDIRECTED_CLOUD;
                case REDIRECTED_LOCAL:
                    return R.string.ERROR_REDIRECTED_LOCAL;
                case BLE_NOT_SUPPORTED:
                    return R.string.ERROR_BLE_NOT_SUPPORTED;
                case BLE_DISABLED:
                    return R.string.ERROR_BLE_DISABLED;
                case BLE_NOT_CONNECTED:
                    return R.string.ERROR_BLE_NOT_CONNECTED;
                case CRC_FAILED:
                    return R.string.ERROR_CRC_FAILED;
                case LOCATION_DISABLED:
                    return R.string.ERROR_LOCATION_DISABLED;
                case GENERAL_ERROR:
                    return R.string.ERROR_GENERAL_ERROR;
                case PASSWORDS_MISMATCH:
                    return R.string.ERROR_PASSWORDS_MISMATCH;
                case PASSWORD_TOO_SHORT:
                    return R.string.ERROR_PASSWORD_TOO_SHORT;
                case CONTROL_NO_GROUPS:
                    return R.string.ERROR_CONTROL_NO_GROUPS;
                case CONTROL_REGIONAL_WEATHER_ENABLED:
                    return R.string.ERROR_CONTROL_REGIONAL_WEATHER_ENABLED;
                case EFFECT_NEED_WOEID:
                    return R.string.ERROR_EFFECT_NEED_WOEID;
                case EFFECT_PREVIEW_STARTED:
                    return R.string.ERROR_EFFECT_PREVIEW_STARTED;
                case EFFECT_CLOUD_ENABLED:
                    return R.string.ERROR_EFFECT_CLOUD_ENABLED;
                case EFFECT_LIGHTNING_ENABLED:
                    return R.string.ERROR_EFFECT_LIGHTNING_ENABLED;
                case EFFECT_REGIONAL_WEATHER_ENABLED:
                    return R.string.ERROR_EFFECT_REGIONAL_WEATHER_ENABLED;
                case ADD_DIRECTOR_NO_NAME:
                    return R.string.ERROR_ADD_DIRECTOR_NO_NAME;
                case ADD_DIRECTOR_INVALID_SERIAL:
                    return R.string.ERROR_ADD_DIRECTOR_INVALID_SERIAL;
                case MANUAL_SERIAL_INVALID_SERIAL:
                    return R.string.ERROR_MANUAL_SERIAL_INVALID_SERIAL;
                case MANUAL_SERIAL_NOT_FOUND:
                    return R.string.ERROR_MANUAL_SERIAL_NOT_FOUND;
                case DROPCAM_ID_NOT_FOUND:
                    return R.string.ERROR_DROPCAM_ID_NOT_FOUND;
                case EASY_SETUP_INVALID_TIMES:
                    return R.string.ERROR_EASY_SETUP_INVALID_TIMES;
                case RSMAX_VERSION_WITHOUT_EFFECTS:
                    return R.string.ERROR_RSMAX_VERSION_WITHOUT_EFFECTS;
                case FIRMWARE_UPLOAD_FAILED:
                    return R.string.ERROR_FIRMWARE_UPLOAD_FAILED;
                case FIRMWARE_UPLOAD_FILE_NOT_FOUND:
                    return R.string.ERROR_FIRMWARE_UPLOAD_FILE_NOT_FOUND;
                case DEVICE_IS_CHILD:
                    return R.string.ERROR_DEVICE_IS_CHILD;
                case NO_DEVICE_SELECTED:
                    return R.string.ERROR_NO_DEVICE_SELECTED;
                case THR_GET_ATTR_FAILED:
                    return R.string.ERROR_THR_GET_ATTR_FAILED;
                case THR_GET_ATTR_INVALID_INSTANCE:
                    return R.string.ERROR_THR_GET_ATTR_INVALID_INSTANCE;
                case THR_GET_ATTR_INVALID_ELEMENT:
                    return R.string.ERROR_THR_GET_ATTR_INVALID_ELEMENT;
                case THR_GET_ATTR_NOT_PERMITTED:
                    return R.string.ERROR_THR_GET_ATTR_NOT_PERMITTED;
                case THR_GET_ATTR_INVALID_MODE:
                    return R.string.ERROR_THR_GET_ATTR_INVALID_MODE;
                case THR_GET_ATTR_NO_MEM:
                    return R.string.ERROR_THR_GET_ATTR_NO_MEM;
                case THR_GET_ATTR_UNSUPPORTED_ATTRIBUTE:
                    return R.string.ERROR_THR_GET_ATTR_UNSUPPORTED_ATTRIBUTE;
                case THR_GET_ATTR_EMPTY_ENTRY:
                    return R.string.ERROR_THR_GET_ATTR_EMPTY_ENTRY;
                case THR_GET_ATTR_INVALID_VALUE:
                    return R.string.ERROR_THR_GET_ATTR_INVALID_VALUE;
                case THR_GET_ATTR_ALREADY_CONNECTED:
                    return R.string.ERROR_THR_GET_ATTR_ALREADY_CONNECTED;
                case THR_GET_ATTR_ALREADY_CREATED:
                    return R.string.ERROR_THR_GET_ATTR_ALREADY_CREATED;
                case THR_GET_ATTR_NO_TIMERS:
                    return R.string.ERROR_THR_GET_ATTR_NO_TIMERS;
                case THR_GET_ATTR_ENTRY_NOT_FOUND:
                    return R.string.ERROR_THR_GET_ATTR_ENTRY_NOT_FOUND;
                case THR_GET_ATTR_INVALID_REQUEST:
                    return R.string.ERROR_THR_GET_ATTR_INVALID_REQUEST;
                case THR_GET_ATTR_INVALID_DEVICE_TYPE:
                    return R.string.ERROR_THR_GET_ATTR_INVALID_DEVICE_TYPE;
                case THR_GET_ATTR_INVALID_PRIMITIVE_TYPE:
                    return R.string.ERROR_THR_GET_ATTR_INVALID_PRIMITIVE_TYPE;
                case THR_GET_ATTR_TIMEOUT:
                    return R.string.ERROR_THR_GET_ATTR_TIMEOUT;
                case THR_GET_ATTR_BUSY:
                    return R.string.ERROR_THR_GET_ATTR_BUSY;
                case THR_GET_ATTR_INVALID_RANGE:
                    return R.string.ERROR_THR_GET_ATTR_INVALID_RANGE;
                case THR_GET_ATTR_INVALID_SIZE:
                    return R.string.ERROR_THR_GET_ATTR_INVALID_SIZE;
                case THREAD_NOT_CONNECTED:
                    return R.string.ERROR_THREAD_NOT_CONNECTED;
                // The last five cases use ids without the ERROR_ prefix, and BLE_REQUEST_TIMEOUT
                // maps to BLE_CONNECTION_TIMEOUT, so the constant name and the resource name
                // differ here.
                case BLE_CONNECTION_FAILED:
                    return R.string.BLE_CONNECTION_FAILED;
                case BLE_REQUEST_TIMEOUT:
                    return R.string.BLE_CONNECTION_TIMEOUT;
                case JOINER_NETWORK_CREATE_FAILED:
                    return R.string.JOINER_NETWORK_CREATE_FAILED;
                case JOINER_NETWORK_INFO_FAILED:
                    return R.string.JOINER_NETWORK_INFO_FAILED;
                case JOINER_ADD_DEVICE_FAILED:
                    return R.string.JOINER_ADD_DEVICE_FAILED;
                default:
                    return R.string.ERROR_GENERAL_ERROR;
            }
        }

        /**
         * Scans values() in order and returns the constant whose ordinal equals c. Example: 7
         * returns NOT_AUTHORIZED, while 87, 500 or any negative number matches nothing and returns
         * GENERAL_ERROR. Because a real 40 also yields GENERAL_ERROR, a caller cannot tell an
         * unknown code from 40.
         */
        public static ResponseCode get(int c) {
            // map the code to a ResponseCode enum
            for (ResponseCode response_code : ResponseCode.values()) {
                if (c == response_code.ordinal()) return response_code;
            }

            return GENERAL_ERROR;
        }
    }

    /**
     * Identifier that is empty by default; it is set only through setId or the copy constructor,
     * never from the buffer, headers or body.
     */
    private String mId;

    /**
     * Frame header fields that create() fills from fixed buffer offsets; they stay zero for HTTP
     * responses and for the single-argument constructor.
     */
    private byte mOpGroup;
    private byte mOpCode;
    private short mMessageId;
    /**
     * Two-byte slice from create(); setReserved and the copy constructor store the array
     * reference, so objects can share one array.
     */
    private byte[] mReserved;

    /**
     * Payload: the HTTP body or the frame's data slice. It is protected so subclasses can decode
     * it. The constructors start it as an empty array, but setData and the HTTP constructor store
     * whatever reference they are given.
     */
    protected byte[] mData;

    /**
     * Parsed body when the HTTP body decodes to a JSON object, otherwise null.
     */
    public JSONObject json;

    /**
     * Starts as GENERAL_ERROR in every constructor, so a response from create() reports an error
     * until a caller calls setResponseCode.
     */
    public ResponseCode response_code;

    /**
     * Filled only by the HTTP constructor. Each stays null when its header is absent or has no
     * values, and lastModified also stays null when the date cannot be parsed.
     */
    public Date lastModified;
    public String etag;
    public String contentType;

    /**
     * Leaves every field at its default; create() fills the frame fields afterwards through the
     * setters.
     */
    public Response(CommDevice source) {

        this.response_code = ResponseCode.GENERAL_ERROR;
        this.mData = new byte[0];
        this.json = null;
        this.mId = "";

        this.mOpGroup = 0;
        this.mOpCode = 0;
        this.mMessageId = 0;
        this.mReserved = new byte[] { 0, 0 };

        this.lastModified = null;
        this.etag = null;
        this.contentType = null;

        this.source = source;
    }

    /**
     * headers must be non-null because containsKey is called on it directly. Each header key is
     * matched only as spelled in the lookups below, and data is stored without copying.
     */
    public Response(CommDevice source, ResponseCode responseCode, byte[] data, Integer result, Map<String, List<String>> headers) {

        this.response_code = ResponseCode.GENERAL_ERROR;
        this.mData = new byte[0];
        this.json = null;
        this.mId = "";

        this.mOpGroup = 0;
        this.mOpCode = 0;
        this.mMessageId = 0;
        this.mReserved = new byte[] { 0, 0 };

        this.lastModified = null;
        this.etag = null;
        this.contentType = null;

        this.source = source;
        // The caller's code is only a starting value; a JSON body carrying response_code replaces
        // it further down.
        this.response_code = responseCode;
        this.mData = data;
        this.httpResult = result;

        // Try to get Last-Modified header
        if (headers.containsKey("Last-Modified")) {
            // Only the first value of a multi-valued header is used; later values are ignored.
            List<String> lastModifiedList = headers.get("Last-Modified");
            if ((lastModifiedList != null) && (lastModifiedList.size() > 0)) {
                // An English locale keeps day and month names parseable whatever the device
                // language. The pattern expects a day name, comma, day of month, month name,
                // four-digit year, 24-hour time and zone name.
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, dd LLL yyyy HH:mm:ss zzz", Locale.ENGLISH);
                try {
                    this.lastModified = dateFormat.parse(lastModifiedList.get(0));
                } catch (Exception e) {
                    // A malformed date is printed to stderr and lastModified stays null; the
                    // remaining headers and the JSON step still run.
                    e.printStackTrace();
                }
            }
        }

        // Try to get Etag header
        if (headers.containsKey("Etag")) {
            // Header key is looked up as "Etag" exactly; only the first value is kept.
            List<String> etagList = headers.get("Etag");
            if ((etagList != null) && (etagList.size() > 0)) {
                this.etag = etagList.get(0);
            }
        }

        // Try to get Content-Type header
        if (headers.containsKey("Content-Type")) {
            // The full first value is kept as given, including any parameters after the media
            // type.
            List<String> contentTypeList = headers.get("Content-Type");
            if ((contentTypeList != null) && (contentTypeList.size() > 0)) {
                this.contentType = contentTypeList.get(0);
            }
        }

        // Try to parse JSON, in case the server returned additional information
        try {
            // Body bytes are decoded with the platform default charset. A body that is not a JSON
            // object, or a null body, throws into the catch below, which leaves json null and the
            // caller's code in place.
            JSONObject json = new JSONObject(new String(mData));
            // json is assigned before response_code is read, so a body whose response_code is not
            // an integer keeps json set but keeps the caller's code.
            this.json = json;

            if (json.has("response_code")) {
                // The body's code overrides the status passed in; example: a body of
                // {"response_code":8} yields INVALID_PASSWORD even if the caller passed NO_ERROR.
                this.response_code = ResponseCode.get(json.getInt("response_code"));
            }
        } catch (Exception e) {
            // just carry on
        }
    }

    /**
     * Copies every field of obj, but shares its data array, reserved array and JSONObject instead
     * of duplicating them. A change made to one of these through either object shows in both.
     */
    public Response(Response obj) {

        this.response_code = ResponseCode.GENERAL_ERROR;
        this.mData = new byte[0];
        this.json = null;
        this.mId = "";

        this.mOpGroup = 0;
        this.mOpCode = 0;
        this.mMessageId = 0;
        this.mReserved = new byte[] { 0, 0 };

        this.lastModified = null;
        this.etag = null;
        this.contentType = null;

        this.source = obj.source;
        this.response_code = obj.getResponseCode();
        this.mData = obj.getData();
        this.json = obj.json;
        this.mId = obj.getId();
        this.httpResult = obj.httpResult;

        this.lastModified = obj.lastModified;
        this.etag = obj.etag;
        this.contentType = obj.contentType;

        this.mMessageId = obj.mMessageId;
        this.mReserved = obj.mReserved;
        this.mOpGroup = obj.getOpGroup();
        this.mOpCode = obj.getOpCode();

        // Runs after every field has been copied, so an overriding subclass sees the complete
        // state of obj.
        validate();
    }

    /**
     * Returns null when FsciHelper.isValidMessage rejects the buffer. Otherwise byte 1 becomes the
     * op group, byte 2 the op code, bytes 3–4 the message id and bytes 5–6 the reserved pair.
     * Bytes 9 up to but not including the last two become data; bytes 0, 7 and 8 are not stored.
     * Example: a 15-byte buffer yields 4 data bytes, taken from indices 9 to 12.
     */
    public static Response create(CommDevice source, byte[] buffer) {

        if (!FsciHelper.isValidMessage(buffer)) {
            return null;
        }

        Response response = new Response(source);
        response.setOpGroup(buffer[1]);
        response.setOpCode(buffer[2]);
        // The two bytes are combined in whatever byte order ByteUtilities.getShort uses.
        response.setMessageId(ByteUtilities.getShort(Arrays.copyOfRange(buffer, 3, 5)));
        response.setReserved(Arrays.copyOfRange(buffer, 5, 7));
        // copyOfRange needs buffer.length - 2 to be at least 9, so an accepted buffer must hold at
        // least 11 bytes; exactly 11 gives an empty data array.
        response.setData(Arrays.copyOfRange(buffer, 9, buffer.length - 2));

        return response;
    }

    /**
     * Returns the internal array itself, so writes to it change this response.
     */
    public byte[] getData() {
        return mData;
    }

    public String getId() {
        return mId;
    }

    public short getMessageId() {
        return mMessageId;
    }

    public byte getOpCode() {
        return mOpCode;
    }

    public byte getOpGroup() {
        return mOpGroup;
    }

    public ResponseCode getResponseCode() {
        return response_code;
    }

    /**
     * Stores the reference as given; null is accepted and later reads will see null.
     */
    public void setData(byte[] data) {
        this.mData = data;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public void setMessageId(short messageId) {
        this.mMessageId = messageId;
    }

    public void setOpCode(byte opCode) {
        this.mOpCode = opCode;
    }

    public void setOpGroup(byte opGroup) {
        this.mOpGroup = opGroup;
    }

    public void setReserved(byte[] reserved) {
        mReserved = reserved;
    }

    /**
     * Callers of create() use this to replace the default GENERAL_ERROR once they know the
     * outcome.
     */
    public void setResponseCode(ResponseCode responseCode) {
        this.response_code = responseCode;
    }

    /**
     * Hook for subclasses to check or derive state. In this class only the copy constructor calls
     * it, and the base version does nothing.
     */
    protected void validate() {
        // nothing to do
    }
}
