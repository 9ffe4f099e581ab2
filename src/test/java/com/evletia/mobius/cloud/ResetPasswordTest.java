/*
 * Reaches the forgot-password page through the login page's extra button and checks both outcomes.
 * A known address gets mail on the stub server and the page's sub-label changes to the sent
 * notice. An unknown address shows the server's own text in a dialog.
 */
package com.evletia.mobius.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import com.evletia.mobius.R;

import org.junit.Test;

import stubs.cloud.CloudServer;

/** Forgot password: the cloud mails a new one; an unknown address shows the cloud's own message. */
public class ResetPasswordTest extends AccountTest {
    private ForgotPasswordFragment resetPage(CloudActivity a) {
        click(a, R.id.login_button);
        press(page(a), R.id.extra_button);
        return (ForgotPasswordFragment) page(a);
    }

    @Test
    public void resetMailsANewPasswordThenBackToLogin() throws Exception {
        account(EMAIL, PASSWORD);
        CloudActivity a = options();
        ForgotPasswordFragment reset = resetPage(a);
        type(reset, R.id.field1, EMAIL);
        press(reset, R.id.main_button);
        TextView sub = reset.requireView().findViewById(R.id.subLabel);
        String sent = a.getString(R.string.a_password_reset_link_has_been_sent_to_your_email_please_check_your_email_and_click_the_link_to_set_a_new_password_be_sure_to_check_your_junk_mail_folder);
        // Success shows only as the sub-label's text changing, so the test polls for that exact
        // string.
        waitFor("reset sent", () -> sent.equals(sub.getText().toString()), 10000);
        assertNotNull(CloudServer.mail.get(EMAIL));
        // After sending, the same main button leads back to the login page.
        press(reset, R.id.main_button);
        assertEquals(LoginFragment.class, page(a).getClass());
    }

    @Test
    public void unknownAddressShowsTheCloudsMessage() throws Exception {
        CloudActivity a = options();
        ForgotPasswordFragment reset = resetPage(a);
        type(reset, R.id.field1, "nobody@example.com");
        press(reset, R.id.main_button);
        // The expected text is the stub server's message as it arrives, not one of the app's
        // string resources.
        assertEquals("No account for this e-mail address", message());
    }
}
