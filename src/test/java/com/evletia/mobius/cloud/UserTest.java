/*
 * Tests the account page and account switching in the large landscape configuration, where the
 * tank table and the account page are fragments found in MainSplitActivity. tanks() logs in with
 * one server tank and keeps that activity in a field. Later steps use the field to find fragments
 * and to deliver the camera result. userPage() changes the first name on the server before opening
 * the page, so the page must read it from the cloud.
 */
package com.evletia.mobius.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.c2.comm.http.Http;
import com.c2.comm.model.AccountSettings;
import com.c2.comm.model.TankList;
import com.evletia.mobius.R;
import com.evletia.mobius.deviceSetup.DeviceSetupActivity;
import com.evletia.mobius.tankList.TankTableActivity;
import com.evletia.mobius.tankList.TankTableFragment;
import com.evletia.mobius.vitals.MainSplitActivity;
import com.evletia.uitableview.UITableView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.cloud.CloudServer;

/** The account: its details page reached from the tank table (read, change, photo, delete), and logging out. */
@Config(qualifiers = "large-land")
public class UserTest extends AccountTest {
    /**
     * Set only by tanks(), so every test must go through tanks() or userPage() before using it.
     */
    private FragmentActivity split;

    private TankTableFragment tanks() throws Exception {
        loggedIn(EMAIL, PASSWORD);
        serverTank("Reef");
        launch();
        split = reach(MainSplitActivity.class);
        return shown(split, TankTableFragment.class);
    }

    /** The activity's fragment of the type, once it has a view. */
    private static <T extends Fragment> T shown(FragmentActivity a, Class<T> type) {
        Object[] f = new Object[1];
        // The array carries the match out of the lambda, and a fragment that exists but has no
        // view yet keeps the wait going.
        waitFor(type.getSimpleName(), () -> (f[0] = find(a, type)) != null && ((Fragment) f[0]).getView() != null, 10000);
        return type.cast(f[0]);
    }

    /** Switch account from the tank table: logged out, then the login to the account. */
    private void switchTo(TankTableFragment table, String email, String password) throws Exception {
        table.requireView().findViewById(R.id.switchAccountButton).performClick();
        CloudActivity options = reach(CloudActivity.class);
        // Switching logs out before the options show: no session, an empty local tank list and an
        // empty saved e-mail.
        assertFalse(Http.loggedIn());
        assertEquals(0, TankList.list(app).count());
        assertEquals("", AccountSettings.getInstance(app).email);
        waitFor("login options", () -> options.findViewById(R.id.login_button).getVisibility() == View.VISIBLE, 10000);
        login(options, email, password);
    }

    private UserFragment userPage() throws Exception {
        TankTableFragment table = tanks();
        CloudServer.users.get(EMAIL).data.addProperty("first", "Nemo"); // changed on another phone
        table.requireView().findViewById(R.id.emailLabel).performClick();
        return shown(split, UserFragment.class);
    }

    @Test
    public void detailsAreReadAndAChangeIsSaved() throws Exception {
        UserFragment user = userPage();
        UITableView table = user.requireView().findViewById(R.id.tableView);
        // The description is polled because the cloud's value arrives after the page has been
        // shown.
        waitFor("the name from the cloud", () -> "Nemo".equals(row(table, app.getString(R.string.first_name)).description.getText().toString()), 10000);
        select(table, app.getString(R.string.first_name));
        enter("Dory");
        waitFor("the cloud to store it", () -> "Dory".equals(CloudServer.users.get(EMAIL).data.get("first").getAsString()), 10000);
    }

    @Test
    public void aPhotoTakenGoesToTheCloud() throws Exception {
        UserFragment user = userPage();
        Toolbar bar = user.requireParentFragment().requireView().findViewById(R.id.toolbar);
        // The camera item is handed straight to the fragment, taken from the toolbar in its parent
        // fragment's view.
        user.onMenuItemSelected(bar.getMenu().findItem(R.id.action_camera));
        waitFor("the picture choice", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        // Item 0 of the picture choice starts an activity for result, whose intent the shadow
        // returns so the result can be sent back to it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(split).getNextStartedActivityForResult().intent;
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        // The bitmap goes back in the "data" extra as a successful result, and the test passes
        // once img/profile_image.png appears among the account's files.
        shadowOf(split).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        waitFor("the photo on the cloud", () -> CloudServer.users.get(EMAIL).files.containsKey("img/profile_image.png"), 10000);
    }

    @Test
    public void deleteAccountNeedsTheRightPassword() throws Exception {
        UserFragment user = userPage();
        for (String password : new String[]{"wrong-one", PASSWORD}) {
            select(user.requireView().findViewById(R.id.tableView), app.getString(R.string.delete_account));
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) ((FrameLayout) shadowOf(d).getView()).getChildAt(0)).setText(password);
            // The negative button is the one that submits the deletion with the typed password.
            d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // This compares references, and the array holds the PASSWORD constant itself, so only
            // the "wrong-one" pass takes this branch.
            if (password != PASSWORD) {
                assertEquals(app.getString(R.string.ERROR_INVALID_PASSWORD), message());
                // The error dialog is closed with its positive button before the second pass opens
                // a new delete dialog.
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // With the right password the account goes from the stub server, the session ends and the
        // app returns to CloudActivity.
        reach(CloudActivity.class);
        assertFalse(CloudServer.users.containsKey(EMAIL));
        assertFalse(Http.loggedIn());
    }

    @Test
    public void switchAccountLogsOutAndTheNewLoginOpensTheTankTableOrDeviceSetup() throws Exception {
        TankTableFragment table = tanks();
        // The server now holds two tanks, so after logging back in the table must list both.
        serverTank("Reef", "Lagoon"); // one added on another phone
        switchTo(table, EMAIL, PASSWORD);
        TankTableFragment list = shown(reach(TankTableActivity.class), TankTableFragment.class);
        waitFor("both tanks in the table", () -> text(list.requireView(), "Reef") != null && text(list.requireView(), "Lagoon") != null, 10000);

        // An account without tanks goes on to device setup, as the app's start does.
        account("newcomer@example.com", "first-tank");
        // The new account's accepted version is set so its login skips the privacy page; having no
        // tanks, it should end in device setup.
        CloudServer.users.get("newcomer@example.com").accepted = CloudServer.policyVersion;
        switchTo(list, "newcomer@example.com", "first-tank");
        reach(DeviceSetupActivity.class);
    }
}
