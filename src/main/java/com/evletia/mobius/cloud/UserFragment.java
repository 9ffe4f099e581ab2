/*
 * Shows the signed-in user's account details in a two-section table and lets the user edit them,
 * back up the configuration or delete the account. On the first resume it fetches the user info
 * from the server, normalizes the stored country and state against the bundled location lists, and
 * redraws the table. Edits come back through onClose, update the shared AccountSettings instance
 * and are pushed to the server with saveUserInfo. The row layout is recomputed on every table
 * callback from cells(), so the State row appears or disappears as the states list changes.
 */
package com.evletia.mobius.cloud;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.Comm;
import com.c2.comm.http.Http;
import com.c2.comm.model.AccountSettings;
import com.c2.comm.requests.cloud.DeleteAccountRequest;
import com.c2.comm.requests.cloud.GetUserInfoRequest;
import com.c2.comm.requests.cloud.SetUserInfoRequest;
import com.c2.comm.responses.GetUserInfoResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.LoadingDialog;
import com.evletia.mobius.R;
import com.evletia.mobius.settings.troubleshoot.BackupFragment;
import com.evletia.mobius.utilities.ChooserDialog;
import com.evletia.mobius.utilities.ErrorMessage;
import com.evletia.mobius.utilities.PictureDialog;
import com.evletia.mobius.utilities.TextEditDialog;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.evletia.uitableview.GenericViewHolder;
import com.evletia.uitableview.IndexPath;
import com.evletia.uitableview.UITableView;

import org.json.JSONException;
import org.json.JSONObject;

