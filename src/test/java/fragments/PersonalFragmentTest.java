package fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.blankj.utilcode.util.AppUtils;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import app.center.command.ApiUrls;
import app.center.command.LoginStore;
import app.dialog.UpdateConfirmDialog;
import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.ui.AgreementActivity;
import cn.soltera.app.android.marshmallow_home.ui.AppRun;
import cn.soltera.app.android.marshmallow_home.ui.FeedbackActivity;
import cn.soltera.app.android.marshmallow_home.ui.LoginActivity;
import cn.soltera.app.android.marshmallow_home.ui.MainActivity;
import cn.soltera.app.android.marshmallow_home.ui.RevokeActivity;
import standin.StandIns;

/** The Personal tab: profile, agreement/privacy pages, vendor contacts, app update, log out, delete account. */
@RunWith(RobolectricTestRunner.class)
public class PersonalFragmentTest {
    @BeforeClass
    public static void standIns() throws Exception {
        AppRun.startStandIns();
    }

    @AfterClass
    public static void stop() {
        AppRun.stopStandIns();
    }

    private static MainActivity openPersonalTab() {
        MainActivity main = AppRun.launch();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_personal);
        AppRun.idle();
        return main;
    }

    private static void click(MainActivity main, int id) {
        main.personalFragment.getView().findViewById(id).performClick();
        AppRun.idle();
    }

    @Test
    public void profileAgreementPrivacyAndFeedback() {
        MainActivity main = openPersonalTab();
        View root = main.personalFragment.getView();
        assertEquals(AppRun.LOGIN, ((TextView) root.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("1.0", ((TextView) root.findViewById(R.id.tv_version)).getText().toString());

        click(main, R.id.tv_agreement);
        AgreementActivity agreement = AppRun.follow(main, AgreementActivity.class);
        assertEquals(ApiUrls.getAgreementUrl(), shadowOf((WebView) agreement.findViewById(R.id.webView)).getLastLoadedUrl());
        assertTrue(ApiUrls.getAgreementUrl().startsWith(main.getString(R.string.api_base_url)));
        click(main, R.id.tv_privacy);
        AgreementActivity privacy = AppRun.follow(main, AgreementActivity.class);
        assertEquals(ApiUrls.getPrivacyUrl(), shadowOf((WebView) privacy.findViewById(R.id.webView)).getLastLoadedUrl());
        privacy.findViewById(R.id.tv_title_bar_back).performClick();
        assertTrue(privacy.isFinishing());

        click(main, R.id.tv_feedback);
        FeedbackActivity feedback = AppRun.follow(main, FeedbackActivity.class);
        assertTrue(AppRun.show(feedback).containsAll(java.util.Arrays.asList(main.getString(R.string.personal_feedback),
                main.getString(R.string.oem_phone), main.getString(R.string.oem_mail), main.getString(R.string.oem_web))));
    }

    @Test
    public void updateDownloadsAndInstallsThenLatestVersion() throws Exception {
        MainActivity main = openPersonalTab();
        byte[] apk = "a newer apk".getBytes();
        StandIns.cloud.setAppVersion(AppUtils.getAppVersionCode() + 1, "9.9", "Faster scenes", false, apk);
        click(main, R.id.tv_app_update);
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateConfirmDialog);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(AppRun.show("update", confirm.getWindow()).contains("Faster scenes"));
        confirm.findViewById(R.id.positive).performClick();
        File file = new File(main.getCacheDir(), "update.apk");
        AppRun.waitFor(file::exists);
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());

        StandIns.cloud.setAppVersion(AppUtils.getAppVersionCode(), "same", "", false, apk);
        click(main, R.id.tv_app_update);
        AppRun.waitFor(() -> AppRun.toastShown(main.getString(R.string.app_update_latest)));
    }

    @Test
    public void logOutAfterConfirm() {
        MainActivity main = openPersonalTab();
        click(main, R.id.tv_logout);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        AppRun.idle();
        assertNull(LoginStore.getSession());
        AppRun.follow(main, LoginActivity.class);
    }

    @Test
    public void deleteAccountForgetsRecordAndLogsOut() {
        MainActivity main = openPersonalTab();
        LoginStore.addLoginRecord(AppRun.LOGIN, AppRun.PASSWORD);
        click(main, R.id.tv_revoke);
        RevokeActivity revoke = AppRun.follow(main, RevokeActivity.class);
        assertTrue(!revoke.submitButton.isEnabled());
        CheckBox agree = revoke.findViewById(R.id.cb_select);
        agree.performClick();
        assertTrue(agree.isChecked() && revoke.submitButton.isEnabled());
        revoke.submitButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        AppRun.idle();
        assertNull(LoginStore.getSession());
        assertTrue(LoginStore.loadLoginRecords().isEmpty());
        AppRun.follow(revoke, LoginActivity.class);
    }
}
