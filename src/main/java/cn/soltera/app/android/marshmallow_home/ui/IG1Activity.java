/*
 * Shows one device's room and network settings and lets the user change them, with every change
 * sent as an asynchronous command whose reply arrives later as an MQTT message. Each command call
 * returns a sequence number, which is stored in a per-command field; onMqttMessage and
 * onMqttConnectionLost compare incoming sequence numbers with those fields to pick a handler, and
 * -1 marks a send that failed at once. onCreate runs initData, view binding, listener setup, a
 * first render from the intent data, and then a fresh device query. Taps on the network, SSID or
 * password rows go through a countdown prepare dialog, then choice or input dialogs, and finally
 * setWifi, unsetWifi or setRoom, whose results show toasts or a countdown dialog that queries the
 * device again.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;

import java.util.ArrayList;
import java.util.List;

import app.center.command.RoomLogger;
import app.center.command.ResourceHelper;
import app.center.command.WifiHelper;
import app.center.command.CenterCommands;

import app.dialog.ChoiceDialog;
import app.dialog.CommonDialog;
import app.dialog.EditTextDialog;
import app.dialog.RoomDialog;
import app.dialog.CountdownDialog;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * device and placeSettings are parsed from intent extras, and device is replaced whenever a
 * successful device-info reply arrives; refreshUi renders everything from these two fields.
 */
public class IG1Activity extends BaseActivity {
    public DeviceBean device;
    public PlaceSettingsBean placeSettings;
    /**
     * Assigned before the room command is sent, so onRoomSet can copy its id into device once the
     * command succeeds; it keeps the new room even when the command fails.
     */
    public RoomBean currentRoom;
    /**
     * Starts as the phone's current SSID, blanked when it contains "IoT_", and is overwritten when
     * the user picks an SSID from the scanned list; it preselects the matching list entry.
     */
    public String currentSsid;

    public TextView modeView;
    public TextView roomView;
    public TextView statusView;
    public TextView networkView;
    public TextView ssidView;
    public TextView passwordView;
    public TextView tipsView;

    /**
     * Each field holds the sequence number of the latest command of its kind, or -1 before any
     * send and after a failed send.
     */
    public int deviceInfoSeq = -1;
    public int scanSeq = -1;
    public int wifiSetSeq = -1;
    public int wifiUnsetSeq = -1;
    public int roomSetSeq = -1;

    /**
     * Kept so that a scan reply can rebuild the SSID list only while this dialog is on screen.
     */
    public ChoiceDialog choiceDialog;
    /**
     * Kept so that checkWifiStatus can close the result dialog once fresh device info arrives.
     */
    public CountdownDialog countdownDialog;

