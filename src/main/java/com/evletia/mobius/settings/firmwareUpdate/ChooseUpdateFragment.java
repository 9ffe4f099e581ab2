/*
 * Lists the firmware files available for the device in the static entry. When one is tapped, it
 * downloads and checks that file and starts an update process with it. onCreate asks
 * FirmwareDownloader for the list under a loading dialog and swaps the result into cloudFiles.
 * Each row shows the last path segment of a file's URL and its version. A tap fetches the file
 * with a GetDataRequest, and handleFirmwareDownload replaces entry.lastFirmware and entry.otap
 * only if every check passes; the screen pops in every case.
 */
package com.evletia.mobius.settings.firmwareUpdate;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.http.AvailableFirmwareInfo;
import com.c2.comm.http.FirmwareDownloader;
import com.c2.comm.model.TDevice;
import com.c2.comm.otap.Otap;
import com.c2.comm.requests.cloud.GetDataRequest;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.LoadingDialog;
import com.evletia.mobius.R;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.evletia.uitableview.GenericViewHolder;
import com.evletia.uitableview.IndexPath;
import com.evletia.uitableview.UITableView;

import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.regex.Pattern;

import org.javatuples.Pair;
import org.javatuples.Sextet;

public class ChooseUpdateFragment extends BaseNavFragment implements UITableView.UITableViewDelegate {

    /**
     * Shared with the caller: it supplies the device and receives the chosen firmware and update
     * process. It must be set before onCreate.
     */
    public static UpdateEntry entry;

    private List<AvailableFirmwareInfo> cloudFiles = new List<AvailableFirmwareInfo>();
    private UITableView tableView;

    public ChooseUpdateFragment() {
        super(R.layout.fragment_tableview);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetching in onCreate means the list loads once per fragment instance, and resumes only
        // redraw it.
        getFirmwares();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tableView = view.findViewById(R.id.tableView);
        tableView.delegate = this;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateDisplay();
    }

    private void updateDisplay() {
        if(getActivity() != null) {
            // Posting to the UI thread lets this be called from the firmware-list callback as well
            // as from onResume.
            getActivity().runOnUiThread(() -> tableView.reloadData());
        }
    }

    @Override
    public String getTitle(Context context) {
        return "Available Firmware";
    }

    @Override
    public String titleForHeader(UITableView tableView, int section) {
        return "";
    }

    @Override
    public String titleForFooter(UITableView tableView, int section) {
        return "";
    }

    @Override
    public boolean isScrollEnabled() {
        return true;
    }

    @Override
    public int numberOfSections(UITableView tableView) {
        return 1;
    }

    @Override
    public int numberOfRows(UITableView tableView, int section) {
        return cloudFiles.size();
    }

    @Override
    public int cellLayoutId(UITableView tableView, IndexPath indexPath) {
        return R.layout.cell_generic;
    }

    @Override
    public RecyclerView.ViewHolder cellForId(UITableView tableView, int id) {
        if(id == R.layout.cell_generic) {
            View view = LayoutInflater.from(getContext()).inflate(id, tableView, false);
            return new GenericViewHolder(view);
        }

        throw new IllegalArgumentException("Layout ID Not Supported: "+id);
    }

    @Override
    public void updateRow(UITableView tableView, RecyclerView.ViewHolder holder, IndexPath indexPath) {
        if(!(holder instanceof GenericViewHolder)) { return; }

        GenericViewHolder row = (GenericViewHolder) holder;

        AvailableFirmwareInfo file = cloudFiles.get(indexPath.row);

        // Rows for files without a URL are left unbound.
        if(file.url == null) { return; }

        // Pattern.quote makes the slash literal; for a URL ending in /fw/app_1.2.3.bin the label
        // becomes app_1.2.3.bin.
        String[] path = file.url.toString().split(Pattern.quote("/"));

        row.label.setText(path[path.length-1]);
        row.description.setText(file.newVersion);
    }

