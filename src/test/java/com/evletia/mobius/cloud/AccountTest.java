/*
 * Shared helpers let the account-screen tests drive CloudActivity as a user would. options()
 * starts it with the EULA flag already stored, and login() fills and submits the login page. row,
 * select and enter work table rows and text dialogs. Every helper that clicks then idles the main
 * looper, so the fragment or dialog it produced exists before the next lookup. serverTank() writes
 * the account's tank file on the stub server, and tankNames() reads the phone's list back for
 * comparison.
 */
package com.evletia.mobius.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.utilities.List;
import com.evletia.mobius.AppTest;
import com.evletia.mobius.R;
import com.evletia.uitableview.GenericViewHolder;
import com.evletia.uitableview.UITableView;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

import stubs.cloud.CloudServer;
import stubs.device.Devices;

/** The account screens' fixtures: the app started past the EULA, the page shown in its login flow, typing and pressing. */
public abstract class AccountTest extends AppTest {
    static final String EMAIL = "reefer@example.com", PASSWORD = "coral-reef";

    /** The launcher past the EULA, once its login options show. */
    CloudActivity options() throws Exception {
        // The flag goes into the default preferences file (package name plus "_preferences")
        // before launch, and commit() writes it synchronously, so the launch already sees it.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putBoolean("EULA_KEY1", true).commit();
        CloudActivity a = (CloudActivity) launch();
        // The login button is polled for up to 10000 ms because the options may become visible
        // after launch() returns.
        waitFor("login options", () -> a.findViewById(R.id.login_button).getVisibility() == View.VISIBLE, 10000);
        return a;
    }

    /** Logs in through the login page. */
    static void login(CloudActivity a, String email, String password) {
        click(a, R.id.login_button);
        LoginFragment login = (LoginFragment) page(a);
        type(login, R.id.field1, email);
        type(login, R.id.field2, password);
        press(login, R.id.main_button);
    }

    /** The table's row that shows the label, scrolled into view. */
    static GenericViewHolder row(UITableView table, String label) {
        for (int i = 0; i < table.getAdapter().getItemCount(); i++) {
            // Each position is scrolled to and pumped first, because
            // findViewHolderForAdapterPosition returns null for a row that has not been laid out.
            table.scrollToPosition(i);
            Devices.pump();
            RecyclerView.ViewHolder h = table.findViewHolderForAdapterPosition(i);
            // Holders of other types are skipped, and the first matching label wins, so with
            // duplicate labels the topmost row is returned.
            if (h instanceof GenericViewHolder && label.equals(((GenericViewHolder) h).label.getText().toString())) return (GenericViewHolder) h;
        }
        // Running past the last item fails the test and names the missing label.
        throw new AssertionError("no row " + label);
    }

    static void select(UITableView table, String label) {
        row(table, label).itemView.performClick();
        // Idling after the click lets the row's handler run, so its dialog or page is there for
        // the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the text dialog shown last and presses OK. */
    static void enter(String text) {
        // Only the most recent dialog is used, so the text dialog must be the last one shown, with
        // its field under R.id.name.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) d.findViewById(R.id.name)).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment page(CloudActivity a) {
        // Idling first lets any pending fragment transaction commit, so the container holds the
        // page just navigated to.
        shadowOf(Looper.getMainLooper()).idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static void type(Fragment f, int id, String text) {
        ((TextView) f.requireView().findViewById(id)).setText(text);
    }

    static void press(Fragment f, int id) {
        f.requireView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the dialog shown last, once one with a message (not an empty one) shows. */
    static String message() {
        AlertDialog[] d = new AlertDialog[1];
        // The one-element array carries the dialog out of the lambda. A showing dialog with a null
        // or empty message counts as not there yet, so the wait goes on.
        waitFor("a message", () -> (d[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && d[0].isShowing() && shadowOf(d[0]).getMessage() != null && shadowOf(d[0]).getMessage().length() > 0, 10000);
        return shadowOf(d[0]).getMessage().toString();
    }

    /** The account's tank file on the server holding one tank of that name, as another phone saved it. */
    static void serverTank(String... names) {
        List<Tank> tanks = new List<>();
        // Each name becomes a tank without devices, all with the same short and byte values, and
        // the list replaces the account's config.json.
        for (String name : names) tanks.add(new Tank(name, new List<TDevice>(), (short) 0x1234, (byte) 2));
        // The account must already exist on the stub server, or u is null and the put fails.
        CloudServer.User u = CloudServer.users.get(EMAIL);
        u.files.put("config.json", new TankList(tanks).data());
        u.times.put("config.json", new Date(System.currentTimeMillis() + 1000)); // Last-Modified counts whole seconds
    }

    String tankNames() {
        StringBuilder b = new StringBuilder();
        // Names are joined in list order with bare commas: tanks Reef and Lagoon give
        // "Reef,Lagoon", and no tanks give "".
        for (Tank t : TankList.list(app).tanks) b.append(b.length() > 0 ? "," : "").append(t.getName());
        return b.toString();
    }
}
