/*
 * Lets the user enter, change or remove a four-digit passcode for the selected tank's devices that
 * support PIN codes. Four single-digit fields write into the digits array through per-field
 * TextWatchers that are attached only while their field has focus, and once no field has focus,
 * enabled is recomputed and the fields redrawn. The Save menu item and the later button both go
 * through save, which copies the composed PIN into each device and hands the write to
 * MultiCommFragment. Its finished callback either continues setup or refreshes the screen. The
 * ignoreChange flag marks programmatic setText calls so the watchers skip them.
 */
package com.evletia.mobius.settings.passcode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;

import com.c2.comm.M;
import com.c2.comm.model.AccountSettings;
import com.c2.comm.model.Feature;
import com.c2.comm.model.PIN;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.MultiCommFragment;
import com.evletia.mobius.R;
import com.evletia.mobius.deviceSetup.wifi.WifiSetupActivity;
import com.evletia.mobius.tankSetup.TankSetup2Activity;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

@SuppressWarnings("ALL")
public class PasscodeFragment extends BaseNavFragment implements MultiCommFragment.FeatureListener, MenuProvider {

    /**
     * Keys for the state saved in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_ENABLED = "ENABLED";
    private static final String KEY_DIGITS = "DIGITS";
    private static final String KEY_IS_IN_SETUP = "IS_IN_SETUP";
    private final List<EditText> fields = new List<>();
    /**
     * One-shot flag: set right before a programmatic setText and consumed by the next
     * afterTextChanged, so that change is not taken as user input.
     */
    private boolean ignoreChange = false;
    private Button laterButton;
    /**
     * Only devices of the selected tank that support the PINCode attribute; assigned in onCreate
     * when a tank is selected.
     */
    private List<TDevice> devices;
    private boolean isInSetup = false;
    private boolean enabled = false;
    /**
     * One byte per field, each 0 to 9 when entered through the fields.
     */
    private byte[] digits = new byte[] { 0, 0, 0, 0 };
    /**
     * TextWatcher for each field, indexed like fields.
     */
    private final List<TextWatcher> listeners = new List<>();

    public PasscodeFragment() {
        super(R.layout.fragment_passcode);
    }

    public PasscodeFragment(PIN pin, boolean isInSetup) {
        super(R.layout.fragment_passcode);
        enabled = pin.enabled();
        digits = pin.digits();
        this.isInSetup = isInSetup;
    }

    private PIN pin() {
        // -1 stands for no passcode and is returned whenever enabled is false.
        PIN pin = new PIN((short) -1);
        if (enabled) {
            // Digits are joined as decimal text and parsed, so {0,4,2,7} gives 427, and the
            // largest, 9999, fits in a short.
            short value = Short.parseShort("" + (digits[0] & 0xFF) + (digits[1] & 0xFF) + (digits[2] & 0xFF) + (digits[3] & 0xFF));
            pin = new PIN(value);
        }

        return pin;

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Tank tank = TankList.list(getContext()).getSelectedTank();
        if (tank != null) {
            devices = tank.devices.filter(d -> d.isSupported(M.C2Attribute.PINCode));
        }

        // Restores enabled, digits and setup mode; digits round-trip as JSON through the shared
        // Gson from TankList.
        if (savedInstanceState != null) {
            Gson gson = TankList.getGson();
            enabled = savedInstanceState.getBoolean(KEY_ENABLED);
            digits = gson.fromJson(savedInstanceState.getString(KEY_DIGITS), new TypeToken<byte[]>() {}.getType());
            isInSetup = savedInstanceState.getBoolean(KEY_IS_IN_SETUP, false);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        requireActivity().addMenuProvider(this, getViewLifecycleOwner());

        laterButton = view.findViewById(R.id.laterButton);
        laterButton.setOnClickListener(v -> laterPressed());

        // Cleared first because the view can be recreated while the fragment instance and its
        // fields list persist.
        fields.clear();
        fields.add(view.findViewById(R.id.pass1));
        fields.add(view.findViewById(R.id.pass2));
        fields.add(view.findViewById(R.id.pass3));
        fields.add(view.findViewById(R.id.pass4));

        for (int i = 0; i < fields.size(); i++) {
            EditText editText = fields.get(i);
            editText.setTag(i);
            final int index = i;
            // The focus listener looks up the watcher by index when focus changes, which happens
            // after the code below has added it.
            editText.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    ((EditText) v).addTextChangedListener(listeners.get(index));
                } else {
                    ((EditText) v).removeTextChangedListener(listeners.get(index));
                }
                // The watcher is attached before this clear, so it is the one that consumes
                // ignoreChange; in the reverse order the flag would survive and swallow the user's
                // first digit.
                if (hasFocus) {
                    ignoreChange = true;
                    ((EditText) v).setText("");
                }
                // Once focus has left every field, the passcode counts as enabled if any field
                // holds text, and updateDisplay rewrites all fields from digits.
                if (!fields.contains(e -> e.hasFocus())) {
                    enabled = fields.contains(e -> !e.getText().toString().isEmpty());
                    updateDisplay();
                }
            });

