/*
 * Drives the firmware update screen at a fixed 360 by 800 dp size. Pressing update with nothing
 * selected must give the selection toast. It then selects one of three devices, starts an update,
 * sees the main part at 50%, and stops it through a confirmation dialog. Next it filters to
 * lights, selects both and updates until two successes show version 1.1.0. Finally it runs a
 * check, after which the all filter lists only the gateway. The devType helper switches the type
 * filter through its popup.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import cn.myzm.marshmallow_home.R;

/** Firmware update: list (q15), select, start (q17), stop (q18), progress polled every 3 s, check (q16). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class UpdateDeviceActivityTest {
    @BeforeClass
    public static void standIns() throws Exception {
        AppRun.startStandIns();
    }

    @AfterClass
    public static void stop() {
        AppRun.stopStandIns();
    }

    @Test
    public void selectStartStopProgressCheck() {
        UpdateDeviceActivity screen = AppRun.openFromMgmt(R.id.tv_update, UpdateDeviceActivity.class);
        View update = screen.findViewById(R.id.btn_update);
        View stop = screen.findViewById(R.id.btn_stop);
        // The update button is awaited because it only shows once the device list has loaded.
        AppRun.waitFor(() -> update.getVisibility() == View.VISIBLE);
        update.performClick();
        assertEquals(screen.getString(R.string.update_device_err_selected), AppRun.toast());

        AppRun.tap(screen.getWindow(), "Living room | Ceiling light");
        // The selected-count string formatted with 1 and 3 means one device chosen out of three
        // listed.
        assertTrue(AppRun.show(screen).contains(screen.getString(R.string.update_device_selected, 1, 3)));
        update.performClick();
        AppRun.waitFor(() -> stop.getVisibility() == View.VISIBLE);
        // Progress is shown per firmware part, so the expected text is the part name "main", the
        // progress label and 50%.
        assertTrue(AppRun.show(screen).contains("main " + screen.getString(R.string.update_device_state_progress) + " 50%"));

        stop.performClick();
        // Stopping asks for confirmation, and the newest dialog's positive button gives it.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        AppRun.waitFor(() -> update.getVisibility() == View.VISIBLE);

        // the lights only: all of them selected, the gateway is left as it is
        devType(screen, R.id.tv_light);
        // The light filter lists two devices with none selected. The Ceiling light chosen earlier
        // therefore does not stay selected across the filter change.
        AppRun.waitFor(() -> AppRun.show(screen).contains(screen.getString(R.string.update_device_selected, 0, 2)));
        screen.findViewById(R.id.cb_select_all).performClick();
        update.performClick();
        // Success only shows after the progress polls report both lights done, so
        // AppRun.waitForPolls is used rather than a plain wait.
        AppRun.waitForPolls(() -> AppRun.show(screen).contains(screen.getString(R.string.update_device_count_success, 2)));
        assertTrue(AppRun.show(screen).contains("main " + screen.getString(R.string.update_device_state_success)
                + "(" + screen.getString(R.string.update_version) + "1.1.0)"));

        screen.findViewById(R.id.btn_check).performClick();
        // The check dialog may open after the click returns, so the wait covers both its showing
        // and its message.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && AppRun.show("check", ShadowDialog.getLatestDialog().getWindow()).contains(screen.getString(R.string.update_device_check_message)));
        Dialog check = ShadowDialog.getLatestDialog();
        check.findViewById(R.id.positive).performClick();
        // checking (globalState 1) ends on the gateway's second poll: of all devices, the gateway alone is still behind
        AppRun.waitForPolls(() -> screen.findViewById(R.id.btn_check).isEnabled());
        devType(screen, R.id.tv_all);
        // A total of one under the all filter, together with the gateway row below, means every
        // light is up to date.
        AppRun.waitFor(() -> AppRun.show(screen).contains(screen.getString(R.string.update_device_count_total, 1)));
        assertTrue(AppRun.show(screen).contains("Living room | Gateway"));
    }

    /** The type filter's popup, and its row `id`. */
    private static void devType(UpdateDeviceActivity screen, int id) {
        // The filter opens a PopupWindow rather than a dialog, so it is reached through
        // Robolectric's latest popup. The idle call lets the list refilter before the caller reads
        // it.
        screen.findViewById(R.id.tv_dev_type).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        AppRun.idle();
    }
}
