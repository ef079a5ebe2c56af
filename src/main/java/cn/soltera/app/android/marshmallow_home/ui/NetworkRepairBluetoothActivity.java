/*
 * Lets the user reconfigure a gateway's network over Bluetooth LE, from choosing a mode through to
 * showing the gateway's answer. It scans for a device that advertises SERVICE_UUID under the name
 * "IoT_Gateway" and connects over GATT. It then requests a 512-byte MTU, discovers services and
 * enables notifications on the config and SSID characteristics. Requests are JSON strings written
 * to those characteristics, and replies arrive as notifications that are parsed, checked against
 * the last seen seq and dispatched on the UI thread by characteristic UUID. Each user action goes
 * through ensureConnected, which records a pending operation and, if not connected, leads into the
 * scan dialog, whose next button resumes that operation. Mode 1 continues to SSID selection and
 * password entry before submitting, while modes 2 and 4 submit after a single confirmation.
 */
package cn.soltera.app.android.marshmallow_home.ui;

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
import android.content.Context;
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

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import app.center.command.ProtocolHelper;
import app.center.command.WifiHelper;

import app.dialog.BluetoothScanDialog;
import app.dialog.ChoiceDialog;
import app.dialog.CommonDialog;
import app.dialog.CountdownDialog;
import app.dialog.EditTextDialog;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.ThreadUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

/**
 * <b>功能描述：</b>网络修复页面（蓝牙连接模式）。<br>
 */

public class NetworkRepairBluetoothActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks 
{
	/**
	 * Holds the OP_ constant of the last dialog the user asked for, so onScanDialogConfirm can
	 * reopen it once the scan dialog's next button is pressed; -1 means nothing has been requested
	 * yet.
	 */
	public int pendingOp = -1;
	private final static int OP_MODE = 1;
	private final static int OP_SSID = 2;
	private final static int OP_PASSWORD = 3;
	
	/**
	 * Guards startScan4 against starting a second scan; stopScan clears it.
	 */
	public Boolean scanning = false;
	public BleScanCallback scanCallback;
	public BluetoothLeScanner leScanner;
	public BluetoothGatt gatt;
	/**
	 * Sequence number of the last notification handled; a notification carrying the same seq as
	 * the previous one is dropped. The value is shared by both characteristics.
	 */
	public int seq = -1;
	/**
	 * Set only in onServicesDiscovered from the result of enabling notifications, and cleared in
	 * disconnectGatt.
	 */
	public Boolean connected = false;

    public BluetoothAdapter bluetoothAdapter;

	public BluetoothScanDialog scanDialog;

	public TextView networkModeText;
	public TextView tipsText;

	/** 当前选择的网络模式（1、2、4） */
	public int networkMode = 1;
	/** 当前选择的 SSID */
	public String wifiSsid = "";
	/** 当前输入的 WiFi 密码 */
	public String wifiPassword = "";

	/**
	 * Used both as the scan filter and to look up the two characteristics on the connected gatt.
	 */
	public static final UUID SERVICE_UUID = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");

	/**
	 * Network configuration requests are written here, and their results come back as
	 * notifications on it.
	 */
	public static final UUID CONFIG_CHARACTERISTIC_UUID = UUID.fromString("00000002-0000-1000-8000-00805f9b34fb");

	/**
	 * SSID list requests are written here, and the list comes back as a notification on it.
	 */
	public static final UUID SSID_CHARACTERISTIC_UUID = UUID.fromString("00000003-0000-1000-8000-00805f9b34fb");

	/** 标记最近一次 writeCharacteristic 是否被系统接受 */
	public boolean writePending = false;

	/**
	 * Cleared on every submit and filled from data.ssid in a successful reply; a non-empty value
	 * selects the success message that includes the SSID.
	 */
	public String connectedSsid = "";

	/**
	 * Stays null until the first SSID reply, then is replaced as a whole by each handleSsidList
	 * call.
	 */
	public List<String> ssidList = null;
	public ChoiceDialog ssidDialog;
	/**
	 * Kept in a field so its button listener can dismiss it.
	 */
	public CountdownDialog resultDialog;

	public TextView ssidText;

	public TextView passwordText;

