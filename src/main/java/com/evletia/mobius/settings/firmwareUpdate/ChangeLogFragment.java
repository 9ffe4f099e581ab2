/*
 * Downloads the firmware change logs listed in the static changeLogs and shows one at a time in a
 * table. When more than one log loads, a row of radio-button segments switches between firmware
 * types. Callers must set the static device and changeLogs before the fragment resumes. onResume
 * starts every download, and the callbacks gather results into a local list. Once the callback
 * count equals the number of URLs, the results replace logs on the UI thread and showLogs builds
 * the segments. The delegate methods read the log at selectedSegmentIndex: if it has alerts,
 * section 0 lists them and section 1 lists change items; otherwise section 0 lists change items.
 */
package com.evletia.mobius.settings.firmwareUpdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.changeLog.ChangeItem;
import com.c2.comm.model.changeLog.ChangeLog;
import com.c2.comm.model.changeLog.ChangeText;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.UIColor;
import com.evletia.mobius.R;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.evletia.uitableview.ChildViewHolder;
import com.evletia.uitableview.IndexPath;
import com.evletia.uitableview.UITableView;

import java.net.URL;

import org.javatuples.Pair;

public class ChangeLogFragment extends BaseNavFragment implements UITableView.UITableViewDelegate {

    /**
     * Read for segment titles and when binding rows to mark the installed version, so it must be
     * set before any log is shown.
     */
    public static TDevice device;
    /**
     * Pairs of firmware type and change-log URL; every resume downloads all of them again.
     */
    public static List<Pair<M.FirmwareType, URL>> changeLogs = new List<Pair<M.FirmwareType, URL>>();

    /**
     * Successfully downloaded logs, in the order their downloads finished, which is also the
     * segment order.
     */
    private final List<Pair<M.FirmwareType, ChangeLog>> logs = new List<Pair<M.FirmwareType, ChangeLog>>();
    /**
     * View ids of the generated segment buttons, index-aligned with logs, used to turn a checked
     * id back into a segment index.
     */
    private final List<Integer> segmentIds = new List<Integer>();
    /**
     * Index into logs of the log on screen; showLogs resets it to 0 whenever segments are rebuilt.
     */
    private int selectedSegmentIndex = 0;

    private ProgressBar loadingView;
    private RadioGroup segmentedControl;
    private UITableView collectionView;