    /**
     * Null until the first successful scan reply, then replaced as a whole by each later
     * successful scan.
     */
    public List<String> ssidList = null;
    /**
     * Option 1 is always offered and option 2 only when the device is place manager; each is
     * preselected when it equals device.getNetwork(). Only the first confirmed item is read, and
     * its pos (1 or 2) goes to onNetworkModeChanged.
     */
    public final void showNetworkModeDialog() {
        List<ChoiceItem> list = new ArrayList<>();
        list.add(new ChoiceItem("", getString(R.string.IG1_network_mode_1), 1, device.getNetwork() == 1));
        if (device.isPlaceManager()) {
            list.add(new ChoiceItem("", getString(R.string.IG1_network_mode_2), 2, device.getNetwork() == 2));
        }
        String title = getString(R.string.IG1_network_mode);
        ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitleText(title)
                .setItems(list)
                .setConfirmListener(new ChoiceDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(List<ChoiceItem> items) {
                        ChoiceItem item = items.get(0);
                        onNetworkModeChanged(item.getPos());
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Lists the place's rooms with currentRoom highlighted; the dialog is dismissed before setRoom
     * shows its loading dialog.
     */
    public final void showRoomDialog() {
        final RoomDialog dialog = new RoomDialog(this, placeSettings.getRooms());
        dialog.setSelectedRoom(currentRoom);
        dialog.setSelectListener(new RoomDialog.RoomSelectListener() {
            @Override
            public void onRoomSelected(RoomBean room) {
                new StringBuilder().append("onPositive: room=").append(RoomLogger.describe(room));
                dialog.dismiss();
                setRoom(room);
            }
        }).show();
    }

    /**
     * The manual-entry row always comes first with pos -1, followed by each non-empty scanned SSID
     * using its index in ssidList as pos. Empty SSIDs leave gaps, so ["A","","B"] gives positions
     * -1, 0, 2.
     */
    public final void showSsidDialog() {
        List<ChoiceItem> list = new ArrayList<>();
        list.add(new ChoiceItem("", getString(R.string.IG1_wifi_manual), -1, false));

        if (ssidList != null) {
            for (int i = 0; i < ssidList.size(); i++) {
                String ssid = ssidList.get(i);
                if (!TextUtils.isEmpty(ssid)) {
                    list.add(new ChoiceItem("", ssid, i, ssid.equals(currentSsid)));
                }
            }
        }
        new StringBuilder().append("choiceSsid: itemCount=").append(list.size());
        String title = getString(R.string.wifi_ssid);
        // Scan replies call this method again to rebuild the list, so any open copy is dismissed
        // first and only one list is ever shown.
        if (choiceDialog != null && choiceDialog.isShowing()) {
            choiceDialog.dismiss();
        }
        choiceDialog = new ChoiceDialog(this);
        choiceDialog.setTitleText(title)
                .setItems(list)
                .setCancelText(getString(R.string.refresh))
                .setConfirmListener(new ChoiceDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(List<ChoiceItem> items) {
                        ChoiceItem item = items.get(0);
                        // pos -1 is the manual-entry row, which opens free text input instead of
                        // the password dialog.
                        if (item.getPos() == -1) {
                            showSsidInput();
                        } else {
                            // Storing the picked name makes it the preselected entry the next time
                            // the list is built.
                            currentSsid = item.getText();
                            showPasswordDialog(currentSsid);
                        }
                        choiceDialog.dismiss();
                    }
                })
                .setCancelListener(new ChoiceDialog.CancelListener() {
                    @Override
                    public void onCancel() {
                        scanWifi();
                    }
                }).show();
        // Lets back and outside touches close the list without starting a scan.
        choiceDialog.setCancelable(true);
        choiceDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * The reply is matched by deviceInfoSeq in onMqttMessage, which replaces device, re-renders
     * and runs checkWifiStatus.
     */
    public final void queryDeviceInfo() {
        // A sequence number of -1 means the command could not be sent
        deviceInfoSeq = CenterCommands.queryDeviceStatus(device.getSn());
        if (deviceInfoSeq == -1) {
            onDeviceInfoError();
        }
    }

    public final void onDeviceInfoError() {
        showLongToast(ResourceHelper.getString(this, R.string.err_get_device));
    }

    /**
     * The reply carries an array of SSIDs. If the send fails at once, the user only gets a toast
     * and the old ssidList is kept.
     */
    public final void scanWifi() {
        scanSeq = CenterCommands.scanWifi();
        if (scanSeq == -1) {
            showLongToast(ResourceHelper.getString(this, R.string.err_scan_wifi));
        }
    }

    /**
     * Values 2 and 4 lead to the reset confirmation; any other value, including 1, opens the SSID
     * list and starts a scan. The list opens before the scan reply, so at first it shows the
     * previous ssidList, or only the manual row.
     */
    public final void onNetworkModeChanged(int value) {
        switch (value) {
            case 2:
            case 4:
                showUnsetDialog();
                break;
            default:
                showSsidDialog();
                scanWifi();
                break;
        }
    }

    /**
     * Prefilled with the device's stored password, whatever ssid is passed. Input is capped at 31
     * characters, shown as visible text, and trimmed before sending, so leading and trailing
     * spaces are dropped.
     */
    public final void showPasswordDialog(String ssid) {
        final EditTextDialog dialog = new EditTextDialog(this);
        dialog.setInputText(device.getWifiPwd())
                .setDialogTitle(getString(R.string.IG1_wifi_password))
                .setHint(getString(R.string.password_hint_wifi))
                .setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                .setPositiveText(getString(R.string.save))
                .setFilterLimit(31)
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        String password = dialog.getInputText().trim();
                        dialog.dismiss();
                        setWifi(ssid, password);
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    public final void setRoom(RoomBean room) {
        currentRoom = room;
        showLoadingDialog();
        // If the send fails at once, onRoomSet(false) closes the loading dialog just shown and
        // reports the error.
        roomSetSeq = CenterCommands.setDeviceRoom(device.getSn(), room.getId());
        if (roomSetSeq == -1) {
            onRoomSet(false);
        }
    }

    /**
     * On success only the local device's room id is updated and the screen is re-rendered; no new
     * device query is sent.
     */
    public final void onRoomSet(boolean success) {
        dismissLoadingDialog();
        if (success) {
            showShortToastRes(R.string.set_room_success);
            device.setRoom(currentRoom.getId());
            refreshUi();
        } else {
            showLongToast(ResourceHelper.getString(this, R.string.err_set_room));
        }
    }

    /**
     * The prefill is the device's stored SSID, or the phone's SSID when the device has none. An
     * empty trimmed entry shows a toast and leaves the dialog open.
     */
    public final void showSsidInput() {
        String ssid = device.getWifiSsid();
        if (TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(currentSsid)) {
            ssid = currentSsid;
        }
        final EditTextDialog dialog = new EditTextDialog(this);
        dialog.setDialogTitle(getString(R.string.IG1_wifi_ssid))
                .setPositiveText(getString(R.string.next))
                .setHint(getString(R.string.case_sensitive))
                .setInputText(ssid)
                .setFilterLimit(31)
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        String name = dialog.getInputText().trim();
                        if (TextUtils.isEmpty(name)) {
                            showLongToastRes(R.string.IG1_wifi_ssid_null);
                        } else {
                            dialog.dismiss();
                            showPasswordDialog(name);
                        }
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    public final void setWifi(String name, String password) {
        showLoadingDialog();
        wifiSetSeq = CenterCommands.setWifi(name, password);
        // Routing -1 through onWifiSet closes the loading dialog and shows the same toast as a
        // failed reply.
        if (wifiSetSeq == -1) {
            onWifiSet(-1);
        }
    }

    /**
     * Code 0 opens the countdown result dialog. Code 3 shows a button-less error whose permission
     * text is formatted with "IoT_xxxx". Any other code, including -1 from a failed send or a lost
     * connection, shows a toast.
     */
    public final void onWifiSet(int code) {
        dismissLoadingDialog();
        if (code == 0) {
            showWifiResultDialog(getString(R.string.IG1_wifi_success_title),
                    getString(R.string.IG1_wifi_success_message));
        } else if (code == 3) {
            new CommonDialog(this)
                    .setMessage(String.format(getString(R.string.IG1_wifi_permission), "IoT_xxxx"))
                    .setDialogTitle(getString(R.string.error))
                    .setHideButtons(true)
                    .show();
        } else {
            showLongToast(ResourceHelper.getString(this, R.string.err_set_wifi));
        }
    }

    /**
     * Runs after each successful device-info reply and first closes the countdown dialog. A
     * pending Wi-Fi set (wifiSetSeq not -1) is checked only while the device reports mode 1: an
     * error dialog appears unless connect state is 2, and the reset to -1 makes the check happen
     * once per setWifi. In other modes wifiSetSeq stays set and the check repeats on later
     * replies.
     */
    public final void checkWifiStatus() {
        if (countdownDialog != null && countdownDialog.isShowing()) {
            countdownDialog.dismiss();
        }
        if (wifiSetSeq != -1 && device.getNetwork() == 1) {
            if (device.getConnectState() != 2) {
                new CommonDialog(this)
                        .setHideButtons(true)
                        .setDialogTitle(getString(R.string.error))
                        .setMessage(getString(R.string.IG1_wifi_fail))
                        .show();
            }
            wifiSetSeq = -1;
        }
    }

    /**
     * The title and room label both come from the room found by the device's room id. Mode 1 shows
     * the SSID and password rows plus a status text; other modes hide them, and mode 2
     * additionally swaps the status for the tips text.
     */
    public final void refreshUi() {
        setTitle(DeviceBean.describeLocation(placeSettings.findRoom(device.getRoom()), device));
        if (device.isPlaceManager()) {
            modeView.setText(R.string.IG1_mode_master);
        } else {
            modeView.setText(R.string.IG1_mode_slave);
        }
        roomView.setText(DeviceBean.roomLabel(placeSettings.findRoom(device.getRoom()), device));

        int network = device.getNetwork();
        if (network == 1) {
            networkView.setText(R.string.IG1_network_mode_1);
            findViewById(R.id.tv_ssid_label).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_password_label).setVisibility(View.VISIBLE);
            ssidView.setVisibility(View.VISIBLE);
            passwordView.setVisibility(View.VISIBLE);
            int state = device.getConnectState();
            String ip = device.getIp();
            String ssid = device.getWifiSsid();
            String password = device.getWifiPwd();
            // Only states 0, 1 and 2 keep the tertiary colour; -1 and every other state use the
            // fail colour. For example, state 5 shows the invalid-password text in the fail
            // colour, and state 3 falls through to the unknown text.
            int colorId = R.color.textColorTertiary;
            if (state == -1) {
                statusView.setText(R.string.IG1_wifi_status_sync);
                colorId = R.color.textColorFail;
            } else if (state == 0) {
                statusView.setText(R.string.IG1_wifi_status_none);
            } else if (state == 1) {
                statusView.setText(R.string.IG1_wifi_status_connecting);
            } else if (state == 2) {
                String format = getString(R.string.IG1_wifi_status_connected);
                // A literal replace of "%s" is used instead of String.format, so the IP is
                // inserted into the text as it is.
                statusView.setText(format.replace("%s", ip));
            } else {
                if (state == 4) {
                    statusView.setText(R.string.IG1_wifi_status_invalid_ssid);
                } else if (state == 5) {
                    statusView.setText(R.string.IG1_wifi_status_invalid_password);
                } else {
                    statusView.setText(R.string.IG1_wifi_status_unknown);
                }
                colorId = R.color.textColorFail;
            }
            statusView.setTextColor(ContextCompat.getColor(this, colorId));

            // With no SSID, both rows are blank and the password row is disabled, so tapping it
            // does not start a prepare dialog.
            if (TextUtils.isEmpty(ssid)) {
                ssidView.setText("");
                passwordView.setText("");
                passwordView.setEnabled(false);
            } else {
                ssidView.setText(ssid);
                passwordView.setEnabled(true);
                if (TextUtils.isEmpty(password)) {
                    passwordView.setText(R.string.IG1_wifi_status_none);
                } else {
                    // One star per character, so "abc12345" shows eight stars: the length is
                    // visible but not the content.
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < password.length(); i++) {
                        builder.append("*");
                    }
                    passwordView.setText(builder.toString());
                }
            }
        } else {
            findViewById(R.id.tv_ssid_label).setVisibility(View.GONE);
            findViewById(R.id.tv_password_label).setVisibility(View.GONE);
            ssidView.setVisibility(View.GONE);
            passwordView.setVisibility(View.GONE);
        }
        // For modes other than 1 and 2, networkView is not set anywhere in this method and keeps
        // its earlier text.
        if (network == 2) {
            networkView.setText(R.string.IG103_network_mode_2);
            tipsView.setVisibility(View.VISIBLE);
            statusView.setVisibility(View.GONE);
        } else {
            tipsView.setVisibility(View.GONE);
            statusView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refresh queries the device at once, and the OkListener queries again when the 60-unit
     * countdown ends. The field reference lets checkWifiStatus dismiss this dialog once the reply
     * arrives.
     */
    public final void showWifiResultDialog(String title, String message) {
        countdownDialog = new CountdownDialog(this);
        countdownDialog.setMessage(message)
                .setDialogTitle(title)
                .setPositiveText(getString(R.string.refresh))
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        countdownDialog.dismiss();
                        queryDeviceInfo();
                    }

                    @Override
                    public void onNegativeClick() {
                        countdownDialog.dismiss();
                    }
                });
        countdownDialog.setOkDelay(60)
                .setOkText(getString(R.string.format_refresh_delay))
                .setOkListener(new CountdownDialog.OkListener() {
                    @Override
                    public void onOk() {
                        queryDeviceInfo();
                    }
                })
                .show();
    }

    public final void unsetWifi() {
        showLoadingDialog();
        // A -1 result goes through onWifiUnset(-1), so the loading dialog is closed and a toast is
        // shown.
        wifiUnsetSeq = CenterCommands.resetWifi();
        if (wifiUnsetSeq == -1) {
            onWifiUnset(-1);
        }
    }

    /**
     * Asks for confirmation before sending the reset; only the positive button sends it.
     */
    public final void showUnsetDialog() {
        final CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(getString(R.string.IG1_wifi_unset_message))
                .setDialogTitle(getString(R.string.IG1_wifi_unset_title))
                .setPositiveText(getString(R.string.go_on))
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        unsetWifi();
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Must run before refreshUi, which reads placeSettings and device. Blanking an SSID that
     * contains "IoT_" keeps it from being preselected in the list or used to prefill manual entry.
     */
    @Override
    public void initData() {
        super.initData();
        placeSettings = new Gson().fromJson(getIntent().getStringExtra("placeSettings"), PlaceSettingsBean.class);
        device = new Gson().fromJson(getIntent().getStringExtra("device"), DeviceBean.class);
        currentRoom = placeSettings.findRoom(device.getRoom());
        currentSsid = WifiHelper.getCurrentSsid(this);
        if (currentSsid.contains("IoT_")) {
            currentSsid = "";
        }
    }

    /**
     * Follows the same code mapping as onWifiSet, but its success message is formatted with
     * "IoT_xxxx". checkWifiStatus tests only wifiSetSeq, so a reset gets no follow-up connection
     * check.
     */
    public final void onWifiUnset(int code) {
        dismissLoadingDialog();
        if (code == 0) {
            showWifiResultDialog(getString(R.string.IG1_wifi_unset_success_title),
                    String.format(getString(R.string.IG1_wifi_unset_success_message), "IoT_xxxx"));
        } else if (code == 3) {
            new CommonDialog(this)
                    .setMessage(String.format(getString(R.string.IG1_wifi_permission), "IoT_xxxx"))
                    .setDialogTitle(getString(R.string.error))
                    .setHideButtons(true)
                    .show();
        } else {
            showLongToast(ResourceHelper.getString(this, R.string.err_set_wifi));
        }
    }

    /**
     * Routes taps on the four rows to this activity's onClick, which maps them to dialogs.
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
     * Option 1 opens the network mode choice, option 2 the SSID list plus a scan, and any other
     * value the password dialog for the device's stored SSID. The countdown here is 5 units with
     * no OkListener, so the countdown itself triggers no action of this class.
     */
    public final void showPrepareDialog(final int option) {
        final CountdownDialog dialog = new CountdownDialog(this);
        dialog.setDialogTitle(getString(R.string.tips))
                .setMessage(String.format(getString(R.string.IG1_wifi_prepare), "IoT_xxxx"))
                .setPositiveText(getString(R.string.go_on))
                .setHideButtons(false)
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        if (option == 1) {
                            showNetworkModeDialog();
                        } else if (option == 2) {
                            showSsidDialog();
                            scanWifi();
                        } else {
                            showPasswordDialog(device.getWifiSsid());
                        }
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                });
        dialog.setOkText(getString(R.string.format_go_on_delay))
                .setOkDelay(5).show();
    }

    /**
     * Must run before setTitleBarClickListeners and refreshUi, which both use these view fields.
     */
    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();
        modeView = (TextView) findViewById(R.id.tv_mode);
        roomView = (TextView) findViewById(R.id.tv_room);
        statusView = (TextView) findViewById(R.id.tv_status);
        networkView = (TextView) findViewById(R.id.tv_network);
        ssidView = (TextView) findViewById(R.id.tv_ssid);
        passwordView = (TextView) findViewById(R.id.tv_password);
        tipsView = (TextView) findViewById(R.id.tv_tips);
    }