	/** 扫描对话框点击下一步后，继续之前的操作 */
	private void onScanDialogConfirm() {
		StringBuilder sb = new StringBuilder();
		sb.append("onNext: op=").append(pendingOp);
		// For OP_PASSWORD the dialog is reopened with the current wifiSsid; each show method calls
		// ensureConnected again, so if the link is still down the user is prompted to scan again.
		int op = pendingOp;
		if (op == OP_MODE) showModeDialog();
		else if (op == OP_SSID) showSsidDialog();
		else if (op == OP_PASSWORD) showPasswordDialog(wifiSsid);
		scanDialog.dismiss();
	}

	/** 连接前置条件：未连接则弹出对话框引导扫描连接 */
	public final boolean ensureConnected(int op) {
		// Stored even when already connected, so pendingOp always reflects the latest request.
		pendingOp = op;
		if (connected) return true;

		// The continue button is held back by setOkDelay(5) and then starts a scan; the caller
		// gets false and stops, to be resumed later through the scan dialog.
		CountdownDialog dialog = new CountdownDialog(this);
		dialog.setMessage(getString(R.string.IG103_network_bluetooth))
				.setDialogTitle(getString(R.string.tips))
				.setPositiveText(getString(R.string.go_on))
				.setHideButtons(false)
				.setButtonListener(new CommonDialog.OnButtonClickListener() {
					@Override
                    public void onPositiveClick() {
						dialog.dismiss();
						startScan4();
					}

					@Override
                    public void onNegativeClick() {
						dialog.dismiss();
					}
				});
				dialog.setOkDelay(5).setOkText(getString(R.string.format_go_on_delay)).show();
		return false;
	}

	// 扫描超时处理
	private void onScanTimeout() {
        // A timeout that fires after the activity is destroyed, or once connected, is ignored;
        // otherwise the scan dialog is marked failed (-1) and scanning stops.
        if (isDestroyed() || connected) return;
        if (scanDialog != null) {
            scanDialog.setScanState(-1).refreshState();
        }
        stopScan(false);
	}
	
	public final void showBluetoothDisabledDialog() {
		CommonDialog dialog = new CommonDialog(this);
		dialog.setDialogTitle(getString(R.string.warning))
				.setMessage(getString(R.string.IG103_bluetooth_disabled))
				.setHideButtons(true)
				.setButtonListener(new CommonDialog.OnButtonClickListener() {

					@Override
                    public void onPositiveClick() {
						dialog.dismiss();
					}

					@Override
                    public void onNegativeClick() {
						dialog.dismiss();
					}
				}).show();

	}

