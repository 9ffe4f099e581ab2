/*
 * Decodes a firmware-upgrade progress indication whose payload is eight bytes: the first four
 * carry an upgrade state code and the last four a status code. validate() marks the response
 * GENERAL_ERROR for any other length, and getState() and getStatus() each decode their four-byte
 * field with ByteUtilities.getInt and map it through the matching enum's lookup. Both enums use
 * declaration order as the wire encoding, so the position of every constant is part of the format.
 */
package com.c2.comm.responses.indications;

import com.c2.comm.responses.Response;
import com.c2.comm.utilities.ByteUtilities;

import java.util.Arrays;

public class QcaOtapStatusResponse extends Response
{
    /**
     * Status codes follow value(): the first two constants are 0 and 1, and the rest are numbered
     * from 1000 upward in declaration order.
     */
    public enum Status
    {
        QAPI_FW_UPGRADE_OK_E,
        QAPI_FW_UPGRADE_ERROR_E,
        QAPI_FW_UPGRADE_ERR_INCOMPLETE_E,
        QAPI_FW_UPGRADE_ERR_SESSION_IN_PROGRESS_E,
        QAPI_FW_UPGRADE_ERR_SESSION_NOT_START_E,
        QAPI_FW_UPGRADE_ERR_SESSION_NOT_READY_FOR_SUSPEND_E,
        QAPI_FW_UPGRADE_ERR_SESSION_NOT_SUSPEND_E,
        QAPI_FW_UPGRADE_ERR_SESSION_RESUME_NOT_SUPPORT_E,

        QAPI_FW_UPGRADE_ERR_SESSION_CANCELLED_E,

        QAPI_FW_UPGRADE_ERR_SESSION_SUSPEND_E,
        QAPI_FW_UPGRADE_ERR_INTERFACE_NAME_TOO_LONG_E,
        QAPI_FW_UPGRADE_ERR_URL_TOO_LONG_E,
        QAPI_FW_UPGRADE_ERR_FLASH_NOT_SUPPORT_FW_UPGRADE_E,
        QAPI_FW_UPGRADE_ERR_FLASH_INIT_TIMEOUT_E,
        QAPI_FW_UPGRADE_ERR_FLASH_READ_FAIL_E,
        QAPI_FW_UPGRADE_ERR_FLASH_WRITE_FAIL_E,
        QAPI_FW_UPGRADE_ERR_FLASH_ERASE_FAIL_E,
        QAPI_FW_UPGRADE_ERR_FLASH_NOT_ENOUGH_SPACE_E,
        QAPI_FW_UPGRADE_ERR_FLASH_CREATE_PARTITION_E,
        QAPI_FW_UPGRADE_ERR_FLASH_IMAGE_NOT_FOUND_E,
        QAPI_FW_UPGRADE_ERR_FLASH_ERASE_PARTITION_E,
        QAPI_FW_UPGRADE_ERR_FLASH_WRITE_PARTITION_E,

        QAPI_FW_UPGRADE_ERR_IMAGE_NOT_FOUND_E,
        QAPI_FW_UPGRADE_ERR_IMAGE_DOWNLOAD_FAIL_E,
        QAPI_FW_UPGRADE_ERR_INCORRECT_IMAGE_CHECKSUM_E,
        QAPI_FW_UPGRADE_ERR_SERVER_RSP_TIMEOUT_E,
        QAPI_FW_UPGRADE_ERR_INVALID_FILENAME_E,

        QAPI_FW_UPGRADE_ERR_INCORRECT_IMAGE_HDR_E,
        QAPI_FW_UPGRADE_ERR_INSUFFICIENT_MEMORY_E,
        QAPI_FW_UPGRADE_ERR_INCORRECT_SIGNATURE_E,
        QAPI_FW_UPGRADE_ERR_INCORRCT_VERSION_E,
        QAPI_FW_UPGRADE_ERR_INCORRECT_NUM_IMAGES_E,
        QAPI_FW_UPGRADE_ERR_INCORRECT_IMAGE_LENGTH_E,
        QAPI_FW_UPGRADE_ERR_INCORRECT_HASH_TYPE_E,
        QAPI_FW_UPGRADE_ERR_INCORRECT_IMAGE_ID_E,
        QAPI_FW_UPGRADE_ERR_BATTERY_LEVEL_TOO_LOW_E,
        QAPI_FW_UPGRADE_ERR_CRYPTO_FAIL_E,
        QAPI_FW_UPGRADE_ERR_PLUGIN_ENTRY_EMPTY_E,
        QAPI_FW_UPGRADE_ERR_TRIAL_IS_RUNNING_E,
        QAPI_FW_UPGRADE_ERR_FILE_NOT_FOUND_E,
        QAPI_FW_UPGRADE_ERR_FILE_OPEN_ERROR_E,
        QAPI_FW_UPGRADE_ERR_FILE_NAME_TOO_LONG_E,
        QAPI_FW_UPGRADE_ERR_FILE_WRITE_ERROR_E,
        QAPI_FW_UPGRADE_ERR_MOUNT_FILE_SYSTEM_ERROR_E,
        QAPI_FW_UPGRADE_ERR_CREATE_THREAD_ERROR_E,
        QAPI_FW_UPGRADE_ERR_PRESERVE_LAST_FAILED_E;

