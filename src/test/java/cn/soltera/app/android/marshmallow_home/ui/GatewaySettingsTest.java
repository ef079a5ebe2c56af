/*
 * Configures gateways opened from the device list, with StandIns.gateway answering local requests
 * and the test itself acting as the Bluetooth LE peer. StandIns.gateway.phoneOnAccessPoint is
 * static state shared by all tests, so each IG1-02 test sets it before opening the screen. Every
 * Wi-Fi or network change here first passes the countdown dialog handled by waitAndContinue.
 * Dialogs are re-read after each click because each step may show a new one.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;

import cn.myzm.marshmallow_home.R;
import standin.StandIns;

/** Configuring gateways from the device list: IG1-02 (room, Wi-Fi over local MQTT) and IG1-03 (room; network over BLE). */
@RunWith(RobolectricTestRunner.class)
public class GatewaySettingsTest {
    @BeforeClass
    public static void standIns() throws Exception {
        AppRun.startStandIns();
    }

    @AfterClass
    public static void stop() {
        AppRun.stopStandIns();
    }

    /**
     * Returns whichever dialog was shown last, so callers call it again after every click instead
     * of keeping the result.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The prepare dialog counts down before "continue" is enabled; the user waits, then continues. */
    private static void waitAndContinue() {
        // Moves the main looper clock six seconds ahead, past the countdown. The assert then fails
        // if the countdown grows longer than that or the button stays disabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(dialog().findViewById(R.id.positive).isEnabled());
        dialog().findViewById(R.id.positive).performClick();
        // Lets work posted by the click run before the caller looks for the next dialog.
        AppRun.idle();
    }


    @Test
    public void ig1RoomAndWifiFromScan() {
        StandIns.gateway.phoneOnAccessPoint = true;
        IG1Activity screen = AppRun.openDeviceSettings(AppRun.openDeviceMgmt(), d -> d.getIModel().equals("IG1-02"), IG1Activity.class);
        // Waits until deviceInfoSeq has left -1 and the SSID field shows HomeWifi, so the clicks
        // below act on loaded values.
        AppRun.waitFor(() -> screen.deviceInfoSeq != -1 && screen.ssidView.getText().toString().equals("HomeWifi"));
        screen.roomView.performClick();
        AppRun.tap(dialog().getWindow(), "Kitchen");
        AppRun.waitFor(() -> screen.getString(R.string.set_room_success).equals(AppRun.toast()));
        assertTrue(AppRun.show(screen).contains("Kitchen"));

        screen.ssidView.performClick();
        waitAndContinue();
        // ssidList stays null until the scan result arrives; tapping the choice dialog before then
        // would find no entries.
        AppRun.waitFor(() -> screen.ssidList != null);
        AppRun.tap(screen.choiceDialog.getWindow(), "HomeWifi-5G");
        screen.choiceDialog.findViewById(R.id.tv_ok).performClick();
        AppRun.enter("wifi-secret");
        // The success title appears in a dialog's text, not in a toast, so the dialog window is
        // searched.
        AppRun.waitFor(() -> AppRun.show("result", dialog().getWindow()).contains(screen.getString(R.string.IG1_wifi_success_title)));
        dialog().findViewById(R.id.positive).performClick(); // refresh
        // The new SSID only shows after the refresh pressed above, so this waits on the field
        // rather than on the dialog.
        AppRun.waitFor(() -> screen.ssidView.getText().toString().equals("HomeWifi-5G"));
        assertEquals("***********", screen.passwordView.getText().toString());
    }

    /** Wi-Fi changes need the phone on the gateway's access point: local/q3 and local/q4 answer ret 3 otherwise. */
    @Test
    public void ig1WifiChangesRefusedOffTheAccessPoint() {
        StandIns.gateway.phoneOnAccessPoint = false;
        IG1Activity screen = AppRun.openDeviceSettings(AppRun.openDeviceMgmt(), d -> d.getIModel().equals("IG1-02"), IG1Activity.class);
        // Builds the expected refusal from the resource with the access point name filled in, so
        // only the format string decides the wording.
        String refused = String.format(screen.getString(R.string.IG1_wifi_permission), "IoT_xxxx");
        screen.passwordView.performClick();
        waitAndContinue();
        AppRun.enter("other-secret");
        AppRun.waitFor(() -> AppRun.show("error", dialog().getWindow()).contains(refused));
        // Dismisses the error so dialog() next returns the dialogs of the network flow.
        dialog().dismiss();

        screen.networkView.performClick();
        waitAndContinue();
        AppRun.tap(dialog().getWindow(), screen.getString(R.string.IG1_network_mode_2));
        dialog().findViewById(R.id.tv_ok).performClick();
        dialog().findViewById(R.id.positive).performClick(); // "remove Wi-Fi": continue
        AppRun.waitFor(() -> AppRun.show("error", dialog().getWindow()).contains(refused));
        // Puts the shared flag back so tests that follow start with the phone on the access point.
        StandIns.gateway.phoneOnAccessPoint = true;
    }

