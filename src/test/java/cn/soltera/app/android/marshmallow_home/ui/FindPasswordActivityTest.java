/*
 * Drives the forgot-password flow end to end under Robolectric. An account is created in
 * StandIns.cloud, and the forget link on LoginActivity opens FindPasswordActivity. Fields are then
 * filled and buttons pressed through click, which blocks until the screen answers. The test
 * checks, in order: the unregistered-number reply, the local code-format rule, a wrong code
 * leaving the stored password untouched, and a correct code leading back to LoginActivity with the
 * phone filled in.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import static org.junit.Assert.assertEquals;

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

/** Resetting a forgotten password from LoginActivity with an SMS code, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FindPasswordActivityTest {
    /**
     * Runs once for the class; every test here relies on StandIns.cloud being up, and the matching
     * stop runs after the last test.
     */
    @BeforeClass
    public static void standIns() throws Exception {
        AppRun.startStandIns();
    }

    @AfterClass
    public static void stop() {
        AppRun.stopStandIns();
    }

    private static void set(FindPasswordActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Records the toast count and the latest dialog before the click, so the wait can tell a reply
     * from what was already on screen. Without these snapshots an earlier toast would end the wait
     * at once.
     */
    private static String click(FindPasswordActivity screen, int id) {
        int toasts = ShadowToast.shownToastCount();
        Dialog dialog = ShadowDialog.getLatestDialog();
        screen.findViewById(id).performClick();
        // Since && binds tighter than ||, this waits for a new toast or for a new dialog that is a
        // CommonDialog; a reply shown as that dialog ends the wait even though no toast appears.
        AppRun.waitFor(() -> ShadowToast.shownToastCount() > toasts
                || ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog() instanceof CommonDialog);
        return AppRun.toast();
    }

    @Test
    public void resetByPhoneWithSmsCode() {
        CloudServer.User user = StandIns.cloud.createAccount("13800138000", "oldpass1");
        AppRun.reset();
        LoginActivity login = AppRun.open(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        login.findViewById(R.id.tv_login_forget_password).performClick();
        FindPasswordActivity find = AppRun.follow(login, FindPasswordActivity.class);

        set(find, R.id.et_phone, "13800138999");
        // The number differs from the created account, so the server side finds no such user.
        assertEquals("This account is not registered", click(find, R.id.btn_sms_code));
        set(find, R.id.et_phone, user.phone);
        // Only after this reply does StandIns.cloud hold a code for the phone, so lastCode must be
        // read after it.
        assertEquals("The code has been sent", click(find, R.id.btn_sms_code));
        String code = StandIns.cloud.lastCode(user.phone);
        set(find, R.id.et_phone_password, "newpass1");
        set(find, R.id.et_phone_password_confirm, "newpass1");
        set(find, R.id.et_phone_verification_code, "12");
        // The expected text is read from resources, so rewording the string does not break the
        // test.
        assertEquals(find.getString(R.string.err_verification_rule), click(find, R.id.btn_phone));
        set(find, R.id.et_phone_verification_code, code.charAt(0) == '9' ? "0" + code.substring(1) : "9" + code.substring(1));
        assertEquals("The verification code is wrong", click(find, R.id.btn_phone));
        // Checks the account on the cloud side directly, proving the rejected code changed
        // nothing.
        assertEquals("oldpass1", user.password);

        set(find, R.id.et_phone_verification_code, code);
        // The reply is a confirmation dialog, not a toast, so the returned text is not checked.
        click(find, R.id.btn_phone);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        // The positive button must lead back to LoginActivity; the next two checks show the phone
        // was handed over and the new password was stored.
        LoginActivity next = AppRun.follow(find, LoginActivity.class);
        assertEquals(user.phone, ((EditText) next.findViewById(R.id.et_login_user)).getText().toString());
        assertEquals("newpass1", user.password);
    }
}
