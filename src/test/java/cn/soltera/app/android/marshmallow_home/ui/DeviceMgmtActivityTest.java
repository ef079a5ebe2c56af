/*
 * Tests the device management screen: it renames, deletes and restarts devices from a row's
 * long-press menu, then opens one device's settings and the batch settings for all devices. The
 * helpers find views by their visible text: find searches the view tree depth first, and longPress
 * climbs from the matched text to the nearest long-clickable ancestor. expand scrolls to a room
 * group and clicks that group's expand button. The restart-timeout case switches off
 * StandIns.gateway.powered and sets it back in finally.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.dialog.EditTextDialog;
import cn.myzm.marshmallow_home.R;
import standin.StandIns;

/** Managing devices: the list by room, rename / delete / restart from the long-press menu, settings screens. */
@RunWith(RobolectricTestRunner.class)
public class DeviceMgmtActivityTest {
    @BeforeClass
    public static void standIns() throws Exception {
        AppRun.startStandIns();
    }

    @AfterClass
    public static void stop() {
        AppRun.stopStandIns();
    }

    /**
     * Depth-first search that returns the first TextView whose text equals text exactly, or null
     * if there is none. For a view that is not a ViewGroup, the loop condition fails at once.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Long-presses the device row showing `name` and picks `action` in the menu. */
    private static void longPress(DeviceMgmtActivity mgmt, String name, String action) {
        // The device must be on screen; otherwise find returns null and the loop below throws.
        View row = find(mgmt.recyclerView, name);
        // The text view itself may not take long clicks, so the loop climbs parents until one
        // does.
        while (!row.isLongClickable()) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        AppRun.idle();
        AppRun.tap(ShadowDialog.getLatestDialog().getWindow(), action);
    }

    private static void expand(DeviceMgmtActivity mgmt, String room) {
        // Scrolls to the group whose room name matches. With duplicate names the last match wins,
        // and with no match nothing scrolls.
        for (int i = 0; i < mgmt.roomGroups.size(); i++) {
            if (room.equals(mgmt.roomGroups.get(i).room.getName())) {
                mgmt.recyclerView.scrollToPosition(i);
            }
        }
        AppRun.idle();
        View row = find(mgmt.recyclerView, room);
        // Climbs to the direct child of the RecyclerView, which is the whole group row, because
        // tv_expand is looked up inside that row.
        while (row.getParent() != mgmt.recyclerView) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.tv_expand).performClick();
        AppRun.idle();
    }

    private static void waitForList(DeviceMgmtActivity mgmt) {
        AppRun.waitFor(() -> !mgmt.swipeRefreshLayout.isRefreshing());
        AppRun.idle();
    }

    @Test
    public void renameDeleteRestart() {
        DeviceMgmtActivity mgmt = AppRun.openDeviceMgmt();
        assertTrue(AppRun.show(mgmt).containsAll(java.util.Arrays.asList("Living room", "Ceiling light", "Gateway")));

        longPress(mgmt, "Ceiling light", mgmt.getString(R.string.rename));
        EditTextDialog rename = (EditTextDialog) ShadowDialog.getLatestDialog();
        // An empty name must be refused with the toast below, and the same dialog is then used for
        // the second try.
        rename.editText.setText("");
        rename.positiveButton.performClick();
        assertEquals(mgmt.getString(R.string.err_rename_null), AppRun.toast());
        rename.editText.setText("Main light");
        rename.positiveButton.performClick();
        AppRun.waitFor(() -> mgmt.getString(R.string.rename_device_success).equals(AppRun.toast()));
        // waitForList waits for the refresh to end and then idles, so the rows are bound before
        // they are read.
        waitForList(mgmt);
        assertTrue(AppRun.show(mgmt).contains("Main light"));

        // Kitchen is expanded first so that its device rows exist in the list when find looks for
        // them.
        expand(mgmt, "Kitchen");
        longPress(mgmt, "Repeater", mgmt.getString(R.string.del));
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.positive).performClick();
        AppRun.waitFor(() -> mgmt.getString(R.string.del_device_success).equals(AppRun.toast()));
        waitForList(mgmt);
        // The deletion is checked against the device data rather than the screen text.
        assertFalse(mgmt.devices.stream().anyMatch(d -> d.getName().equals("Repeater")));

        expand(mgmt, "Living room");
        longPress(mgmt, "Wall switch", mgmt.getString(R.string.device_mgmt_restart));
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        AppRun.waitFor(() -> mgmt.getString(R.string.device_mgmt_restart_success).equals(AppRun.toast()));

        // no answer from the gateway: the restart times out after 5 s
        StandIns.gateway.powered = false;
        try {
            longPress(mgmt, "Wall switch", mgmt.getString(R.string.device_mgmt_restart));
            ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
            AppRun.idle();
            // Moves the clock 6 s, past the 5 s restart timeout, so the failure toast has been
            // posted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            assertEquals(mgmt.getString(R.string.device_mgmt_restart_fail), AppRun.toast());
        } finally {
            // Reset in finally so that a failed assertion still leaves the gateway powered for any
            // test that runs afterwards.
            StandIns.gateway.powered = true;
        }
    }

    @Test
    public void settingsScreensAndBatch() {
        DeviceMgmtActivity mgmt = AppRun.openDeviceMgmt();
        // Opening one device's settings gives a screen that holds exactly that device.
        ILightSettingsActivity light = AppRun.openDeviceSettings(mgmt, d -> d.getDevType() == 1, ILightSettingsActivity.class);
        assertEquals(1, light.devices.size());
        light.finish();

        mgmt.batchButton.performClick();
        Dialog choice = ShadowDialog.getLatestDialog();
        AppRun.idle();
        // Select all and then confirm: the batch screen gets both devices, and its title is
        // formatted with the count 2.
        choice.findViewById(R.id.cb_select_all).performClick();
        choice.findViewById(R.id.btn_title_bar_action).performClick();
        ILightSettingsActivity batch = AppRun.follow(mgmt, ILightSettingsActivity.class);
        assertEquals(2, batch.devices.size());
        assertTrue(AppRun.show(batch).contains(batch.getString(R.string.ILight_settings_batch_title, 2)));
    }
}
