/*
 * Opens the settings screen for one device at a time from the device list, edits it, submits, goes
 * back to the list and checks the reloaded DeviceBean. Each test picks its device by dev type
 * through AppRun.openDeviceSettings and finds the listed copy by serial number with listed. The
 * cases are: a sensor's room and delay; a repeater's room, followed by a submit after the device
 * has been removed; a music module's name and room; a panel's keys, relay name and auto sleep; and
 * a curtain motor's opening way, with a test run on the next step screen.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.center.command.CenterCommands;
import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;

/** Editing a sensor, a repeater, a music module, an IK3 panel and a curtain motor from the device list. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {
    @BeforeClass
    public static void standIns() throws Exception {
        AppRun.startStandIns();
    }

    @AfterClass
    public static void stop() {
        AppRun.stopStandIns();
    }

    private static DeviceBean listed(DeviceMgmtActivity mgmt, String sn) {
        // Returns the first listed device with serial sn. findFirst().get() throws
        // NoSuchElementException if no such device is listed, which fails the test.
        return mgmt.devices.stream().filter(d -> d.getSn().equals(sn)).findFirst().get();
    }


    @Test
    public void sensorRoomAndNobodyDelay() {
        DeviceMgmtActivity mgmt = AppRun.openDeviceMgmt();
        ISensorSettingsActivity screen = AppRun.openDeviceSettings(mgmt, d -> d.getDevType() == 7, ISensorSettingsActivity.class);
        AppRun.show(screen);
        screen.roomText.performClick();
        AppRun.tap(ShadowDialog.getLatestDialog().getWindow(), "Kitchen");
        screen.nobodyDelayText.performClick();
        // enter types into the dialog just opened, and 120 then appears through the formatted
        // delay string.
        AppRun.enter("120");
        assertTrue(AppRun.show(screen).contains(screen.getString(R.string.ISensor_settings_nobody_delay_value, 120)));
        screen.submitButton.performClick();
        // A successful submit finishes the screen, so isFinishing serves as the wait condition.
        AppRun.waitFor(screen::isFinishing);

        AppRun.returnTo(mgmt, screen);
        AppRun.waitFor(() -> !mgmt.swipeRefreshLayout.isRefreshing());
        DeviceBean sensor = listed(mgmt, screen.sn);
        // The reloaded device carries the room and delay set above, and the room is compared by
        // its id.
        assertEquals(3, sensor.getRoom());
        assertEquals(120, sensor.getNobodyDelay());
    }

    @Test
    public void repeaterRoomThenRemovedMeanwhile() {
        DeviceMgmtActivity mgmt = AppRun.openDeviceMgmt();
        IRepeaterSettingsActivity screen = AppRun.openDeviceSettings(mgmt, d -> d.getDevType() == 8, IRepeaterSettingsActivity.class);
        screen.roomText.performClick();
        AppRun.tap(ShadowDialog.getLatestDialog().getWindow(), "Living room");
        screen.submitButton.performClick();
        AppRun.waitFor(screen::isFinishing);
        assertEquals(screen.getString(R.string.set_room_success), AppRun.toast());

        AppRun.returnTo(mgmt, screen);
        AppRun.waitFor(() -> !mgmt.swipeRefreshLayout.isRefreshing());
        assertEquals(1, listed(mgmt, screen.sn).getRoom());

        // removed meanwhile (q23, e.g. from another phone): the gateway refuses the write and the screen says so
        IRepeaterSettingsActivity again = AppRun.openDeviceSettings(mgmt, d -> d.getDevType() == 8, IRepeaterSettingsActivity.class);
        // Removes the device directly through CenterCommands while the screen is still open. A
        // return value of -1 fails the test before the submit.
        assertTrue(CenterCommands.removeDevice(again.sn) != -1);
        again.submitButton.performClick();
        AppRun.waitFor(() -> again.getString(R.string.err_set_room).equals(AppRun.toast()));
        // On refusal the screen shows err_set_room and stays open, unlike on the success path
        // above.
        assertFalse(again.isFinishing());
    }

    @Test
    public void musicRenameAndRoom() {
        DeviceMgmtActivity mgmt = AppRun.openDeviceMgmt();
        IMusic1SettingsActivity screen = AppRun.openDeviceSettings(mgmt, d -> d.getDevType() == 5, IMusic1SettingsActivity.class);
        screen.nameText.performClick();
        AppRun.enter("");
        // An empty name is refused with this toast, and the next enter call then supplies a valid
        // name.
        assertEquals(screen.getString(R.string.err_rename_null), AppRun.toast());
        AppRun.enter("Kitchen radio");
        screen.roomText.performClick();
        AppRun.tap(ShadowDialog.getLatestDialog().getWindow(), "Kitchen");
        screen.submitButton.performClick();
        AppRun.waitFor(screen::isFinishing);

        AppRun.returnTo(mgmt, screen);
        AppRun.waitFor(() -> !mgmt.swipeRefreshLayout.isRefreshing());
        DeviceBean music = listed(mgmt, screen.sn);
        assertEquals("Kitchen radio", music.getName());
        assertEquals(3, music.getRoom());
    }

    @Test
    public void ik3KeysRelaysAndSleep() {
        DeviceMgmtActivity mgmt = AppRun.openDeviceMgmt();
        AddIK3Step3Activity screen = AppRun.openDeviceSettings(mgmt, d -> d.getDevType() == 2, AddIK3Step3Activity.class);
        // Waits until getConfigSeq is no longer -1 and submit is enabled, so that the edits below
        // start from the loaded panel state.
        AppRun.waitFor(() -> screen.getConfigSeq != -1 && screen.btnSubmit.isEnabled());
        AppRun.show(screen);

        // key 1 becomes a scene key running "Movie time"
        screen.keyButtons[0].performClick();
        screen.keyConfigView.findViewById(R.id.tv_type).performClick();
        Dialog types = ShadowDialog.getLatestDialog();
        AppRun.tap(types.getWindow(), screen.getString(R.string.key_type_scene));
        types.findViewById(R.id.tv_ok).performClick();
        screen.keyConfigView.findViewById(R.id.tv_scene).performClick();
        AppRun.tap(ShadowDialog.getLatestDialog().getWindow(), "Movie time");
        // Choosing the scene type comes before choosing the scene, and tv_ok saves key 1's
        // settings.
        screen.keyConfigView.findViewById(R.id.tv_ok).performClick();
        AppRun.idle();

        // relay 1 gets a name; auto sleep accepts only 0..255
        screen.findViewById(R.id.layout_L1).performClick();
        // The relay menu is a PopupWindow, not a Dialog, so it is taken from the application
        // shadow's latest popup.
        android.view.View relay = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView();
        relay.findViewById(R.id.tv_name).performClick();
        AppRun.enter("Ceiling");
        relay.findViewById(R.id.tv_ok).performClick();
        screen.tvAutoSleep.performClick();
        // 300 is outside 0..255 and gives the error toast. The next enter with 30 is accepted and
        // shown through the format string.
        AppRun.enter("300");
        assertEquals(screen.getString(R.string.add_IK3_step3_sleep_err), AppRun.toast());
        AppRun.enter("30");
        assertTrue(AppRun.show(screen).contains(screen.getString(R.string.add_IK3_step3_sleep_format, 30)));

        screen.btnSubmit.performClick();
        // The result dialog is recognised by its modify message, since while the submit runs the
        // latest dialog may still be an earlier one.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && AppRun.show("result", ShadowDialog.getLatestDialog().getWindow())
                .contains(screen.getString(R.string.add_IK3_step3_success_message_modify)));
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        assertTrue(screen.isFinishing());

        AppRun.returnTo(mgmt, screen);
        AppRun.waitFor(() -> !mgmt.swipeRefreshLayout.isRefreshing());
        DeviceBean ik3 = listed(mgmt, screen.device.getSn());
        // Key 1's stored values: getValue(1, 0) must be 4, and getValue(4, 0) must be the id of
        // the first entry in screen.scenes.
        assertEquals(4, ik3.getButtons().getValue(1, 0));
        assertEquals(screen.scenes.get(0).getId(), ik3.getButtons().getValue(4, 0));
        // The relay name and auto sleep entered above must come back from the reloaded device.
        assertEquals("Ceiling", ik3.getRelaysNames()[0]);
        assertEquals(30, ik3.getAutosleep());
    }

    @Test
    public void curtainOpenWayThenTestAndBack() {
        DeviceMgmtActivity mgmt = AppRun.openDeviceMgmt();
        AddIEC1Step3Activity step3 = AppRun.openDeviceSettings(mgmt, d -> d.getDevType() == 3, AddIEC1Step3Activity.class);
        AppRun.waitFor(() -> step3.submitButton.isEnabled());
        step3.openWayText.performClick();
        Dialog ways = ShadowDialog.getLatestDialog();
        AppRun.tap(ways.getWindow(), step3.getString(R.string.curtain_open_right));
        ways.findViewById(R.id.positive).performClick();
        step3.submitButton.performClick();
        // A one-element array lets the lambda store the intent. getNextStartedActivity removes
        // each intent it returns, so the first one with a component is kept across polls.
        android.content.Intent[] next = new android.content.Intent[1];
        AppRun.waitFor(() -> {
            android.content.Intent started = org.robolectric.Shadows.shadowOf(step3).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                next[0] = started;
            }
            return next[0] != null;
        });
        assertEquals(AddIEC1Step4Activity.class.getName(), next[0].getComponent().getClassName());
        // step4 is opened from the captured intent, and its open button must report ctrl_success
        // before the test goes back.
        AddIEC1Step4Activity step4 = AppRun.open(AddIEC1Step4Activity.class, next[0]);
        step4.openButton.performClick();
        AppRun.waitFor(() -> step4.getString(R.string.ctrl_success).equals(AppRun.toast()));
        step4.backHomeButton.performClick();
        assertTrue(step4.isFinishing());
        // step3 is closed through its own back button before the list is resumed with returnTo.
        step3.findViewById(R.id.tv_title_bar_back).performClick();

        AppRun.returnTo(mgmt, step3);
        AppRun.waitFor(() -> !mgmt.swipeRefreshLayout.isRefreshing());
        DeviceBean curtain = listed(mgmt, step3.sn);
        // The stored open way and travel are compared; travel is a double, so the check allows a
        // difference of 0.001.
        assertEquals(1, curtain.getOpenWay());
        assertEquals(1.0, curtain.getTravel(), 0.001);
    }
}
