/*
 * Covers RegisterActivity reached from LoginActivity's register link, by phone and by e-mail.
 * openRegister resets the app and opens a fresh LoginActivity each time, set fills a field by id,
 * and click presses a button, waits for a new toast or a newly shown CommonDialog, and returns the
 * latest toast text. Verification codes are read back with StandIns.cloud.lastCode for the address
 * just used, so a code must have been sent first. A successful registration shows a dialog whose
 * positive button opens LoginActivity with the new account filled in.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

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
import standin.StandIns;

/** Registering from LoginActivity by phone (SMS code) or e-mail, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    @BeforeClass
    public static void standIns() throws Exception {
        AppRun.startStandIns();
    }

    @AfterClass
    public static void stop() {
        AppRun.stopStandIns();
    }

    private static RegisterActivity openRegister() {
        AppRun.reset();
        LoginActivity login = AppRun.open(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        login.findViewById(R.id.tv_login_register).performClick();
        return AppRun.follow(login, RegisterActivity.class);
    }

    private static void set(RegisterActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String click(RegisterActivity screen, int id) {
        // The snapshots taken before the click let the wait ignore toasts and dialogs from earlier
        // steps; when the outcome is a dialog, the returned toast may be an older one, which is
        // why those calls ignore it.
        int toasts = ShadowToast.shownToastCount();
        Dialog dialog = ShadowDialog.getLatestDialog();
        screen.findViewById(id).performClick();
        AppRun.waitFor(() -> ShadowToast.shownToastCount() > toasts
                || ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog() instanceof CommonDialog);
        return AppRun.toast();
    }

    @Test
    public void registerByPhoneThenLogIn() {
        String phone = "13912345678";
        RegisterActivity register = openRegister();
        set(register, R.id.et_register_phone, phone);
        assertEquals("The code has been sent", click(register, R.id.btn_sms_code));
        set(register, R.id.et_register_phone_verification_code, StandIns.cloud.lastCode(phone));
        set(register, R.id.et_register_phone_password, "phonepass");
        set(register, R.id.et_register_phone_password_confirm, "phonepass");
        // The return value is unused here because success shows a dialog rather than a toast.
        click(register, R.id.btn_register_phone);

        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals(register.getString(R.string.register_success_title),
                ((TextView) done.findViewById(R.id.title)).getText().toString());
        done.findViewById(R.id.positive).performClick();
        LoginActivity login = AppRun.follow(register, LoginActivity.class);
        // The phone number used to register is filled in as the login user.
        assertEquals(phone, ((EditText) login.findViewById(R.id.et_login_user)).getText().toString());

        ((EditText) login.findViewById(R.id.et_login_password)).setText("phonepass");
        login.findViewById(R.id.btn_submit).performClick();
        // Sign-in with the new password succeeding shows as the login screen finishing.
        AppRun.waitFor(login::isFinishing);
    }

    @Test
    public void registerByMailChecksAccountCodeAndPasswords() {
        String mail = "new.user@example.com";
        RegisterActivity register = openRegister();
        register.findViewById(R.id.tv_register_mail_tab).performClick();
        set(register, R.id.et_register_mail, AppRun.LOGIN);
        // AppRun.LOGIN is the account the tests already sign in with, so asking for a code for it
        // is refused.
        assertEquals("This account is already registered", click(register, R.id.btn_mail_code));

        set(register, R.id.et_register_mail, mail);
        assertEquals("The code has been sent", click(register, R.id.btn_mail_code));
        String code = StandIns.cloud.lastCode(mail);
        set(register, R.id.et_register_mail_verification_code, code);
        set(register, R.id.et_register_mail_password, "mailpass1");
        set(register, R.id.et_register_mail_password_confirm, "mailpass2");
        // Mismatched passwords are caught with the real code still in place, giving
        // err_password_equal.
        assertEquals(register.getString(R.string.err_password_equal), click(register, R.id.btn_register_mail));

        set(register, R.id.et_register_mail_password_confirm, "mailpass1");
        set(register, R.id.et_register_mail_verification_code, code.charAt(0) == '9' ? "0" + code.substring(1) : "9" + code.substring(1));
        // Only the code's first digit is altered (9 to 0, anything else to 9), and the expected
        // message is literal text rather than a string resource.
        assertEquals("The verification code is wrong", click(register, R.id.btn_register_mail));

        set(register, R.id.et_register_mail_verification_code, code);
        click(register, R.id.btn_register_mail);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        LoginActivity login = AppRun.follow(register, LoginActivity.class);
        assertEquals(mail, ((EditText) login.findViewById(R.id.et_login_user)).getText().toString());
        // Confirming the success dialog also finishes the register screen.
        assertTrue(register.isFinishing());
    }
}
