/*
 * Logs in on LoginActivity against StandIns.cloud, using the submit helper to fill both fields,
 * press submit and wait for a reply. The first test repeats wrong logins until an image code is
 * demanded, then logs in with it. The second test checks that a remembered account refills a new
 * login screen. The last test covers an empty password and a server that is down, restarting
 * StandIns afterwards so later tests still reach it.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.center.command.LoginStore;
import cn.soltera.app.android.marshmallow_home.MyApplication;
import cn.myzm.marshmallow_home.R;
import standin.CloudServer;
import standin.StandIns;

/** Logging in on LoginActivity against the cloud stand-in: image code after failed logins, remembered account, errors. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @BeforeClass
    public static void standIns() throws Exception {
        AppRun.startStandIns();
    }

    @AfterClass
    public static void stop() {
        AppRun.stopStandIns();
    }

    private static LoginActivity openLogin() {
        return AppRun.open(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
    }

    /**
     * Waits until the screen either finishes, which means success, or shows a new toast; the count
     * taken before the click keeps an old toast from ending the wait.
     */
    private static void submit(LoginActivity login, String password) {
        ((EditText) login.findViewById(R.id.et_login_user)).setText(AppRun.LOGIN);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
        int toasts = ShadowToast.shownToastCount();
        login.findViewById(R.id.btn_submit).performClick();
        AppRun.waitFor(() -> login.isFinishing() || ShadowToast.shownToastCount() > toasts);
    }

    @Test
    public void imageCodeAfterFailedLoginsThenLogin() {
        AppRun.reset();
        // Clears the stored session so the login starts from nothing.
        MyApplication.clearSession();
        LoginActivity login = openLogin();
        // Exactly FAILS_BEFORE_CAPTCHA wrong logins are made; each must still give the plain
        // wrong-password toast.
        for (int i = 0; i < CloudServer.FAILS_BEFORE_CAPTCHA; i++) {
            submit(login, "wrong-password");
            assertEquals("Wrong account or password", AppRun.toast());
        }
        ImageView image = login.findViewById(R.id.iv_login_image_code);
        // The image is loaded after the last failure, so this waits for it rather than checking at
        // once.
        AppRun.waitFor(() -> image.getDrawable() != null);
        assertEquals(View.VISIBLE, login.findViewById(R.id.rl_login_image_code).getVisibility());

        submit(login, AppRun.PASSWORD);
        // With the image code shown but empty, a correct password is refused locally.
        assertEquals(login.getString(R.string.err_auth_code_null), AppRun.toast());

        ((EditText) login.findViewById(R.id.et_login_image_code)).setText(StandIns.cloud.lastImageCode());
        // The code is taken from StandIns.cloud, which saw the last image request.
        submit(login, AppRun.PASSWORD);
        assertTrue(login.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // Success must open MainActivity and store the user name in LoginStore.
        assertEquals(AppRun.LOGIN, LoginStore.getUserInfo().username);
    }

    @Test
    public void rememberedAccountIsFilledIn() {
        AppRun.reset();
        LoginActivity login = openLogin();
        ((CheckBox) login.findViewById(R.id.cb_login_remember_password)).setChecked(true);
        // The remember box is ticked before submitting, so the account is saved on success.
        submit(login, AppRun.PASSWORD);
        assertTrue(login.isFinishing());

        // A fresh LoginActivity must refill both fields and keep the box ticked.
        LoginActivity next = openLogin();
        assertEquals(AppRun.LOGIN, ((EditText) next.findViewById(R.id.et_login_user)).getText().toString());
        assertEquals(AppRun.PASSWORD, ((EditText) next.findViewById(R.id.et_login_password)).getText().toString());
        assertTrue(((CheckBox) next.findViewById(R.id.cb_login_remember_password)).isChecked());
    }

    @Test
    public void emptyPasswordAndNetworkFailure() throws Exception {
        AppRun.reset();
        LoginActivity login = openLogin();
        submit(login, "");
        // An empty password is refused locally with its own message.
        assertEquals(login.getString(R.string.err_password_null), AppRun.toast());

        // Stops the servers so the next login cannot reach them; the screen must show the failure
        // toast and stay open.
        AppRun.stopStandIns();
        try {
            submit(login, AppRun.PASSWORD);
            assertEquals(login.getString(R.string.err_login_failed), AppRun.toast());
            assertTrue(!login.isFinishing());
        } finally {
            // Restarts the servers in finally, so later tests and the class teardown find them
            // running even if an assert fails.
            AppRun.startStandIns();
        }
    }
}