    @Test
    public void ig103RoomThenNetworkOverBluetooth() throws Exception {
        // The serial number returned by addDevice is the only key used to find this gateway in the
        // list.
        String sn = StandIns.gateway.addDevice(4, "IG1-03", 2);
        IG103Activity screen = AppRun.openDeviceSettings(AppRun.openDeviceMgmt(), d -> d.getSn().equals(sn), IG103Activity.class);
        screen.roomView.performClick();
        AppRun.tap(dialog().getWindow(), "Living room");
        AppRun.waitFor(() -> screen.getString(R.string.set_room_success).equals(AppRun.toast()));
        AppRun.waitFor(() -> screen.device.getRoom() == 1); // the refresh (q5) after the change

        // network: the gateway is reached over Bluetooth LE; the screen asks to switch Bluetooth on, then for location
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) screen.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // With the adapter off, the screen must ask to enable it, which the next lines check.
        adapter.disable();
        screen.networkView.performClick();
        waitAndContinue();
        Intent enable = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // The adapter is enabled before RESULT_OK is delivered, as it would be after the user
        // agrees.
        adapter.enable();
        shadowOf(screen).receiveResult(enable, Activity.RESULT_OK, null);
        AppRun.idle();
        String[] perms = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, perms[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        // Robolectric does not answer permission requests by itself, so the callback is called
        // directly with 292 and a grant after the shadow app holds the permission.
        screen.onRequestPermissionsResult(292, perms, new int[]{PackageManager.PERMISSION_GRANTED});
        AppRun.idle();
        assertTrue(screen.scanning);
        // Exactly one scan callback must be registered; a second scan start would show up here.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        assertTrue(screen.loadingDialog2.isShowing());

        // the test plays the gateway's GATT side: it is found, connects, and offers service 0000ffff with its two characteristics
        BluetoothDevice found = adapter.getRemoteDevice("00:11:22:33:44:55");
        // Feeds a scan result for the made-up address straight into the screen's callback;
        // screen.gatt is expected to exist after this, since the next lines use it.
        screen.scanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(found, null, -50, 0));
        BluetoothGattService service = new BluetoothGattService(IG103Activity.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic config = new BluetoothGattCharacteristic(IG103Activity.WRITE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic ssids = new BluetoothGattCharacteristic(IG103Activity.NOTIFY_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(config);
        service.addCharacteristic(ssids);
        ShadowBluetoothGatt gatt = shadowOf(screen.gatt);
        gatt.addDiscoverableService(service);
        // Notifications must be allowed on both characteristics, or enabling them from the screen
        // would not take effect on the shadow.
        gatt.allowCharacteristicNotification(config);
        gatt.allowCharacteristicNotification(ssids);
        // Reports the connection so the screen discovers the service and sends its first request,
        // which the test reads next.
        gatt.notifyConnection(found.getAddress());
        AppRun.idle();
        assertTrue(screen.connected);
        // The reply must echo the request's seq; for example, a request with seq 7 is answered
        // with {"ret":0,"seq":7,...}.
        int seq = new JSONObject(new String(gatt.getLatestWrittenBytes(), StandardCharsets.UTF_8)).getInt("seq");
        notify(screen, ssids, "{\"ret\":0,\"seq\":" + seq + ",\"data\":[\"HomeWifi\",\"Office\"]}");
        // Two names in data give two entries, proving the reply was matched and parsed.
        assertEquals(2, screen.ssidList.size());

        screen.loadingDialog2.findViewById(R.id.btn_next).performClick();
        AppRun.frame();
        assertTrue(AppRun.show("modes", dialog().getWindow()).contains(screen.getString(R.string.IG103_network_mode_1)));
        dialog().findViewById(R.id.tv_ok).performClick(); // Wi-Fi, the current mode, stays checked
        AppRun.tap(screen.ssidDialog.getWindow(), "Office");
        screen.ssidDialog.findViewById(R.id.tv_ok).performClick();
        AppRun.enter("office-pw");
        // The last write is the network config request; the four fields are joined into one string
        // so a failure shows all of them at once.
        JSONObject request = new JSONObject(new String(gatt.getLatestWrittenBytes(), StandardCharsets.UTF_8));
        assertEquals(sn + " 1 Office office-pw", request.getString("sn") + " " + request.getInt("mode") + " "
                + request.getString("ssid") + " " + request.getString("pwd"));
        // Answers with ret 104 and the same seq; the screen must map that code to its own failure
        // text.
        notify(screen, config, "{\"ret\":104,\"seq\":" + request.getInt("seq") + "}");
        assertTrue(AppRun.show("fail", dialog().getWindow()).contains(screen.getString(R.string.IG103_network_fail_104)));
    }

    /** The gateway notifies on a characteristic; the screen handles it 200 ms later. */
    private static void notify(IG103Activity screen, BluetoothGattCharacteristic characteristic, String json) {
        // Sets the value, then calls the captured GATT callback directly, then runs the looper for
        // 300 ms. That is past the 200 ms delay, so the reply is handled before the helper
        // returns.
        characteristic.setValue(json);
        shadowOf(screen.gatt).getGattCallback().onCharacteristicChanged(screen.gatt, characteristic);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
