package com.c2.comm.requests;

import com.c2.comm.M;
import com.c2.comm.model.CommDevice;
import com.c2.comm.requests.otap.OtapRequest;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.ResponseListener;
import com.c2.comm.utilities.Crc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Timer;

import org.json.JSONObject;

// An object to wrap any request
public class Request {
    /**
     * Shared by every request and not synchronized; IDs wrap within 0..19999.
     */
    static short _MESSAGE_ID = 0;

    /**
     * Payload only; getData wraps it in the FSCI header and CRC.
     */
    protected byte[] dataObject = new byte[0];    // Data in byte[] format
    public JSONObject jsonObject = new JSONObject(); // Data in JSON format

    public String host = "";                      // HTTP Host
    public String path = "";                      // HTTP Path
    public Method method = Method.GET;            // HTTP Request Method

    byte opGroup = 0;                         // FSCI Request OpGroup
    byte opCode = 0;                          // FSCI Request OpCode
    byte copGroup = 0;                        // FSCI Response OpGroup
    byte copCode = 0;                         // FSCI Response OpCode

    /**
     * Byte 0 holds the group in bits 2-7 and the instance in bits 0-1; byte 1 holds the flags set
     * by doNotRespond and superuser.
     */
    private byte[] mReserved = {0, 0};        // FSCI Reserved fields
    protected boolean waitForResponse = true;       // If the request should wait for a response

    Long mTimeout = null;

    public boolean retried = false;                  // If the request was retried
    public Timer timeoutTimer = new Timer();         // Track timeout
    public boolean handled = false;                  // If a response was handled
    public int sentCount = 0;                        // Keep track of how many times this has been sent
    public int attempts = 0;                         // Number of times we attempted to send this request

    private final ResponseListener mListener;
    final short mMessageId;  // FSCI Request Message ID
    private CommDevice mTarget;                      // Target
    public enum Method {
        GET(1),
        POST(2),
        PUT(3),
        DELETE(4);

        final short value;
        Method(int requestType) {
            value = (short) requestType;
        }

        // Initialize Method from int
        public static Method getRequestType(short value) {
            for (Method m : Method.values()) {
                if(m.getValue() == value) return m;
            }
            // Unknown values fall back to GET rather than failing.
            return GET;
        }

        public String string() {
            switch (this) {
                case GET:
                    return "GET";
                case PUT:
                    return "PUT";
                case POST:
                    return "POST";
                case DELETE:
                    return "DELETE";
                default:
                    return "";
            }
        }

        public short getValue() {return value;}
    }

    // Public Constructors
    public Request(CommDevice target, ResponseListener listener) {
        mMessageId = MESSAGE_ID();
        mTarget = target;
        mListener = listener;
    }
    public Request(ResponseListener listener) {
        mMessageId = MESSAGE_ID();
        mListener = listener;
    }

    public Request(CommDevice target, Method method, String path, ResponseListener listener) {
        mMessageId = MESSAGE_ID();
        this.path = path;
        mTarget = target;
        this.method = method;
        mListener = listener;
    }

    public Request(CommDevice target, Method method, ResponseListener listener) {
        mMessageId = MESSAGE_ID();
        mTarget = target;
        this.method = method;
        mListener = listener;
    }

    // Set the FSCI Instance ID for the request
    public void setFsciInstance(byte instance) {
        // Only values 0..3 fit the two instance bits; larger ones, and negative ones such as
        // (byte)0x80, are ignored.
        if (instance < 0x04) {
            mReserved[0] &= (byte) (0xFC);  // Clear instance bits
            mReserved[0] |= instance;       // Set new instance
        }
    }

    // Set the FSCI Group ID for the request
    public void setGroup(byte group) {

        // Override group when MYAI is set
        if(M.MYAI) {
            // When M.MYAI is set, any caller's group is replaced by 1.
            group = 1;
        }

        // The group must fit six bits (0..63); for example group 5 becomes 0x14 in bits 2-7.
        if (group < 0x40) {
            mReserved[0] &= (byte)(0x03);  // Clear group bits
            byte group_byte = (byte)(group << 2);
            mReserved[0] |= group_byte;   // Set new group
        }
    }

