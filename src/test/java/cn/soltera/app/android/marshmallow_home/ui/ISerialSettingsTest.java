/*
 * Exercises the serial bridge (device type 6) across its three screens. On the first, picks of
 * scene, group or light produce a hex command shown in a dialog and copied to the clipboard. The
 * second is the ext-config table, tested for add, rename, long input and delete. The third is the
 * port setup, saved and then read back from the device list. Dialog helpers always act on the
 * latest dialog, so every step assumes the dialog it needs was shown last.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;

/** The serial bridge: command text (ISerialSettings1), the ext-config table (q64-q67) and the port setup (q6). */
@RunWith(RobolectricTestRunner.class)
public class ISerialSettingsTest {
    @BeforeClass
    public static void standIns() throws Exception {
        AppRun.startStandIns();
    }

    @AfterClass
    public static void stop() {
        AppRun.stopStandIns();
    }


    private static void pick(String text) {
        AppRun.tap(ShadowDialog.getLatestDialog().getWindow(), text);
    }

    /**
     * Reads the message view of the latest dialog, where the built command is shown.
     */
    private static String shownCommand() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
    }

    /**
     * Waits for both scenes and deviceGroups, since the scene, group and light pickers are built
     * from them.
     */
    private static ISerialSettings1Activity openBridge(DeviceMgmtActivity mgmt) {
        ISerialSettings1Activity screen = AppRun.openDeviceSettings(mgmt, d -> d.getDevType() == 6, ISerialSettings1Activity.class);
        AppRun.waitFor(() -> screen.scenes != null && screen.deviceGroups != null);
        return screen;
    }

    @Test
    public void commandTextForSceneSubgroupAndLight() {
        ISerialSettings1Activity screen = openBridge(AppRun.openDeviceMgmt());
        // scene 101 at serial address 1: address 00 01, length 03, opcode 0C, scene id 00 65
        screen.findViewById(R.id.tv_scene).performClick();
        pick("Movie time");
        assertEquals("00 01 03 0C 00 65", shownCommand());
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        assertEquals(screen.getString(R.string.ISerial_Settings1_copy_success), AppRun.toast());
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds the same spaced hex text the dialog shows.
        assertEquals("00 01 03 0C 00 65", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // "turn on" for the living room's ceiling group: opcode 01, group target 01, room 01, subgroup 01, on 01
        screen.findViewById(R.id.tv_lights).performClick();
        Dialog groups = ShadowDialog.getLatestDialog();
        // The group list must be laid out before its labels can be searched.
        AppRun.frame();
        // Picks the first group whose label contains Ceiling, so the full label format is not
        // fixed by the test.
        pick(AppRun.show("groups", groups.getWindow()).stream().filter(t -> t.contains("Ceiling")).findFirst().get());
        groups.findViewById(R.id.btn_title_bar_action).performClick();
        pick("Turn on");
        assertEquals("00 01 05 01 01 01 01 01", shownCommand());

        // a level for one light is checked against 0..100 %, then framed with the transition time in 100 ms
        screen.findViewById(R.id.tv_light).performClick();
        Dialog lights = ShadowDialog.getLatestDialog();
        pick("Living room | Ceiling light");
        lights.findViewById(R.id.btn_title_bar_action).performClick();
        pick("Set brightness");
        AppRun.enter("150");
        // 150 is outside 0 to 100 percent and is refused; 50 is then accepted.
        assertEquals(screen.getString(R.string.level_percent_range), AppRun.toast());
        AppRun.enter("50");
        AppRun.enter("1000");
        String text = shownCommand();
        // The transition of 1000 ms is 10 steps of 100 ms, 0x0A, so the command ends in 00 0A.
        assertTrue(text, text.startsWith("00 01") && text.endsWith(" 00 0A"));
    }

    @Test
    public void extConfigAddModifyDelete() {
        ISerialSettings1Activity bridge = openBridge(AppRun.openDeviceMgmt());
        bridge.findViewById(R.id.tv_custom).performClick();
        ISerialSettings2Activity screen = AppRun.follow(bridge, ISerialSettings2Activity.class);
        AppRun.waitFor(() -> !screen.swipeRefresh.isRefreshing());
        // The table starts with one entry, whose id is 1, as the next check shows.
        assertEquals(1, screen.configs.size());

        screen.addButton.performClick();
        screen.configDialogView.findViewById(R.id.tv_id).performClick();
        AppRun.enter("1");
        // Id 1 is already in use, so it is refused before any request; 2 is accepted.
        assertEquals(screen.getString(R.string.ISerial_Settings2_id_exists), AppRun.toast());
        AppRun.enter("2");
        screen.configDialogView.findViewById(R.id.tv_name).performClick();
        AppRun.enter("TV power"); // the name is taken: the gateway answers 102
        screen.configDialogView.findViewById(R.id.tv_serial).performClick();
        AppRun.enter("AA 02");
        screen.configDialogView.findViewById(R.id.tv_wireless).performClick();
        pick("Scene");
        pick("Movie time");
        // The scene pick fills the field with the command part only, 0C 00 65, without the address
        // and length that precede it in 00 01 03 0C 00 65.
        assertEquals("0C 00 65", ((TextView) screen.configDialogView.findViewById(R.id.tv_wireless)).getText().toString());
        screen.configDialogView.findViewById(R.id.tv_ok).performClick();
        AppRun.waitFor(() -> AppRun.show("fail", ShadowDialog.getLatestDialog().getWindow())
                .contains(screen.getString(R.string.ISerial_Settings2_add_fail_102)));
        // After the 102 failure the edit view stays filled, so only the name is changed before
        // sending again.
        ShadowDialog.getLatestDialog().dismiss();
        screen.configDialogView.findViewById(R.id.tv_name).performClick();
        AppRun.enter("Movie");
        screen.configDialogView.findViewById(R.id.tv_ok).performClick();
        AppRun.waitFor(() -> screen.configs.size() == 2);
        assertEquals(screen.getString(R.string.ISerial_Settings2_add_success), AppRun.toast());

        AppRun.frame();
        // Row 1 is the entry just added, after the original at row 0.
        View row = screen.recyclerView.getChildAt(1);
        row.findViewById(R.id.tv_modify).performClick();
        screen.configDialogView.findViewById(R.id.tv_name).performClick();
        AppRun.enter("Cinema");
        screen.configDialogView.findViewById(R.id.tv_ok).performClick();
        AppRun.waitFor(() -> screen.configs.size() == 2 && screen.configs.get(1).getName().equals("Cinema"));
        // Broken down: 02 02 AA 02 is tag 2, length 2, bytes AA 02; 01 03 0C 00 65 is tag 1,
        // length 3, the scene command.
        assertEquals("0202AA0201030C0065", screen.configs.get(1).getDesc()); // TLV: tag 2 serial AA 02, tag 1 scene command
        // the longest serial command the field takes (128 bytes) reads back whole
        AppRun.waitFor(() -> !screen.swipeRefresh.isRefreshing());
        AppRun.frame();
        screen.recyclerView.getChildAt(1).findViewById(R.id.tv_modify).performClick();
        screen.configDialogView.findViewById(R.id.tv_serial).performClick();
        // The 128 bytes are typed without spaces and must come back as 128 spaced pairs.
        AppRun.enter(String.join("", Collections.nCopies(128, "5A")));
        assertEquals(String.join(" ", Collections.nCopies(128, "5A")),
                ((TextView) screen.configDialogView.findViewById(R.id.tv_serial)).getText().toString());
        // Cancel leaves the stored entry as it was.
        screen.configDialogView.findViewById(R.id.tv_cancel).performClick();

        AppRun.waitFor(() -> !screen.swipeRefresh.isRefreshing()); // a reload empties the list until its reply
        AppRun.frame();
        // Deletes the original entry at row 0, so only Cinema remains.
        screen.recyclerView.getChildAt(0).findViewById(R.id.tv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        AppRun.waitFor(() -> screen.configs.size() == 1);
        assertEquals("Cinema", screen.configs.get(0).getName());
    }

    @Test
    public void portSetup() {
        DeviceMgmtActivity mgmt = AppRun.openDeviceMgmt();
        ISerialSettings1Activity bridge = openBridge(mgmt);
        bridge.findViewById(R.id.tv_config).performClick();
        // The bridge screen finishes when port setup opens, which is why the return below goes
        // through the bridge.
        assertTrue(bridge.isFinishing());
        ISerialSettings3Activity screen = AppRun.follow(bridge, ISerialSettings3Activity.class);
        screen.rateView.performClick();
        pick("19200");
        screen.addrView.performClick();
        AppRun.enter("0");
        // Address 0 is refused with the range toast; 5 is accepted.
        assertEquals(screen.getString(R.string.ISerial_Settings3_addr_range), AppRun.toast());
        AppRun.enter("5");
        screen.roomView.performClick();
        pick("Kitchen");
        // Renders the screen so the chosen values are laid out before submit.
        AppRun.show(screen);
        screen.findViewById(R.id.btn_submit).performClick();
        AppRun.waitFor(() -> screen.getString(R.string.save_success).equals(AppRun.toast()));

        AppRun.returnTo(mgmt, bridge);
        AppRun.waitFor(() -> !mgmt.swipeRefreshLayout.isRefreshing());
        DeviceBean serial = mgmt.devices.stream().filter(d -> d.getDevType() == 6).findFirst().get();
        // Kitchen is room 3; the address entered as 5 is read back through getSerial().getMode().
        assertEquals(3, serial.getRoom());
        assertEquals(19200, serial.getSerial().getBaudRate());
        assertEquals(5, serial.getSerial().getMode());
    }
}
