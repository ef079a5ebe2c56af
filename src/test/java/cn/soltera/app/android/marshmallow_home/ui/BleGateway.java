package cn.soltera.app.android.marshmallow_home.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for an IG1-03 gateway's Bluetooth LE side (service 0000ffff, characteristics written with JSON and
 * answered by notifications), played on Robolectric's Bluetooth shadows.
 */
public class BleGateway {
    /**
     * A 16-bit UUID 0xffff placed in the Bluetooth base UUID.
     */
    public static final UUID SERVICE = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");

    public BluetoothGatt gatt;

    /** A phone with Bluetooth LE switched on and the location permission granted. */
    public static void phoneReady() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Shows up in the app's scan; once it connects, offers the service and accepts the connection. */
    public void advertise(ScanCallback scan, UUID... characteristics) {
        // The app must already be scanning with this callback. The result makes it connect, which
        // creates the GATT read on the next line; get(0) takes the first GATT opened to this
        // address.
        scan.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01"), null, -50, 0));
        gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01")).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : characteristics) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            service.addCharacteristic(c);
            // Without this, the app's request for notifications on the characteristic would not be
            // accepted by the shadow.
            shadowOf(gatt).allowCharacteristicNotification(c);
        }
        shadowOf(gatt).addDiscoverableService(service);
        // Reported last, after the service is registered, so the service discovery the app starts
        // on connect finds it.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    /** The JSON the app wrote last. */
    public JSONObject written() throws JSONException {
        // Only the most recent write is kept; earlier writes cannot be read back.
        return new JSONObject(new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.UTF_8));
    }

    /** Notifies `reply` on the characteristic, as the gateway answers a write. */
    public void answer(UUID characteristic, JSONObject reply) {
        BluetoothGattCharacteristic c = gatt.getService(SERVICE).getCharacteristic(characteristic);
        c.setValue(reply.toString());
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
        // Runs the main-looper work the app posts on the reply, including work delayed by up to
        // 300 ms.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
    }

}
