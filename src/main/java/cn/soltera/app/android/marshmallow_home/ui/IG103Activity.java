/*
 * Shows one gateway device's room and network settings and lets the user change them. Room changes
 * go out through CenterCommands, and their replies come back through onMqttMessage, matched by
 * sequence number. Network changes go over Bluetooth LE in a fixed chain: startScan3 finds the
 * advertiser, BleGattCallback connects, raises the MTU, discovers services and enables
 * notifications, then SSID-list and network requests are written as JSON. Notification replies are
 * routed by characteristic to parseSsidList or handleDeviceResponse. The flags connected, scanning
 * and writePending, plus pendingOp (which dialog to reopen once connected), are shared between the
 * UI thread and the GATT callbacks.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import com.google.gson.Gson;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.center.command.CenterCommands;
import app.center.command.ProtocolHelper;
import app.center.command.ResourceHelper;
import app.center.command.RoomLogger;
import app.center.command.WifiHelper;

import app.dialog.BluetoothScanDialog;
import app.dialog.ChoiceDialog;
import app.dialog.CommonDialog;
import app.dialog.CountdownDialog;
import app.dialog.EditTextDialog;
import app.dialog.RoomDialog;

import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import com.blankj.utilcode.util.ThreadUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

/**
 * Screen for a single device; it implements the EasyPermissions callbacks so the
 * location-permission outcome comes back to onPermissionsGranted or onPermissionsDenied.
 */
