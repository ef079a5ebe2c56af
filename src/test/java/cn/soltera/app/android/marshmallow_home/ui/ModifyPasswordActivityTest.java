/*
 * Drives ModifyPasswordActivity through a signed-in session: an account is created with
 * StandIns.cloud, LoginActivity signs it in, then the password form is submitted three times on
 * one screen. submit fills all three inputs, clicks, waits for either a new toast or a newly shown
 * CommonDialog, and returns the latest toast text, so each call must end in one of those two
 * outcomes or the wait never succeeds. The two failing submissions are checked to leave the stored
 * password unchanged before the successful change, whose dialog leads back to LoginActivity.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.dialog.CommonDialog;
import cn.myzm.marshmallow_home.R;
import standin.CloudServer;
import standin.StandIns;

/** Changing the password with the old one (the Personal tab's "password" row), against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ModifyPasswordActivityTest {
    @BeforeClass
    public static void standIns() throws Exception {
        AppRun.startStandIns();
    }

    @AfterClass
    public static void stop() {
        AppRun.stopStandIns();
    }

    private static String submit(ModifyPasswordActivity screen, String old, String password, String confirm) {
        screen.oldPasswordInput.setText(old);
        screen.passwordInput.setText(password);
        screen.confirmPasswordInput.setText(confirm);
        // The toast count and latest dialog are captured before the click, so the wait below only
        // accepts a toast or dialog produced by this submission and not one left from an earlier
        // call.
        int toasts = ShadowToast.shownToastCount();
        Dialog dialog = ShadowDialog.getLatestDialog();
        screen.submitButton.performClick();
        AppRun.waitFor(() -> ShadowToast.shownToastCount() > toasts
                || ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog() instanceof CommonDialog);
        return AppRun.toast();
    }

    @Test
    public void changePasswordWithOldPassword() {
        CloudServer.User user = StandIns.cloud.createAccount("change@example.com", "oldpass1");
        AppRun.reset();
        LoginActivity login = AppRun.open(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((EditText) login.findViewById(R.id.et_login_user)).setText(user.email);
        ((EditText) login.findViewById(R.id.et_login_password)).setText("oldpass1");
        login.findViewById(R.id.btn_submit).performClick();
        AppRun.waitFor(login::isFinishing);

        ModifyPasswordActivity modify = AppRun.open(ModifyPasswordActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ModifyPasswordActivity.class));
        assertTrue(modify.verificationSelectText.isShown()); // another method can be chosen
        // The confirmation differs from the new password, so the expected toast is the app's own
        // err_password_equal string rather than literal text.
        assertEquals(modify.getString(R.string.err_password_equal), submit(modify, "oldpass1", "newpass1", "newpass2"));
        assertEquals("The old password is wrong", submit(modify, "badpass1", "newpass1", "newpass1"));
        // Neither failed submission changed the password of the account held by StandIns.cloud.
        assertEquals("oldpass1", user.password);

        submit(modify, "oldpass1", "newpass1", "newpass1");
        // The success dialog's positive button is what leads to the login screen, which is
        // expected to show the account's username even though sign-in used the e-mail.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        LoginActivity next = AppRun.follow(modify, LoginActivity.class);
        assertEquals(user.username, ((EditText) next.findViewById(R.id.et_login_user)).getText().toString());
        assertEquals("newpass1", user.password);
    }
}