    @Override
    public boolean didSelectRow(UITableView tableView, IndexPath indexPath) {
        AvailableFirmwareInfo item = cloudFiles.get(indexPath.row);
        FragmentManager fm = getChildFragmentManager();
        LoadingDialog dialog = new LoadingDialog();

        dialog.show(fm, "loading_dialog");

        if (item.url != null) {
            // Only the URL's host and path are passed on; java.net.URL.getPath excludes any query
            // string.
            GetDataRequest request = new GetDataRequest(item.url.getHost(), item.url.getPath(), (response) -> {
                // If the fragment has left its activity, the response is ignored.
                if (getActivity() == null) {
                    return;
                }

                if (response.getData() != null && response.getData().length > 0) {
                    // Each step must pass in turn: non-empty data, an item MD5 that equals the
                    // data's MD5, a successful save, and a local file set on the item. Any failure
                    // skips the update with no message.
                    if (item.md5 != null && item.md5.equals(FirmwareDownloader.md5(response.getData()))) {
                        if (FirmwareDownloader.saveFirmware(getActivity().getApplication(), item, response.getData())) {
                            if (item.localFile != null) {
                                handleFirmwareDownload(item);
                            }
                        }
                    }
                }

                // The dialog is removed and the screen popped whether or not the download was
                // used; a failing commit, such as one after state was saved, is only logged.
                getActivity().runOnUiThread(() -> {
                    try {
                        fm.beginTransaction().remove(dialog).commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    navigation.pop();
                });
            });

            Comm.sendRequest(getContext(), request);
        } else {
            // An item without a URL returns at once, with nothing downloaded.
            navigation.pop();
        }

        // true marks the tap as handled.
        return true;
    }

    private void handleFirmwareDownload(AvailableFirmwareInfo item) {
        M.FirmwareType firmwareType = null;

        // The firmware type is the one the device pairs with this item's image id; with no match,
        // or no images, the item is ignored.
        List<Pair<M.FirmwareType, M.ImageId>> images = entry.device.installableImages();

        if(images != null) {
            Pair<M.FirmwareType, M.ImageId> pair = images.find(p -> p.getValue1() == item.image);

            if(pair != null) {
                firmwareType = pair.getValue0();
            }
        }

        if(item.localFile != null && item.newVersion != null && firmwareType != null) {
            List<String> versions = new List<>();
            // Splits on dots and dashes, so 1.2-7 gives the parts 1, 2 and 7, each then parsed to
            // a byte.
            Collections.addAll(versions, item.newVersion.split("[.-]"));
            List<Byte> version = versions.map(part -> ByteUtilities.parse(part, (byte)0));

            URL changeLog = null;

            // A missing or malformed changelog URL leaves changeLog null rather than stopping the
            // update.
            try {
                changeLog = new URL(item.changelog);
            } catch (Exception e) {
                // No URL set
            }

            // Only a three-part version is accepted; 1.2 or 1.2.3-4 leave entry untouched.
            if(version.size() == 3) {
                // Stop any update process that is still running
                if(entry.otap != null) {
                    entry.otap.kill();
                }

                final M.FirmwareType finalFirmware = firmwareType;
                final URL finalChangeLog = changeLog;

                // lastFirmware is replaced by a one-element list holding the type, local file,
                // image, version bytes, changelog URL and id. The new process is then created from
                // it.
                entry.lastFirmware = new List<Sextet<M.FirmwareType, URI, M.ImageId, byte[], URL, Integer>>() {{
                    add(new Sextet<M.FirmwareType, URI, M.ImageId, byte[], URL, Integer>(finalFirmware, item.localFile, item.image, ByteUtilities.declassify(version), finalChangeLog, item.id));
                }};

                entry.otap = Otap.createOtapProcess(getContext(), entry.device, entry.lastFirmware);
            }
        }
    }

    private void getFirmwares() {
        if (getActivity() == null) {
            return;
        }

        FragmentManager fm = getChildFragmentManager();
        LoadingDialog dialog = new LoadingDialog();

        dialog.show(fm, "loading_dialog");
        // The device list holds only entry.device, so only its firmware is queried.
        FirmwareDownloader.getAllAvailableFirmwares(getActivity().getApplication(), new List<TDevice>() {{ add(entry.device); }}, (cloudFiles) -> {
            if(getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    try {
                        fm.beginTransaction().remove(dialog).commit();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                });

                // The callback's list replaces cloudFiles, and updateDisplay then reloads the
                // table on the UI thread.
                this.cloudFiles = cloudFiles;

                updateDisplay();
            }
        });
    }
}