    public ChangeLogFragment() {
        super(R.layout.fragment_change_log);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadingView = view.findViewById(R.id.loadingView);
        segmentedControl = view.findViewById(R.id.segmentedControl);
        collectionView = view.findViewById(R.id.tableView);

        collectionView.hasFooter = false;
        collectionView.hasHeaderSeparator = false;
        collectionView.hasHeader = false;
        collectionView.delegate = this;

        collectionView.setBackgroundColor(Color.TRANSPARENT);

        segmentedControl.setOnCheckedChangeListener((group, checkedId) -> {
            // An id not found in segmentIds, such as the -1 RadioGroup reports when a check is
            // cleared, keeps the current index; the table reloads either way.
            Integer index = segmentIds.firstIndex((id) -> id.equals(checkedId));

            if (index != null) {
                selectedSegmentIndex = index;
            }

            collectionView.reloadData();
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so coming back to this screen fetches all logs again and rebuilds
        // the segments.
        getChangeLogs();
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.firmware_log);
    }

    /**
     * Downloads the change log of each firmware type and shows them once all downloads have finished
     */
    private void getChangeLogs() {
        // A null list means nothing to fetch, and no callback ever fires.
        if (changeLogs == null) {
            return;
        }

        // Every callback adds one element to counts whether or not its download succeeded, so
        // counts.size() reaches logCount once, on the last callback. For example, with 3 URLs
        // where one fails, the third callback sees a size of 3 and loaded holds 2 logs.
        final List<Integer> counts = new List<Integer>();
        final List<Pair<M.FirmwareType, ChangeLog>> loaded = new List<Pair<M.FirmwareType, ChangeLog>>();
        final int logCount = changeLogs.size();

        for (Pair<M.FirmwareType, URL> pair : changeLogs) {
            ChangeLog.download(getContext(), pair.getValue1(), (ChangeLog data) -> {
                counts.add(0);

                if (data != null) {
                    loaded.add(new Pair<>(pair.getValue0(), data));
                }

                if (logCount == counts.size()) {
                    // If the fragment has been detached while downloading, getActivity is null and
                    // the results are dropped.
                    final Activity activity = getActivity();

                    if (activity != null) {
                        // Swap in the new logs on the UI thread so the table never reads a partial list
                        activity.runOnUiThread(() -> {
                            logs.clear();
                            logs.addAll(loaded);
                            showLogs();
                        });
                    }
                }
            });
        }
    }

    /**
     * Builds the segments and reloads the table when at least one log loaded, or else shows the
     * failure dialog. Posting to the UI thread lets it be called from any thread.
     */
    private void showLogs() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (logs.size() > 0) {
                    loadingView.setVisibility(View.GONE);
                    collectionView.setVisibility(View.VISIBLE);

                    // Setup the segmented controls for switching between log types
                    if (logs.size() > 1) {
                        final Resources resources = getResources();

                        // scale is the pixel size of 1dp, so 8 * scale gives 8dp; at a density of
                        // 2.0 that is 16 px.
                        final float scale = TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, 1,
                                resources.getDisplayMetrics()
                        );

                        // Clearing both the buttons and segmentIds first keeps the two aligned
                        // when logs are shown again after another resume.
                        segmentedControl.removeAllViews();
                        segmentIds.clear();

                        final int pad = (int)(8 * scale);

                        for (int i = 0; i < logs.size(); i++) {
                            Pair<M.FirmwareType, ChangeLog> value = logs.get(i);

                            RadioGroup.LayoutParams rprms = new RadioGroup.LayoutParams(
                                    RadioGroup.LayoutParams.WRAP_CONTENT,
                                    RadioGroup.LayoutParams.MATCH_PARENT
                            );

                            // Equal weights share the row width evenly among the segments.
                            rprms.weight = 1;

                            RadioButton radioButton = new RadioButton(getContext());

                            radioButton.setPadding(pad, 0, pad, 0);

                            // The generated id maps a checked button back to its segment index
                            int id = View.generateViewId();
                            radioButton.setId(id); segmentIds.add(id);
                            radioButton.setBackgroundResource(R.drawable.segment_switch_selected);
                            // A null button drawable hides the radio circle, so only the text and
                            // the segment background show.
                            radioButton.setButtonDrawable(null);
                            radioButton.setText(value.getValue0().name(device.model));

                            segmentedControl.addView(radioButton);

                            // A thin divider goes only between neighbouring buttons, so n segments
                            // get n - 1 dividers. Dividers have no id in segmentIds, so they never
                            // map to an index.
                            if (i < logs.size() - 1) {
                                RadioGroup.LayoutParams p = new RadioGroup.LayoutParams(
                                        (int)(0.5f * scale),
                                        RadioGroup.LayoutParams.MATCH_PARENT
                                );

                                int spacing = (int)(4 * scale);

                                p.topMargin = spacing;
                                p.bottomMargin = spacing;

                                View view = new View(getContext());

                                view.setLayoutParams(p);
                                view.setBackgroundColor(UIColor.create(0xD6D6D9));

                                segmentedControl.addView(view);
                            }
                        }

                        // check() fires the change listener, which maps the first id back to index
                        // 0 and reloads the table.
                        selectedSegmentIndex = 0;
                        segmentedControl.check(segmentIds.get(0));
                        segmentedControl.setVisibility(View.VISIBLE);
                    }

                    // With a single log no segments are built, and the table shows the log at the
                    // current index.
                    collectionView.reloadData();
                } else {
                    new AlertDialog.Builder(getContext())
                            .setMessage(R.string.failed_to_load_change_log)
                            .setPositiveButton(R.string.okay, (dialog, which) -> {
                                back();
                            })
                            .create()
                            .show();
                }
            });
        }
    }

    /**
     * Leaves the screen: it pops the navigation stack when this fragment is inside one, or else
     * finishes the hosting activity.
     */
    private void back() {
        if (navigation != null) {
            navigation.pop();
        } else if (getActivity() != null) {
            getActivity().finish();
        }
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
        // The row methods below index logs without a bounds check, so they rely on this returning
        // 0 when no log exists at the selected index. A log with alerts gets 2 sections; one
        // without gets 1.
        return ((logs.size() > 0) && (logs.size() > selectedSegmentIndex)) ?
                logs.get(selectedSegmentIndex).getValue1().alerts.size() > 0 ? 2 : 1 :
                0;
    }

    @Override
    public int numberOfRows(UITableView tableView, int section) {
        Pair<M.FirmwareType, ChangeLog> value = logs.get(selectedSegmentIndex);

        // Section 1 always holds change items, and section 0 holds alerts only when the log has
        // any. For example, 2 alerts and 5 items give 2 rows in section 0 and 5 in section 1; with
        // 0 alerts, section 0 has the 5 items.
        return value.getValue1().alerts.size() == 0 || section == 1
                ? value.getValue1().change_list.size()
                : value.getValue1().alerts.size();
    }

    @Override
    public int cellLayoutId(UITableView tableView, IndexPath indexPath) {
        Pair<M.FirmwareType, ChangeLog> value = logs.get(selectedSegmentIndex);

        // Uses the same section test as numberOfRows, so each row gets the holder type that
        // updateRow expects.
        return value.getValue1().alerts.size() == 0 || indexPath.section == 1
                ? R.layout.grid_item_change_log
                : R.layout.grid_item_change_log_alert;
    }

    @Override
    public RecyclerView.ViewHolder cellForId(UITableView tableView, int id) {
        if (id == R.layout.grid_item_change_log) {
            View view = LayoutInflater.from(getContext()).inflate(id, tableView, false);

            return new ChangeLogViewHolder(view);
        } else if (id == R.layout.grid_item_change_log_alert) {
            View view = LayoutInflater.from(getContext()).inflate(id, tableView, false);
            return new ChangeLogAlertViewHolder(view);
        }

        throw new IllegalArgumentException("Layout ID Not Supported: "+id);
    }

    @Override
    public void updateRow(UITableView tableView, RecyclerView.ViewHolder holder, IndexPath indexPath) {
        Pair<M.FirmwareType, ChangeLog> value = logs.get(selectedSegmentIndex);

        // The instanceof checks skip binding when a holder of the other type arrives for a row.
        if((value.getValue1().alerts.size() == 0 || indexPath.section == 1) && holder instanceof ChangeLogViewHolder) {
            ChangeItem item = value.getValue1().change_list.get(indexPath.row);

            ((ChangeLogViewHolder)holder).update(device, value.getValue0(), item);
        } else {
            if(holder instanceof ChangeLogAlertViewHolder) {
                ChangeText item = value.getValue1().alerts.get(indexPath.row);

                ((ChangeLogAlertViewHolder)holder).update(item);
            }
        }
    }

    @Override
    public boolean didSelectRow(UITableView tableView, IndexPath indexPath) {
        return false;
    }

    /**
     * Not static, because update calls the fragment's getString for the version text.
     */
    public class ChangeLogViewHolder extends ChildViewHolder {

        final TextView versionLabel;
        final TextView currentLabel;
        final TextView changeParagraph;
        final TextView alertParagraph;
        final RelativeLayout alertContainer;

        ChangeLogViewHolder(View rowView) {
            super(rowView);

            versionLabel = rowView.findViewById(R.id.versionLabel);
            currentLabel = rowView.findViewById(R.id.currentLabel);
            changeParagraph = rowView.findViewById(R.id.changeParagraph);
            alertParagraph = rowView.findViewById(R.id.alertParagraph);
            alertContainer = rowView.findViewById(R.id.alertContainer);
        }

        private void update(TDevice device, M.FirmwareType type, ChangeItem item) {
            versionLabel.setText(String.format(ChangeLogFragment.this.getString(R.string.version_), item.version));

            // currentLabel shows only when the device has a version for this firmware type and its
            // formatted form equals the item's version string exactly.
            final byte[] installedVersion = device.firmwareVersion.get(type);

            if (installedVersion != null && type.format(installedVersion).equals(item.version)) {
                currentLabel.setVisibility(View.VISIBLE);
            } else {
                currentLabel.setVisibility(View.GONE);
            }

            changeParagraph.setText(item.changeText());
            alertParagraph.setText(item.alertText());

            // The item's own alert box is hidden when the item has no alerts.
            if (item.alerts.size() > 0) {
                alertContainer.setVisibility(View.VISIBLE);
            } else {
                alertContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Static, since it uses nothing from the fragment.
     */
    public static class ChangeLogAlertViewHolder extends ChildViewHolder {

        final TextView alertParagraph;

        ChangeLogAlertViewHolder(View rowView) {
            super(rowView);

            alertParagraph = rowView.findViewById(R.id.alertParagraph);
        }

        private void update(ChangeText item) {
            alertParagraph.setText(item.text);
        }
    }
}
