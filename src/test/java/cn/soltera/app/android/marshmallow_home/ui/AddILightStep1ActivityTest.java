/*
 * Walks the light-adding screen through its checks. Submit without a room gives the room-missing
 * toast, and with a room but no light group it gives the group-missing toast. With both set,
 * pairing runs. Once a CommonDialog appears, deviceCount must be 1, and the dialog must show the
 * count message with %s replaced by 1; its positive button leads to MainActivity.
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

import app.dialog.CommonDialog;
import cn.myzm.marshmallow_home.R;

/** Adding lights: room and light group are required, then pairing (q10, polls q11) counts the lights found → home. */
@RunWith(RobolectricTestRunner.class)
public class AddILightStep1ActivityTest {
    @BeforeClass
    public static void standIns() throws Exception {
        AppRun.startStandIns();
    }

    @AfterClass
    public static void stop() {
        AppRun.stopStandIns();
    }

    @Test
    public void addLightsToRoomAndGroup() {
        AddILightStep1Activity add = AppRun.openAddFlow(R.id.tv_ilight, AddILightStep1Activity.class);
        AppRun.show(add);
        add.submitButton.performClick();
        // toast() reads the latest toast's own TextView when it has one, and otherwise the text
        // set through makeText.
        assertEquals(add.getString(R.string.add_ILight_step1_room_null), AppRun.toast());
        add.roomText.performClick();
        AppRun.idle();
        AppRun.tap(ShadowDialog.getLatestDialog().getWindow(), "Living room");
        add.submitButton.performClick();
        assertEquals(add.getString(R.string.add_ILight_step1_subgroup_null), AppRun.toast());
        add.lightText.performClick();
        AppRun.idle();
        AppRun.tap(ShadowDialog.getLatestDialog().getWindow(), "Ceiling");
        AppRun.show(add);
        add.submitButton.performClick();

        // Pairing polls against wall-clock deadlines while its timers run on the main clock, so
        // the clock is moved on with real time.
        AppRun.waitInRealTime(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog);
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals(1, add.deviceCount);
        assertTrue(AppRun.show("added", done.getWindow()).contains(
                add.getString(R.string.add_devices_success_message_count).replace("%s", "1")));
        done.findViewById(R.id.positive).performClick();
        AppRun.follow(add, MainActivity.class);
    }
}
