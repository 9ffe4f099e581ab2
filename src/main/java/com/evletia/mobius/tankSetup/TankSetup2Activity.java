/*
 * Lets the user pick a schedule template for each group of devices being added to a tank, one
 * group at a time. The static setup method filters devices into the shared static list and starts
 * the activity. groups() then splits that list into VisualV1 groups by group mask, plus one group
 * for each other device, and the device selector steps through those groups. For the selected
 * group, updateTemplateList builds one row list per segment (dose applications, factory template
 * groups, user templates), rebuilds the segmented control and slides between two tables, while
 * getNextImage fills a static image cache one download at a time. Choosing a template stores its
 * options in that group's slot and moves on; user templates can be imported from a file, renamed
 * or deleted.
 */
package com.evletia.mobius.tankSetup;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.Template;
import com.c2.comm.model.Templates;
import com.c2.comm.requests.cloud.GetDataRequest;
import com.c2.comm.utilities.BottomSheetHelper;
import com.c2.comm.utilities.FileUtils;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.UIColor;
import com.evletia.mobius.R;
import com.evletia.mobius.deviceSetup.DeviceSetupActivity;
import com.evletia.mobius.tankList.MobiusApplication;
import com.evletia.mobius.tankSetup.views.DeviceSelectView;
import com.evletia.mobius.tankSetup.views.TemplateViewHolder;
import com.evletia.mobius.utilities.BaseActivity;
import com.evletia.mobius.utilities.TextEditDialog;
import com.evletia.uitableview.IndexPath;
import com.evletia.uitableview.UITableView;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Objects;

import org.javatuples.Pair;

/**
 * Acts as delegate for the device selector, both tables and the template info dialog, so every
 * callback reads the shared templates list and the selector's current index.
 */
public class TankSetup2Activity extends BaseActivity implements DeviceSelectView.DeviceSelectViewDelegate, UITableView.UITableViewDelegate, TemplateInfoView.Listener, UITableView.UITableViewEditDelegate, TextEditDialog.OnClose {
    public static final String KEY_IS_ROOT = "IS_ROOT";
    private static final String KEY_TEMPLATE_INFO_DIALOG = "KEY_TEMPLATE_INFO_DIALOG";
    private static final String KEY_HAS_DOWNLOADED = "DOWNLOADED";
    private static final String KEY_USER_TEMPLATES_LOADED = "USER_TEMPLATES_LOADED";
    private static final String KEY_SELECTED_TEMPLATE_INDEX = "SELECTED_TEMPLATE_INDEX";
    /**
     * Devices awaiting setup, filled by setup() before the activity starts. Every group index in
     * this class assumes this list does not change while the activity is open, because groups() is
     * rebuilt from it on each call.
     */
    public static List<TDevice> devices = new List<>();
    private boolean isRoot = false;
    private boolean hasDownloadedTemplates = false;
    private boolean userTemplatesLoaded = false;
    private DeviceSelectView deviceSelectView;
    private UITableView tableView1;
    private UITableView tableView2;
    /**
     * Pixels per dp, set in onCreate and used to size segment separators.
     */
    private float px = 1f;
    /**
     * Which of the two tables is showing. It is flipped on each device change so the new rows load
     * into the hidden table, which then slides in.
     */
    private boolean isFirstTable = false;
    /**
     * One row list per segment, in segment order, with the user list always last. Entries are
     * Template, M.DoseApplication or the VisualV1 marker.
     */
    private List<List<Object>> templates = new List<>();
    /**
     * One slot per group from groups(), indexed by the selector's selectedIndex; a slot is null
     * until a template is chosen for that group.
     */
    private List<TemplateOptions> selectedTemplates = new List<>();
    private Button nextButton;
    private Button doneButton;
    /**
     * Request code for the file picker, matched in onActivityResult.
     */
    private static final  int KEY_FILE_SELECT_CODE = 3815;
    private ImageButton addButton;
    /**
     * Image cache keyed by URL and shared by all instances. A null value records a failed or empty
     * download, so containsKey stops that URL from being fetched again.
     */
    public static final HashMap<String, Bitmap> templateImages = new HashMap<>();

