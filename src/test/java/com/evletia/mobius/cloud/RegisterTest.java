/*
 * Walks the registration pages from the login options: e-mail, password twice, then the
 * confirmation page, whose button leads to the login page. passwordPage() is shared by both tests
 * and first checks that "new@example" leaves the continue button disabled before entering a
 * mixed-case address.
 */
package com.evletia.mobius.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.evletia.mobius.R;

import org.junit.Test;

import stubs.cloud.CloudServer;

/** Creating an account: e-mail, password twice, confirmation, then the login page filled in. */
public class RegisterTest extends AccountTest {
    private RegisterPasswordFragment passwordPage(CloudActivity a) {
        click(a, R.id.create_account_button);
        RegisterEmailFragment email = (RegisterEmailFragment) page(a);
        type(email, R.id.field1, "new@example");
        assertFalse(email.requireView().findViewById(R.id.main_button).isEnabled());
        // Typing replaces the field's text, so the button's state is now judged on the mixed-case
        // address alone.
        type(email, R.id.field1, "New@Example.com");
        press(email, R.id.main_button);
        return (RegisterPasswordFragment) page(a);
    }

    @Test
    public void registerThenLoginPageHoldsTheNewAccount() throws Exception {
        CloudActivity a = options();
        RegisterPasswordFragment password = passwordPage(a);
        type(password, R.id.field1, "seahorse1");
        type(password, R.id.field2, "seahorse1");
        press(password, R.id.main_button);
        waitFor("confirmation", () -> page(a) instanceof RegisterFinalFragment, 10000);
        // The stub server holds the account under the lower-cased address, while the login page
        // keeps the case as typed.
        assertEquals("seahorse1", CloudServer.users.get("new@example.com").password);

        press(page(a), R.id.main_button);
        LoginFragment login = (LoginFragment) page(a);
        assertEquals("New@Example.com", ((android.widget.TextView) login.requireView().findViewById(R.id.field1)).getText().toString());
        // A single back-stack entry remains, so the registration pages are not left stacked
        // beneath the login page.
        assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void emptyPasswordShowsTooShort() throws Exception {
        CloudActivity a = options();
        press(passwordPage(a), R.id.main_button);
        // An empty password is answered with the too-short error in a dialog.
        assertEquals(a.getString(R.string.ERROR_PASSWORD_TOO_SHORT), message());
        // No account is created on the stub server when the password is rejected.
        assertNull(CloudServer.users.get("new@example.com"));
    }
}
