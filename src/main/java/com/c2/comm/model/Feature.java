/*
 * Base type for device settings groups that are read from and written to a device through batched
 * attribute requests, with CRC-based tracking of local changes. Subclasses expose public static
 * hooks (support check, chunk count, request setup, parsing, CRC attributes, clean policy, JSON
 * adapters), which the static helpers here find and call by reflection with no receiver.
 * updateFeatures first refreshes the device's attribute element list and basic info, then decides
 * per feature whether to read everything or status only, optionally after a combined CRC check.
 * getFeatures and saveFeatures split the work into groups with organizeMultiChunk and send one
 * request per group, strictly one after another through NextFunction callbacks. multiGetFeatures
 * runs updateFeatures across several devices and reports once all have answered.
 */
package com.c2.comm.model;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.schedule.Insolation;
import com.c2.comm.model.schedule.InsolationSchedule;
import com.c2.comm.model.schedule.Schedule;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.requests.GetC2AttrsElementsFsciRequest;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.GetC2AttrsElementsFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.ResponseListener;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.ErrorMessage;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.LoadingDialog;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSerializer;

import java.util.Date;

import org.javatuples.Pair;
import org.javatuples.Triplet;

public abstract class Feature {
    /**
     * CRC snapshot taken when the feature was last marked clean; 0x0000 is stored to force the
     * dirty state.
     */
    protected short _lastCrc = 0x00;
    /**
     * Folds this feature's contents into a running CRC that begins at start, so several features
     * can be chained; updateFeatures seeds 0xFFFF and feeds each result in as the next start.
     * dirty and setDirty pass a null device.
     */
    public abstract short crc(TDevice device, short start);
    /**
     * Recomputes the CRC from seed 0xFFFF and compares it with the stored snapshot, so any change
     * since the last setDirty(false) shows up as dirty.
     */
    public boolean dirty() {
        return lastCrc() != crc(null, (short) 0xffff);
    }
    /**
     * Clean records the current CRC; dirty stores 0x0000, which dirty() reports as true unless the
     * current CRC happens to equal 0x0000.
     */
    public void setDirty(boolean dirty) {
        _lastCrc = dirty ? (short) 0x0000 : crc(null, (short) 0xFFFF);
    }


    /**
     * Calls a public static no-argument keepClean on the subclass; a missing method, a non-Boolean
     * result or any exception gives false.
     */
    public static boolean keepClean(Class<? extends Feature> t) {
        try {
            Object r = t.getMethod("keepClean").invoke(null);
            if(r instanceof Boolean) {
                return (Boolean) r;
            }
        }catch (Exception e) {
            //continue
        }
        return false;
    }
    /**
     * A false result, including any reflection failure, is treated by callers as unsupported, and
     * the device's stored feature is then cleared.
     */
    public static boolean checkSupport(Class<? extends Feature> t, TDevice tDevice) {
        try {
            Object r = t.getMethod("checkSupport", TDevice.class).invoke(null, tDevice);
            if(r instanceof Boolean) {
                return (Boolean) r;
            }
        }catch (Exception e) {
            //continue
            e.printStackTrace();
        }
        return false;
    }
    /**
     * 0 marks a single-chunk feature, and 0 is also returned on any failure, so a broken hook
     * makes the feature single-chunk. A value of N makes organizeMultiChunk create N separate
     * request groups.
     */
    public static int chunkCount(Class<? extends Feature> t, TDevice tDevice) {
        try {
            Object r = t.getMethod("chunkCount", TDevice.class).invoke(null, tDevice);
            if(r instanceof Integer) {
                return (Integer) r;
            }
        }catch (Exception e) {
            //continue
        }
        return 0;
    }
    /**
     * The subclass adds its attributes to the shared batched request for the given chunk; failures
     * are only logged, so the request then lacks that feature's attributes.
     */
    public static void setupRequest(Class<? extends Feature> t, GetC2AttrFsciRequest r, boolean statusOnly, int chunk) {
        try {
            t.getMethod("setupRequest", GetC2AttrFsciRequest.class, boolean.class, int.class).invoke(null, r, statusOnly, chunk);
        }catch(Exception e) {
            System.out.println("Failed to setup Feature: " + t.getSimpleName());
            e.printStackTrace();
        }
    }