	/** 检测蓝牙权限，如果未打开蓝牙，先打开蓝牙，然后请求授权，授权后开启扫描 */
	public final boolean checkScanPrerequisites() {
        // Checks run in order: the Bluetooth service, the adapter, BLE support, the adapter being
        // enabled, then location permission. The method returns true only when none of them asks
        // for something.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            showNotSupportedDialog();
            return false;
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            showNotSupportedDialog();
            return false;
        }
        // Stops any classic discovery in progress before an LE scan begins.
        bluetoothAdapter.cancelDiscovery();
        if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showNotSupportedDialog();
            return false;
        }

        // The first time Bluetooth is off, the system enable request is started with code 291, and
        // onActivityResult either rescans or sets enableRequestDenied. After a denial only the
        // warning dialog is shown.
        if (!bluetoothAdapter.isEnabled()) {
            if (enableRequestDenied) {
                showBluetoothDisabledDialog();
                return false;
            }
            Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(i, 291);
            return false;
        }

        // Once locationDenied is set the permission is not requested again and the method returns
        // true. A grant arrives in onPermissionsGranted, which calls startScan4 again.
        String[] perms = new String[]{ Manifest.permission.ACCESS_FINE_LOCATION };
        if (!locationDenied && !EasyPermissions.hasPermissions(this, perms)) {
            PermissionRequest request = new PermissionRequest.Builder(this, 292, perms)
                    .setRationale(R.string.IG103_location_req)
                    .setTheme(cn.myzm.marshmallow_home.R.style.EasyPermissions).build();
            EasyPermissions.requestPermissions(request);
        }
        else return true;
        return false;
	}

    public final void showNotSupportedDialog() {
        CommonDialog dialog = new CommonDialog(this);
        dialog.setDialogTitle(getString(R.string.error))
                .setMessage(getString(R.string.err_bluetooth_not_supported))
                .setHideButtons(true)
                .setButtonListener(new CommonDialog.OnButtonClickListener() {

					@Override
                    public void onPositiveClick() {
						dialog.dismiss();
					}

					@Override
                    public void onNegativeClick() {
						dialog.dismiss();
					}
				}).show();

	}

	/** 开始蓝牙扫描 */
	public final void startScan4() {
		// Prerequisites come first because they may start asynchronous requests whose callbacks
		// re-enter this method; the scanning and connected guards follow.
		if (!checkScanPrerequisites()) return;
		if (scanning) return;
		if (connected) return;
		List<ScanFilter> filters = new ArrayList<>();
		// The scan filter requires both the service UUID and the exact device name, and scanning
		// runs in low-power mode.
		filters.add(new ScanFilter.Builder()
				.setServiceUuid(new ParcelUuid(SERVICE_UUID))
				.setDeviceName("IoT_Gateway")
				.build());

		final ScanSettings settings = new ScanSettings.Builder()
				.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
				.build();

		// A fresh callback is made for each scan, and stopScan must pass this same instance to the
		// scanner.
		scanCallback = new BleScanCallback();
		leScanner = bluetoothAdapter.getBluetoothLeScanner();
		leScanner.startScan(filters, settings, scanCallback);
		scanning = true;

		// The scan dialog is reused across scans. Back dismisses it, the scan button restarts this
		// method, and next resumes pendingOp.
		if (scanDialog == null) scanDialog = new BluetoothScanDialog(this);
        scanDialog.setBackListener(() -> { NetworkRepairBluetoothActivity.this.dismissScanDialog(); })
				.setScanListener(() -> { NetworkRepairBluetoothActivity.this.startScan4(); })
				.setNextListener(() -> { NetworkRepairBluetoothActivity.this.onScanDialogConfirm(); })
				.setScanState(0) // 扫描中
				.show();

		// Schedules onScanTimeout 15 * 1000 = 15000 ms after the scan starts.
		ThreadUtils.runOnUiThreadDelayed(() -> { NetworkRepairBluetoothActivity.this.onScanTimeout(); }, 15 * 1000L);
	}

    private void dismissScanDialog() {
        scanDialog.dismiss();
    }

	/** 显示网络模式选择对话框 */
	public final void showModeDialog() {
		// Each item's position carries the mode value (1, 2 or 4), and the current networkMode is
		// preselected.
		if (!ensureConnected(OP_MODE)) return;
		List<ChoiceItem> items = new ArrayList<ChoiceItem>();
		items.add(new ChoiceItem("", getString(R.string.IG103_network_mode_1), 1, networkMode == 1));
		items.add(new ChoiceItem("", getString(R.string.IG103_network_mode_2), 2, networkMode == 2));
		items.add(new ChoiceItem("", getString(R.string.IG103_network_mode_4), 4, networkMode == 4));

		String title = getString(R.string.IG103_network_mode);
		ChoiceDialog choiceDialog = new ChoiceDialog(this);
		choiceDialog.setTitleText(title)
				.setItems(items)
                .setConfirmListener(selected -> NetworkRepairBluetoothActivity.this.onNetworkModeChosen(choiceDialog, selected))
				.show();
    }

    private void onNetworkModeChosen(ChoiceDialog choiceDialog, List<ChoiceItem> selected) {
        // Only the first selected item is used, and its position is the mode.
        confirmNetworkMode(selected.get(0).getPos());
        choiceDialog.dismiss();
    }

    /** 显示 SSID 选择对话框 */
	public final void showSsidDialog() {
        // The manual-entry item has position -1, and each listed SSID uses its index in ssidList.
        // Empty names are skipped, so ["A","","B"] gives items manual(-1), A(0), B(2), with the
        // entry equal to wifiSsid preselected.
        if (!ensureConnected(OP_SSID)) return;
        List<ChoiceItem> items = new ArrayList<ChoiceItem>();

		items.add(new ChoiceItem("", getString(R.string.IG103_wifi_manual), -1, false));
		for (int i = 0; ssidList != null && i < ssidList.size(); i++) {
			String ssid = ssidList.get(i);
			if (!TextUtils.isEmpty(ssid)) {
				items.add(new ChoiceItem("", ssid, i, ssid.equals(wifiSsid)));
			}
		}
		new StringBuilder().append("choiceSsid: itemCount=").append(items.size());
        String title = getString(R.string.wifi_ssid);
        // Any open SSID dialog is replaced, which lets handleSsidList rebuild it in place. The
        // cancel button is labelled refresh and requests the list again.
        if (ssidDialog != null && ssidDialog.isShowing()) ssidDialog.dismiss();
        ssidDialog = new ChoiceDialog(this);
        ssidDialog.setTitleText(title)
                .setItems(items)
                .setCancelText(getString(R.string.refresh))
                .setConfirmListener(items1 -> NetworkRepairBluetoothActivity.this.onSsidChosen(items1))
                .setCancelListener(() -> { NetworkRepairBluetoothActivity.this.requestSsidList(); })
                .show();
        ssidDialog.setCancelable(true);
        ssidDialog.setCanceledOnTouchOutside(true);
    }

    private void onSsidChosen(List<ChoiceItem> items) {
        ChoiceItem item = items.get(0);
        // Position -1 opens manual SSID entry; any other item passes its text as the SSID to the
        // password dialog.
        if (item.getPos() == -1) showSsidInputDialog();
        else showPasswordDialog(item.getText());
        ssidDialog.dismiss();
    }

    /** 主动断开连接 */
	public void disconnectGatt(boolean forTest) {
		// Disconnects and closes the gatt; the field keeps its reference while connected becomes
		// false.
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
			connected = false;
		}
		// Unless forTest is true, onSubmitTimeout is posted to the main thread so a submit still
		// in flight ends in the failure dialog. onDestroy passes true to skip this UI.
		if (!forTest) {
            ThreadUtils.getMainHandler().post(() -> { NetworkRepairBluetoothActivity.this.onSubmitTimeout(); });
		}
	}

	/** 请求网关发送 SSID 列表 */
	public final void requestSsidList() {
		// Without a connection this starts a scan instead of sending anything.
		if (!connected) {
			startScan4();
			refreshView();
			return;
		}
		BluetoothGattService service = gatt.getService(SERVICE_UUID);
		BluetoothGattCharacteristic c = service.getCharacteristic(SSID_CHARACTERISTIC_UUID);
		JSONObject jo = new JSONObject();
		try {
			// The request body holds only a seq taken from ProtocolHelper.nextSeq(); if putting it
			// fails, the request is still sent without it.
			jo.put("seq", ProtocolHelper.nextSeq());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The write result is not stored in writePending, so a disconnect during an SSID request
		// does not bring up the failure dialog.
		c.setValue(jo.toString());
		new StringBuilder().append("getSsidList:").append(jo);
		gatt.writeCharacteristic(c);
	}
	
	public final void handleSsidList(int seq, int ret, JSONObject data) {
		// The list is replaced before parsing, so a reply without a "data" array leaves it empty,
		// and a parse error part way keeps the entries read so far.
		ssidList = new ArrayList<String>();
		try {
			JSONArray jsonArray = data.getJSONArray("data");
            for (int j=0; j < jsonArray.length(); j++) {
                String ssid = jsonArray.getString(j);
                ssidList.add(ssid);
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Rebuilds the SSID dialog only if it is currently open; otherwise the new list is used
		// the next time it opens.
		if (ssidDialog != null && ssidDialog.isShowing()) showSsidDialog();
	}

	/** 设置点击事件 */
	@Override
	public void setTitleBarClickListeners() {
		super.setTitleBarClickListeners();
		// All three fields route their clicks to onClick.
		networkModeText.setOnClickListener(this);
		ssidText.setOnClickListener(this);
		passwordText.setOnClickListener(this);
	}

	/** 查找视图 */
	@Override
	public void findTitleBarViews() {
		super.findTitleBarViews();
		networkModeText = (TextView) findViewById(R.id.tv_network);
		ssidText = (TextView) findViewById(R.id.tv_ssid);
		passwordText = (TextView) findViewById(R.id.tv_password);
		tipsText = (TextView) findViewById(R.id.tv_tips);
	}
	
	/** 确认网络模式：模式 2、4 仅需确认，其他模式需要选择 SSID */
	public final void confirmNetworkMode(final int mode) {
		// For mode 2 or 4 a confirmation dialog is shown (AP text for 2, the other text for 4),
		// and continuing stores the mode and submits with an empty SSID and password. For any
		// other mode the value is stored and SSID selection follows, with the submit coming after
		// the password is entered.
		if (mode == 4 || mode == 2) {
			final CountdownDialog dialog = new CountdownDialog(this);
			dialog.setOkDelay(3).setOkText(getString(R.string.format_go_on_delay))
					.setPositiveText(getString(R.string.go_on))
					.setDialogTitle(getString(R.string.makesure))
					.setHideButtons(false)
					.setButtonListener(new CommonDialog.OnButtonClickListener() {
						@Override
						public void onPositiveClick() {
							dialog.dismiss();
							networkMode = mode;
							refreshView();
							submitNetworkConfig(mode, "", "");
						}

						@Override
						public void onNegativeClick() {
							dialog.dismiss();
						}
					});
			if (mode == 2) dialog.setMessage(getString(R.string.IG103_confirm_ap));
			else dialog.setMessage(getString(R.string.IG103_confirm_eth));
			dialog.show();
		} else {
			networkMode = mode;
			refreshView();
			showSsidDialog();
		}
	}

	/** 发送网络配置消息 */
	public final void submitNetworkConfig(final int mode, final String ssid, final String password) {
		// The loading dialog stays up until a reply or a failure dismisses it; connectedSsid is
		// cleared so an earlier SSID is not shown for this submit.
		showLoadingDialog();
		connectedSsid = "";
        String cmd = ProtocolHelper.buildNetworkRequest("", mode, ssid, password);
		BluetoothGattService service = gatt.getService(SERVICE_UUID);
		BluetoothGattCharacteristic c = service.getCharacteristic(CONFIG_CHARACTERISTIC_UUID);
		c.setValue(cmd);
		new StringBuilder().append("doSubmit:").append(cmd);
		// writePending is true only when the stack accepted the write. It stays true until the
		// success or failure handler clears it, so a disconnect in between produces failure -1
		// through onSubmitTimeout.
		writePending = gatt.writeCharacteristic(c);
	}

	/**
	 * 处理网关返回的网络设置结果
	 * <p>ret 为 0 表示设置成功，非 0 为错误码。</p>
	 */
	public final void handleSubmitResponse(int seq, int ret, JSONObject data) {
        // A non-zero ret shows the failure dialog with that code. ret 0 takes data.ssid when
        // present and then shows success.
        if (ret != 0) showNetworkFailure(ret);
        else {
            if (data.has("data")) {
                try {
                    JSONObject entity = data.getJSONObject("data");
                    if (entity != null && entity.has("ssid")) {
                        connectedSsid = entity.getString("ssid");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            showNetworkSuccess();
        }
    }

	public final void showNetworkFailure(int ret) {
		new StringBuilder().append("setNetworkFail: reason=").append(ret);
        dismissLoadingDialog();
		writePending = false;
		CommonDialog dialog = new CommonDialog(this);
		dialog.setDialogTitle(getString(R.string.error))
				.setHideButtons(true)
				.setPositiveText(getString(R.string.cancel));
		// -1 is the local code used when the link drops during a submit, and 101 to 105 have their
		// own messages. Any other code shows the error dialog with no message set.
		if (ret == -1) dialog.setMessage(getString(R.string.IG103_network_fail_1));
		else if (ret == 101) dialog.setMessage(getString(R.string.IG103_network_fail_101));
		else if (ret == 102) dialog.setMessage(getString(R.string.IG103_network_fail_102));
		else if (ret == 103) dialog.setMessage(getString(R.string.IG103_network_fail_103));
		else if (ret == 104) dialog.setMessage(getString(R.string.IG103_network_fail_104));
		else if (ret == 105) dialog.setMessage(getString(R.string.IG103_network_fail_105));
		dialog.show();
	}

	/** 显示网络设置成功对话框 */
	public final void showNetworkSuccess() {
        dismissLoadingDialog();
        writePending = false;
        resultDialog = new CountdownDialog(this);
        resultDialog.setDialogTitle(getString(R.string.tips))
                .setPositiveText(getString(R.string.makesure));

        // A non-empty connectedSsid selects the message formatted with that SSID; both variants
        // use setOkDelay(15).
        if (!TextUtils.isEmpty(connectedSsid)) {
            resultDialog.setOkDelay(15)
                    .setMessage(String.format(getString(R.string.IG103_network_success_ap), connectedSsid));
        } else {
            resultDialog.setOkDelay(15)
                    .setMessage(getString(R.string.network_repair_bluetooth_success_message));
        }
        resultDialog.setOkText(getString(R.string.format_ok_delay))
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        resultDialog.dismiss();
                        // Confirming closes the activity, while the negative button only closes
                        // the dialog.
                        finish();
                    }

                    @Override
                    public void onNegativeClick() {
                        resultDialog.dismiss();
                    }
                });
        // Skipped when the activity is already finishing.
        if (!isFinishing()) resultDialog.show();
    }

	// 密码输入对话框
    public final void showPasswordDialog(final String ssidInput) {
		// Prefilled with the last password, shown as visible text and limited by
		// setFilterLimit(31). Saving trims the input, stores the SSID and password, and submits
		// mode 1.
		if (!ensureConnected(OP_PASSWORD)) return;
		final EditTextDialog dialog = new EditTextDialog(this);
		dialog.setInputText(wifiPassword)
				.setDialogTitle(getString(R.string.IG1_wifi_password))
				.setHint(getString(R.string.password_hint_wifi))
				.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
				.setPositiveText(getString(R.string.save))
				.setFilterLimit(31)
				.setActionListener(new EditTextDialog.OnEditActionListener() {
					@Override
					public void onPositiveClick() {
						String p = dialog.getInputText().trim();
						dialog.dismiss();
						wifiSsid = ssidInput;
						wifiPassword = p;
						refreshView();
						submitNetworkConfig(1, ssidInput, p);
					}

					@Override
					public void onNegativeClick() {
						dialog.dismiss();
					}
				}).show();
	}

	// SSID 手动输入对话框
    public final void showSsidInputDialog() {
		String ssid = "";
        // Prefilled from WifiHelper.getCurrentSsid only when WifiHelper.isConnected24GHz is true,
        // otherwise or if empty from wifiSsid. The trimmed entry is passed on to the password
        // dialog.
        if (WifiHelper.isConnected24GHz(this)) ssid = WifiHelper.getCurrentSsid(this);
		if (TextUtils.isEmpty(ssid)) ssid = wifiSsid;

		final EditTextDialog dialog = new EditTextDialog(this);
		dialog.setDialogTitle(getString(R.string.IG1_wifi_ssid))
				.setPositiveText(getString(R.string.next))
				.setHint(getString(R.string.case_sensitive))
				.setFilterLimit(31)
				.setInputText(ssid)
				.setActionListener(new EditTextDialog.OnEditActionListener() {
					@Override
					public void onPositiveClick() {
						String s = dialog.getInputText().trim();
						dialog.dismiss();
						showPasswordDialog(s);
					}

					@Override
					public void onNegativeClick() {
						dialog.dismiss();
					}
				}).show();
	}
	
	/** 刷新界面 */
	public final void refreshView() {
		// Must run after findTitleBarViews, because it uses the found TextViews.
		setTitle(R.string.network_repair_1_title);

		View ssidLbl = findViewById(R.id.tv_ssid_label);
		View pwdLbl = findViewById(R.id.tv_password_label);

		// In mode 1 the SSID and password rows are shown. With no SSID both are blanked and the
		// password is disabled; otherwise the password is masked one asterisk per character, so
		// "abc" shows as "***".
		if (networkMode == 1) {
			if (TextUtils.isEmpty(wifiSsid)) {
				ssidText.setText("");
				passwordText.setText("");
				passwordText.setEnabled(false);
			} else {
				ssidText.setText(wifiSsid);
				passwordText.setEnabled(true);
				if (TextUtils.isEmpty(wifiPassword)) {
					passwordText.setText(R.string.IG1_wifi_status_none);
				} else {
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < wifiPassword.length(); i++) sb.append("*");
					passwordText.setText(sb.toString());
				}
			}
			ssidLbl.setVisibility(View.VISIBLE);
			pwdLbl.setVisibility(View.VISIBLE);
			ssidText.setVisibility(View.VISIBLE);
			passwordText.setVisibility(View.VISIBLE);
			networkModeText.setText(R.string.IG103_network_mode_1);
		} else {
			ssidLbl.setVisibility(View.GONE);
			pwdLbl.setVisibility(View.GONE);
			ssidText.setVisibility(View.GONE);
			passwordText.setVisibility(View.GONE);
		}

		// The tips text appears only in mode 2. The mode label is set for 1, 2 and 4, and any
		// other value leaves it unchanged.
		if (networkMode == 2) {
			networkModeText.setText(R.string.IG103_network_mode_2);
			tipsText.setVisibility(View.VISIBLE);
		} else {
			tipsText.setVisibility(View.GONE);
		}

		if (networkMode == 4) networkModeText.setText(R.string.IG103_network_mode_4);

	}

	/**
	 * 停止BLE扫描
	 */
	public final void stopScan(boolean poweredOff) {
		// The scanner is told to stop only while the adapter is enabled, but the callback and flag
		// are cleared in every case.
		if (scanning) {
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                if (leScanner != null) leScanner.stopScan(scanCallback);
            }
		}
		scanCallback = null;
		scanning = false;
	}

	/**
	 * Scan dialog states used by updateConnectionState.
	 */
	private final static int STATE_FAILED = -1;
	private final static int STATE_CONNECTED = 1;

    // 连接断开时，若有未完成的提交则弹出失败对话框
	private void onSubmitTimeout() {
		// Runs on the main thread after a disconnect; a submit with no reply yet ends as failure
		// -1, and the view is refreshed either way.
		if (writePending) showNetworkFailure(-1);
		refreshView();
	}

	public class BleScanCallback extends ScanCallback {

		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			// The first matching result stops the scan and starts a connection.
			addScanResult(result);
		}

		@Override
		public void onScanFailed(int errorCode) {
			new StringBuilder().append("BLE Scan Failed with code ").append(errorCode);
		}

		/**
		 * 停止扫描并连接扫描到的设备
		 */
		public final void addScanResult(ScanResult result) {
			new StringBuilder().append("addScanResult:").append(result);
			stopScan(false);
            BluetoothDevice device = result.getDevice();
			// Direct connection (autoConnect false). The gatt field is replaced by the new
			// connection object.
			gatt = device.connectGatt(NetworkRepairBluetoothActivity.this, false, new GattClientCallback());
		}
	}
	
	/**
	 * 客户端Gatt回调
	 *
	 */
	public class GattClientCallback extends BluetoothGattCallback {
		
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
			// Decodes the value as UTF-8 JSON that must hold integer "ret" and "seq"; a message
			// missing either is dropped.
			super.onCharacteristicChanged(gatt, characteristic);
			byte[] value = characteristic.getValue();
			final String cmd = new  String(value, StandardCharsets.UTF_8);
			new StringBuilder().append("Received message(").append(value.length).append("): ").append(cmd);
			JSONObject object = null;
			try {
				object = new JSONObject(cmd);
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			final int ret, seq;
			try {
				ret = object.getInt("ret");
				seq = object.getInt("seq");
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			// For example, two notifications both carrying seq 7 lead to only the first being
			// handled.
			if (seq== NetworkRepairBluetoothActivity.this.seq) return;
			NetworkRepairBluetoothActivity.this.seq = seq;
			final JSONObject data = object;
			// Handling is moved to the UI thread after 200 ms, with the characteristic passed
			// along so its UUID picks the handler.
			ThreadUtils.runOnUiThreadDelayed(() -> { GattClientCallback.this.dispatchCharacteristic(characteristic,seq,ret,data); }, 200L);
        }

        /**
		 * 根据特征UUID分发到各自的处理逻辑（配网应答 / SSID 列表）
		 */
		private void dispatchCharacteristic(BluetoothGattCharacteristic characteristic, int seq, int ret, JSONObject data) {
			if (characteristic.getUuid().equals(CONFIG_CHARACTERISTIC_UUID)) {
				handleSubmitResponse(seq, ret, data);
			} else if (characteristic.getUuid().equals(SSID_CHARACTERISTIC_UUID)) {
				handleSsidList(seq, ret, data);
			}
		}

        /**
		 * 更新扫描对话框的连接状态
		 */
		private void updateConnectionState() {
			// Relies on scanDialog existing, since a connection only starts from startScan4.
			if (connected) scanDialog.setScanState(STATE_CONNECTED);
            else scanDialog.setScanState(STATE_FAILED);
            scanDialog.refreshState();
        }
		
		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			super.onMtuChanged(gatt, mtu, status);
			new StringBuilder().append("GattClientCallback.onMtuChanged: mtu=").append(mtu).append(", status=").append(status);
			// Service discovery starts only after the MTU exchange, so the order is connect,
			// requestMtu(512), onMtuChanged, discoverServices, onServicesDiscovered.
			gatt.discoverServices();
        }
		
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			new StringBuilder().append("GattClientCallback.onConnectionStateChange: status=").append(status).append(",newState=").append(newState);
			super.onConnectionStateChange(gatt, status, newState);
			// Status 0x101 and any status other than GATT_SUCCESS tear the link down through
			// disconnectGatt(false), as does a successful transition to disconnected.
			if (status == 0x101) {
				disconnectGatt(false);
				return;
			}
			switch (status) {
				case BluetoothGatt.GATT_SUCCESS:
					if (newState == BluetoothProfile.STATE_CONNECTED) {
						// 连接建立后请求更大的 MTU
						gatt.requestMtu(512);
					} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
						disconnectGatt(false);
					}
					break;
				default:
					disconnectGatt(false);
					break;
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);
			new StringBuilder().append("onServicesDiscovered status:").append(status);
			// On a failed discovery this returns early, so the scan dialog state is left
			// unchanged.
			if (status != BluetoothGatt.GATT_SUCCESS) return;
			
			BluetoothGattService service = gatt.getService(SERVICE_UUID);
	        if (service != null) {
				BluetoothGattCharacteristic c = service.getCharacteristic(CONFIG_CHARACTERISTIC_UUID);
				if (c != null) {
					c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
					// connected ends up holding the result of the last notification enabled; when
					// the SSID characteristic exists, its result overwrites the config one and, if
					// true, triggers the first SSID list request.
					connected = gatt.setCharacteristicNotification(c, true);
				}
				c = service.getCharacteristic(SSID_CHARACTERISTIC_UUID);
				if (c != null) {
					c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
					connected = gatt.setCharacteristicNotification(c, true);
					if (connected) requestSsidList();
				}
	        }

            // Dialog updates are posted to the main thread because this callback runs off it.
            ThreadUtils.getMainHandler().post(() -> { GattClientCallback.this.updateConnectionState(); });
        }
	}

	//===========Lifecycle===========
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Views are found before listeners are set and before refreshView, since both use them.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_network_repair_bluetooth);
		initData();
		findTitleBarViews();
		setTitleBarClickListeners();
		refreshView();
	}

	@Override
	public void onDestroy() {
		// Passing true keeps disconnectGatt from posting the failure check to a dying activity.
		stopScan(false);
		disconnectGatt(true);
		super.onDestroy();
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        new StringBuilder().append("onActivityResult:requestCode=").append(requestCode).append(",resultCode=").append(resultCode);
        // 291 is the request code used for the Bluetooth enable request in checkScanPrerequisites.
        if (requestCode == 291) {
            if (resultCode == RESULT_OK) {
                startScan4();
            } else {
                showBluetoothDisabledDialog();
                enableRequestDenied = true;
            }
        }
    }

    public Boolean locationDenied = false;
    public Boolean enableRequestDenied = false;

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        new StringBuilder().append("onPermissionsGranted:").append(Arrays.toString(perms.toArray()));
        startScan4();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        new StringBuilder().append("onPermissionsDenied:").append(Arrays.toString(perms.toArray()));
        CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(getString(R.string.perm_location_failed_message))
                .setDialogTitle(getString(R.string.perm_location_failed_title))
                .setHideButtons(true)
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
					public void onPositiveClick() {
						dialog.dismiss();
                        // Marks location as denied, closes the activity and opens this app's
                        // system settings page.
                        locationDenied = true;
                        finish();
                        AppUtils.launchAppDetailsSettings();
					}

					@Override
					public void onNegativeClick() {
						dialog.dismiss();
					}
				}).show();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Each field reopens its dialog, and each of those dialogs checks the connection first.
		switch (v.getId()) {
		case R.id.tv_network:
			showModeDialog();
			break;
		case R.id.tv_ssid:
			showSsidDialog();
			break;
		case R.id.tv_password:
			showPasswordDialog(wifiSsid);
			break;
		}
	}
}