public class UserFragment extends BaseNavFragment
        implements UITableView.UITableViewDelegate, PictureDialog.Listener, TextEditDialog.OnClose,
        ChooserDialog.ChooserDialogInterface, MenuProvider
{
    /**
     * Shared settings object read by every row and written by every edit; it is replaced with a
     * fresh instance once the server data has loaded.
     */
    private AccountSettings accountSettings;
    /**
     * Set only after a successful fetch, so each resume retries getUserInfo until one succeeds,
     * while later resumes just redraw.
     */
    private boolean accountLoaded = false;
    private UITableView tableView;

    private final Locations locations = new Locations();
    /**
     * Country list backing the Country chooser and used by getCountries to validate the stored
     * country.
     */
    private List<Location> countries = new List<>();
    /**
     * Starts empty, which hides the State row until getStates finds states for the current
     * country.
     */
    private List<Location> states = new List<>();

    /**
     * Row kinds; each constant's ordinal is handed to the edit dialogs as their type and decoded
     * again in onClose and getAdapter through getValue.
     */
    enum Fields
    {
        FirstName,
        LastName,
        Address1,
        Address2,
        City,
        PostalCode,
        State,
        Country,
        Email,
        DeleteAccount,
        BackupConfig;

        /**
         * Maps an ordinal back to its constant with a linear search; a value with no match falls
         * back to Email, which neither onClose switch handles.
         */
        public static Fields getValue(int value)
        {
            for (Fields field : Fields.values())
            {
                if (field.ordinal() == value)
                {
                    return field;
                }
            }

            return Email;
        }
    }

    /**
     * Builds the table layout afresh on each call: section 0 holds the address rows and section 1
     * the email and action rows. With states available section 0 has 8 rows, otherwise 7 with
     * State left out, so every index lookup must go through this same method.
     */
    Fields[][] cells()
    {
        if (states.size() > 0)
        {
            return new Fields[][]
                {
                    {
                        Fields.FirstName,
                        Fields.LastName,
                        Fields.Address1,
                        Fields.Address2,
                        Fields.City,
                        Fields.PostalCode,
                        Fields.State,
                        Fields.Country,
                    },
                    {
                        Fields.Email,
                        Fields.BackupConfig,
                        Fields.DeleteAccount,
                    },
                };
        } else
        {
            return new Fields[][]
                {
                    {
                        Fields.FirstName,
                        Fields.LastName,
                        Fields.Address1,
                        Fields.Address2,
                        Fields.City,
                        Fields.PostalCode,
                        Fields.Country,
                    },
                    {
                        Fields.Email,
                        Fields.BackupConfig,
                        Fields.DeleteAccount,
                    },
                };
        }
    }

    public UserFragment()
    {
        super(R.layout.fragment_tableview);
    }

    /**
     * The settings singleton is fetched only when a context is attached; countries are loaded once
     * here and reused for the life of the fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getContext() != null)
        {
            accountSettings = AccountSettings.getInstance(getContext());
        }

        countries = locations.getCountries();
    }

    /**
     * Configures the table and registers this fragment as its delegate, so the table asks for
     * sections, rows and cells through the methods below.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        view.setBackgroundColor(Color.WHITE);
        tableView = view.findViewById(R.id.tableView);
        tableView.hasHeaderSeparator = false;
        tableView.setLight(false);
        tableView.hasFooter = true;
        tableView.delegate = this;
    }

    /**
     * Redraws on every resume so edits made in child screens, such as the backup screen, show up
     * on return.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if (!accountLoaded)
        {
            getUserInfo();
        }

        updateDisplay();
    }

    @Override
    public String getTitle(@NonNull Context context)
    {
        return getString(R.string.account_info);
    }

    @Override
    public void onCreateMenu(Menu menu, @NonNull MenuInflater menuInflater)
    {
        menu.clear();
        menuInflater.inflate(R.menu.menu_camera, menu);
    }

    /**
     * The camera action opens a picture dialog tagged "user_image"; the chosen bitmap comes back
     * through onImagePicked.
     */
    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem menuItem)
    {
        if (menuItem.getItemId() == R.id.action_camera)
        {
            PictureDialog.create("user_image").show(getChildFragmentManager(), "picture_dialog");
            return true;
        }

        return false;
    }

    /**
     * Stores the picked image on the shared settings using the current context.
     */
    @Override
    public void onImagePicked(String type, Bitmap image)
    {
        accountSettings.setImage(getContext(), image);
    }

    /**
     * Swaps in the dark camera icon each time the menu is prepared; the null check covers menus
     * that lack the camera item.
     */
    @Override
    public void onPrepareMenu(@NonNull Menu menu)
    {
        MenuProvider.super.onPrepareMenu(menu);
        MenuItem item = menu.findItem(R.id.action_camera);
        if (item != null)
        {
            item.setIcon(R.drawable.icon_camera_dark);
        }
    }

    /**
     * Posts the reload onto the UI thread so it can be called from request callbacks whatever
     * thread they run on; it does nothing once the fragment has no activity.
     */
    private void updateDisplay()
    {
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(() ->
            {
                tableView.reloadData();
            });
        }
    }

    /**
     * Receives results from both edit dialogs, using the dialog type to find the field. Text
     * results set one of the six text fields and always trigger a save, even when the type matches
     * none of them.
     */
    @Override
    public void onClose(int type, Object object)
    {
        if (object instanceof String)
        {
            switch (Fields.getValue(type))
            {
                case FirstName:
                    accountSettings.first = (String) object;
                    break;
                case LastName:
                    accountSettings.last = (String) object;
                    break;
                case Address1:
                    accountSettings.address1 = (String) object;
                    break;
                case Address2:
                    accountSettings.address2 = (String) object;
                    break;
                case City:
                    accountSettings.city = (String) object;
                    break;
                case PostalCode:
                    accountSettings.postal_code = (String) object;
                    break;
            }

            saveUserInfo();
        } else if (object instanceof Location)
        {
            // A chosen state is saved at once, while a chosen country first reloads the state list
            // through getStates(true), which clears a state the new country does not contain and
            // then saves.
            switch (Fields.getValue(type))
            {
                case State:
                    accountSettings.state = ((Location) object).getLocation();
                    saveUserInfo();
                    break;
                case Country:
                    accountSettings.country = ((Location) object).getLocation();
                    getStates(true);
                    break;
            }
        }

        updateDisplay();
    }

    /**
     * Supplies the chooser rows: the states list for State, the countries list for Country, and an
     * empty list for any other type.
     */
    @Override
    public ListAdapter getAdapter(int type)
    {
        if (Fields.getValue(type) == Fields.State)
        {
            return new ArrayAdapter<>(getContext(), R.layout.spinner_item, states);
        } else if (Fields.getValue(type) == Fields.Country)
        {
            return new ArrayAdapter<>(getContext(), R.layout.spinner_item, countries);
        }

        return new ArrayAdapter<>(getContext(), R.layout.spinner_item, new List<>());
    }

    /**
     * Sends all eight address fields on every save, not just the one that changed, so the server
     * copy matches the local settings in full.
     */
    private void saveUserInfo()
    {
        JSONObject json = new JSONObject();

        try
        {
            json.put("first", accountSettings.first);
            json.put("last", accountSettings.last);
            json.put("address1", accountSettings.address1);
            json.put("address2", accountSettings.address2);
            json.put("city", accountSettings.city);
            json.put("state", accountSettings.state);
            json.put("country", accountSettings.country);
            json.put("postal_code", accountSettings.postal_code);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        SetUserInfoRequest request = new SetUserInfoRequest(json, response ->
        {
            // Only failures are reported; a successful save changes nothing locally because the
            // settings were already updated before the request.
            if (response.response_code != Response.ResponseCode.NO_ERROR)
            {
                new ErrorMessage(this, response.response_code, true);
            }
        });
        Comm.sendRequest(getContext(), request);
    }

    /**
     * Fetches the account from the server; the response is accepted only when it has no error
     * code, carries both settings and permission, and the fragment still has a context.
     */
    private void getUserInfo()
    {
        GetUserInfoRequest request = new GetUserInfoRequest(response ->
        {
            GetUserInfoResponse userInfoResponse = new GetUserInfoResponse(response);

            if (userInfoResponse.response_code == Response.ResponseCode.NO_ERROR && userInfoResponse.accountSettings != null && userInfoResponse.permission != null && getContext() != null)
            {
                // onLoad stores the server data, and the instance is fetched again so this
                // fragment reads the stored copy rather than the one from onCreate.
                AccountSettings.onLoad(getContext(), userInfoResponse.accountSettings, userInfoResponse.permission);
                accountSettings = AccountSettings.getInstance(getContext());
                accountLoaded = true;
                // Country and state are resolved against the location lists before the first full
                // redraw.
                getCountries();
                updateDisplay();
            } else
            {
                new ErrorMessage(this, userInfoResponse.response_code, true);
            }
        });
        Comm.sendRequest(getContext(), request);
    }

    /**
     * Keeps the stored country only if it exactly matches an entry in the country list, otherwise
     * clears it to an empty string. With duplicate matches the last one wins, which gives the same
     * string either way.
     */
    private void getCountries()
    {
        Location location = null;

        for (Location found : countries)
        {
            if (accountSettings.country.equals(found.getLocation()))
            {
                location = found;
            }
        }

        if (location != null)
        {
            accountSettings.country = location.getLocation();
        } else
        {
            accountSettings.country = "";
        }

        // State resolution depends on the resolved country, so it runs after it, without saving
        // because nothing was edited.
        getStates(false);
        updateDisplay();
    }

    /**
     * Rebuilds the states list for the current country and keeps the stored state only if it is in
     * that list. For example, a country with no states leaves the list empty, clears the state and
     * hides the State row. The save flag is set only when the user changed the country.
     */
    private void getStates(boolean save)
    {
        Location country = locations.getCountry(accountSettings.country);
        // Reset before the lookup so an unknown or empty country leaves no states from the
        // previous country behind.
        states = new List<>();

        if (country != null)
        {
            states = locations.getStatesForCountry(country.getWoeid());
        }

        Location location = null;

        for (Location found : states)
        {
            if (found.getLocation().equals(accountSettings.state))
            {
                location = found;
            }
        }

        if (location != null)
        {
            accountSettings.state = location.getLocation();
        } else
        {
            accountSettings.state = "";
        }

        updateDisplay();

        if (save)
        {
            saveUserInfo();
        }
    }

    /**
     * Returns a string resource id for the row label; every constant has a case.
     */
    private int getTitle(Fields field)
    {
        switch (field)
        {
            case FirstName:
                return R.string.first_name;
            case LastName:
                return R.string.last_name;
            case Address1:
                return R.string.address_1;
            case Address2:
                return R.string.address_2;
            case City:
                return R.string.city;
            case PostalCode:
                return R.string.postal_code;
            case State:
                return R.string.state;
            case Country:
                return R.string.country;
            case Email:
                return R.string.email_address;
            case BackupConfig:
                return R.string.backup_configuration;
            case DeleteAccount:
                return R.string.delete_account;
            default:
                return 0;
        }
    }

    /**
     * Returns the stored value shown beneath the label; the action rows BackupConfig and
     * DeleteAccount show an empty string.
     */
    private String getUserText(Fields field)
    {
        switch (field)
        {
            case FirstName:
                return accountSettings.first;
            case LastName:
                return accountSettings.last;
            case Address1:
                return accountSettings.address1;
            case Address2:
                return accountSettings.address2;
            case City:
                return accountSettings.city;
            case PostalCode:
                return accountSettings.postal_code;
            case State:
                return accountSettings.state;
            case Country:
                return accountSettings.country;
            case Email:
                return accountSettings.email;
            default:
                return "";
        }
    }

    /**
     * The destructive row is red; every other row uses the theme foreground color.
     */
    private int getTextColor(Fields field)
    {
        if (field == Fields.DeleteAccount)
        {
            return Color.RED;
        }

        return getResources().getColor(R.color.foreground80, null);
    }

    /**
     * Only the backup row opens another screen, so only it shows the disclosure arrow.
     */
    private boolean hasDisclosure(Fields field)
    {
        return field == Fields.BackupConfig;
    }

    @Override
    public int numberOfSections(UITableView tableView)
    {
        return cells().length;
    }

    @Override
    public int numberOfRows(UITableView tableView, int section)
    {
        return cells()[section].length;
    }

    /**
     * The generic cell is the only layout this table uses, matching cellLayoutId; any other id
     * throws.
     */
    @Override
    public RecyclerView.ViewHolder cellForId(UITableView tableView, int id)
    {
        if (id == R.layout.cell_generic)
        {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            final View view = inflater.inflate(id, tableView, false);
            return new GenericViewHolder(view);
        }

        throw new IllegalArgumentException("Layout ID Not Supported: " + id);
    }

    /**
     * Holders are recycled, so description and badge are reset before the row is filled, which
     * keeps values from a previous row from showing through.
     */
    @Override
    public void updateRow(UITableView tableView, RecyclerView.ViewHolder cellHolder, IndexPath indexPath)
    {
        if (!(cellHolder instanceof GenericViewHolder))
        {
            return;
        }

        GenericViewHolder holder = (GenericViewHolder) cellHolder;
        // Uses the same cells() layout the table was sized with, so the State row shifts later
        // rows by one when present.
        Fields field = cells()[indexPath.section][indexPath.row];

        holder.description.setText("");
        holder.badge.setVisibility(View.GONE);

        holder.label.setText(getTitle(field));
        holder.label.setVisibility(View.VISIBLE);
        holder.label.setTextColor(getTextColor(field));

        holder.description.setText(getUserText(field));
        holder.description.setVisibility(View.VISIBLE);

        if (hasDisclosure(field))
        {
            holder.accessory.setImageResource(R.drawable.icon_disclosure);
            holder.accessory.setVisibility(View.VISIBLE);
        } else
        {
            holder.accessory.setVisibility(View.GONE);
        }
    }

    @Override
    public int cellLayoutId(UITableView tableView, IndexPath indexPath)
    {
        return R.layout.cell_generic;
    }

    @Override
    public boolean isScrollEnabled()
    {
        return true;
    }

    @Override
    public String titleForFooter(UITableView tableView, int section)
    {
        return "";
    }

    @Override
    public String titleForHeader(UITableView tableView, int section)
    {
        return "";
    }

    /**
     * Decides the action from the field at the tapped position; every tap reports as handled.
     */
    @Override
    public boolean didSelectRow(UITableView tableView, IndexPath indexPath)
    {
        Fields field = cells()[indexPath.section][indexPath.row];

        switch (field)
        {
            case FirstName:
            case LastName:
            case Address1:
            case Address2:
            case City:
            case PostalCode:
            {
                // Text fields open a dialog capped at 32 characters and prefilled with the current
                // value; the field ordinal set as type is what onClose decodes.
                TextEditDialog dialog = new TextEditDialog();
                dialog.setMaxLength(32);
                dialog.setStartText(getUserText(field));
                dialog.setTitle(getString(getTitle(field)));
                dialog.setType(field.ordinal());
                dialog.show(getChildFragmentManager(), "user_info_dialog");
            }
            break;
            case State:
            case Country:
            {
                // The chooser gets its rows later from getAdapter, keyed by the same ordinal.
                ChooserDialog dialog = new ChooserDialog();
                dialog.setTitle(getString(getTitle(field)));
                dialog.setType(field.ordinal());
                dialog.show(getChildFragmentManager(), "user_info_dialog");
            }
            break;
            case BackupConfig:
                navigation.push(new BackupFragment());
                break;
            case DeleteAccount:
            {
                // Margins are given in dp and converted to pixels; at density 2.0 the sides get 48
                // px and top and bottom 32 px.
                float pixelDensity = getResources().getDisplayMetrics().density;

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                FrameLayout container = new FrameLayout(getContext());

                AppCompatEditText passwordEditText = new AppCompatEditText(getContext());
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.leftMargin = params.rightMargin = (int) (24 * pixelDensity);
                params.topMargin = params.bottomMargin = (int) (16 * pixelDensity);
                passwordEditText.setLayoutParams(params);
                passwordEditText.setHint(R.string.password);
                passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

                // Autofill exclusion needs API 26 (O) or later, so older versions skip it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    passwordEditText.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
                }

                container.addView(passwordEditText);
                builder.setView(container);

                builder.setTitle(R.string.delete_account).setMessage(R.string.delete_account_message)
                       .setNeutralButton(R.string.cancel, null)
                       .setNegativeButton(R.string.delete, (dialog, which) ->
                       {
                           confirmDelete(passwordEditText);
                       });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                // The button can be recolored only after show(), because AlertDialog creates its
                // buttons at that point.
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.RED);
            }
            break;
        }

        return true;
    }

    /**
     * Sends the password with the stored email to delete the account, showing a loading dialog
     * until the response arrives; an empty field still sends an empty password.
     */
    private void confirmDelete(AppCompatEditText passwordEditText)
    {
        Editable text = passwordEditText.getText();
        if (text != null && getContext() != null)
        {
            new LoadingDialog().show(getChildFragmentManager(), "loading_dialog");
            DeleteAccountRequest request = new DeleteAccountRequest(AccountSettings.getInstance(getContext()).email, text.toString(),
                    response ->
                    {
                        if (getActivity() != null)
                        {
                            getActivity().runOnUiThread(() ->
                            {
                                // The loading dialog is looked up by tag and removed with
                                // commitNow so it is gone before the outcome is shown; a failed
                                // removal is printed and the handling goes on.
                                Fragment loading = getChildFragmentManager().findFragmentByTag("loading_dialog");
                                if (loading != null)
                                {
                                    try
                                    {
                                        getChildFragmentManager().beginTransaction().remove(loading).commitNow();
                                    } catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }

                                if (response.response_code == Response.ResponseCode.NO_ERROR)
                                {
                                    // After deletion the session is ended and CloudActivity starts
                                    // in a fresh task, clearing every screen of the deleted
                                    // account.
                                    Http.logout();
                                    Intent intent = new Intent(getContext(), CloudActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                } else
                                {
                                    new ErrorMessage(this, response.response_code, false);
                                }
                            });
                        }
                    });
            Comm.sendRequest(getContext(), request);
        }
    }

    @Override
    public boolean canRotate()
    {
        return true;
    }
}