    // Set the FSCI Reserved fields to skip responding to request
    public void doNotRespond() {
        waitForResponse = false;
        // Also clears waitForResponse so the sender does not wait for a reply the device will not
        // send.
        mReserved[1] |= 0x01;
    }

    // Set the FSCI Reserved fields to execute request with superuser capabilities
    public void superuser() {
        mReserved[1] |= 0x02;
    }

    // Generate new message ID
    static short MESSAGE_ID() {
        // Increments before storing, so the first ID is 1, and 19999 is followed by 0.
        return (_MESSAGE_ID = (short) (++_MESSAGE_ID % 20_000));
    }

    // Get HTTP URL of request
    public String getUrl() {return "https://" + host + path;}

    // Get request as bytes
    public byte[] getData(boolean binary) {
        byte[] data;
        if(binary) {
            // These types send their raw payload with no FSCI framing.
            if(this instanceof OtapRequest || this instanceof SaddleRequest) {
                return dataObject;
            }
            // The 10 extra bytes are opGroup, opCode, 2-byte message ID, 2 reserved bytes, 2-byte
            // length and 2-byte CRC.
            ByteBuffer packet = ByteBuffer.allocate(dataObject.length + 10);
            packet.order(ByteOrder.LITTLE_ENDIAN);
            packet.put(opGroup);
            packet.put(opCode);
            packet.putShort(mMessageId);
            packet.put(mReserved);
            packet.putShort((short) dataObject.length);
            packet.put(dataObject);
            // The CRC covers every byte written before it, i.e. all but the last two slots.
            packet.putShort(Crc.crc16(Arrays.copyOfRange(packet.array(), 0, packet.array().length - 2)));

            ByteBuffer temp = ByteBuffer.allocate(packet.array().length + 1);
            temp.order(ByteOrder.LITTLE_ENDIAN);
            // The leading 0x02 is not counted in the length or the CRC.
            temp.put((byte) 2);
            temp.put(packet.array());
            data = temp.array();
        } else if(jsonObject != null) {
            // The JSON text is encoded with the platform default charset.
            data = jsonObject.toString().getBytes();
        } else {
            data = new byte[0];
        }
        return data;
    }

    // Get the total number of packets required to send this data in chunks
    public int totalPackets(Integer mtu) {
        if(mtu != null) {
            byte[] data = getData(true);
            // Ceiling division; for example 45 bytes at mtu 20 gives 3 packets.
            return (data.length / mtu + (data.length % mtu == 0 ? 0 : 1));
        }
        return 1;
    }

    // Getters
    public byte getCopCode() {return copCode;}
    public byte getCopGroup() {return copGroup;}
    public byte[] getDataObject() {return (dataObject);}
    public ResponseListener getListener() {return mListener;}
    public short getMessageId() {return mMessageId;}
    public byte getOpCode() {return opCode;}
    public byte getOpGroup() {return opGroup;}
    public byte[] getReserved() {return mReserved;}
    public CommDevice getTarget() {return mTarget;}
    public Long getTimeout() {return mTimeout;}
    public boolean isWaitForResponse() {return waitForResponse;}

    // Setters
    public void setDataObject(byte[] dataObject) {this.dataObject = dataObject;}
    public void setOpCodes(byte opGroup, byte opCode, byte copGroup, byte copCode) {
        this.opGroup = opGroup;
        this.opCode = opCode;
        this.copGroup = copGroup;
        this.copCode = copCode;
    }
    public void setReserved(byte[] reserved) {mReserved = reserved;}
    public void setTimeout(long timeout) {mTimeout = timeout;}
    public void setWaitForResponse(boolean waitForResponse) {this.waitForResponse = waitForResponse;}

    public void handleResponse(Response res) {
        // Delivers only the first response; later responses and requests with no listener are
        // dropped.
        if(mListener != null && !handled) {
            handled = true;
            mListener.handleResponse(res);
        }
    }
}
