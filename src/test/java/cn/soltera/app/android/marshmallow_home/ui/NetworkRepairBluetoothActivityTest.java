/*
 * Walks NetworkRepairActivity's IG1-03 entry into NetworkRepairBluetoothActivity and switches the
 * gateway to network mode 4 over a BLE link simulated with BleGateway. The order matters: tapping
 * the mode row before connecting brings up the connect prompt, the scan callback then sees the
 * advertised gateway with its config and SSID characteristics, and the SSID request is answered
 * before the mode choice opens. Each request the screen writes is JSON with a seq, and each answer
 * echoes that seq with ret 0.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.dialog.ChoiceDialog;
import cn.myzm.marshmallow_home.R;

/** Repairing an IG1-03 gateway's network over Bluetooth LE: connect first, pick Ethernet, write the request. */
@RunWith(RobolectricTestRunner.class)
public class NetworkRepairBluetoothActivityTest {
    @BeforeClass
    public static void standIns() throws Exception {
        AppRun.startStandIns();
    }

    @AfterClass
    public static void stop() {
        AppRun.stopStandIns();
    }

    @Test
    public void switchGatewayToEthernet() throws Exception {
        AppRun.launch();
        NetworkRepairActivity pick = AppRun.open(NetworkRepairActivity.class, new Intent()); // as DeviceMgmtActivity starts it
        BleGateway.phoneReady();
        AppRun.tap(pick.getWindow(), pick.getString(R.string.network_repair_1_ig103));
        NetworkRepairBluetoothActivity repair = AppRun.follow(pick, NetworkRepairBluetoothActivity.class);

        repair.networkModeText.performClick(); // not connected yet: asks to connect first
        Dialog connectFirst = ShadowDialog.getLatestDialog();
        // The positive button is not usable at once; waitForPolls holds the test until it reports
        // enabled, and only then is it clicked.
        AppRun.waitForPolls(() -> connectFirst.findViewById(R.id.positive).isEnabled());
        connectFirst.findViewById(R.id.positive).performClick();
        BleGateway ble = new BleGateway();
        ble.advertise(repair.scanCallback, NetworkRepairBluetoothActivity.CONFIG_CHARACTERISTIC_UUID,
                NetworkRepairBluetoothActivity.SSID_CHARACTERISTIC_UUID);
        // The answer echoes the seq of the request just written and returns one SSID, HomeWifi, as
        // the data array.
        ble.answer(NetworkRepairBluetoothActivity.SSID_CHARACTERISTIC_UUID, new JSONObject()
                .put("seq", ble.written().getInt("seq")).put("ret", 0).put("data", new org.json.JSONArray().put("HomeWifi")));
        repair.scanDialog.findViewById(R.id.btn_next).performClick(); // goes on with the mode choice

        ChoiceDialog modes = (ChoiceDialog) ShadowDialog.getLatestDialog();
        AppRun.idle();
        AppRun.tap(modes.getWindow(), repair.getString(R.string.IG103_network_mode_4));
        modes.findViewById(R.id.tv_ok).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        AppRun.waitForPolls(() -> confirm.findViewById(R.id.positive).isEnabled());
        confirm.findViewById(R.id.positive).performClick();
        JSONObject request = ble.written();
        // Choosing IG103_network_mode_4 writes mode 4, and the request carries an empty ssid
        // rather than the scanned HomeWifi.
        assertEquals(4, request.getInt("mode"));
        assertEquals("", request.getString("ssid"));

        // Acknowledging the config write with the same seq and ret 0 is what brings up the success
        // dialog checked next.
        ble.answer(NetworkRepairBluetoothActivity.CONFIG_CHARACTERISTIC_UUID,
                new JSONObject().put("seq", request.getInt("seq")).put("ret", 0));
        Dialog done = ShadowDialog.getLatestDialog();
        assertTrue(AppRun.show("repaired", done.getWindow()).contains(repair.getString(R.string.network_repair_bluetooth_success_message)));
        AppRun.waitForPolls(() -> done.findViewById(R.id.positive).isEnabled());
        done.findViewById(R.id.positive).performClick();
        // Confirming the success dialog closes the repair screen.
        assertTrue(repair.isFinishing());
    }
}