            listeners.add(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    // We want to ignore changes to the text field that we made ourselves
                    if(ignoreChange) {
                        ignoreChange = false;
                        return;
                    }

                    try {
                        // After the clear on focus the field holds only the typed text, so a
                        // single digit parses directly; anything else, such as 12 or a lone sign,
                        // puts back the previous digit, and that write is skipped through
                        // ignoreChange.
                        int value = Integer.parseInt(s.toString());
                        System.out.println("Found Value in Editable: " + value);
                        if (value >= 0 && value < 10) {
                            digits[index] = (byte) value;
                        } else {
                            ignoreChange = true;
                            fields.get(index).setText(String.valueOf(digits[index] & 0xFF));
                        }
                    } catch (NumberFormatException ex) {
                        ignoreChange = true;
                        fields.get(index).setText(String.valueOf(digits[index] & 0xFF));
                    }
                    // Each digit moves focus to the next field; after the fourth the keyboard is
                    // hidden and focus cleared, so the focus listener can recompute enabled once
                    // no field is focused.
                    if (editText.getId() == R.id.pass1) {
                        fields.get(1).requestFocus();
                    } else if (editText.getId() == R.id.pass2) {
                        fields.get(2).requestFocus();
                    } else if (editText.getId() == R.id.pass3) {
                        fields.get(3).requestFocus();
                    } else if (editText.getId() == R.id.pass4 && getActivity() != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(fields.get(3).getWindowToken(), 0);
                        }
                        fields.get(3).clearFocus();
                    }
                }
            });
        }

        updateDisplay();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        Gson gson = TankList.getGson();
        outState.putBoolean(KEY_ENABLED, enabled);
        outState.putString(KEY_DIGITS, gson.toJson(digits));
        outState.putBoolean(KEY_IS_IN_SETUP, isInSetup);
    }

    @Override
    public String getTitle(Context context) {
        return getString(R.string.passcode);
    }

    @Override
    public void onPrepareMenu(@NonNull Menu menu) {
        MenuProvider.super.onPrepareMenu(menu);

        MenuItem item = menu.findItem(R.id.action_save);
        if (item == null) {
            return;
        }

        PIN pin = pin();

        // Save is offered only when some device's stored PIN checksum differs from the entered
        // one, with -1 as the checksum argument on both sides, and all four fields are filled.
        boolean show = devices.contains(d -> {
            return (d.pin != null) && (d.pin.crc(d, (short) -1) != pin.crc(d, (short) -1));
        });
        show = show && !fields.contains(e -> e.getText().toString().isEmpty());

        item.setVisible(show);
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_save, menu);
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_save) {
            save();
            return true;
        }

        return false;
    }

    /**
     * Runs on the UI thread: refreshes both option menus so onPrepareMenu re-evaluates Save,
     * rewrites every field from digits or blanks it when disabled, and shows the later button with
     * the setup text or the remove text, or hides it.
     */
    private void updateDisplay() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                getActivity().invalidateOptionsMenu();
                if (navigation != null) {
                    navigation.invalidateOptionsMenu();
                }

                for (int i = 0; i < fields.size(); ++i) {
                    // Set before every write so a focused field's watcher skips it.
                    ignoreChange = true;
                    if (enabled) {
                        fields.get(i).setText(String.valueOf(digits[i] & 0xFF));
                    } else {
                        fields.get(i).setText("");
                    }
                }

                if (isInSetup) {
                    laterButton.setText(R.string.dont_add_passcode_you_can_add_later);
                    laterButton.setVisibility(View.VISIBLE);
                } else if (enabled) {
                    laterButton.setText(R.string.remove_passcode);
                    laterButton.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the button's space in the layout.
                    laterButton.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Clears the passcode and saves at once; pin() then yields -1, so the disabled value is
     * written to every device that has a PIN.
     */
    private void laterPressed() {
        enabled = false;
        digits = new byte[] { 0, 0, 0, 0 };
        for(int i = 0; i < fields.size(); i++) {
            ignoreChange = true;
            fields.get(i).setText("");
        }
        save();
    }

    private void save() {
        PIN pin = pin();

        // Only devices that already carry a PIN object get the new value; each is changed in place
        // before the save fragment sends it.
        devices.each(d -> {
            if (d.pin != null) {
                d.pin.value = pin.value;
            }
        });

        // Only the PIN feature is written for these devices.
        MultiCommFragment.createSave(getChildFragmentManager(), devices, new List<Class<? extends Feature>>() {{
            add(PIN.class);
        }});
    }

    /**
     * Retry repeats the whole save with the current digits.
     */
    @Override
    public void retry(int id) {
        save();
    }

    @Override
    public void cancel(int id) {

    }

    @Override
    public void finished(int id, Response.ResponseCode result) {
        // Whatever the response code, setup moves on; outside setup the screen is redrawn.
        if (isInSetup) {
            // If we're in setup, continue with the wifi or tank setup screen
            if (getActivity() != null) {
                // Wifi setup is chosen when the account has permission 16L and any device supports
                // wifi, and it starts as a fresh task that clears the back stack; otherwise tank
                // setup continues with the selected tank's devices.
                if (AccountSettings.hasPermission(16L) && devices.contains(d -> d.supportsWifi())) {
                    Intent intent = new Intent(getActivity(), WifiSetupActivity.class);
                    intent.putExtra("IN_SETUP", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    getActivity().startActivity(intent);
                } else {
                    TankSetup2Activity.setup(getActivity(), TankList.list(getContext()).getSelectedTank().devices, true);
                }
            }
        } else {
            updateDisplay();
        }
    }
}