public class IG103Activity extends BaseActivity
    implements EasyPermissions.PermissionCallbacks
{

    /**
     * Used twice: as the scan filter's service UUID, and to look up the GATT service before every
     * write.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    /**
     * Network requests from doSubmitWifi are written here, and notifications from this
     * characteristic are handed to handleDeviceResponse.
     */
    public static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("00000002-0000-1000-8000-00805f9b34fb");
    /**
     * The SSID-list request is written to this characteristic, and its notifications are handed to
     * parseSsidList.
     */
    public static final UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("00000003-0000-1000-8000-00805f9b34fb");

    /**
     * APP bundle, "device", "placeSettings"
     */
    public DeviceBean device;
    /**
     * Decoded from the "placeSettings" intent extra; it supplies the room list and the findRoom
     * lookups used for the title and room label.
     */
    public PlaceSettingsBean placeSettings;

    public TextView modeView;
    public TextView networkView;
    public TextView roomView;
    public TextView ssidView;
    public TextView passwordView;
    public TextView statusView;
    public TextView tipsView;
    /**
     * Kept in a field so onMqttMessage can dismiss it once fresh device status arrives after a
     * network change.
     */
    public CountdownDialog resultDialog;

    /**
     * Sequence number of the last status query; -1 when none was sent. Matched in onMqttMessage
     * and onMqttConnectionLost.
     */
    public int deviceInfoSeq = -1;
    /**
     * Sequence number of the last room change, or -1 when CenterCommands could not send it.
     */
    public int roomSetSeq = -1;
    /**
     * online scanning status
     */
    public BluetoothScanDialog loadingDialog2;
    /**
     * Stops startScan3 from starting a second scan; stopScan clears it.
     */
    public Boolean scanning = Boolean.FALSE;
    /**
     * Set only in onServicesDiscovered, from the result of enabling notifications, and cleared in
     * disconnectGatt. ensureConnected and sendSsidListRequest branch on it.
     */
    public Boolean connected = Boolean.FALSE;
    /**
     * Once true, checkBluetoothPrerequisites no longer asks for location permission.
     */
    public Boolean locationDenied = Boolean.FALSE;
    /**
     * Once true, a disabled adapter shows the disabled warning instead of the system enable
     * request again.
     */
    public Boolean bluetoothEnableDenied = Boolean.FALSE;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothLeScanner bluetoothLeScanner;
    public ChoiceDialog ssidDialog;
    /**
     * Assigned from the scan callback on each new connection; disconnectGatt closes it but leaves
     * the reference in place.
     */
    public BluetoothGatt gatt;
    public BleScanCallback scanCallback;

    /**
     * Sequence of the last handled notification; a notification that repeats it is dropped in
     * onCharacteristicChanged.
     */
    public int lastSeq = -1;
    // wifi ssid which is connected by current device
    public String connectedSsid = "";
    // true if pushed current device's wifi mode/ssid/password entities
    public boolean writePending = false;
    // wifi data of device, from notify characteristic
    public List<String> ssidList = null;

    /**
     * 1-network mode 2-ssid 3-password
     */
    public int pendingOp = -1;

    /**
     * Back button of the scan dialog: it only hides the dialog, so any running scan or connection
     * carries on.
     */
    private void dismissLoading() {
        loadingDialog2.dismiss();
    }

    /**
     * Scan button of the scan dialog; startScan3 returns early if a scan is already running or a
     * device is already connected.
     */
    private void rescan() {
        startScan3();
    }

    /**
     * Next button of the scan dialog after connecting. It reopens the dialog that ensureConnected
     * recorded, so a tap made while disconnected resumes once the link is up. Any other pendingOp
     * value just closes the scan dialog.
     */
    private void dispatchPendingOp() {
        new StringBuilder().append("onNext: op=").append(pendingOp);
        if (pendingOp == 1) {
            showNetworkModeDialog();
        }
        else if (pendingOp == 2) {
            showSsidDialog();
        }
        else if (pendingOp == 3){
            showPasswordDialog(device.getWifiSsid());
        }

        loadingDialog2.dismiss();
    }

    /**
     * Runs 15 s after each startScan3. If the activity is still alive and connected is still
     * false, the scan dialog is set to the failed state (-1) and the scan stops. A device that was
     * found but has not finished service discovery also counts as not connected here.
     */
    private void onScanTimeout() {
        // no device was found
        if (!isDestroyed() && !connected) {
            if (loadingDialog2 != null) {
                loadingDialog2.setScanState(-1).refreshState();
            }
            stopScan(false);
        }
    }

    /**
     * The confirm list's first item is the choice; its pos is the mode value (1, 2 or 4) given
     * when showNetworkModeDialog built the items.
     */
    private void onWifiModeChosen(ChoiceDialog dialog, List<ChoiceItem> all) {
        int mode = all.get(0).getPos();
        onWifiModeSelected(mode);
        dialog.dismiss();
    }

    /**
     * Closes the picker before applyRoom opens the loading dialog.
     */
    private void onRoomChosen(RoomDialog dialog1, RoomBean room) {
        new StringBuilder().append("onPositive: room=").append(RoomLogger.describe(room));
        dialog1.dismiss();
        applyRoom(room);
    }

    /**
     * pos -1 is the manual-entry row and opens the SSID input. Any other item's text is the chosen
     * SSID, passed straight to the password step.
     */
    private void onSsidChosen(List<ChoiceItem> all) {
        ChoiceItem item = all.get(0);
        if (item.getPos() == -1) {
            showSsidInputDialog();
        }
        else {
            showPasswordDialog(item.getText());
        }
        ssidDialog.dismiss();
    }

    /**
     * The SSID dialog's cancel button is labelled refresh: it asks the device again, and
     * parseSsidList rebuilds the dialog if it is still open.
     */
    private void onSsidDialogRefresh() {
        sendSsidListRequest();
    }
    /**
     * Posted after a non-forced disconnect. If a network write was still waiting for its reply,
     * the generic failure (-1) is shown; either way the labels are redrawn.
     */
    private void onNetworkTimeout() {
        if (writePending) {
            showNetworkFail(-1);
        }
        refreshUi();
    }
    /**
     * The result dialog's countdown OK re-queries device status so the new network state shows.
     */
    private void onRefreshSuccess() {
        refreshDeviceSeq();
    }

    /**
     * Records op before the check so dispatchPendingOp can reopen the same dialog after
     * connecting. When disconnected it shows a prompt whose go-on button starts a scan, and
     * returns false so the caller stops. It returns true only when connected is already set.
     */
    public final boolean ensureConnected(int op) {
        pendingOp = op;
        if (!connected) {
            CountdownDialog dialog3 = new CountdownDialog(this);
            dialog3.setMessage(getString(R.string.IG103_network_bluetooth))
                    .setDialogTitle(getString(R.string.tips))
                    .setPositiveText(getString(R.string.go_on))
                    .setHideButtons(false)
                    .setButtonListener(new CommonDialog.OnButtonClickListener() {
                        @Override
                        public void onPositiveClick() {
                            dialog3.dismiss();
                            startScan3();
                        }

                        @Override
                        public void onNegativeClick() {
                            dialog3.dismiss();
                        }
                    });
            dialog3.setOkDelay(5)
                    .setOkText(getString(R.string.format_go_on_delay)).show();
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Shown when the user has already refused to enable Bluetooth and the adapter is still off.
     */
    public final void showBluetoothDisabled() {
        CommonDialog dialog2 = new CommonDialog(this);
        dialog2.setDialogTitle(getString(R.string.warning))
                .setMessage(getString(R.string.IG103_bluetooth_disabled))
                .setHideButtons(true)
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog2.dismiss();
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog2.dismiss();
                    }
                }).show();
    }

    /**
     * Checks run in order: BluetoothManager, adapter, LE feature, adapter enabled, location
     * permission. It returns false both on a hard failure and when it starts an asynchronous
     * request (enable request 291, permission request 292). The result callbacks, onActivityResult
     * and onPermissionsGranted, call startScan3 again to retry. When locationDenied is set, a
     * missing permission no longer blocks, and true is returned.
     */
    public final boolean checkBluetoothPrerequisites() {

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            showBluetoothNotSupported();
            return false;
        }

        // The adapter is stored in the field because startScan3 and stopScan use it afterwards.
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            showBluetoothNotSupported();
            return false;
        }

        // Any classic discovery still running is cancelled before the LE scan starts.
        bluetoothAdapter.cancelDiscovery();

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showBluetoothNotSupported();
            return false;
        }
        // The first refusal is recorded in onActivityResult; until then a disabled adapter
        // triggers the system enable request.
        if (!bluetoothEnableDenied) {
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Request code 291 must match the check in onActivityResult, which restarts the
                // scan on RESULT_OK.
                startActivityForResult(enableBtIntent, 291);

                return false;
            }
        }
        else if (!bluetoothAdapter.isEnabled()) {
            showBluetoothDisabled();
            return false;
        }

        // BLE scan results require fine location permission on the Android versions this flow
        // targets.
        String[] perms = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        if (!locationDenied && !EasyPermissions.hasPermissions(this, perms)) {
            // Request code 292 is passed to EasyPermissions, whose result arrives via
            // onRequestPermissionsResult.
            EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, 292, perms)
                    .setRationale(R.string.IG103_location_req)
                    .setTheme(R.style.EasyPermissions)
                    .build());

            return false;
        }
        return true;
    }

    public final void showBluetoothNotSupported() {
        // 设备不支持蓝牙
        CommonDialog dialog1 = new CommonDialog(this);
        dialog1.setDialogTitle(getString(R.string.error))
                .setMessage(getString(R.string.err_bluetooth_not_supported))
                .setHideButtons(true)
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog1.dismiss();
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog1.dismiss();
                    }
                }).show();
    }

    /**
     * Prerequisites come first because they may start an asynchronous request; the scanning and
     * connected guards come after. Only advertisers carrying both the service UUID and the name
     * "IoT_Gateway" are reported, and the first one reported is connected to in addScanResult.
     */
    public final void startScan3() {
        if (!checkBluetoothPrerequisites()) return;

        if (scanning) return;
        if (connected) return;

        List<ScanFilter> filters = new ArrayList<>();
        ScanFilter filter1 = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE_UUID))
                .setDeviceName("IoT_Gateway")
                .build();
        filters.add(filter1);
        ScanSettings set = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                .build();

        // A new callback per scan; stopScan passes this same object to stopScan and then clears
        // the field.
        scanCallback = new BleScanCallback();
        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        bluetoothLeScanner.startScan(filters, set, scanCallback);
        // Set right after startScan so a second call during this scan returns early.
        scanning = Boolean.TRUE;

        // One scan dialog is reused across scans, so its listeners are rebound and its state reset
        // to 0 on every call.
        if (loadingDialog2 == null) {
            loadingDialog2 = new BluetoothScanDialog(this);
        }

        loadingDialog2
                .setBackListener(() -> dismissLoading())
                .setScanListener(() -> rescan())
                .setNextListener(() -> dispatchPendingOp())
                .setScanState(0).show();

        // 15000 ms timeout; onScanTimeout checks for itself whether a connection was made in the
        // meantime.
        ThreadUtils.runOnUiThreadDelayed(() -> onScanTimeout(), 15000L);
    }

    /**
     * Needs a BLE link because every mode change is written over GATT.
     */
    public final void showNetworkModeDialog() {
        if (!ensureConnected(1)) return;

        // 显示网络模式选择菜单
        List<ChoiceItem> modes = new ArrayList<>();
        // Wireless (1) and wired (4) are always offered, and AP (2) only to a place manager. The
        // item matching device.getNetwork() is pre-selected.
        modes.add(new ChoiceItem("", getString(R.string.IG103_network_mode_1), 1, device.getNetwork() == 1));
        if (device.isPlaceManager()) {
            modes.add(new ChoiceItem("", getString(R.string.IG103_network_mode_2), 2, device.getNetwork() == 2));
        }
        modes.add(new ChoiceItem("", getString(R.string.IG103_network_mode_4), 4, device.getNetwork() == 4));

        String title = getString(R.string.IG103_network_mode);
        ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitleText(title)
        .setItems(modes)
        .setConfirmListener(all -> onWifiModeChosen(dialog, all))
        .show();
    }

    /**
     * Works without Bluetooth, because the room change goes through CenterCommands rather than
     * GATT.
     */
    public final void showRoomDialog() {
        RoomDialog dialog = new RoomDialog(this, placeSettings.getRooms());
        // Pre-selects the room found for the device's current room value.
        dialog.setSelectedRoom(placeSettings.findRoom(device.getRoom()));
        // 房间选择菜单
        dialog.setSelectListener(room1 -> onRoomChosen(dialog, room1))
                .show();
    }

    /**
     * Both beans come from JSON intent extras. onCreate calls this before refreshUi, which reads
     * both of them.
     */
    @Override
    public void initData() {
        super.initData();
        Intent intent = getIntent();

        // placeSettings must be present before refreshUi runs, because refreshUi calls findRoom on
        // it.
        placeSettings = new Gson().fromJson(intent.getStringExtra("placeSettings"), PlaceSettingsBean.class);
        device = new Gson().fromJson(intent.getStringExtra("device"), DeviceBean.class);
    }

    /**
     * Only request 291, the Bluetooth enable request, is handled here. Refusal sets the flag so
     * later checks show the disabled warning instead of asking again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        new StringBuilder().append("onActivityResult:requestCode=").append(requestCode)
                .append(",resultCode=").append(resultCode);

        if (requestCode == 291) {
            if (resultCode == RESULT_OK) {
                startScan3();
            }
            else {
                // 用户没有打开蓝牙开关
                showBluetoothDisabled();
                bluetoothEnableDenied = Boolean.TRUE;
            }
        }
    }

    /**
     * Shown when a status query could not be sent or its reply reported an error.
     */
    public final void showDeviceError() {
        showLongToast(ResourceHelper.getString(this, R.string.err_get_device));
    }

    /**
     * Positive closes the screen and opens this app's system settings page; negative only closes
     * the dialog. locationDenied is set only on the positive path, so after negative the next scan
     * asks for the permission again.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        new StringBuilder().append("onPermissionsDenied:").append(Arrays.toString(perms.toArray()));

        // 用户拒绝了定位权限
        CommonDialog dialog9 = new CommonDialog(this);
        dialog9.setMessage(getString(R.string.perm_location_failed_message))
                .setDialogTitle(getString(R.string.perm_location_failed_title)).setHideButtons(true)
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog9.dismiss();
                        locationDenied = Boolean.TRUE;
                        finish();
                        com.blankj.utilcode.util.AppUtils.launchAppDetailsSettings();
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog9.dismiss();
                    }
                }).show();

    }

    /**
     * When disconnected, it starts a scan and redraws instead of writing. Otherwise it writes
     * {"seq": n} to the notify characteristic; the reply comes back on that characteristic and
     * reaches parseSsidList.
     */
    public final void sendSsidListRequest() {
        if (!connected) {
            startScan3();
            refreshUi();
            return;
        }

        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(NOTIFY_CHARACTERISTIC_UUID);

        JSONObject json = new JSONObject();
        try {
            // ProtocolHelper.nextSeq gives each request its own number, so replies can be told
            // apart and repeats dropped by lastSeq.
            json.put("seq", ProtocolHelper.nextSeq());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        characteristic.setValue(json.toString());
        new StringBuilder().append("getSsidList:").append(json);
        gatt.writeCharacteristic(characteristic);
    }

    // reply "data" is an array of ssid strings
    public final void parseSsidList(int seq, int ret, JSONObject reply) {
        // The list is replaced on each reply. If parsing fails partway, the entries read before
        // the error are kept.
        ssidList = new ArrayList<>();
        try {
            JSONArray array1 = reply.getJSONArray("data");
            for (int i = 0; i < array1.length(); i++) {
                ssidList.add(array1.getString(i));
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // A reply that arrives while no SSID dialog is open, such as the one requested right after
        // connecting, only fills the cache for the next showSsidDialog.
        if (ssidDialog != null && ssidDialog.isShowing()) {
            showSsidDialog();
        }
    }

    /**
     * Any connection-state change re-queries device status so the screen reflects the device
     * again.
     */
    @Override
    public void onMqttStateChanged(int evt, String arg1) {
        super.onMqttStateChanged(evt, arg1);
        refreshDeviceSeq();
    }

    /**
     * A lost connection is matched by sequence number: the status query reports a device error,
     * the room change reports failure.
     */
    @Override
    public void onMqttConnectionLost(int seq) {
        super.onMqttConnectionLost(seq);
        if (seq == deviceInfoSeq) {
            showDeviceError();
        }
        else if (seq == roomSetSeq) {
            onRoomResult(false);
        }
    }

    /**
     * Pre-fills with the phone's current Wi-Fi SSID when one is available, otherwise with the SSID
     * stored on the device. Input is limited to 31 characters and trimmed before the password
     * step.
     */
    public final void showSsidInputDialog() {
        String ssid = "";
        if (WifiHelper.isWifiReady(this)) {
            ssid = WifiHelper.getCurrentSsid(this);
        }
        if (TextUtils.isEmpty(ssid)) { // 如果当前连接的不是wifi，或没取到ssid
            ssid = device.getWifiSsid();
        }
        final String oldSsid = ssid;
        final EditTextDialog dialog = new EditTextDialog(this);
        dialog.setDialogTitle(getString(R.string.IG1_wifi_ssid))
                .setPositiveText(getString(R.string.next))
                .setHint(getString(R.string.case_sensitive))
                .setFilterLimit(31)
                .setInputText(oldSsid)
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        String ssid = dialog.getInputText().trim();
                        dialog.dismiss();
                        showPasswordDialog(ssid);
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Recomputes every label from device and placeSettings. It runs on create, after each status
     * reply and after a disconnect. The SSID and password rows exist only in wireless mode (1),
     * the tips text replaces the status only in AP mode (2), and wired mode (4) shows the IP as
     * its status.
     */
    public final void refreshUi() {
        setTitle(DeviceBean.describeLocation(placeSettings.findRoom(device.getRoom()), device));

        if (device.isPlaceManager()) {
            modeView.setText(R.string.IG1_mode_master);
        }
        else {
            modeView.setText(R.string.IG1_mode_slave);
        }

        roomView.setText(DeviceBean.roomLabel(placeSettings.findRoom(device.getRoom()), device));
        // 当前网络模式
        int network = device.getNetwork();
        // 1-无线网络,2-AP,4-有线网络
        if(network == 1) {
            // Status codes map to text: -1 syncing, 0 not connected, 1 connecting, 2 connected, 4
            // bad SSID, 5 bad password; anything else is shown as unknown.
            int status = device.getWifi().getState(); // 0-没连上, 1-已开始连接, 2-已经连上
            String gatewaySsid = device.getWifi().getSsid(); // 当前连接的wifi, 当status=2时有效
            // Reads the same field as gatewaySsid: one value fills the connected text and the SSID
            // row.
            String ssid = device.getWifi().getSsid();
            String password = device.getWifi().getPwd();
            if (status == -1) {
                statusView.setText(R.string.IG1_wifi_status_sync);
            }
            else if (status == 0) {
                statusView.setText(R.string.IG1_wifi_status_none);
            }
            else if (status == 1) {
                statusView.setText(R.string.IG1_wifi_status_connecting);
            }
            else if (status == 2) {
                // The first "%s" in the string is replaced by the SSID; for example, status 2 with
                // SSID "Home" puts "Home" into the connected text.
                String text = getString(R.string.IG1_wifi_status_connected).replace("%s", gatewaySsid);
                statusView.setText(text);
            }
            else if (status == 4){
                statusView.setText(R.string.IG1_wifi_status_invalid_ssid);
            }
            else if (status == 5){
                statusView.setText(R.string.IG1_wifi_status_invalid_password);
            }
            else {
                statusView.setText(R.string.IG1_wifi_status_unknown);
            }

            // Without an SSID the password row is cleared and disabled, so it cannot be tapped.
            if (TextUtils.isEmpty(ssid)) {
                ssidView.setText("");
                passwordView.setText("");
                passwordView.setEnabled(false);
            }
            else {
                ssidView.setText(ssid);
                passwordView.setEnabled(true);
                if (TextUtils.isEmpty(password)) {
                    passwordView.setText(R.string.IG1_wifi_status_none);
                }
                else {
                    // The password is masked one star per character; "abc123" shows as "******".
                    StringBuilder s1 = new StringBuilder();
                    for (int i = 0; i < password.length(); i++) {
                        s1.append("*");
                    }
                    passwordView.setText(s1.toString());
                }
            }

            findViewById(R.id.tv_ssid_label).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_password_label).setVisibility(View.VISIBLE);
            ssidView.setVisibility(View.VISIBLE);
            passwordView.setVisibility(View.VISIBLE);
            networkView.setText(R.string.IG103_network_mode_1);
        }
        else {
            findViewById(R.id.tv_ssid_label).setVisibility(View.GONE);
            findViewById(R.id.tv_password_label).setVisibility(View.GONE);
            ssidView.setVisibility(View.GONE);
            passwordView.setVisibility(View.GONE);
        }

        // A network value other than 1, 2 or 4 matches none of these branches, so networkView
        // keeps its previous text.
        if (network == 2) { // AP模式
            networkView.setText(R.string.IG103_network_mode_2);
            tipsView.setVisibility(View.VISIBLE);
            statusView.setVisibility(View.GONE);
        }
        else {
            tipsView.setVisibility(View.GONE);
            statusView.setVisibility(View.VISIBLE);
        }

        if (network == 4) { // 有线网络
            networkView.setText(R.string.IG103_network_mode_4);
            // In wired mode the status line holds the device IP, replacing the wireless status
            // text set above.
            statusView.setText(device.getIp());
        }
    }

    /**
     * The scanner is told to stop only while the adapter is still enabled. The callback and the
     * scanning flag are reset in every case, so the next startScan3 can proceed.
     */
    public final void stopScan(boolean pause) {
        if (scanning && bluetoothAdapter != null &&
                bluetoothAdapter.isEnabled() && bluetoothLeScanner != null) {
            bluetoothLeScanner.stopScan(scanCallback);
        }

        scanCallback = null;
        scanning = Boolean.FALSE;
    }

    /**
     * Disconnects and closes the GATT link and clears connected. With force false,
     * onNetworkTimeout is posted to the main thread, because GATT callbacks do not run there.
     * onDestroy passes true so no UI work is scheduled.
     */
    public void disconnectGatt(boolean force) {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            connected = Boolean.FALSE;
        }

        if (!force) {
            ThreadUtils.getMainHandler().post(() -> onNetworkTimeout());
        }
    }

    /**
     * On the first matching result the scan stops and a connection starts. A failed scan changes
     * no state, so only onScanTimeout resets the dialog.
     */
    public class BleScanCallback extends ScanCallback {
        /**
         * Every reported result goes to addScanResult, which stops the scan first.
         */
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            addScanResult(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            new StringBuilder().append("BLE Scan Failed with code ").append(errorCode);
        }

        /**
         * The scan stops before connecting so that later results cannot open a second connection.
         * autoConnect is false, so the connection is attempted directly.
         */
        public final void addScanResult(ScanResult result) {
            new StringBuilder().append("addScanResult:").append(result);
            stopScan(false);

            BluetoothDevice device = result.getDevice();
            // The returned handle is stored immediately; later requests use it once
            // onServicesDiscovered sets connected.
            gatt = device.connectGatt(IG103Activity.this, false, new BleGattCallback());
        }

    }

    /**
     * Callbacks follow one chain: connected, then requestMtu, then onMtuChanged, then
     * discoverServices, then onServicesDiscovered, which enables notifications and asks for the
     * SSID list.
     */
    public class BleGattCallback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            new StringBuilder().append("GattClientCallback.onConnectionStateChange: status=").append(status)
                    .append(",newState=").append(newState);
            super.onConnectionStateChange(g, status, newState);

            // Any status other than GATT_SUCCESS ends the link through disconnectGatt, which also
            // reports a pending network write as failed.
            if (status == BluetoothGatt.GATT_FAILURE) {
                disconnectGatt(false);
                return;
            }
            else if (status != BluetoothGatt.GATT_SUCCESS) {
                // handle anything not SUCCESS as failure
                disconnectGatt(false);
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // A 512-byte MTU is requested before discovery so that JSON requests and replies
                // can fit in single writes and notifications.
                g.requestMtu(512);
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // handle a disconnect event
                disconnectGatt(false);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            super.onMtuChanged(g, mtu, status);
            new StringBuilder().append("GattClientCallback.onMtuChanged: mtu=").append(mtu)
                    .append(", status=").append(status);

            // Discovery starts whatever the MTU status was, so a refused MTU does not stop the
            // chain.
            g.discoverServices();
        }

        /**
         * connected ends up holding the result of the last notification-enable call that ran. If
         * the service is missing, connected keeps its earlier value.
         */
        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            new StringBuilder().append("onServicesDiscovered status:").append(status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }

            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            if (service != null) {
                BluetoothGattCharacteristic c1 = service.getCharacteristic(WRITE_CHARACTERISTIC_UUID);
                if (c1 != null) {
                    c1.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    // Notifications are enabled on both characteristics, because replies arrive on
                    // each of them.
                    connected = gatt.setCharacteristicNotification(c1, true);
                }
                c1 = service.getCharacteristic(NOTIFY_CHARACTERISTIC_UUID);
                if (c1 != null) {
                    c1.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    connected = gatt.setCharacteristicNotification(c1, true);

                    // The SSID list is requested as soon as the link is usable, so it is ready
                    // when the SSID dialog opens.
                    if (connected)
                        sendSsidListRequest();
                }
            }

            // The scan dialog is updated on the main thread: state 1 on success, -1 on failure.
            ThreadUtils.getMainHandler().post(() -> {
                // update scan dialog state
                if (connected) {
                    loadingDialog2.setScanState(1);
                }
                else {
                    loadingDialog2.setScanState(-1);
                }
                loadingDialog2.refreshState();
            });
        }

        /**
         * The payload must be UTF-8 JSON with integer "ret" and "seq"; anything else is dropped.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt g,
                                            BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(g, characteristic);

            byte[] value = characteristic.getValue();
            String payload = new String(value, StandardCharsets.UTF_8);
            new StringBuilder().append("Received message(").append(value.length).append("): ").append(payload);
            JSONObject reply = null;

            try {
                reply = new JSONObject(payload);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            int ret;
            int seq;
            try {
                ret = reply.getInt("ret");
                seq = reply.getInt("seq");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            // Only the previous sequence is remembered: seq 7 followed by 7 drops the second, but
            // 7, 8, 7 handles all three.
            if (seq == lastSeq) return;

            lastSeq = seq;
            // Copies into effectively final locals for the delayed lambda below.
            int seq1 = seq;
            int ret1 = ret;
            JSONObject json1 = reply;
            // handle the reply after a short delay
            ThreadUtils.runOnUiThreadDelayed(() -> {
                // Runs on the main thread after 200 ms and is routed by which characteristic sent
                // the notification.
                if (characteristic.getUuid().equals(WRITE_CHARACTERISTIC_UUID)) {
                    handleDeviceResponse(seq1, ret1, json1);
                }
                else if (characteristic.getUuid().equals(NOTIFY_CHARACTERISTIC_UUID)) {
                    parseSsidList(seq1, ret1, json1);
                }
            }, 200L);
        }
    }

    /**
     * Needs a connection because the chosen SSID leads to a GATT write. A manual-entry row (pos
     * -1) comes first, then each non-empty SSID with pos equal to its index in ssidList. The
     * device's current SSID is pre-selected.
     */
    public final void showSsidDialog() {
        if (!ensureConnected(2)) return;

        List<ChoiceItem> items = new ArrayList<>();
        // -1表示手动输入
        items.add(new ChoiceItem("", getString(R.string.IG103_wifi_manual), -1, false));

        for (int i = 0; ssidList != null && i < ssidList.size(); i++) {
            String s1 = ssidList.get(i);
            if (!TextUtils.isEmpty(s1)) {
                items.add(new ChoiceItem("", s1, i, s1.equals(device.getWifiSsid())));
            }
        }

        new StringBuilder().append("choiceSsid: itemCount=").append(items.size());
        String title = getString(R.string.wifi_ssid);

        // An open SSID dialog is replaced, so a refreshed list shows in place of the old one.
        if (ssidDialog != null && ssidDialog.isShowing()) {
            ssidDialog.dismiss();
        }

        ssidDialog = new ChoiceDialog(this);
        ssidDialog.setTitleText(title)
                .setItems(items)
                .setCancelText(getString(R.string.refresh))
                .setConfirmListener(s -> onSsidChosen(s))
                .setCancelListener(() -> onSsidDialogRefresh())
                .show();
        // Set after show: tapping outside or pressing back closes the dialog without choosing.
        ssidDialog.setCancelable(true);
        ssidDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Always submits wireless mode (1). The field is pre-filled with the stored password and
     * limited to 31 characters.
     */
    public final void showPasswordDialog(final String ssid) {
        if (!ensureConnected(3)) return;

        EditTextDialog dialog2 = new EditTextDialog(this);
        dialog2.setInputText(device.getWifiPwd())
                .setDialogTitle(getString(R.string.IG1_wifi_password))
                .setHint(getString(R.string.password_hint_wifi))
                .setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                .setPositiveText(getString(R.string.save))
                .setFilterLimit(31)
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        String password = dialog2.getInputText().trim();
                        dialog2.dismiss();
                        doSubmitWifi(1, ssid, password);
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog2.dismiss();
                    }
                }).show();
    }

    /**
     * All four value views route their clicks to onClick. The views must already be found by
     * findTitleBarViews.
     */
    @Override
    public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();

        roomView.setOnClickListener(this);
        networkView.setOnClickListener(this);
        ssidView.setOnClickListener(this);
        passwordView.setOnClickListener(this);
    }

    /**
     * @param room where this device should be at
     * @see #onMqttMessage(int, String, JSONObject)
     */
    public final void applyRoom(RoomBean room) {
        // A roomSetSeq of -1 means the command was not sent, so failure is reported at once.
        // Otherwise the outcome arrives in onMqttMessage or onMqttConnectionLost.
        showLoadingDialog();
        roomSetSeq = CenterCommands.setDeviceRoom(device.getSn(), room.getId());
        if (roomSetSeq == -1) {
            onRoomResult(false);
        }
    }

    /**
     * Returns false only when the base class declines the message. A reply without "ret" counts as
     * ret 1, a failure. Only replies whose seq matches deviceInfoSeq or roomSetSeq change anything
     * here.
     */
    @Override
    public boolean onMqttMessage(int type, String topic, JSONObject reply) throws JSONException {
        if (!super.onMqttMessage(type, topic, reply)) {
            return false;
        }

        int seq;
        int ret;
        seq = reply.getInt("seq");
        if (reply.has("ret")) {
            ret = reply.getInt("ret");
        }
        else {
            ret = 1;
        }
        if (seq == deviceInfoSeq) { // 刷新设备信息
            if (ret != 0) {
                showDeviceError();
                return true;
            }
            // 修改设备状态
            JSONObject data = reply.getJSONObject("data");
            // The first entry of data.list replaces the device, for example {"list":[{...}]}. An
            // empty or null list leaves the screen unchanged.
            TypeToken<List<DeviceBean>> type1 = new TypeToken<List<DeviceBean>>() {};
            List<DeviceBean> list1 = new Gson().fromJson(data.getJSONArray("list").toString(), type1.getType());
            if (list1 != null && list1.size() > 0) {
                device = list1.get(0);
                refreshUi();
                // New status after a network change closes the result dialog.
                if (resultDialog != null && resultDialog.isShowing()) {
                    resultDialog.dismiss();
                }
            }
        }
        else if (seq == roomSetSeq) {
            onRoomResult(ret == 0);
        }

        return true;
    }

    /**
     * On success, status is queried again so the room label updates from the device's reply.
     */
    public final void onRoomResult(boolean ok) {
        dismissLoadingDialog();
        if (ok) {
            showShortToastRes(R.string.set_room_success);
            refreshDeviceSeq();
        }
        else {
            showLongToast(ResourceHelper.getString(this, R.string.err_set_room));
        }
    }

    /**
     * Stores the new sequence so onMqttMessage can recognise the reply; -1 means the query was not
     * sent.
     */
    public final void refreshDeviceSeq() {
        deviceInfoSeq = CenterCommands.queryDeviceStatus(device.getSn());
        if (deviceInfoSeq == -1) {
            showDeviceError();
        }
    }

    /**
     * connectedSsid is cleared first so the success dialog shows only an SSID taken from this
     * reply. writePending records whether the write was queued; the reply reaches
     * handleDeviceResponse through the write characteristic. AP and wired modes pass empty SSID
     * and password.
     */
    public final void doSubmitWifi(int mode, String ssid, String password) {
        showLoadingDialog();
        connectedSsid = "";
        String json = ProtocolHelper.buildNetworkRequest(device.getSn(), mode, ssid, password);
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(WRITE_CHARACTERISTIC_UUID);
        characteristic.setValue(json);
        new StringBuilder().append("doSubmit:").append(json);
        writePending = gatt.writeCharacteristic(characteristic);
    }

    /**
     * AP (2) and wired (4) need no credentials and are confirmed before submitting. Any other mode
     * goes on to SSID selection.
     */
    public final void onWifiModeSelected(int mode) {
        if (mode == 4 || mode == 2) { // AP, 有线网络 直接上传
            CountdownDialog dialog3 = new CountdownDialog(this);
            dialog3.setOkDelay(3)
                    .setOkText(getString(R.string.format_go_on_delay))
                    .setPositiveText(getString(R.string.go_on))
                    .setDialogTitle(getString(R.string.makesure))
                    .setHideButtons(false)
                    .setButtonListener(new CommonDialog.OnButtonClickListener() {
                        @Override
                        public void onPositiveClick() {
                            dialog3.dismiss();
                            doSubmitWifi(mode, "", "");
                        }

                        @Override
                        public void onNegativeClick() {
                            dialog3.dismiss();
                        }
                    });
            if (mode == 2) {
                dialog3.setMessage(getString(R.string.IG103_confirm_ap));
            }
            else {
                dialog3.setMessage(getString(R.string.IG103_confirm_eth));
            }
            dialog3.show();
        }
        else { // 无线, 先选择ssid
            // 先显示扫描的ssid表
            showSsidDialog();
        }
    }

    /**
     * Each value view opens its editor. The network, SSID and password editors first pass through
     * ensureConnected.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_network:
                showNetworkModeDialog();
                break;
            case R.id.tv_room: // 更换设备房间
                showRoomDialog();
                break;
            case R.id.tv_ssid:
                showSsidDialog();
                break;
            case R.id.tv_password:
                showPasswordDialog(device.getWifiSsid());
                break;
        }
    }

    /**
     * A non-zero ret shows the matching failure text. On success, an optional data.ssid is kept,
     * and the success dialog words its message on whether one was present.
     */
    public final void handleDeviceResponse(int seq, int ret, JSONObject reply) {
        if (ret != 0) {
            showNetworkFail(ret);
            return;
        }

        try {
            JSONObject data = null;
            if (reply.has("data")) {
                data = reply.getJSONObject("data");
                if (data != null && data.has("ssid")) {
                    connectedSsid = data.getString("ssid");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        showNetworkSuccess();
    }

    /**
     * Clears writePending so a later disconnect does not report the same request again. Codes -1
     * and 101 to 105 have their own messages; any other code shows a dialog with only the title.
     */
    public final void showNetworkFail(int ret) {
        new StringBuilder().append("setNetworkFail: reason=").append(ret);
        dismissLoadingDialog();
        writePending = false;
        CommonDialog dialog = new CommonDialog(this);
        dialog.setDialogTitle(getString(R.string.error)).setHideButtons(true)
                .setPositiveText(getString(R.string.cancel));
        if (ret == -1) {
            dialog.setMessage(getString(R.string.IG103_network_fail_1));
        } else if (ret == 101) {
            dialog.setMessage(getString(R.string.IG103_network_fail_101));
        } else if (ret == 102) {
            dialog.setMessage(getString(R.string.IG103_network_fail_102));
        } else if (ret == 103) {
            dialog.setMessage(getString(R.string.IG103_network_fail_103));
        } else if (ret == 104) {
            dialog.setMessage(getString(R.string.IG103_network_fail_104));
        } else if (ret == 105) {
            dialog.setMessage(getString(R.string.IG103_network_fail_105));
        }
        dialog.show();
    }

    /**
     * A reply that carried an SSID gets a 15-step countdown and a message naming that SSID;
     * otherwise the countdown is 61. Both the countdown OK and the positive button query device
     * status again. The dialog is not shown while the activity is finishing.
     */
    public final void showNetworkSuccess() {
        dismissLoadingDialog();
        writePending = false;
        resultDialog = new CountdownDialog(this);
        resultDialog.setDialogTitle(getString(R.string.tips))
                .setPositiveText(getString(R.string.refresh));
        if (!TextUtils.isEmpty(connectedSsid)) {
            resultDialog.setOkDelay(15)
                    .setMessage(String.format(getString(R.string.IG103_network_success_ap), connectedSsid));
        }
        else {
            resultDialog.setOkDelay(61)
                    .setMessage(getString(R.string.IG103_network_success));
        }

        resultDialog.setOkText(getString(R.string.format_refresh_delay))
                .setOkListener(() -> onRefreshSuccess())
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        refreshDeviceSeq();
                        resultDialog.dismiss();
                    }

                    @Override
                    public void onNegativeClick() {
                        resultDialog.dismiss();
                    }
                });
        if (!this.isFinishing())
            resultDialog.show();
    }

    /**
     * Looks up the value views used by refreshUi and setTitleBarClickListeners; it must run before
     * both.
     */
    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();

        modeView = findViewById(R.id.tv_mode);
        roomView = findViewById(R.id.tv_room);
        statusView = findViewById(R.id.tv_status);
        networkView = findViewById(R.id.tv_network);
        ssidView = findViewById(R.id.tv_ssid);
        passwordView = findViewById(R.id.tv_password);
        tipsView = findViewById(R.id.tv_tips);
    }

    /**
     * Order matters: data, then views, then listeners, then the first redraw from the intent data,
     * then a status query whose reply redraws it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ig103);
        initData();
        findTitleBarViews();
        setTitleBarClickListeners();

        refreshUi();
        refreshDeviceSeq();
    }

    /**
     * Stops scanning and force-closes GATT before the base class tears down, so no disconnect
     * callback is posted to a destroyed screen.
     */
    @Override
    public void onDestroy() {
        stopScan(true);
        disconnectGatt(true);
        super.onDestroy();
    }

    /**
     * Once location permission is granted, the whole scan flow restarts from its prerequisite
     * checks.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        new StringBuilder().append("onPermissionsGranted:").append(Arrays.toString(perms.toArray()));
        startScan3();
    }

    /**
     * Passes results to EasyPermissions, which then calls onPermissionsGranted or
     * onPermissionsDenied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
