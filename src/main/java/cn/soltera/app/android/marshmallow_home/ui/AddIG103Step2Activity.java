/*
 * Runs the second step of adding a gateway over Bluetooth LE. It scans for a device named
 * "IoT_Gateway" that advertises SERVICE_UUID, connects over GATT and enables notifications on the
 * config and SSID characteristics. It then asks the device for its SSID list, lets the user pick
 * the network mode, room, SSID and password, and writes a JSON config whose result comes back as a
 * notification. Bluetooth callbacks post their work to the main thread before touching views. The
 * flags scanning, connected and submitting decide the add button state and whether a dropped link
 * shows a failure. Mode becomes 1 when the intent carries a "gateway" extra, and then place
 * settings are fetched over MQTT to fill the room choice.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.wiget.CountDownDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import app.center.command.CenterCommands;
import app.center.command.PlaceCache;
import app.center.command.ProtocolHelper;
import app.center.command.ResourceHelper;

import app.dialog.BluetoothScanDialog;
import app.dialog.ChoiceDialog;
import app.dialog.CommonDialog;
import app.dialog.EditTextDialog;
import app.dialog.RoomDialog;

import com.google.gson.Gson;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.KeyboardUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

public class AddIG103Step2Activity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Used both in the scan filter and to look up both characteristics after service discovery.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    /**
     * submitConfig writes the JSON config here, and notifications on this characteristic carry the
     * submit result that goes to handleSubmitResult.
     */
    public static final UUID CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00000001-0000-1000-8000-00805f9b34fb");
    /**
     * Used both ways: writeSsidListRequest writes a {"seq": n} request here, and the reply arrives
     * as a notification that goes to handleSsidList.
     */
    public static final UUID CHARACTERISTIC_SSID_UUID = UUID.fromString("00000003-0000-1000-8000-00805f9b34fb");
    public TextView networkModeView;
    public Button addButton;
    public TextView roomView;
    public TextView ssidView;
    public EditText passwordView;
    /**
     * True from a started LE scan until stopScan. It makes startScan2 return early and makes
     * refreshViews disable the add button.
     */
    public Boolean scanning = false;
    public BluetoothScanDialog progressDialog;
    public BleScanCallback scanCallback;
    public BluetoothLeScanner bluetoothLeScanner;
    /**
     * Set only from setCharacteristicNotification results in onServicesDiscovered, and cleared in
     * disconnectGatt. submitConfig and writeSsidListRequest check it before they touch gatt.
     */
    public Boolean connected = false;
    public BluetoothGatt gatt;
    /**
     * Seq of the last notification handled. A notification repeating it is dropped, whichever
     * characteristic it came from.
     */
    public int lastSeq = -1;
    /**
     * Holds the result of the config write. While it is true in mode 0, a GATT disconnect shows
     * failure -1. Success and failure dialogs clear it.
     */
    public boolean submitting = false;
    public CountDownDialog countDownDialog;
    public String deviceSsid = "";
    /**
     * Once true, ensureBluetoothReady no longer asks for the location permission.
     */
    public Boolean permissionDenied = false;
    /**
     * Seq returned by CenterCommands.queryCurrentPlace. MQTT replies and lost-connection events
     * are matched against it, and -1 means the query could not be sent.
     */
    public int pendingSeq = -1;
    public BluetoothAdapter bluetoothAdapter;
    public PlaceSettingsBean placeSettings;
    /**
     * Set after the user declines the system enable request, so ensureBluetoothReady shows the
     * disabled dialog instead of asking again.
     */
    public Boolean bluetoothEnableRefused = false;
    public PlaceInfoBean placeInfo = PlaceCache.getDefaultPlace();
    /**
     * 0 by default and 1 when initData finds a non-empty "gateway" extra. Mode 1 shows the room
     * row, drops network mode 2 from the choices, loads place settings over MQTT and cancels
     * pairing when the count-down is cancelled.
     */
    public int mode = 0;
    public String gatewayMac;
    public RoomBean room = null;
    public String ssid = "";
    public List<String> ssidList = null;
    /**
     * One of 1, 2 or 4, set from the choice item's pos. Only mode 1 shows, requires and sends the
     * SSID and password.
     */
    public int networkMode = 1;
    public ChoiceDialog networkModeDialog;
    public ChoiceDialog ssidDialog;
    /**
     * Set per submit in submitConfig. nextInt(Integer.MAX_VALUE - 1) gives 0..MAX_VALUE-2, and
     * adding 1 gives 1..MAX_VALUE-1, so the value is never 0 or negative.
     */
    public int randomSeq;

    /**
     * Shown once the user has refused to turn Bluetooth on. The positive button finishes the
     * activity, and the negative button only closes the dialog.
     */
    public final void showBluetoothDisabledDialog() {
        CommonDialog dialog = new CommonDialog(this);
        dialog.setDialogTitle(getString(R.string.warning)).setMessage(getString(R.string.add_IG1_03_step2_bluetooth_disabled)).setHideButtons(true).setButtonListener(new CommonDialog.OnButtonClickListener() {
            @Override
            public void onPositiveClick() {
                finish();
                dialog.dismiss();
            }

            @Override
            public void onNegativeClick() {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Checks each prerequisite in a fixed order: manager, adapter, LE feature, adapter enabled,
     * then location permission. It returns false whenever it showed a dialog or started a system
     * request. Those requests come back through onActivityResult or onPermissionsGranted, which
     * call startScan2 again, so callers simply stop when it returns false.
     */
    public final boolean ensureBluetoothReady() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) {
            showBluetoothNotSupportedDialog();
            return false;
        }
        bluetoothAdapter = manager.getAdapter();
        if (bluetoothAdapter == null) {
            showBluetoothNotSupportedDialog();
            return false;
        }
        // Stops any classic discovery in progress before the LE scan begins.
        bluetoothAdapter.cancelDiscovery();
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showBluetoothNotSupportedDialog();
            return false;
        }
        // Asks the system only the first time. Request code 291 is matched in onActivityResult,
        // and after a refusal the flag sends this path to the disabled-dialog check below.
        if (!bluetoothEnableRefused && !bluetoothAdapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, 291);
            return false;
        }
        if (!bluetoothAdapter.isEnabled()) {
            showBluetoothDisabledDialog();
            return false;
        }
        String[] perms = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        // Request code 292 comes back through onRequestPermissionsResult, which hands it to
        // EasyPermissions and then to onPermissionsGranted or onPermissionsDenied.
        if (!permissionDenied && !EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, 292, perms).setRationale(R.string.add_IG1_03_step2_location_req).setTheme(R.style.EasyPermissions).build());
            return false;
        }
        return true;
    }

    /**
     * Used when there is no Bluetooth manager, no adapter or no LE support. The positive button
     * closes the screen.
     */
    public final void showBluetoothNotSupportedDialog() {
        CommonDialog dialog = new CommonDialog(this);
        dialog.setDialogTitle(getString(R.string.warning)).setMessage(getString(R.string.err_bluetooth_not_supported)).setHideButtons(true).setButtonListener(new CommonDialog.OnButtonClickListener() {
            @Override
            public void onPositiveClick() {
                finish();
                dialog.dismiss();
            }

            @Override
            public void onNegativeClick() {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Starts a filtered LE scan unless the prerequisites fail, a scan is running, or a device is
     * already connected. The progress dialog is reused across calls; its back action finishes the
     * activity and its scan action calls this method again. A 15 second timer marks the scan as
     * failed and stops it if no connection has been made by then. The first matching result is
     * handled in BleScanCallback.
     */
    public final void startScan2() {
        if (!ensureBluetoothReady()) {
            return;
        }
        if (scanning) {
            return;
        }
        if (connected) {
            return;
        }
        List<ScanFilter> filters = new ArrayList<>();
        // Both conditions must match: the advertised service UUID and the exact device name.
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE_UUID)).setDeviceName("IoT_Gateway").build();
        filters.add(filter);
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
        scanCallback = new BleScanCallback();
        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        bluetoothLeScanner.startScan(filters, settings, scanCallback);
        scanning = true;
        if (progressDialog == null) {
            progressDialog = new BluetoothScanDialog(this);
        }
        progressDialog.setBackListener(new BluetoothScanDialog.BackListener() {
            @Override
            public void onBack() {
                finish();
            }
        }).setScanListener(new BluetoothScanDialog.ScanListener() {
            @Override
            public void onScan() {
                AddIG103Step2Activity.this.startScan2();
            }
        }).setScanState(0).show();
        ThreadUtils.runOnUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                // The activity may already be gone when the timer fires; onDestroy has then
                // stopped the scan itself.
                if (isDestroyed()) {
                    return;
                }
                if (!connected) {
                    if (progressDialog != null) {
                        // State -1 is the same value onServicesDiscovered uses when enabling
                        // notifications fails.
                        progressDialog.setScanState(-1).refreshState();
                    }
                    stopScan(false);
                }
            }
        }, 15 * 1000);
    }

    /**
     * The scanner is stopped only if a scan was started and the adapter is still enabled, but the
     * callback and flag are cleared in every case. Passing true, as onDestroy does, skips the
     * posted refreshViews so views are not updated during teardown. The refresh is posted to the
     * main handler so it runs on the UI thread whichever thread calls this.
     */
    public final void stopScan(boolean ignoreDestroy) {
        if (scanning) {
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                if (bluetoothLeScanner != null) {
                    bluetoothLeScanner.stopScan(scanCallback);
                }
            }
        }
        scanCallback = null;
        scanning = false;
        if (!ignoreDestroy) {
            ThreadUtils.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    refreshViews();
                }
            });
        }
    }

    /**
     * initData must run before findTitleBarViews because the view setup reads mode. The scan
     * starts before place settings are requested.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_add_ig1_03_step2);
        initData();
        findTitleBarViews();
        setTitleBarClickListeners();
        startScan2();
        loadPlaceSettings();
    }

    /**
     * EasyPermissions routes the result to onPermissionsGranted or onPermissionsDenied on this
     * activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * With the permission now held, the check in ensureBluetoothReady passes, so the scan can
     * proceed.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        startScan2();
    }

    /**
     * The positive button records the denial, finishes the activity and opens the app's system
     * settings page. The negative button only closes the dialog, so no scan is started.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(getString(R.string.perm_location_failed_message)).setDialogTitle(getString(R.string.perm_location_failed_title)).setHideButtons(true).setButtonListener(new CommonDialog.OnButtonClickListener() {
            @Override
            public void onPositiveClick() {
                dialog.dismiss();
                permissionDenied = true;
                AddIG103Step2Activity.this.finish();
                com.blankj.utilcode.util.AppUtils.launchAppDetailsSettings();
            }

            @Override
            public void onNegativeClick() {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Request 291 is the enable-Bluetooth request from ensureBluetoothReady. RESULT_OK retries the
     * scan; any other result shows the disabled dialog and sets the flag so the user is not asked
     * again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 291:
                if (resultCode == RESULT_OK) {
                    startScan2();
                } else {
                    showBluetoothDisabledDialog();
                    bluetoothEnableRefused = true;
                }
                break;
        }
    }

    /**
     * These four views get this activity as their listener in setTitleBarClickListeners.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_add:
                submitConfig();
                break;
            case R.id.tv_network:
                showNetworkModeDialog();
                break;
            case R.id.tv_room:
                showRoomDialog();
                break;
            case R.id.tv_ssid:
                showSsidDialog();
                break;
        }
    }

    /**
     * Shown right after the config write and closed by showSubmitSuccess or showSubmitFailure when
     * the device replies. The timing values are in milliseconds. Cancelling in mode 1 also calls
     * CenterCommands.cancelPairing.
     */
    public final void showCountDownDialog() {
        countDownDialog = new CountDownDialog(this);
        countDownDialog.setTickInterval(60 * 1000).setStartDelay(3000).setContinueInterval(5000).setPauseInterval(1000).setCallback(new CountDownDialog.CountDownCallback() {
            @Override
            public boolean onTick(long duration) {
                return false;
            }

            @Override
            public void onCancel() {
                countDownDialog.dismiss();
                if (mode == 1) {
                    CenterCommands.cancelPairing();
                }
            }

            @Override
            public void onFinish() {

            }
        }).show();
    }

    /**
     * Each item's pos holds the network mode value itself (4, 1 or 2), so confirming stores
     * getPos() straight into networkMode. For example, picking the second item sets networkMode to
     * 1. The current mode is preselected. The item for mode 2 is offered only in mode 0.
     */
    public final void showNetworkModeDialog() {
        List<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem("", getString(R.string.add_IG1_03_step2_network_mode_3), 4, networkMode == 4));
        items.add(new ChoiceItem("", getString(R.string.add_IG1_03_step2_network_mode_1), 1, networkMode == 1));
        if (mode == 0) {
            items.add(new ChoiceItem("", getString(R.string.add_IG1_03_step2_network_mode_2), 2, networkMode == 2));
        }
        String title = getString(R.string.add_IG1_03_step2_network_mode);
        if (networkModeDialog == null) {
            networkModeDialog = new ChoiceDialog(this);
        }
        networkModeDialog.setTitleText(title).setItems(items).setSingleChoice(true).setConfirmListener(new ChoiceDialog.ConfirmListener() {
            @Override
            public void onConfirm(List<ChoiceItem> data) {
                // Single-choice mode, so the first entry of the confirmed list is the one the user
                // picked.
                ChoiceItem item = data.get(0);
                networkMode = item.getPos();
                refreshViews();
                networkModeDialog.dismiss();
                // Cleared so the next open builds a fresh dialog with up-to-date checked states.
                networkModeDialog = null;
            }
        }).show();
    }

    /**
     * If place settings have not arrived yet, this starts loading them and returns, so the user
     * has to tap again once they load. The chosen room is stored in the field and shown through
     * refreshViews.
     */
    public final void showRoomDialog() {
        if (placeSettings == null) {
            loadPlaceSettings();
            return;
        }
        RoomDialog dialog = new RoomDialog(this, placeSettings.getRooms());
        dialog.setSelectedRoom(room).setSelectListener(new RoomDialog.RoomSelectListener() {
            @Override
            public void onRoomSelected(RoomBean room) {
                AddIG103Step2Activity.this.room = room;
                refreshViews();
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * The first item, with pos -1, opens manual entry. The other items use their index in ssidList
     * as pos, skip empty names, and preselect the current ssid. A showing dialog is dismissed and
     * rebuilt each time, which lets handleSsidList redraw it with a new list. The cancel button,
     * labelled refresh, sends a new list request to the device.
     */
    public final void showSsidDialog() {
        List<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem("", getString(R.string.add_IG1_03_step2_ssid_manual), -1, false));
        if (ssidList != null) {
            for (int i = 0; i < ssidList.size(); i++) {
                String ssid = ssidList.get(i);
                if (!TextUtils.isEmpty(ssid)) {
                    ChoiceItem item = new ChoiceItem("", ssid, i, ssid.equals(this.ssid));
                    items.add(item);
                }
            }
        }
        String title = getString(R.string.wifi_ssid);
        if (ssidDialog != null && ssidDialog.isShowing()) {
            ssidDialog.dismiss();
        }
        ssidDialog = new ChoiceDialog(this);
        ssidDialog.setTitleText(title).setItems(items).setCancelText(getString(R.string.refresh)).setConfirmListener(new ChoiceDialog.ConfirmListener() {

            @Override
            public void onConfirm(List<ChoiceItem> data) {
                ChoiceItem item = data.get(0);
                int pos = item.getPos();
                // pos -1 is the manual-entry item added first.
                if (pos == -1) {
                    showSsidInputDialog();
                } else {
                    // The SSID comes from the item's text, so the index in ssidList is not needed
                    // here.
                    ssid = item.getText();
                    refreshViews();
                }
                ssidDialog.dismiss();
            }
        }).setCancelListener(new ChoiceDialog.CancelListener() {
            @Override
            public void onCancel() {
                writeSsidListRequest();
            }
        }).show();
        ssidDialog.setCancelable(true);
        ssidDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Passing true skips the posted refreshViews and any submit-failure dialog while the activity
     * is being torn down.
     */
    @Override
    public void onDestroy() {
        stopScan(true);
        disconnectGatt(true);
        super.onDestroy();
    }

    /**
     * A non-empty "gateway" extra switches the screen to mode 1. Without the extra, mode stays 0.
     */
    @Override
    public void initData() {
        Intent intent = getIntent();
        gatewayMac = intent.getStringExtra("gateway");
        if (!TextUtils.isEmpty(gatewayMac)) {
            mode = 1;
        }
    }

    /**
     * Without a GATT link, a dialog offers to rescan or to close the screen. In network mode 1 an
     * SSID is required, the password is read from the field, and other modes send a null password.
     * The config string is built from mode, room id, network mode, ssid, password, place info and
     * randomSeq, then written to the config characteristic. The reply arrives through
     * onCharacteristicChanged and handleSubmitResult. The count-down dialog is shown whether or
     * not the write was queued.
     */
    @SuppressLint("MissingPermission")
    public final void submitConfig() {
        if(!connected){
            CommonDialog dialog = new CommonDialog(this);
            dialog.setDialogTitle(getString(R.string.error)).setMessage(getString(R.string.add_IG1_03_step2_bluetooth_fail))
                    .setNegativeText(getString(R.string.discard))
                    .setPositiveText(getString(R.string.go_on)).setButtonListener(new CommonDialog.OnButtonClickListener() {
                @Override
                public void onPositiveClick() {
                    startScan2();
                    dialog.dismiss();
                }

                @Override
                public void onNegativeClick() {
                    finish();
                    dialog.dismiss();
                }
            }).show();
            return;
        }
        String password = null;
        if (networkMode == 1) {
            if (TextUtils.isEmpty(ssid)) {
                showLongToastRes(R.string.add_IG1_03_step2_wifi_null);
                return;
            }
            password = passwordView.getText().toString();
        }
        Random random = new Random();
        randomSeq = random.nextInt(Integer.MAX_VALUE - 1) + 1;
        // room is non-null here because refreshViews has already filled in a default room by the
        // time a click can happen.
        String data = ProtocolHelper.buildConfig(mode, room.getId(), networkMode, ssid, password, placeInfo, randomSeq);
        // The service is present here because connected only becomes true inside the branch where
        // getService found it.
        BluetoothGattCharacteristic cs = gatt.getService(SERVICE_UUID).getCharacteristic(CHARACTERISTIC_CONFIG_UUID);
        cs.setValue(data);
        submitting = gatt.writeCharacteristic(cs);
        showCountDownDialog();
    }

    /**
     * The four views all route their clicks to onClick.
     */
    @Override
    public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();
        addButton.setOnClickListener(this);
        networkModeView.setOnClickListener(this);
        roomView.setOnClickListener(this);
        ssidView.setOnClickListener(this);
    }

    /**
     * In mode 1, sends an MQTT query and keeps its seq so onMqttMessage can pick out the reply. A
     * seq of -1 means the query failed at once. Mode 0 needs no remote data and goes straight to
     * onPlaceSettingsLoaded with placeSettings still null. The loading dialog is closed by either
     * outcome.
     */
    public final void loadPlaceSettings() {
        showLoadingDialog();
        if (mode == 1) {
            pendingSeq = CenterCommands.queryCurrentPlace();
            if (pendingSeq == -1) {
                showPlaceSettingsError();
            }
        } else {
            onPlaceSettingsLoaded();
        }
    }

    /**
     * Mode 1 shows the room row and tips. Mode 0 hides them and labels the screen with the master
     * mode text.
     */
    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();
        setTitle(R.string.add_IG1_03_step2_title);
        addButton = findViewById(R.id.btn_add);
        roomView = findViewById(R.id.tv_room);
        networkModeView = findViewById(R.id.tv_network);
        ssidView = findViewById(R.id.tv_ssid);
        passwordView = findViewById(R.id.et_password);
        TextView modeView = findViewById(R.id.tv_mode);
        TextView tipsView = findViewById(R.id.tv_tips);
        if (mode == 1) {
            modeView.setText(R.string.IG1_mode_slave);
            tipsView.setVisibility(View.VISIBLE);
            findViewById(R.id.tv_room_label).setVisibility(View.VISIBLE);
            roomView.setVisibility(View.VISIBLE);
        } else {
            tipsView.setVisibility(View.GONE);
            modeView.setText(R.string.IG1_mode_master);
            findViewById(R.id.tv_room_label).setVisibility(View.GONE);
            roomView.setVisibility(View.GONE);
        }
    }

    /**
     * Even after an error, refreshViews still puts a default room into roomView.
     */
    public final void showPlaceSettingsError() {
        dismissLoadingDialog();
        showLongToast(ResourceHelper.getString(this, R.string.err_get_place_settings));
        refreshViews();
    }

    /**
     * Takes the first room of the loaded settings. When placeSettings is null, as always in mode
     * 0, room stays as it was and refreshViews supplies the default.
     */
    public final void onPlaceSettingsLoaded() {
        dismissLoadingDialog();
        if (placeSettings != null) {
            room = placeSettings.getRooms().get(0);
        }
        refreshViews();
    }

    /**
     * Without a link, restarts the scan instead, since the list can only be read over GATT.
     * Otherwise it writes {"seq": next protocol seq} to the SSID characteristic and gets the
     * answer as a notification. It is called after the SSID notifications are enabled and from the
     * refresh button.
     */
    public final void writeSsidListRequest() {
        if(!connected){
            startScan2();
            refreshViews();
            return;
        }
        BluetoothGattCharacteristic cs = gatt.getService(SERVICE_UUID).getCharacteristic(CHARACTERISTIC_SSID_UUID);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("seq", ProtocolHelper.nextSeq());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        cs.setValue(jsonObject.toString());
        gatt.writeCharacteristic(cs);
    }

    /**
     * Replaces ssidList with the strings in the reply's "data" array. If parsing fails partway,
     * the list keeps the entries read before the error. If the SSID dialog is open, it is rebuilt
     * to show the new list; otherwise the list is used the next time the dialog opens.
     */
    public final void handleSsidList(int seq, int ret, JSONObject jsonObject) {
        ssidList = new ArrayList<>();
        try {
            JSONArray ssidArray = jsonObject.getJSONArray("data");
            for (int i = 0; i < ssidArray.length(); i++) {
                String ssid = ssidArray.getString(i);
                ssidList.add(ssid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (ssidDialog != null && ssidDialog.isShowing()) {
            showSsidDialog();
        }
    }

    /**
     * Opens prefilled with the current ssid and limits input to 31 characters. An empty entry
     * shows a toast and keeps the dialog open; a non-empty one is stored, hides the keyboard and
     * refreshes the views.
     */
    public final void showSsidInputDialog() {
        EditTextDialog dialog = new EditTextDialog(this);
        dialog.setDialogTitle(getString(R.string.wifi_ssid)).setFilterLimit(31).setInputText(ssid).setHint(getString(R.string.wifi_2G)).setActionListener(new EditTextDialog.OnEditActionListener() {
            @Override
            public void onPositiveClick() {
                String ssid = dialog.getInputText();
                if (TextUtils.isEmpty(ssid)) {
                    showLongToastRes(R.string.add_IG1_03_step2_wifi_null);
                    return;
                } else {
                    AddIG103Step2Activity.this.ssid = ssid;
                    dialog.dismiss();
                    KeyboardUtils.hideSoftInput(AddIG103Step2Activity.this);
                    refreshViews();
                }
            }

            @Override
            public void onNegativeClick() {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Brings every view in line with the fields. A missing room becomes a default room with id 1.
     * The SSID and password rows show only for network mode 1, and the extra tip only for mode 2.
     * The add button is disabled only while scanning; when there is no link, submitConfig itself
     * offers a rescan.
     */
    public final void refreshViews() {
        if (room == null) {
            room = new RoomBean(1, 1, getString(R.string.room1));
        }
        roomView.setText(room.getName());

        if (networkMode == 1) {
            networkModeView.setText(R.string.add_IG1_03_step2_network_mode_1);
        } else if (networkMode == 2) {
            networkModeView.setText(R.string.add_IG1_03_step2_network_mode_2);
        } else if (networkMode == 4) {
            networkModeView.setText(R.string.add_IG1_03_step2_network_mode_3);
        }

        if (networkMode == 1) {
            ssidView.setText(ssid);
            ssidView.setVisibility(View.VISIBLE);
            passwordView.setVisibility(View.VISIBLE);
            findViewById(R.id.tv_ssid_label).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_password_label).setVisibility(View.VISIBLE);
        } else {
            ssidView.setVisibility(View.GONE);
            passwordView.setVisibility(View.GONE);
            findViewById(R.id.tv_ssid_label).setVisibility(View.GONE);
            findViewById(R.id.tv_password_label).setVisibility(View.GONE);
        }

        TextView tipView = findViewById(R.id.tv_tips2);
        if (networkMode == 2) {
            tipView.setVisibility(View.VISIBLE);
            tipView.setText(R.string.add_IG1_03_step2_tips2);
        } else {
            tipView.setVisibility(View.GONE);
        }

        if (scanning) {
            addButton.setEnabled(false);
        } else {
            if (connected) {
                addButton.setEnabled(true);
            } else {
                addButton.setEnabled(true);

            }
        }
    }

    /**
     * Only a lost connection for the pending place query is shown as an error.
     */
    @Override
    public void onMqttConnectionLost(int seq) {
        super.onMqttConnectionLost(seq);
        if (seq == pendingSeq) {
            showPlaceSettingsError();
        }
    }

    /**
     * A false return from the base class is passed on without handling the message. A reply with
     * no "ret" counts as ret 1, so it takes the error path. On a seq match with ret 0, the "data"
     * object is parsed with Gson into PlaceSettingsBean. Messages with other seqs still return
     * true. A missing "seq" throws JSONException to the caller.
     */
    @Override
    public boolean onMqttMessage(int controlPacketType, String topic, JSONObject jsonObject) throws JSONException {
        boolean ret1 = super.onMqttMessage(controlPacketType, topic, jsonObject);
        if (!ret1) {
            return false;
        }
        int seq = jsonObject.getInt("seq");
        int ret;
        if (jsonObject.has("ret")) {
            ret = jsonObject.getInt("ret");
        } else {
            ret = 1;
        }
        if (seq == pendingSeq) {
            if (ret != 0) {
                showPlaceSettingsError();
            } else {
                JSONObject dataObject = jsonObject.getJSONObject("data");
                Gson parser = new Gson();
                placeSettings = parser.fromJson(dataObject.toString(), PlaceSettingsBean.class);
                onPlaceSettingsLoaded();
            }
        }
        return true;
    }

    /**
     * Connects to the first device that passes the scan filter.
     */
    public class BleScanCallback extends ScanCallback {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handleScanResult(result);
        }

        public final void handleScanResult(ScanResult result) {
            // Stops the scan first so that one device is connected per scan.
            stopScan(false);
            BluetoothDevice device = result.getDevice();
            // autoConnect is false, so a direct connection is tried. The returned GATT is stored
            // for submitConfig, writeSsidListRequest and disconnectGatt.
            AddIG103Step2Activity.this.gatt = device.connectGatt(AddIG103Step2Activity.this, false, new GattClientCallback());
        }

        /**
         * Nothing is done on failure; the 15 second timer in startScan2 then marks the scan as
         * failed.
         */
        @Override
        public void onScanFailed(int errorCode) {
        }
    }

    /**
     * Drives the connection in stages: connected, then requestMtu(512), then onMtuChanged starts
     * service discovery, and onServicesDiscovered enables notifications. Device replies then
     * arrive in onCharacteristicChanged. These callbacks run off the UI thread, so view work is
     * posted to the main handler.
     */
    public class GattClientCallback extends BluetoothGattCallback {

        @SuppressLint("MissingPermission")
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            byte[] value = characteristic.getValue();
            // Each notification payload must be UTF-8 JSON carrying integer "ret" and "seq"
            // fields; anything else is dropped.
            String content = new String(value, StandardCharsets.UTF_8);
            JSONObject jsonObject;
            int seq;
            int ret;
            try {
                jsonObject = new JSONObject(content);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            try {
                ret = jsonObject.getInt("ret");
                seq = jsonObject.getInt("seq");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            if (seq == lastSeq) {
                // 过滤重复通知
                return;
            }
            // Recorded before dispatch, so a second notification with the same seq is dropped even
            // while the first is still waiting on the delay below.
            lastSeq = seq;
            // Handled on the UI thread after 100 ms and routed by the UUID of the characteristic
            // that sent it.
            ThreadUtils.runOnUiThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    if (characteristic.getUuid().equals(CHARACTERISTIC_CONFIG_UUID)) {
                        handleSubmitResult(seq, ret, jsonObject);
                    } else if (characteristic.getUuid().equals(CHARACTERISTIC_SSID_UUID)) {
                        handleSsidList(seq, ret, jsonObject);
                    }
                }
            }, 100);

        }

        /**
         * Any status other than success, including 0x101, tears the link down. A successful
         * connect moves on to the MTU request, and a disconnect tears the link down as well, which
         * may show a submit failure.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            if (status == 0x101) {
                disconnectGatt(false);
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                disconnectGatt(false);
                return;
            }
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                gatt.requestMtu(512);
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                disconnectGatt(false);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // Runs whatever the MTU status was, so discovery goes ahead even if the larger MTU was
            // refused.
            gatt.discoverServices();
        }

        /**
         * Both characteristics are set to acknowledged writes and have notifications enabled.
         * connected ends up as the result of the last enable call made, which is the SSID one when
         * that characteristic exists. The SSID list is requested only after its notifications are
         * on, so the reply is not missed.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            BluetoothGattService service;
            service = gatt.getService(SERVICE_UUID);
            if (service != null) {
                BluetoothGattCharacteristic cs = service.getCharacteristic(CHARACTERISTIC_CONFIG_UUID);
                if (cs != null) {
                    cs.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    connected = gatt.setCharacteristicNotification(cs, true);
                }
                cs = service.getCharacteristic(CHARACTERISTIC_SSID_UUID);
                if (cs != null) {
                    cs.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    connected = gatt.setCharacteristicNotification(cs, true);
                    if (connected) {
                        // 获取SSID列表
                        writeSsidListRequest();
                    }
                }
            }
            // Posted because progressDialog is a view. State 1 marks success and -1 marks failure.
            ThreadUtils.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (connected) {
                        progressDialog.setScanState(1);
                    } else {
                        progressDialog.setScanState(-1);
                    }
                    progressDialog.refreshState();
                }
            });
        }
    }

    /**
     * Disconnects and closes the current GATT and clears connected. Passing false posts a UI
     * update. In mode 0, a link lost while a submit is pending counts as failure -1.
     */
    @SuppressLint("MissingPermission")
    public void disconnectGatt(boolean ignoreDestroy) {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            connected = false;
        }
        if (!ignoreDestroy) {
            ThreadUtils.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (submitting) {
                        if (mode == 0) {
                            showSubmitFailure(-1);
                        }
                    }
                    refreshViews();
                }
            });
        }
    }

    /**
     * ret 0 is success, and an optional data.ssid is kept in deviceSsid to be named in the success
     * message. Any other ret goes to showSubmitFailure, which picks the message for that code.
     */
    public final void handleSubmitResult(int seq, int ret, JSONObject jsonObject) {
        if (ret == 0) {
            if (jsonObject.has("data")) {
                JSONObject dataObject;
                try {
                    dataObject = jsonObject.getJSONObject("data");
                    if (dataObject != null && dataObject.has("ssid")) {
                        deviceSsid = dataObject.getString("ssid");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            showSubmitSuccess();
        } else {
            showSubmitFailure(ret);
        }
    }

    /**
     * Clearing submitting stops a later disconnect from showing a failure on top of this result.
     * The positive button leads to the main screen. The dialog is skipped if the activity is
     * already finishing.
     */
    public final void showSubmitSuccess() {
        dismissLoadingDialog();
        if (countDownDialog != null && countDownDialog.isShowing()) {
            countDownDialog.dismiss();
        }
        submitting = false;
        CommonDialog dialog = new CommonDialog(this);
        dialog.setHideButtons(true).setIconRes(R.mipmap.ic_success);
        if (!TextUtils.isEmpty(deviceSsid)) {
            dialog.setMessage(String.format(getString(R.string.add_IG1_03_step2_success_ap), deviceSsid));
        } else {
            dialog.setMessage(getString(R.string.add_IG1_03_step2_success));
        }
        dialog.setButtonListener(new CommonDialog.OnButtonClickListener() {
            @Override
            public void onPositiveClick() {
                navigateToMain(AddIG103Step2Activity.this);
                dialog.dismiss();
            }

            @Override
            public void onNegativeClick() {
                dialog.dismiss();
            }
        });
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Maps ret to a message: -1 comes from disconnectGatt, and 101 to 107 each have their own
     * text, with 106 also closing the screen on confirm. Any other value gets the generic text.
     * Clearing submitting stops a later disconnect from showing a second failure.
     */
    public final void showSubmitFailure(int ret) {
        dismissLoadingDialog();
        if (countDownDialog != null && countDownDialog.isShowing()) {
            countDownDialog.dismiss();
        }
        submitting = false;
        CommonDialog dialog = new CommonDialog(this);
        dialog.setDialogTitle(getString(R.string.err_add_device)).setHideButtons(true).setPositiveText(getString(R.string.cancel));
        if (ret == -1) {
            dialog.setMessage(getString(R.string.add_IG1_03_step2_fail_1));
        } else if (ret == 101) {
            dialog.setMessage(getString(R.string.add_IG1_03_step2_fail_101));
        } else if (ret == 102) {
            dialog.setMessage(getString(R.string.add_IG1_03_step2_fail_102));
        } else if (ret == 103) {
            dialog.setMessage(getString(R.string.add_IG1_03_step2_fail_103));
        } else if (ret == 104) {
            dialog.setMessage(getString(R.string.add_IG1_03_step2_fail_104));
        } else if (ret == 105) {
            dialog.setMessage(getString(R.string.add_IG1_03_step2_fail_105));
        } else if (ret == 106) {
            dialog.setMessage(getString(R.string.add_IG1_03_step2_fail_106)).setPositiveText(getString(R.string.makesure)).setButtonListener(new CommonDialog.OnButtonClickListener() {
                @Override
                public void onPositiveClick() {
                    dialog.dismiss();
                    finish();
                }

                @Override
                public void onNegativeClick() {
                    dialog.dismiss();
                }
            });
        } else if (ret == 107) {
            dialog.setMessage(getString(R.string.add_IG1_03_step2_fail_107));
        } else {
            dialog.setMessage(getString(R.string.add_IG1_03_step2_fail_other));
        }
        if (!isFinishing()) {
            dialog.show();
        }
    }
}
