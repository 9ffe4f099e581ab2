/*
 * Holds one firmware item of an update run: its image, parsed image info and target version, its
 * transfer and install progress, and its State and FinishState. Both constructors look up the
 * device's install time for the firmware type, so an item with a listed time later waits in
 * INSTALLING before it counts as done.
 */
package com.c2.comm.otap;

import android.content.Context;

import com.c2.comm.FirmwareImageInfo;
import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.responses.indications.QcaOtapStatusResponse;

import java.net.URI;
import java.util.Date;

import org.javatuples.Triplet;

public class OtapUpdate {
    public final M.FirmwareType firmware;
    public final Object imageLocation;
    public final FirmwareImageInfo info;
    public byte[] version;
    public int firmwareId;
    public double transferProgress;
    public long installSeconds;
    /**
     * Remaining install time; it starts equal to installSeconds and is counted down while the item
     * is installing.
     */
    public long installCurrent;
    public boolean beaconGoesDown;
    public Date lastSeen;
    public Boolean stillInstalling;
    public OtapUpdate.State state;
    public OtapUpdate.FinishState finishState;

    /**
     * Uses an empty FirmwareImageInfo and takes the version straight from ver, replacing the zero
     * default.
     */
    public OtapUpdate(TDevice device, M.FirmwareType firmware, URI imageLocation, byte[] ver) {
        this.version = new byte[]{0, 0, 0};
        this.firmwareId = 0;
        this.transferProgress = 0.0;
        this.installSeconds = 0L;
        this.installCurrent = 0L;
        this.beaconGoesDown = false;
        this.lastSeen = new Date();
        this.stillInstalling = null;
        this.state = OtapUpdate.State.IDLE;
        this.firmware = firmware;
        this.imageLocation = imageLocation;
        this.info = new FirmwareImageInfo();
        this.version = ver;
        Triplet<M.FirmwareType, Long, Boolean> op = (Triplet) device.installTime().find((t) -> {
            return t.getValue0() == firmware;
        });
        if (op != null) {
            this.installSeconds = op.getValue1();
            this.installCurrent = op.getValue1();
            this.beaconGoesDown = op.getValue2();
        }

    }

    /**
     * A non-null result also moves the item to FINISHED; null clears the result but leaves the
     * state unchanged.
     */
    public void setFinishState(OtapUpdate.FinishState finishState) {
        this.finishState = finishState;
        if (finishState != null) {
            this.state = OtapUpdate.State.FINISHED;
        }

    }

    public OtapUpdate(Context context, TDevice device, M.FirmwareType firmware, Object imageLocation) {
        this(context, device, firmware, imageLocation, 0);
    }

    /**
     * imageLocation must be a URI, or a String path read through the Context. A parsed info
     * replaces the version with its major, minor and build bytes, and a null info keeps the zero
     * default.
     */
    public OtapUpdate(Context context, TDevice device, M.FirmwareType firmware, Object imageLocation, int id) {
        this.version = new byte[]{0, 0, 0};
        this.firmwareId = 0;
        this.transferProgress = 0.0;
        this.installSeconds = 0L;
        this.installCurrent = 0L;
        this.beaconGoesDown = false;
        this.lastSeen = new Date();
        this.stillInstalling = null;
        this.state = OtapUpdate.State.IDLE;
        this.firmware = firmware;
        this.imageLocation = imageLocation;
        this.firmwareId = id;
        if (imageLocation instanceof URI) {
            this.info = FirmwareImageInfo.parse((URI)imageLocation);
        } else {
            System.out.println("Load File: " + imageLocation);
            this.info = FirmwareImageInfo.parse(context, (String)imageLocation);
        }

        if (this.info != null) {
            this.version = new byte[]{this.info.revisionMajor, this.info.revisionMinor, this.info.revisionBuildNum};
        }

        Triplet<M.FirmwareType, Long, Boolean> op = (Triplet) device.installTime().find((t) -> {
            return t.getValue0() == firmware;
        });
        if (op != null) {
            this.installSeconds = op.getValue1();
            this.installCurrent = op.getValue1();
            this.beaconGoesDown = op.getValue2();
        }

    }

    public static enum FinishState {
        SUCCESS,
        FAILED,
        CONNECT_ERROR,
        DISCONNECTED,
        TIMEOUT,
        FILE_NOT_FOUND,
        TRANSFER_STOPPED,
        KW_OTAP_ERROR,
        QCA_OTAP_ERROR;

        public KwOtap.KwOTAPStatus kwOtapStatus;

        public QcaOtapStatusResponse.Status qcaOtapStatus;

        private FinishState() {
        }

        /**
         * The status is stored on the single KW_OTAP_ERROR constant, so each call replaces the
         * value seen through every reference to it.
         */
        public static FinishState create(KwOtap.KwOTAPStatus status) {
            KW_OTAP_ERROR.kwOtapStatus = status;
            return KW_OTAP_ERROR;
        }

        public static FinishState create(QcaOtapStatusResponse.Status status) {
            QCA_OTAP_ERROR.qcaOtapStatus = status;
            return QCA_OTAP_ERROR;
        }

        /**
         * Every state except SUCCESS counts as an error, TRANSFER_STOPPED included.
         */
        public boolean isError() {
            return this != SUCCESS;
        }
    }

    public static enum State {
        IDLE,
        CONNECTING,
        TRANSFER_STARTING,
        TRANSFERRING,
        TRANSFER_RESTARTING,
        INSTALLING,
        FINISHED;

        private State() {
        }
    }
}