    /**
     * Any change in MQTT state re-requests device info, so the screen reflects state after a
     * reconnect.
     */
    @Override
    public void onMqttStateChanged(int state, String cause) {
        super.onMqttStateChanged(state, cause);
        queryDeviceInfo();
    }

    /**
     * Each row maps to a prepare dialog option: network to 1, SSID to 2, password to 3.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.tv_room:
                showRoomDialog();
                break;

            case R.id.tv_network:
                showPrepareDialog(1);
                break;

            case R.id.tv_ssid:
                showPrepareDialog(2);
                break;

            case R.id.tv_password:
                showPrepareDialog(3);
                break;

            default:
                break;
        }
    }

    /**
     * Order matters: data is parsed, views are bound, listeners are attached, the intent data is
     * rendered, and only then is fresh state requested.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ig1);
        initData();
        findTitleBarViews();
        setTitleBarClickListeners();
        refreshUi();
        queryDeviceInfo();
    }

    /**
     * A lost command is reported as failure through the same handlers as an error reply. Here the
     * room check comes before the scan check, unlike onMqttMessage; a lost scan only shows a
     * toast.
     */
    @Override
    public void onMqttConnectionLost(int code) {
        super.onMqttConnectionLost(code);
        if (code == deviceInfoSeq) {
            onDeviceInfoError();
        } else if (code == roomSetSeq) {
            onRoomSet(false);
        } else if (code == scanSeq) {
            showLongToast(ResourceHelper.getString(this, R.string.err_scan_wifi));
        } else if (code == wifiSetSeq) {
            onWifiSet(-1);
        } else if (code == wifiUnsetSeq) {
            onWifiUnset(-1);
        }
    }