    /**
     * The static method is looked up with the runtime classes of device and values, and getMethod
     * matches parameter types exactly, so the subclass must declare those exact types. last
     * carries a partly parsed feature from the previous chunk; null is returned on failure.
     */
    public static Feature parseRequest(Class<? extends Feature> t, TDevice device, boolean statusOnly, List<Triplet<M.C2Attribute, Integer, List<byte[]>>> values, Feature last) {
        try {
            Object r = t.getMethod("parseRequest", device.getClass(), boolean.class, values.getClass(), Feature.class).invoke(null, device, statusOnly, values, last);
            if (r instanceof Feature) {
                return (Feature) r;
            }
        }catch(Exception e) {
            System.out.println("Failed to parse Feature: " + t.getSimpleName());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Keeps only C2Attribute elements of the returned list and returns an empty list, never null,
     * on failure.
     */
    public static List<M.C2Attribute> crcAttributes(Class<? extends Feature> t, TDevice device) {
        try {
            Object r = t.getMethod("crcAttributes", TDevice.class).invoke(null, device);
            if(r instanceof List) {
                List<M.C2Attribute> list = new List<>();
                for(Object o : (List) r) {
                    if(o instanceof M.C2Attribute) {
                        list.add((M.C2Attribute)o);
                    }
                }
                return list;
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return new List<>();
    }

    /**
     * Writes this feature's values for the given chunk into the shared request and returns a
     * listener that multiChunkSave calls with the confirm response.
     */
    public abstract ResponseListener save(SetC2AttrFsciRequest r, int chunk);

    /**
     * Null when the subclass has no serializer hook or it returns something else; getDeserializer
     * below behaves the same way.
     */
    public static JsonSerializer getSerializer(Class<? extends Feature> t) {
        try {
            Object r = t.getMethod("getSerializer").invoke(null);
            if(r instanceof JsonSerializer) {
                return (JsonSerializer) r;
            }
        }catch (Exception e) {
            //continue
        }
        return null;
    }

    public static JsonDeserializer getDeserializer(Class<? extends Feature> t) {
        try {
            Object r = t.getMethod("getDeserializer").invoke(null);
            if(r instanceof JsonDeserializer) {
                return (JsonDeserializer) r;
            }
        }catch (Exception e) {
            //continue
        }
        return null;
    }

    public short lastCrc() {
        return _lastCrc;
    }


    /**
     * Builds a fresh list on each call through an anonymous subclass with an instance initializer,
     * so callers may modify it freely.
     */
    public static List<Class<? extends Feature>> all() {
        return new List<Class<? extends Feature>>() {{
            add(BasicInfoProcess.class);
            add(DoseInfo.class);
            add(VectraInfo.class);
            add(MotorPower.class);
            add(LunarInfo.class);
            add(AcclimationInfo.class);
            add(Scenes.class);
            add(Schedule.class);
            add(BoostedBattery.class);
            add(MaxPower.class);
            add(PIN.class);
            add(Visuals.class);
            add(BatterySpeed.class);
            add(AdvancedFeatures.class);
            add(FlowRange.class);
            add(Calibration.class);
            add(NormalPower.class);
            add(BaseStation.class);
            add(Insolation.class);
            add(InsolationSchedule.class);
            add(CoffeeInfo.class);
        }};
    }


    /**
     * On success the element list is stored, the refresh flag is cleared and updateFeatures starts
     * over. On any other failure every requested class is marked not loaded and the response goes
     * straight to handler.
     */
    private static void getElements(Context context, TDevice device, List<Class<? extends Feature>> classes, boolean tryAgain, ResponseListener handler) {
        Comm.sendRequest(context, new GetC2AttrsElementsFsciRequest(device, r -> {
            GetC2AttrsElementsFsciResponse resp = new GetC2AttrsElementsFsciResponse(r);
            if(resp.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                device.attributes = resp.getRawElements();
                device.updateAttributes = false;
                updateFeatures(context, device, classes, tryAgain, handler);
            }else if (resp.getResponseCode() == Response.ResponseCode.BLE_REQUEST_TIMEOUT && tryAgain) {
                // The element list is still stale, so updateFeatures comes back here; passing
                // false allows only this one retry.
                updateFeatures(context, device, classes, false, handler);
            }else{
                device.updateAttributes = false;
                classes.each((t) -> {
                    device.loaded(t, false);
                });
                handler.handleResponse(resp);
            }
        }));
    }

    /**
     * Applies the same statusOnly flag to every class.
     */
    public static void getFeatures(Context context, TDevice device, List<Class<? extends Feature>> featureClasses, boolean statusOnly, ResponseListener handler) {
        getFeatures(context, device, featureClasses.map(t -> new Pair<>(t, statusOnly)), handler);
    }

    public static void getFeatures(Context context, TDevice device, List<Pair<Class<? extends Feature>, Boolean>> featureClasses, ResponseListener handler) {
        for(Pair<Class<? extends Feature>, Boolean> p : featureClasses) {
            System.out.println("Get Feature: " + p.getValue0().getSimpleName());
        }


        // Each inner list is one request; each triplet holds the class, its statusOnly flag and
        // the chunk index.
        List<List<Triplet<Class<? extends Feature>, Boolean, Integer>>> all = new List<>();
        List<List<Pair<Class<? extends Feature>, Integer>>> chunks = organizeMultiChunk(device, featureClasses.map(Pair::getValue0));
        for(List<Pair<Class<? extends Feature>, Integer>> chunk : chunks) {
            all.add(chunk.map((pair) -> {
                // organizeMultiChunk only keeps classes, so the statusOnly flag is recovered from
                // the input pair with the same class.
                Triplet<Class<? extends Feature>, Boolean, Integer> t = new Triplet<Class<? extends Feature>, Boolean, Integer>(pair.getValue0(), featureClasses.find(t1 -> pair.getValue0() == t1.getValue0()).getValue1(), pair.getValue1());
                return t;
            }));
        }
        // Starts at group 0 with no partial feature carried over.
        multiChunkGet(context, device, all, 0, null, handler);
    }

    public static void updateFeatures(Context context, TDevice t, List<Class<? extends Feature>> classes, ResponseListener handler) {
        updateFeatures(context, t, classes, false, handler);
    }
    /**
     * Runs in stages, and each asynchronous stage re-enters this method when it completes: element
     * list, then basic info, then the actual feature reads. tryAgain allows one retry after a BLE
     * timeout.
     */
    public static void updateFeatures(Context context, TDevice device, List<Class<? extends Feature>> classes, boolean tryAgain, ResponseListener handler) {
        // An element list that is flagged, missing or empty must be fetched before anything else.
        if(device.updateAttributes || device.attributes == null || device.attributes.size() == 0) {
            getElements(context, device, classes, tryAgain, handler);
            return;
        }
        if(device.updateBasicInfo) {
            // Basic info is always read in full, not status only.
            getFeatures(context, device, new List<Class<? extends Feature>>() {{add(BasicInfoProcess.class);}}, false, (r) -> {
                if(r.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                    device.updateBasicInfo = false;
                    updateFeatures(context, device, classes, tryAgain, handler);
                }else if(r.getResponseCode() == Response.ResponseCode.BLE_REQUEST_TIMEOUT && tryAgain) {
                    updateFeatures(context, device, classes, false, handler);
                }else if(r.getResponseCode() == Response.ResponseCode.THR_GET_ATTR_UNSUPPORTED_ATTRIBUTE){
                    //recalc elements
                    getElements(context, device, classes, tryAgain, handler);
                }else{
                    // The flag is kept set so the next call retries basic info.
                    device.updateBasicInfo = true;
                    classes.each(t -> device.loaded(t, false));
                    handler.handleResponse(r);
                }
            });
            return;
        }
        // CRC path: cached features are checked on the device with one combined CRC before
        // deciding how much to read.
        if(M.MYAI) {
            
            List<M.C2Attribute> checks = new List<>();
            List<Class<? extends Feature>> toCheck = new List<>();
            List<Pair<Class<? extends Feature>, Boolean>> toGet = new List<>();

            // Running CRC seeded with 0xFFFF and chained through the cached features in the order
            // of classes.
            short lastCrc = (short) 0xFFFF;
            for(Class<? extends Feature> t : classes) {
                if(checkSupport(t, device)) {

                    Feature feature = device.get(t);

                    // Classes listed twice are handled only once.
                    if (toGet.contains(pair -> pair.getValue0() == t)) {
                        continue;
                    } else if (feature != null) {
                        // Cached features take part in the CRC check and are then read status
                        // only.
                        toCheck.add(t);
                        toGet.add(new Pair<>(t, true));
                        lastCrc = feature.crc(device, lastCrc);
                        checks.addAll(crcAttributes(t, device));
                    } else {
                        // Features with no cached value are read in full.
                        toGet.add(new Pair<>(t, false));
                    }

                }else {
                    // Unsupported features are dropped from the device.
                    device.set(t, null);
                }
            }

            //get crcAttributes for each Feature and include all of them in a CRC check
            if(checks.size() > 0 && device.isSupported(M.C2Attribute.CRCAttributes) && device.isSupported(M.C2Attribute.CRCFunction)) {
                // NO_ERROR means the cached values match the device: they are marked clean and
                // loaded, then status-only reads run for them and full reads run for uncached
                // ones.
                M.checkCrc(context, device, checks, lastCrc, (r) -> {
                    FsciConfirmResponse conf = new FsciConfirmResponse(r);
                    if (conf.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                        toCheck.each(t -> {
                            Feature f = device.get(t);
                            if (f != null) {
                                f.setDirty(false); // value set to "clean" and ready to compare against new fetch
                            }
                            device.loaded(t, true);
                        });
                        //continue on with work once crc check is finalized
                        getFeatures(context, device, toGet, handler);
                    } else if (conf.getResponseCode() == Response.ResponseCode.THR_GET_ATTR_FAILED) {
                        //mark all dirty
                        toCheck.each((t) -> {
                            // After a CRC mismatch every cached feature is marked dirty and all
                            // classes are read in full; multiChunkGet then recomputes each flag by
                            // comparing the old and fresh CRCs.
                            Feature f = device.get(t);
                            if (f != null) {
                                f.setDirty(true);
                            }
                        });

                        //continue on with work once crc check is finalized
                        getFeatures(context, device, classes, false, handler);
                    } else if (conf.getResponseCode() == Response.ResponseCode.BLE_REQUEST_TIMEOUT && tryAgain) {
                        // Retries the whole update once with retries turned off.
                        updateFeatures(context, device, classes, false, handler);
                    } else {
                        classes.each(t -> device.loaded(t, false));
                        handler.handleResponse(conf);
                    }
                });
            }else{
                // Without a usable CRC check every supported feature is read in full.
                if(toGet.size() > 0) {
                    getFeatures(context, device, toGet.map(pair -> new Pair<>(pair.getValue0(), false)), handler);
                }else {
                    // Nothing supported: all classes are marked not loaded and success is still
                    // reported.
                    classes.each(t -> device.loaded(t, false));
                    Response res = new Response(device);
                    res.setResponseCode(Response.ResponseCode.NO_ERROR);
                    handler.handleResponse(res);
                }
            }
        }else{
            // Non-CRC path: cached features that keep clean or are dirty are read in full; other
            // cached ones are read status only; uncached ones in full.
            List<Pair<Class<? extends Feature>, Boolean>> toGet = new List<>();
            for (Class<? extends Feature> t : classes) {
                if (checkSupport(t, device)) {
                    Feature feature = device.get(t);

                    if (toGet.contains(pair -> pair.getValue0().equals(t))) {
                        continue;
                    } else if (feature != null && (keepClean(t) || feature.dirty())) {
                        toGet.add(new Pair<>(t, false));
                    } else {
                        // Here a cached feature is clean and not keep-clean, so device.get(t) !=
                        // null selects a status-only read.
                        toGet.add(new Pair<>(t, device.get(t) != null));
                    }
                } else {
                    device.set(t, null);
                }
            }

            if (toGet.size() > 0) {
                getFeatures(context, device, toGet, handler);
            } else {
                // Reached when classes is empty or none is supported; success is still reported.
                System.out.println("No Features Supported");
                classes.each(t -> device.loaded(t, false));
                Response r = new Response(device);
                r.response_code = Response.ResponseCode.NO_ERROR;
                handler.handleResponse(r);
            }
        }
    }

    /**
     * Handles group chunkNumber and then moves to the next group through next, so groups are sent
     * strictly one after another. Success is reported after the last group; the first failure
     * stops the chain.
     */
    private static void multiChunkGet(Context ctx, TDevice device, List<List<Triplet<Class<? extends Feature>, Boolean, Integer>>> all, int chunkNumber, Feature lastFeature, ResponseListener handler) {
        // lF is the partly built multi-chunk feature handed on to the next group's parseRequest,
        // or null.
        NextFunction next = (lF) -> {
            if(chunkNumber == all.size() - 1) {
                Response r = new Response(device);
                r.response_code = Response.ResponseCode.NO_ERROR;
                handler.handleResponse(r);
                return;
            }else{
                multiChunkGet(ctx, device, all, chunkNumber + 1, lF, handler);
            }
        };

        List<Triplet<Class<? extends Feature>, Boolean, Integer>> list = all.get(chunkNumber);

        GetC2AttrFsciRequest req = new GetC2AttrFsciRequest(device, r -> {
            GetC2AttrFsciResponse resp = new GetC2AttrFsciResponse(r);
            if(resp.response_code == Response.ResponseCode.NO_ERROR) {
                List<Triplet<M.C2Attribute, Integer, List<byte[]>>> attrs = resp.getAttributeValues();

                // Error state, serial number and model may be piggybacked on any request (see
                // below), so they are taken from the reply before the features are parsed.
                Triplet<M.C2Attribute, Integer, List<byte[]>> errorStateAttr = attrs.find(a -> a.getValue0() == M.C2Attribute.ErrorState);
                if(errorStateAttr != null) {
                    device.errorStateLoaded = true;
                    device.errorStateLastLoaded = new Date().getTime();
                    // The first value of the attribute is read as a short error code.
                    device.errorState = M.ErrorState.getErrorState(ByteUtilities.getShort(errorStateAttr.getValue2().get(0)));
                }
                Triplet<M.C2Attribute, Integer, List<byte[]>> sn = attrs.find(a -> a.getValue0() == M.C2Attribute.SerialNumber);
                if(sn != null) {
                    // Builds the serial from the raw bytes using the platform default charset.
                    device.alternateSerial = new String(sn.getValue2().get(0));
                    device.checkForAutomaticSerialFix();
                }
                Triplet<M.C2Attribute, Integer, List<byte[]>> m = attrs.find(a -> a.getValue0() == M.C2Attribute.Model);
                if(m != null) {
                    M.Model model = M.Model.getModel(ByteUtilities.getShort(m.getValue2().get(0)));
                    // An unknown model code leaves the previously known model in place.
                    if(model != M.Model.Unknown) {
                        device.model = model;
                    }
                }



                for (Triplet<Class<? extends Feature>, Boolean, Integer> triplet : list) {
                    if (checkSupport(triplet.getValue0(), device)) {
                        Feature feature = parseRequest(triplet.getValue0(), device, triplet.getValue1(), attrs, lastFeature);
                        if (feature != null) {
                            // For chunkCount 3, chunks 0 and 1 are partial and chunk 2 completes;
                            // for a single-chunk feature (count 0) 0 < -1 is false, so it
                            // completes at once. A partial result is passed on immediately,
                            // skipping the store and the save below; multi-chunk groups hold only
                            // one triplet, so nothing else in the group is skipped.
                            if (triplet.getValue2() < chunkCount(triplet.getValue0(), device) - 1) {
                                System.out.println("Partial Received, get next Chunk");
                                next.next(feature);
                                return;
                            } else {
                                if (device.get(triplet.getValue0()) != null) {
                                    Feature old = device.get(triplet.getValue0());
                                    // A status-only result replaces the cached object outright
                                    // without touching its CRC snapshot.
                                    if(triplet.getValue1()) {
                                        //if we're just updating the status then save out the feature over anything existing
                                        System.out.println("Update Status Only " + device.serialNumber + " " + triplet.getValue0().getSimpleName());
                                        device.set(triplet.getValue0(), feature);
                                    }else if (!keepClean(triplet.getValue0())) {
                                        if (old != null) {
                                            //we can compare old to new and maintain a dirty flag
                                            System.out.println("Update Dirty: " + device.serialNumber + " " + triplet.getValue0().getSimpleName());
                                            old.setDirty(old.crc(device, (short) 0xffff) != feature.crc(device, (short) 0xffff));
                                        } else {
                                            System.out.println("Update Value " + device.serialNumber + " " + triplet.getValue0().getSimpleName());
                                            feature.setDirty(false);
                                            device.set(triplet.getValue0(), feature);
                                        }
                                    } else {
                                        // Keep-clean features are always overwritten with the
                                        // fresh value and marked clean.
                                        System.out.println("Update Value " + device.serialNumber + " " + triplet.getValue0().getSimpleName());
                                        feature.setDirty(false);
                                        device.set(triplet.getValue0(), feature);
                                    }
                                } else {
                                    // First load: the fresh value is stored as clean.
                                    System.out.println("Value Loaded " + device.serialNumber + " " + triplet.getValue0().getSimpleName());
                                    feature.setDirty(false);
                                    device.set(triplet.getValue0(), feature);
                                }
                                device.loaded(triplet.getValue0(), true);
                            }
                        } else if(device.loaded(triplet.getValue0()) == null) {
                            System.out.println("Value Not Loaded " + device.serialNumber + " " + triplet.getValue0().getSimpleName());
                            device.loaded(triplet.getValue0(), false);
                        }
                    }else if(device.loaded(triplet.getValue0()) == null) {
                            System.out.println("Value Not Found " + device.serialNumber + " " + triplet.getValue0().getSimpleName());
                            device.loaded(triplet.getValue0(), false);
                    }

                }

                // The tank list is persisted after every successful group.
                TankList.list(ctx).save(ctx);

                next.next(null);
            }else{
                // On failure this group and every later group are marked not loaded before handler
                // gets the error.
                for(int i=chunkNumber;i<all.size();i++) {
                    all.get(i).each(t -> device.loaded(t.getValue0(), false));
                }
                handler.handleResponse(resp);
            }
        });

        //add all attributes to be requested in one batched request
        for (Triplet<Class<? extends Feature>, Boolean, Integer> triplet : list) {
            if (checkSupport(triplet.getValue0(), device)) {
                // Every supported feature in the group adds its attributes to the same request.
                setupRequest(triplet.getValue0(), req, triplet.getValue1(), triplet.getValue2());
            }
        }

        //explicit poll for error state and model when not loaded yet or older than 30 seconds
        if ((!device.errorStateLoaded || (device.errorStateLastLoaded - new Date().getTime() < -30000)) && device.isSupported(M.C2Attribute.ErrorState)) {
            req.addAttribute(M.C2Attribute.ErrorState);
            req.addAttribute(M.C2Attribute.Model);
        }
        //explicit poll for serial number
        if(device.alternateSerial == null && device.isSupported(M.C2Attribute.SerialNumber)) {
            req.addAttribute(M.C2Attribute.SerialNumber);
        }

        // An empty request is not sent; supported features in the group are marked loaded with
        // their cached values and the chain moves on.
        if(req.getDataObject().length > 0) {
            Comm.sendRequest(ctx, req);
        }else {
            //Transmission skipped because no requests were made
            for (Triplet<Class<? extends Feature>, Boolean, Integer> triplet : list) {
                if (checkSupport(triplet.getValue0(), device)) {
                    device.loaded(triplet.getValue0(), true);
                }
            }
            next.next(null);
        }
    }

    /**
     * Uses the same grouping as reads, one write request per group.
     */
    public static void saveFeatures(Context context, TDevice device, List<Class<? extends Feature>> toSave, ResponseListener handler) {
        List<List<Pair<Class<? extends Feature>, Integer>>> all = organizeMultiChunk(device, toSave);
        multiChunkSave(context, device, all, 0, handler);
    }

    /**
     * Writes one group with a single request; each feature's listener receives the confirm
     * response before the chain continues or handler receives the failure.
     */
    private static void multiChunkSave(Context context, TDevice device, List<List<Pair<Class<? extends Feature>, Integer>>> all, int chunkNumber, ResponseListener handler) {
        NextFunction next = (lF) -> {
            if(chunkNumber == all.size() - 1) {
                Response r = new Response(device);
                r.response_code = Response.ResponseCode.NO_ERROR;
                handler.handleResponse(r);
                return;
            }else{
                multiChunkSave(context, device, all, chunkNumber + 1, handler);
            }
        };

        List<Pair<Class<? extends Feature>, Integer>> list = all.get(chunkNumber);
        List<ResponseListener> listeners = new List<>();

        SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(device, r -> {
            FsciConfirmResponse response = new FsciConfirmResponse(r);
            if(response.response_code == Response.ResponseCode.NO_ERROR) {
                // On success every class in the group is marked loaded.
                list.each(pair -> device.loaded(pair.getValue0(), true));
            }
            listeners.each(l -> l.handleResponse(response));

            // The tank list is persisted whether or not the write succeeded.
            TankList.list(context).save(context);
            if(response.response_code == Response.ResponseCode.NO_ERROR) {
                //continue to next process
                next.next(null);
            }else {
                //Respond to save failure
                handler.handleResponse(response);
            }
        });

        // Becomes false once any feature adds values, which decides whether the request is sent.
        boolean empty = true;
        for(Pair<Class<? extends Feature>, Integer> p : list) {
            if(checkSupport(p.getValue0(), device)) {
                Feature feature = device.get(p.getValue0());
                Boolean loaded = device.loaded(p.getValue0());
                // A feature is written if it is explicitly marked not loaded or is dirty; a clean
                // feature with no loaded state is skipped.
                if (feature != null && ((loaded != null && !loaded) || feature.dirty())) {
                    empty = false;
                    listeners.add(feature.save(request, p.getValue1()));
                }
            }
        }

        if(!empty) {
            Comm.sendRequest(context, request);
        }else {
            // Nothing to write in this group, so it moves on without a transmission.
            next.next(null);
        }
    }

    /**
     * Shows the loading dialog and errors, with resource 0 for the error message.
     */
    public static void multiGetFeatures(FragmentActivity context, List<TDevice> devices, List<Class<? extends Feature>> toGet, ResponseListener handler) {
        multiGetFeatures(context, devices, toGet, true, true, 0, handler);
    }

    public static void multiGetFeatures(FragmentActivity context, List<TDevice> devices, List<Class<? extends Feature>> toGet, int errorMessageResource, ResponseListener handler) {
        multiGetFeatures(context, devices, toGet, true, true, errorMessageResource, handler);
    }

    public static void multiGetFeatures(FragmentActivity context, List<TDevice> devices, List<Class<? extends Feature>> toGet, boolean showLoading, int errorMessageResource, ResponseListener handler) {
        multiGetFeatures(context, devices, toGet, showLoading, true, errorMessageResource, handler);
    }

    /**
     * Starts updateFeatures for every device at once and collects the responses. Only when the
     * count equals the number of devices is the loading dialog removed on the UI thread and
     * handler called, so it relies on each update calling back exactly once.
     */
    public static void multiGetFeatures(FragmentActivity context, List<TDevice> devices, List<Class<? extends Feature>> toGet, boolean showLoading, boolean showError, int errorMessageResource, ResponseListener handler) {
        List<Response> responses = new List<>();

        FragmentManager fragManager = context.getSupportFragmentManager();
        for(TDevice device : devices) {
            updateFeatures(context.getApplicationContext(), device, toGet, (r) -> {
                // Tags each response with its device so ErrorMessage can tell which device failed.
                r.source = device;
                responses.add(r);

                if(responses.size() == devices.size()) {
                    context.runOnUiThread(() -> {
                        Fragment lastDialog = fragManager.findFragmentByTag("loading_dialog");
                        if (showLoading && lastDialog != null) {
                            try {
                                fragManager.beginTransaction().remove(lastDialog).commitNow();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // The first response that is not NO_ERROR is reported; on success handler
                    // receives whichever response arrived last.
                    Response failure = responses.find(r2 -> r2.getResponseCode() != Response.ResponseCode.NO_ERROR);

                    if (failure != null) {
                        if (showError) {
                            new ErrorMessage(context, errorMessageResource, responses);
                        }
                        handler.handleResponse(failure);
                    } else {
                        handler.handleResponse(r);
                    }
                }
            });
        }
        Fragment dialog = fragManager.findFragmentByTag("loading_dialog");

        // The dialog is shown only if some responses are still outstanding after the loop. With an
        // empty device list no dialog is shown and handler is not called.
        if(showLoading && dialog == null && responses.size() < devices.size()) {
            LoadingDialog loading = new LoadingDialog();
            loading.show(fragManager, "loading_dialog");
        }
    }

    //split features into request groups: all single-chunk features share one group, every chunk of a multi-chunk feature gets its own group
    private static List<List<Pair<Class<? extends Feature>, Integer>>> organizeMultiChunk(TDevice device, List<Class<? extends Feature>> toSort) {
        // Single-chunk features always come first in one shared group. Example: A(count 0),
        // B(count 2), C(count 0) gives [[A0, C0], [B0], [B1]].
        List<List<Pair<Class<? extends Feature>, Integer>>> combo = new List<>();
        List<Class<? extends Feature>> singles = toSort.filter(t -> chunkCount(t, device) == 0);
        if(singles.size() > 0) {
            combo.add(singles.map(t -> new Pair<>(t, 0)));
        }

        //one request per chunk of each multi-chunk feature
        for (Class<? extends Feature> t : toSort) {
            // A multi-chunk class listed twice produces its chunk groups twice.
            if (!singles.contains(t)) {
                int chunks = chunkCount(t, device);
                for (int i = 0; i < chunks; i++) {
                    int finalI = i;
                    combo.add(new List<Pair<Class<? extends Feature>, Integer>>() {{
                        add(new Pair<>(t, finalI));
                    }});
                }
            }
        }
        return combo;
    }


    /**
     * Continuation used by multiChunkGet and multiChunkSave; lastGathered is non-null only when a
     * partial multi-chunk feature carries over to the next group.
     */
    public interface NextFunction {
        void next(Feature lastGathered);
    }
}
