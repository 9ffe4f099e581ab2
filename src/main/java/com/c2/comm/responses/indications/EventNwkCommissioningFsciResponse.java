/*
 * Reads the 16-bit commissioning status at bytes 1 and 2 of an event frame. validate() only
 * demands those three bytes, and no data section is read. The Status table maps codes 0x00 through
 * 0x1F, one per constant in declaration order.
 */
package com.c2.comm.responses.indications;

import com.c2.comm.responses.Response;
import com.c2.comm.utilities.ByteUtilities;

import java.util.Arrays;

public class EventNwkCommissioningFsciResponse extends Response {

    public EventNwkCommissioningFsciResponse(Response response) {
        super(response);
    }

    @Override
    protected void validate() {
        // Three bytes cover the unread byte 0 plus the two status bytes that getStatus() copies.
        if (getData().length < 3) {
            setResponseCode(ResponseCode.GENERAL_ERROR);
        }
    }

    /**
     * Decodes through the commissioning codes declared below; unmatched values become Unknown.
     */
    public Status getStatus() {
        return Status.getStatus(ByteUtilities.getShort(Arrays.copyOfRange(getData(), 1, 3)));
    }

    /**
     * Codes are stored as shorts and compared with the decoded value, so the byte order of
     * ByteUtilities.getShort decides which constant a frame maps to.
     */
    public enum Status {
        Unknown(0x00),
        JoinerDiscoveryStarted(0x01),
        JoinerDiscoveryFailedNoBeacon(0x02),
        JoinerDiscoveryFailedFiltered(0x03),
        JoinerDiscoverySuccess(0x04),
        JoinerDtlsSessionStarted(0x05),
        JoinerDtlsError(0x06),
        JoinerError(0x07),
        JoinerAccepted(0x08),
        CommissionerPetitionStarted(0x09),
        CommissionerPetitionAccepted(0x0A),
        CommissionerPetitionRejected(0x0B),
        CommissionerPetitionError(0x0C),
        CommissionerKeepAliveSent(0x0D),
        CommissionerError(0x0E),
        CommissionerJoinerDtlsSessionStarted(0x0F),
        CommissionerJoinerDtlsError(0x10),
        CommissionerJoinerAccepted(0x11),
        CommissionerNwkDataSynced(0x12),
        CommissionerBrDtlsSessionStarted(0x13),
        CommissionerBrDtlsError(0x14),
        CommissionerBrError(0x15),
        CommissionerBrAccepted(0x16),
        BrCommissionerDtlsSessionStarted(0x17),
        BrCommissionerDtlsError(0x18),
        BrCommissionerAccepted(0x19),
        BrCommissionerDataRelayedInbound(0x1A),
        BrCommissionerDataRelayedOutbound(0x1B),
        JoinerrouterJoinerDataRelayedInbound(0x1C),
        JoinerrouterJoinerDataRelayedOutbound(0x1D),
        JoinerrouterJoinerAccepted(0x1E),
        StartVendorProvisioning(0x1F);

        final short s;

        Status(int s) {
            this.s = (short) s;
        }

        /**
         * A linear scan over every constant where the first match wins. Any unmatched value, such
         * as 0x20, yields Unknown.
         */
        public static EventNwkCommissioningFsciResponse.Status getStatus(short value) {
            for (EventNwkCommissioningFsciResponse.Status status : values()) {
                if (status.getValue() == value) {
                    return status;
                }
            }
            return Unknown;
        }

        public short getValue() {
            return s;
        }
    }
}
