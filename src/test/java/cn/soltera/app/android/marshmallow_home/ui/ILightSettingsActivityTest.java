/*
 * Exercises light settings opened from the device list, first for one light and then for a batch
 * of all lights. Choices are made on ILightSettingsActivity and ILightSettings2Activity, but are
 * only checked after the main submit. At that point the device list refreshes and the values are
 * read back from DeviceMgmtActivity.devices. Each out-of-range input must raise its range toast
 * before a valid value is entered in the same field.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;

/** Lights from the device list: room and subgroup for one or a batch, find, and the advanced values (q6). */
@RunWith(RobolectricTestRunner.class)
public class ILightSettingsActivityTest {
    @BeforeClass
    public static void standIns() throws Exception {
        AppRun.startStandIns();
    }

    @AfterClass
    public static void stop() {
        AppRun.stopStandIns();
    }


    /**
     * Finds a listed device by serial number; get() throws if none matches, which fails the test.
     */
    private static DeviceBean listed(DeviceMgmtActivity mgmt, String sn) {
        return mgmt.devices.stream().filter(d -> d.getSn().equals(sn)).findFirst().get();
    }

    @Test
    public void oneLightRoomSubgroupFindAndAdvanced() {
        DeviceMgmtActivity mgmt = AppRun.openDeviceMgmt();
        ILightSettingsActivity screen = AppRun.openDeviceSettings(mgmt, d -> d.getName().equals("Ceiling light"), ILightSettingsActivity.class);
        screen.roomText.performClick();
        AppRun.tap(ShadowDialog.getLatestDialog().getWindow(), "Bedroom");
        screen.subgroupText.performClick();
        AppRun.tap(ShadowDialog.getLatestDialog().getWindow(), "Lamps");
        // Find sends a command with nothing to check on screen, so no assertion follows.
        screen.findText.performClick();

        screen.advancedText.performClick();
        ILightSettings2Activity advanced = AppRun.follow(screen, ILightSettings2Activity.class);
        AppRun.show(advanced);
        advanced.currentMaxView.performClick();
        AppRun.enter("600"); // above currentPhyMax 500
        // The limit in the message, 500, is the light's currentPhyMax from the existing comment;
        // 600 exceeds it.
        assertEquals(advanced.getString(R.string.ILight_settings2_currentMax_range, 500), AppRun.toast());
        AppRun.enter("400");
        advanced.onTransTimeView.performClick();
        AppRun.enter("0");
        // Zero is below the allowed on-transition range; 800 is accepted next.
        assertEquals(advanced.getString(R.string.ILight_settings2_onTransTime_range), AppRun.toast());
        AppRun.enter("800");
        advanced.levelMinView.performClick();
        AppRun.enter("101");
        // Level is entered as a percent, so 101 is out of range while 5 is kept.
        assertEquals(advanced.getString(R.string.ILight_settings2_level_range), AppRun.toast());
        AppRun.enter("5");
        assertTrue(AppRun.show(advanced).contains("400"));
        advanced.submitButton.performClick();
        AppRun.waitFor(() -> advanced.getString(R.string.save_success).equals(AppRun.toast()));
        advanced.findViewById(R.id.tv_title_bar_back).performClick();
        // Brings the first screen back to the resumed state after going back, before its submit is
        // pressed.
        AppRun.resume(screen);

        screen.submitButton.performClick();
        AppRun.waitFor(screen::isFinishing);
        AppRun.returnTo(mgmt, screen);
        // Values are read only after the refresh ends, since the list is reloaded after the
        // return.
        AppRun.waitFor(() -> !mgmt.swipeRefreshLayout.isRefreshing());
        DeviceBean light = listed(mgmt, screen.device.getSn());
        // Bedroom is stored as room 2 and Lamps as subgroup 2.
        assertEquals(2, light.getRoom());
        assertEquals(2, light.getSubgroup());
        assertEquals(400, light.getCurrentMax());
        assertEquals(800, light.getOnTransTime());
        // The 5 percent entered earlier is stored as the fraction 0.05.
        assertEquals(0.05, light.getLevelMin(), 0.0001);
    }

    @Test
    public void batchOfLightsToOneRoom() {
        DeviceMgmtActivity mgmt = AppRun.openDeviceMgmt();
        mgmt.batchButton.performClick();
        Dialog choice = ShadowDialog.getLatestDialog();
        // The choice list must be laid out before select-all can tick its rows.
        AppRun.frame();
        choice.findViewById(R.id.cb_select_all).performClick();
        choice.findViewById(R.id.btn_title_bar_action).performClick();
        ILightSettingsActivity screen = AppRun.follow(mgmt, ILightSettingsActivity.class);
        // Select-all picked two lights, and the title shows that count.
        assertEquals(2, screen.devices.size());
        assertTrue(AppRun.show(screen).contains(screen.getString(R.string.ILight_settings_batch_title, 2)));
        screen.roomText.performClick();
        AppRun.tap(ShadowDialog.getLatestDialog().getWindow(), "Kitchen");
        screen.submitButton.performClick();
        AppRun.waitFor(screen::isFinishing);

        AppRun.returnTo(mgmt, screen);
        AppRun.waitFor(() -> !mgmt.swipeRefreshLayout.isRefreshing());
        for (DeviceBean light : screen.devices) {
            // Kitchen is stored as room 3 for every light in the batch.
            assertEquals(3, listed(mgmt, light.getSn()).getRoom());
        }
    }
}