        public int value()
        {
            // Ordinals 0 and 1 map to themselves; from ordinal 2 on, 998 is added, so
            // QAPI_FW_UPGRADE_ERR_INCOMPLETE_E (ordinal 2) is 1000 and the next constant is 1001.
            // Codes 2 through 999 therefore match no constant.
            if (ordinal() > 1) return ordinal() + 998;
            return ordinal();
        }

        /**
         * Linear scan comparing each constant's value(); returns null when nothing matches, for
         * example for 500 or a negative code.
         */
        public static Status getStatus(int ev)
        {
            for (Status i : Status.values())
            {
                if (i.value() == ev) return i;
            }

            return null;
        }
    }

    public enum State
    {
        QAPI_FW_UPGRADE_STATE_NOT_START_E,
        QAPI_FW_UPGRADE_STATE_GET_TRIAL_INFO_E,
        QAPI_FW_UPGRADE_STATE_ERASE_FWD_E,
        QAPI_FW_UPGRADE_STATE_ERASE_FLASH_E,
        QAPI_FW_UPGRADE_STATE_ERASE_SECOND_FS_E,
        QAPI_FW_UPGRADE_STATE_PREPARE_FS_E,
        QAPI_FW_UPGRADE_STATE_ERASE_IMAGE_E,
        QAPI_FW_UPGRADE_STATE_PREPARE_CONNECT_E,
        QAPI_FW_UPGRADE_STATE_CONNECT_SERVER_E,
        QAPI_FW_UPGRADE_STATE_RESUME_SERVICE_E,
        QAPI_FW_UPGRADE_STATE_RESUME_SERVER_E,
        QAPI_FW_UPGRADE_STATE_RECEIVE_DATA_E,
        QAPI_FW_UPGRADE_STATE_DISCONNECT_SERVER_E,
        QAPI_FW_UPGRADE_STATE_PROCESS_CONFIG_FILE_E,
        QAPI_FW_UPGRADE_STATE_PROCESS_IMAGE_E,
        QAPI_FW_UPGRADE_STATE_DUPLICATE_IMAGES_E,
        QAPI_FW_UPGRADE_STATE_DUPLICATE_FS_E,
        QAPI_FW_UPGRADE_STATE_FINISH_E;

        /**
         * State codes are plain ordinals, so QAPI_FW_UPGRADE_STATE_NOT_START_E is 0 and
         * QAPI_FW_UPGRADE_STATE_FINISH_E is 17.
         */
        public int value()
        {
            return ordinal();
        }

        /**
         * Returns null for any code outside 0 to 17.
         */
        public static State getState(int ev)
        {
            for (State i : State.values())
            {
                if (i.value() == ev) return i;
            }

            return null;
        }
    }

    public QcaOtapStatusResponse(Response response)
    {
        super(response);
    }

    @Override protected void validate()
    {
        // Exactly eight bytes are required because getState() and getStatus() read two adjacent
        // four-byte fields.
        if (getData().length != 8)
        {
            response_code = Response.ResponseCode.GENERAL_ERROR;
        } else
        {
            response_code = Response.ResponseCode.NO_ERROR;
        }
    }

    public State getState()
    {
        return State.getState(ByteUtilities.getInt(getData()));
    }

    public Status getStatus()
    {
        // The status field is bytes 4 to 7; they are copied out because getInt decodes from the
        // start of the array it is given, as getState() relies on for the first field.
        return Status.getStatus(ByteUtilities.getInt(Arrays.copyOfRange(getData(), 4, 8)));
    }
}