    public static List<List<TDevice>> groups() {
        List<List<TDevice>> groups = new List<>();

        List<TDevice> leftOverModules = devices.filter(
                d -> d.primitive == M.PrimitiveType.VisualV1
        );
        // Takes the first VisualV1 device not yet placed, adds every VisualV1 device with an equal
        // group mask as one group (two null masks also match), and repeats until all are placed.
        // Example: masks A, null, A, null give the groups [1st, 3rd] and [2nd, 4th].
        TDevice currentDevice = leftOverModules.find(d -> !groups.deepContains(d));
        while (currentDevice != null) {
            final TDevice device = currentDevice;
            groups.add(leftOverModules.filter(
                    d -> (d.groupMask == null && device.groupMask == null)
                            || (d.groupMask != null && d.groupMask.equals(device.groupMask))
            ));
            currentDevice = leftOverModules.find(d -> !groups.deepContains(d));
        }

        // Each device still unplaced, which here means each non-VisualV1 device, gets a group of
        // its own, after the VisualV1 groups and in list order.
        currentDevice = devices.find(d -> !groups.deepContains(d));
        while (currentDevice != null) {
            final TDevice device = currentDevice;
            groups.add(new List<TDevice>() {{
                add(device);
            }});
            currentDevice = devices.find(d -> !groups.deepContains(d));
        }

        return groups;
    }
    private RadioGroup templateSegmentControl;
    /**
     * Buttons sit at even child indices with one separator between each pair (button, separator,
     * button, ..., user), so dividing the child index by two gives the button's position among
     * buttons. That position is used as the index into templates. Returns 0 when nothing is
     * checked.
     */
    private int templateSegmentControlSelectedIndex() {
        int id = templateSegmentControl.getCheckedRadioButtonId();
        for (int i = 0; i < templateSegmentControl.getChildCount(); i++) {
            if (templateSegmentControl.getChildAt(i).getId() == id) {
                return i / 2;
            }
        }
        return 0;
    }
    /**
     * Maps a segment label to a generated view id, kept across rebuilds. A segment with the same
     * label gets the same id, so the previously checked segment can be checked again.
     */
    private final HashMap<String, Integer> segmentIds = new HashMap<>();
    /**
     * Row last tapped in the current segment; image() and icon() read it for the info dialog, and
     * it is kept in saved state.
     */
    private int selectedTemplateIndex = 0;
    /**
     * Shows the add button only on the user segment and reloads whichever table is visible, since
     * both tables read the checked segment's list.
     */
    final RadioGroup.OnCheckedChangeListener segmentListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            addButton.setVisibility(templateSegmentControl.getCheckedRadioButtonId() == segmentIds.get(getString(R.string.user)) ? View.VISIBLE : View.GONE);
            if (isFirstTable) {
                System.out.println("Update Table 1 (1)");
                runOnUiThread(() -> tableView1.reloadData());
            } else {
                System.out.println("Update Table 2 (1)");
                runOnUiThread(() -> tableView2.reloadData());
            }
        }
    };

    /**
     * Both template-check broadcasts rebuild the lists; only the user-template one also marks user
     * templates as loaded.
     */
    private final BroadcastReceiver updateTemplateList = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("mobius.USER_TEMPLATE_CHECK_COMPLETE")) {
                userTemplatesLoaded = true;
            }
            updateTemplateList();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tank_setup2);
        // One dp converted to pixels, e.g. 3.0 on a screen with density 3.
        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

        // Saved state wins over the intent, so a recreated activity keeps its flags and does not
        // start the template downloads again.
        if (savedInstanceState != null) {
            isRoot = savedInstanceState.getBoolean(KEY_IS_ROOT);
            hasDownloadedTemplates = savedInstanceState.getBoolean(KEY_HAS_DOWNLOADED);
            selectedTemplateIndex = savedInstanceState.getInt(KEY_SELECTED_TEMPLATE_INDEX, 0);
            userTemplatesLoaded = savedInstanceState.getBoolean(KEY_USER_TEMPLATES_LOADED, false);
        } else {
            isRoot = getIntent().getBooleanExtra(KEY_IS_ROOT, false);
        }

        TextView directionLabel = findViewById(R.id.directionLabel);
        deviceSelectView = findViewById(R.id.deviceSelectView);
        templateSegmentControl = findViewById(R.id.templateSegmentControl);
        tableView1 = findViewById(R.id.tableView1);
        tableView2 = findViewById(R.id.tableView2);
        addButton = findViewById(R.id.addButton);

        // Both tables share this activity as delegate and edit delegate, and both draw rows from
        // the same templates list.
        tableView1.delegate = this;
        tableView1.editDelegate = this;
        tableView1.setLight(true);
        tableView1.hasHeader = false;
        tableView1.hasFooter = false;
        tableView1.isFullHeight = false;

        tableView2.delegate = this;
        tableView2.editDelegate = this;
        tableView2.setLight(true);
        tableView2.hasHeader = false;
        tableView2.hasFooter = false;
        tableView2.isFullHeight = false;

        // One empty slot per group, in the same order as groups().
        selectedTemplates = groups().map(g -> null);
        // The direction label and device selector only appear when there are two or more groups to
        // step through.
        directionLabel.setVisibility(groups().size() < 2 ? View.GONE : View.VISIBLE);
        deviceSelectView.setVisibility(groups().size() >= 2 ? View.VISIBLE : View.GONE);

        deviceSelectView.devices = groups();
        deviceSelectView.configured = deviceSelectView.devices.map(d -> false);
        deviceSelectView.showFirstDevice();
        deviceSelectView.delegate = this;

        // The add button imports a user template from a picked file.
        addButton.setOnClickListener(v -> selectFile());
        final LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        // The action bar shows a custom view. Next and done both go through nextPressed, which
        // advances on earlier groups and finishes on the last one; cancel finishes at once.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && inflater != null) {
            View actionBarView = inflater.inflate(R.layout.action_bar_tank_setup, null);
            nextButton = actionBarView.findViewById(R.id.nextButton);
            Button cancelButton = actionBarView.findViewById(R.id.cancelButton);
            doneButton = actionBarView.findViewById(R.id.doneButton);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setCustomView(actionBarView, params);
            nextButton.setOnClickListener(v -> nextPressed());
            doneButton.setOnClickListener(v -> nextPressed());
            cancelButton.setOnClickListener(v -> finished());
        }

        // When launched as root, back calls DeviceSetupActivity.showIfNoDevices instead of
        // finish().
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (isRoot) {
                    DeviceSetupActivity.showIfNoDevices(TankSetup2Activity.this);
                } else {
                    finish();
                }
            }
        });

        // Builds the first group's lists without animation.
        updateTemplateList();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so list rebuilds from broadcasts only
        // happen while the activity is in the foreground.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("mobius.TEMPLATE_CHECK_COMPLETE");
        filter.addAction("mobius.USER_TEMPLATE_CHECK_COMPLETE");
        // From API 33 a runtime receiver must state whether it is exported. It is registered as
        // not exported, so other apps cannot trigger a rebuild.
        if (Build.VERSION.SDK_INT >= 33) {
            this.registerReceiver(updateTemplateList, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(updateTemplateList, filter);
        }

        // Starts template downloads once per activity instance, including across recreation thanks
        // to the saved flag. The callbacks ignore the result; the lists are rebuilt when the
        // broadcasts above arrive.
        if (!hasDownloadedTemplates) {
            hasDownloadedTemplates = true;
            Templates.download(getApplicationContext(), result -> {});
            Templates.syncUserTemplates(getApplicationContext(), result -> {});
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.unregisterReceiver(updateTemplateList);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // With exactly one back-stack entry, up acts like back; otherwise it pops the fragment
        // back stack.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            if (isRoot) {
                DeviceSetupActivity.showIfNoDevices(this);
            } else {
                TankSetup2Activity.this.finish();
            }
        } else {
            getSupportFragmentManager().popBackStack();
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_IS_ROOT, isRoot);
        outState.putBoolean(KEY_HAS_DOWNLOADED, hasDownloadedTemplates);
        outState.putInt(KEY_SELECTED_TEMPLATE_INDEX, selectedTemplateIndex);
        outState.putBoolean(KEY_USER_TEMPLATES_LOADED, userTemplatesLoaded);
    }

    @Override
    public void deviceChanged(boolean left) {
        updateTemplateList(left);
    }

    /**
     * Posted to the UI thread so any caller, including image download callbacks, can use it; only
     * the visible table is reloaded.
     */
    private void updateTable() {
        if (isFirstTable) {
            runOnUiThread(() -> tableView1.reloadData());
        } else {
            runOnUiThread(() -> tableView2.reloadData());
        }
    }

    private void updateTemplateList() {
        updateTemplateList(null);
    }

    /**
     * A null flag rebuilds in place, while true or false also swaps the tables with a slide.
     * Everything runs on the UI thread because it touches views.
     */
    private void updateTemplateList(Boolean right) {
        runOnUiThread(() -> {
            // The listener is detached while buttons are removed, added and checked, so those
            // changes do not fire reloads mid-build; it is reattached once the control is
            // complete.
            templateSegmentControl.setOnCheckedChangeListener(null);
            // On the last group only the done button shows, e.g. with 3 groups at selectedIndex 2.
            nextButton.setVisibility(deviceSelectView.selectedIndex == groups().size() - 1 ? View.GONE : View.VISIBLE);
            doneButton.setVisibility(deviceSelectView.selectedIndex == groups().size() - 1 ? View.VISIBLE : View.GONE);
            // A group counts as configured once its slot holds options.
            deviceSelectView.configured = selectedTemplates.map(Objects::nonNull);
            deviceSelectView.invalidate();

            // Tags and manufacturers are gathered from every device in the group, but the
            // primitive type only from its first device.
            List tags = new List<>();
            groups().get(deviceSelectView.selectedIndex).each(d -> tags.addAll(d.model.tags()));
            List<String> manufacturers = groups().get(deviceSelectView.selectedIndex).map(d -> d.model.getManufacturer());
            M.PrimitiveType primitive = groups().get(deviceSelectView.selectedIndex).get(0).primitive;

            templates = new List<>();
            // Dose devices get a first segment holding all dose applications followed by Other.
            if (primitive == M.PrimitiveType.DoseV1) {
                final M.DoseApplication[] items = M.DoseApplication.items();
                templates.add(new List<Object>() {{
                    addAll(items);
                }});
                templates.get(0).add(M.DoseApplication.Other);
            }
            Templates base = Templates.copy(getBaseContext());
            // A factory template must come from one of the group's manufacturers and schedule this
            // primitive. It must also either have no tags or share at least one tag with the
            // devices.
            List<Template> factory = base.templates.filter(t ->  manufacturers.contains(t.brand) && (
                    (t.tags.size() == 0 && t.schedulePrimitives().contains(primitive))
                    || (t.schedulePrimitives().contains(M.PrimitiveType.VisualV1) && primitive == M.PrimitiveType.VisualV1 && t.tags.hasCommonItem(tags))
                    || (primitive != M.PrimitiveType.VisualV1 && t.schedulePrimitives().contains(primitive) && t.tags.hasCommonItem(tags))
            ));
            // One segment per factory group name, in order of first appearance.
            for (String group : factory.map(t -> t.group).removeDuplicates()) {
                templates.add(factory.filter(t -> t.group.equals(group)).map(t -> t));
            }
            // User templates pass the same primitive and tag test without the manufacturer check.
            // They always form the last list, even when empty.
            List<Object> users = Templates.user_copy(getBaseContext()).templates.filter(t ->
                    (t.tags.size() == 0 && t.schedulePrimitives().contains(primitive))
                    || (t.schedulePrimitives().contains(M.PrimitiveType.VisualV1) && primitive == M.PrimitiveType.VisualV1 && t.tags.hasCommonItem(tags))
                    || (primitive != M.PrimitiveType.VisualV1 && t.schedulePrimitives().contains(primitive) && t.tags.hasCommonItem(tags))
            )
            .map(t -> t);
            templates.add(users);

            // For light groups the VisualV1 marker goes first in the user list; updateRow shows it
            // as the custom light row.
            if (primitive == M.PrimitiveType.VisualV1) {
                templates.get(templates.size() - 1).add(0, M.PrimitiveType.VisualV1);
            }

            // The checked id is read before clearing so the same segment can be checked again once
            // the buttons are rebuilt with stable ids.
            int selectedId = templateSegmentControl.getCheckedRadioButtonId();
            templateSegmentControl.removeAllViews();

            // Zero width with weight 1 gives every button an equal share of the control.
            RadioGroup.LayoutParams buttonParams = new RadioGroup.LayoutParams(0, RadioGroup.LayoutParams.MATCH_PARENT, 1);
            RadioButton user = new RadioButton(getApplicationContext());
            user.setLayoutParams(buttonParams);
            user.setBackgroundResource(R.drawable.segment_switch_selected);
            user.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            user.setText(R.string.user);
            user.setTextColor(getResources().getColor(R.color.foreground90, null));
            user.setButtonDrawable(null);
            if (segmentIds.get(getString(R.string.user)) == null) {
                segmentIds.put(getString(R.string.user), View.generateViewId());
            }
            user.setId(segmentIds.get(getString(R.string.user)));
            user.setChecked(selectedId == user.getId());
            templateSegmentControl.addView(user);

            // Walks the non-user lists backwards, inserting a separator and then a button at the
            // front each time, so the final order is button, separator, ..., user with buttons at
            // even indices. Empty lists get no button. Example: lists [dose apps, GroupA, users]
            // give Smart | GroupA | User.
            for (int i = templates.size() - 2; i >= 0; i--) {
                List<Object> objects = templates.get(i);
                if (objects.size() == 0) {
                    continue;
                }
                // Half-dp wide separator, inset 4 dp at top and bottom.
                RadioGroup.LayoutParams separatorParams = new RadioGroup.LayoutParams((int)(px * 0.5f), RadioGroup.LayoutParams.MATCH_PARENT);
                separatorParams.setMargins(0, (int)(px * 4f), 0, (int)(px * 4f));
                View separator = new View(getApplicationContext());
                separator.setLayoutParams(separatorParams);
                separator.setBackgroundColor(UIColor.create(0xD6D6D9));
                templateSegmentControl.addView(separator, 0);

                RadioButton button = new RadioButton(getApplicationContext());
                button.setLayoutParams(buttonParams);
                button.setBackgroundResource(R.drawable.segment_switch_selected);
                button.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                // A segment is named after its first entry's template group, or the smart string
                // for dose applications.
                if (objects.get(0) instanceof Template) {
                    button.setText(((Template) objects.get(0)).group);
                } else if (objects.get(0) instanceof M.DoseApplication) {
                    button.setText(R.string.smart);
                }
                button.setTextColor(getResources().getColor(R.color.foreground90, null));
                button.setButtonDrawable(null);
                if (segmentIds.get(button.getText().toString()) == null) {
                    segmentIds.put(button.getText().toString(), View.generateViewId());
                }
                button.setId(segmentIds.get(button.getText().toString()));
                button.setChecked(selectedId == button.getId());
                templateSegmentControl.addView(button, 0);
            }

            // If the old segment no longer exists, the first child is checked. That child is
            // always a button, and it is the user button when no other segment exists.
            if (templateSegmentControl.getCheckedRadioButtonId() == -1 || templateSegmentControl.findViewById(templateSegmentControl.getCheckedRadioButtonId()) == null) {
                templateSegmentControl.check(templateSegmentControl.getChildAt(0).getId());
            }
            templateSegmentControl.setOnCheckedChangeListener(segmentListener);
            addButton.setVisibility(templateSegmentControl.getCheckedRadioButtonId() == segmentIds.get(getString(R.string.user)) ? View.VISIBLE : View.GONE);

            if (right != null) {
                // Flips first, so the hidden table loads the new rows and becomes the incoming
                // one.
                isFirstTable = !isFirstTable;
                //Reload Data with Transition
                if (isFirstTable) {
                    System.out.println("Update Table 1 (3)");
                    tableView1.reloadData();
                } else {
                    System.out.println("Update Table 2 (3)");
                    tableView2.reloadData();
                }

                // Clears any offset left by a non-animated layout; the animations below move both
                // views from their resting place.
                tableView1.setTranslationX(0);
                tableView2.setTranslationX(0);

                // The incoming table moves from one table width away to its resting place over 200
                // ms. It enters from the right edge when the flag is true and from the left when
                // it is false.
                Animation animation = new TranslateAnimation(right ? tableView1.getWidth() : -tableView1.getWidth(), 0, 0, 0);
                animation.setDuration(200);
                animation.setFillAfter(true);
                animation.setInterpolator(new LinearInterpolator());
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        (isFirstTable ? tableView1 : tableView2).scrollToPosition(0);
                        (isFirstTable ? tableView1 : tableView2).setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        (isFirstTable ? tableView1 : tableView2).clearAnimation();
                        (isFirstTable ? tableView1 : tableView2).requestLayout();
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                (isFirstTable ? tableView1 : tableView2).setAnimation(animation);
                animation.start();
                // The outgoing table moves one width the opposite way. It is made invisible when
                // the slide ends, and fillAfter holds its end position until clearAnimation.
                Animation animation2 = new TranslateAnimation(0, right ? -tableView2.getWidth() : tableView2.getWidth(), 0, 0);
                animation2.setDuration(200);
                animation2.setFillAfter(true);
                animation2.setInterpolator(new LinearInterpolator());
                animation2.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        (isFirstTable ? tableView2 : tableView1).setVisibility(View.INVISIBLE);
                        (isFirstTable ? tableView2 : tableView1).clearAnimation();
                        (isFirstTable ? tableView2 : tableView1).requestLayout();
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                (isFirstTable ? tableView2 : tableView1).setAnimation(animation2);
                animation2.start();
            } else {
                // Without animation, the visible table sits at 0 and the other is parked one width
                // to the right and hidden.
                if (isFirstTable) {
                    System.out.println("Update Table 1 (4)");
                    tableView1.setVisibility(View.VISIBLE);
                    tableView1.reloadData();
                    tableView1.setTranslationX(0);
                    tableView2.setTranslationX(tableView2.getWidth());
                    tableView2.setVisibility(View.INVISIBLE);
                } else {
                    System.out.println("Update Table 2 (4)");
                    tableView2.setVisibility(View.VISIBLE);
                    tableView2.reloadData();
                    tableView2.setTranslationX(0);
                    tableView1.setTranslationX(tableView1.getWidth());
                    tableView1.setVisibility(View.INVISIBLE);
                }
            }

            // Starts fetching any images the new lists need.
            getNextImage();
        });
    }

    /**
     * When not root the activity closes; as root it hands off to
     * DeviceSetupActivity.showIfNoDevices.
     */
    private void finished() {
        if (!isRoot) {
            finish();
        } else {
            DeviceSetupActivity.showIfNoDevices(this);
        }
    }

    private void nextPressed() {
        runOnUiThread(() -> {
            // Advances the selector while groups remain and finishes on the last group.
            if (deviceSelectView.selectedIndex < groups().size() - 1) {
                deviceSelectView.rightPressed();
            } else {
                finished();
            }
        });
    }

    @Override
    public int numberOfSections(UITableView tableView) {
        return 1;
    }

    @Override
    public int numberOfRows(UITableView tableView, int section) {
        // Rows come from the list picked by templateSegmentControlSelectedIndex, so either table
        // shows whichever segment is checked.
        return templates.get(templateSegmentControlSelectedIndex()).size();
    }

    @Override
    public int cellLayoutId(UITableView tableView, IndexPath indexPath) {
        return R.layout.list_item_template2;
    }

    @Override
    public RecyclerView.ViewHolder cellForId(UITableView tableView, int resId) {
        View view;
        RecyclerView.ViewHolder holder;

        // Only the template row layout is supported; any other id throws.
        switch (resId) {
            case R.layout.list_item_template2:
                LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                view = inflater.inflate(resId, tableView, false);
                holder = new TemplateViewHolder(view);
                break;
            default:
                throw new IllegalArgumentException("Layout ID Not Supported: " + resId);
        }
        return holder;
    }

    @Override
    public void updateRow(UITableView tableView, RecyclerView.ViewHolder viewHolder, IndexPath indexPath) {
        if (!(viewHolder instanceof TemplateViewHolder)) {
            return;
        }

        TemplateViewHolder holder = (TemplateViewHolder) viewHolder;
        Object obj = templates.get(templateSegmentControlSelectedIndex()).get(indexPath.row);

        if (obj instanceof Template) {
            // Image and icon may still be null until getNextImage has cached them; updateTable
            // reloads the rows when one arrives.
            Bitmap image = templateImages.get(((Template)obj).imageUrl);
            Bitmap icon = ((Template)obj).iconUrl != null ? templateImages.get(((Template)obj).iconUrl) : null;
            Template t = (Template)obj;
            // A Template row is marked selected when the group's stored options carry its id.
            boolean selected = selectedTemplates.get(deviceSelectView.selectedIndex) != null &&
                               selectedTemplates.get(deviceSelectView.selectedIndex).templateId != null &&
                               selectedTemplates.get(deviceSelectView.selectedIndex).templateId == t.id;
            holder.configure((Template)obj, image, icon, selected);
        } else if (obj instanceof M.DoseApplication) {
            // A dose row is marked selected when it is the stored dose application.
            boolean selected = selectedTemplates.get(deviceSelectView.selectedIndex) != null &&
                    selectedTemplates.get(deviceSelectView.selectedIndex).doseApplication == obj;
            holder.configure(getBaseContext(), (M.DoseApplication)obj, selected);
        } else if (obj instanceof  M.PrimitiveType) {
            // The VisualV1 marker row is marked selected when the stored options are the custom
            // light choice.
            boolean selected = selectedTemplates.get(deviceSelectView.selectedIndex) != null &&
                               selectedTemplates.get(deviceSelectView.selectedIndex).lightCustom;
            holder.configure(selected);
        }
    }

    @Override
    public boolean didSelectRow(UITableView tableView, IndexPath indexPath) {
        Object obj = templates.get(templateSegmentControlSelectedIndex()).get(indexPath.row);
        // Stored so image() and icon() can look up the same row while the dialog is open.
        selectedTemplateIndex = indexPath.row;
        // The second argument is true only on the user segment, which is the last list. The dialog
        // receives the group's current options and reports a choice through templateChosen.
        TemplateInfoView.create(
                obj,
                templateSegmentControlSelectedIndex() == templates.size() - 1,
                selectedTemplates.get(deviceSelectView.selectedIndex)
        ).show(getSupportFragmentManager(), KEY_TEMPLATE_INFO_DIALOG);
        return true;
    }

    @Override
    public boolean canMove(UITableView tableView, IndexPath indexPath) {
        return false;
    }

    @Override
    public boolean canDelete(UITableView tableView, IndexPath indexPath) {
        return false;
    }

    /**
     * True while an image download is running, which keeps downloads to one at a time.
     */
    private boolean outstandingImageRequest = false;
    /**
     * Scans the lists for a template image or icon URL that is not yet a key in templateImages and
     * requests it. When the response arrives it stores the result and calls itself again, so the
     * chain ends once every URL has an entry.
     */
    private void getNextImage() {
        String nextUrl = null;
        for (List<Object> templateArray : templates) {
            for (Object obj : templateArray) {
                // A template's image URL is checked before its icon URL; null and empty URLs are
                // skipped.
                if (obj instanceof Template && ((Template) obj).imageUrl != null && !((Template) obj).imageUrl.isEmpty() && !templateImages.containsKey(((Template) obj).imageUrl)) {
                    nextUrl = ((Template) obj).imageUrl;
                    break;
                }
                if (obj instanceof Template && ((Template) obj).iconUrl != null && !((Template) obj).iconUrl.isEmpty() && !templateImages.containsKey(((Template) obj).iconUrl)) {
                    nextUrl = ((Template) obj).iconUrl;
                    break;
                }
            }
        }

        // A call made while a request is running does nothing, because the running request's
        // callback calls this method again.
        if (nextUrl != null && getBaseContext() != null && !outstandingImageRequest) {
            try {
                URL url = new URL(nextUrl);
                final String requestUrl = nextUrl;
                GetDataRequest request = new GetDataRequest(url.getHost(), url.getPath(), response -> {
                    // Missing or empty data is stored as null so the URL counts as done.
                    // decodeByteArray also yields null for bytes that are not an image.
                    if (response.getData() != null && response.getData().length > 0) {
                        byte[] data = response.getData();
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        templateImages.put(requestUrl, bitmap);
                        updateTable();
                    } else {
                        templateImages.put(requestUrl, null);
                    }
                    outstandingImageRequest = false;
                    getNextImage();
                });
                outstandingImageRequest = true;
                Comm.sendRequest(getBaseContext(), request);
            } catch (Exception ex) {
                ex.printStackTrace();
                // A URL that cannot be parsed or sent is also stored as null, and the scan moves
                // on to the next one.
                templateImages.put(nextUrl, null);
                getNextImage();
            }
        }
    }

    @Override
    public void templateChosen(TemplateOptions options) {
        // Stores the options in this group's slot, then moves to the next group or finishes.
        selectedTemplates.set(deviceSelectView.selectedIndex, options);
        nextPressed();
    }

    @Override
    public List<TDevice> devices() {
        // Gives the info dialog the devices of the current group.
        return groups().get(deviceSelectView.selectedIndex);
    }

    @Override
    public Bitmap image() {
        // Looks up the row last tapped; dose and marker rows have no image.
        Object obj = templates.get(templateSegmentControlSelectedIndex()).get(selectedTemplateIndex);
        if (obj instanceof Template) {
            return templateImages.get(((Template) obj).imageUrl);
        }
        return null;
    }

    @Override
    public Bitmap icon() {
        Object obj = templates.get(templateSegmentControlSelectedIndex()).get(selectedTemplateIndex);
        if (obj instanceof Template) {
            if (((Template) obj).iconUrl != null) {
                return templateImages.get(((Template) obj).iconUrl);
            }
        }
        return null;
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
    public boolean canLongPress(UITableView tableView, IndexPath indexPath) {
        Object obj = templates.get(templateSegmentControlSelectedIndex()).get(indexPath.row);
        // Only Template rows on the user segment can be long-pressed, so factory templates and the
        // marker row cannot be edited.
        return (templateSegmentControl.getCheckedRadioButtonId() == segmentIds.get(getString(R.string.user))) && (obj instanceof Template);
    }

    @Override
    public void longPressedRow(UITableView tableView, IndexPath indexPath) {
        Object obj = templates.get(templateSegmentControlSelectedIndex()).get(indexPath.row);
        if (!(obj instanceof Template)) {
            return;
        }

        // Bottom sheet with edit, delete and cancel buttons; each button dismisses the sheet after
        // acting.
        Pair<BottomSheetDialog, View> pair = BottomSheetHelper.create(
                this,
                (ViewGroup) findViewById(android.R.id.content),
                R.layout.fragment_template_collection_edit_dialog
        );
        BottomSheetDialog dialog = pair.getValue0();
        View view = pair.getValue1();
        Button editButton = view.findViewById(R.id.editButton);
        Button deleteButton = view.findViewById(R.id.deleteButton);
        Button cancelButton = view.findViewById(R.id.cancelButton);
        editButton.setOnClickListener(v -> {
            editName((Template)obj);
            dialog.dismiss();
        });
        deleteButton.setOnClickListener(v -> {
            delete((Template)obj);
            dialog.dismiss();
        });
        cancelButton.setOnClickListener(v -> {
            dialog.dismiss();
        });
    }

    /**
     * The template being renamed, held here because the dialog's onClose only returns the type and
     * the text.
     */
    private Template _tmpTemplate = null;
    /**
     * Dialog type that identifies the rename dialog in onClose.
     */
    private static final int TEMPLATE_NAME_KEY = 349;
    private void editName(Template template) {
        _tmpTemplate = template;
        TextEditDialog dialog = new TextEditDialog();
        dialog.setStartText(template.name);
        dialog.setTitle(getString(R.string.template_name));
        dialog.setType(TEMPLATE_NAME_KEY);
        dialog.show(getSupportFragmentManager(), "name_dialog");
    }

    @Override
    public void onClose(int type, Object obj) {
        // Only text from the rename dialog is handled, and only while a template is pending.
        if (type == TEMPLATE_NAME_KEY && obj instanceof String && _tmpTemplate != null && getBaseContext() != null) {
            String name = (String) obj;

            // Renames the matching entry in the stored user list and saves it, then renames the
            // in-memory object the table shows, so a reload shows the new name without rebuilding
            // the lists.
            Templates templates = Templates.user_list(getBaseContext());
            Template currentTemplate = templates.templates.find(t -> t.equals(_tmpTemplate));
            if (currentTemplate != null) {
                currentTemplate.name = name;
            }
            templates.save(getBaseContext(), true);
            _tmpTemplate.name = name;
            updateTable();
        }
    }

    private void delete(Template template) {
        // Removes the template from the stored user list, then rebuilds the segments and tables.
        Templates.user_list(getBaseContext()).remove(getApplicationContext(), template);
        updateTemplateList();
    }

    @Override
    public void moveRow(UITableView tableView, IndexPath from, IndexPath to) {

    }

    @Override
    public void didDelete(UITableView tableView, IndexPath indexPath) {

    }

    @Override
    public boolean checkMove(UITableView tableView, IndexPath from, IndexPath to) {
        return false;
    }

    @Override
    public boolean verifyDelete(UITableView tableView, IndexPath indexPath) {
        return false;
    }

    /**
     * Prepares the static devices list and starts this activity, or calls
     * DeviceSetupActivity.showIfNoDevices when nothing is left to set up.
     */
    public static void setup(FragmentActivity activity, List<TDevice> remainingDevices, boolean isRoot) {
        devices.clear();
        // Devices are excluded when flagged as cowboy or when their model is Cowboy.
        devices.addAll(remainingDevices.filter(
                d -> !d.isCowboy && d.model != M.Model.Cowboy
        ));
        List<TDevice> previousDevices = new List<>();
        // The first device's tank, if it has one, supplies the devices already on it.
        if (devices.size() > 0 && devices.get(0).group instanceof Tank) {
            previousDevices = ((Tank)devices.get(0).group).devices;
        }
        List<TDevice> leftOverModules = devices.filter(
                d -> d.primitive == M.PrimitiveType.VisualV1
        );
        // Groups VisualV1 devices by group mask, the same way groups() does.
        List<List<TDevice>> groups = new List<>();
        TDevice currentDevice = leftOverModules.find(d -> !groups.deepContains(d));
        while (currentDevice != null) {
            final TDevice device = currentDevice;
            groups.add(leftOverModules.filter(
                    d -> (d.groupMask == null && device.groupMask == null)
                            || (d.groupMask != null && d.groupMask.equals(device.groupMask))
            ));
            currentDevice = leftOverModules.find(d -> !groups.deepContains(d));
        }
        // A light group is dropped when the tank holds a VisualV1 device with the same mask that
        // is not being set up. Example: the tank has X and Y with mask A, but only Y remains; X is
        // missing, so Y is removed too.
        for (List<TDevice> group : groups) {
            List<TDevice> missing = previousDevices.filter(
                    d -> d.primitive == M.PrimitiveType.VisualV1 && ((d.groupMask == null && group.get(0).groupMask == null) || (d.groupMask != null && d.groupMask.equals(group.get(0).groupMask))) && !devices.contains(d)
            );
            if (missing.size() != 0) {
                devices = devices.filter(d -> !group.contains(d));
            }
        }
        if (devices.size() > 0) {
            Intent intent = new Intent(activity, TankSetup2Activity.class);
            intent.putExtra(KEY_IS_ROOT, isRoot);
            // As root, the activity replaces the whole task.
            if (isRoot) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            activity.startActivity(intent);
        } else {
            DeviceSetupActivity.showIfNoDevices(activity);
        }
    }

    private void selectFile() {
        // Opens a chooser for any openable file; the result comes back to onActivityResult under
        // KEY_FILE_SELECT_CODE.
        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getContentIntent.setType("*/*");
        getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            MobiusApplication.quickResume = true;
            startActivityForResult(
                    Intent.createChooser(getContentIntent, getString(R.string.select_a_file_to_upload)),
                    KEY_FILE_SELECT_CODE
            );
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, getString(R.string.please_install_a_file_manager), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case KEY_FILE_SELECT_CODE:
                if (resultCode == RESULT_OK) {
                    // Copy the picked file locally and parse it as a template
                    try {
                        File file = FileUtils.copyFile(this, "temporary_template_data", data.getData());
                        FileInputStream stream = new FileInputStream(file);
                        // The copy is read whole into memory, sized by the stream's available byte
                        // count.
                        byte[] fileData = new byte[stream.available()];
                        stream.read(fileData);
                        Template template = Template.parse(fileData);
                        // A parsed template gets the localized default name and is added to the
                        // user list. The lists are then rebuilt so the template appears in the
                        // user segment.
                        if (template != null) {
                            template.name = getString(R.string.template);
                            Templates.user_list(this).add(this, template);
                            updateTemplateList();
                            Toast.makeText(this, R.string.the_new_template_has_been_saved, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(this, R.string.the_template_failed_to_save, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception ex) {
                        // Any failure while copying, reading or parsing is only logged.
                        ex.printStackTrace();
                    }
                }
                break;
        }
        // The superclass is called for every request code, including the picker's.
        super.onActivityResult(requestCode, resultCode, data);
    }

}