    /**
     * Messages are handled only when the base class accepts them. A missing "ret" counts as 1, a
     * failure, so {"seq":7} matching roomSetSeq ends in onRoomSet(false).
     */
    @Override
    public boolean onMqttMessage(int qos, String topic, JSONObject msg) throws JSONException {
        if (super.onMqttMessage(qos, topic, msg)) {
            int seq = msg.getInt("seq");
            int ret = msg.has("ret") ? msg.getInt("ret") : 1;
            if (seq == deviceInfoSeq) {
                if (ret != 0) {
                    onDeviceInfoError();
                } else {
                    JSONObject object = msg.getJSONObject("data");
                    List<DeviceBean> deviceList = new Gson().fromJson(object.getJSONArray("list").toString(),
                            new TypeToken<List<DeviceBean>>() {
                            }.getType());
                    // An empty list leaves device unchanged and skips both the re-render and the
                    // Wi-Fi check.
                    if (deviceList != null && deviceList.size() > 0) {
                        device = deviceList.get(0);
                        refreshUi();
                        checkWifiStatus();
                    }
                }
            } else if (seq == scanSeq) {
                if (ret == 0) {
                    // Entries are stored as they arrive, including empty ones, which
                    // showSsidDialog skips. A failed scan reply changes nothing and shows no
                    // message.
                    ssidList = new ArrayList<>();
                    JSONArray array = msg.getJSONArray("data");
                    for (int i = 0; i < array.length(); i++) {
                        String ssid = array.getString(i);
                        ssidList.add(ssid);
                    }
                    // The list is rebuilt only while it is showing; otherwise the new SSIDs are
                    // used the next time it opens.
                    if (choiceDialog != null && choiceDialog.isShowing()) {
                        showSsidDialog();
                    }
                }
            } else if (seq == roomSetSeq) {
                onRoomSet(ret == 0);
            } else if (seq == wifiSetSeq) {
                onWifiSet(ret);
            } else if (seq == wifiUnsetSeq) {
                onWifiUnset(ret);
            }
            // Returns true for every message the base class accepted, even when its seq matches
            // none of the fields.
            return true;
        } else {
            return false;
        }
    }
}
