/*
 * Third step of IG1 gateway setup. It collects a room, a network mode and, for Wi-Fi, an SSID and
 * password, then asks for the gateway to be registered through CenterCommands and polls until that
 * task ends. Each command returns a sequence number kept in scanSeq, placeSeq, addSeq or
 * statusSeq, and onMqttMessage routes each reply by matching its seq against these fields. The
 * flow is: scanWifi on create, loadPlaceSettings after a successful scan, addDevice on tap, and
 * showCountDown once the register request is acknowledged. The countdown's ticks query status
 * until showSuccess or showError closes it.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.wiget.CountDownDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.center.command.ResourceHelper;
import app.center.command.WifiHelper;
import app.center.command.CenterCommands;

import app.dialog.ChoiceDialog;
import app.dialog.CommonDialog;
import app.dialog.EditTextDialog;
import app.dialog.RoomDialog;
import app.dialog.CountdownDialog;

import com.google.gson.Gson;

import com.blankj.utilcode.util.KeyboardUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddIG1Step3Activity extends BaseActivity {

    public Button addButton;
    public TextView roomView;
    public TextView networkView;
    public EditText passwordEdit;
    public TextView ssidView;
    public ChoiceDialog choiceDialog;

    public String gateway;
    /**
     * Each field holds the sequence number of the latest request of its kind. It is -1 when
     * nothing was sent or sending failed. A reply whose seq matches none of these fields falls
     * through onMqttMessage without effect.
     */
    public int addSeq = -1;
    public int statusSeq = -1;
    public int scanSeq = -1;
    public int placeSeq = -1;
    public PlaceSettingsBean placeSettings;
    // 0 = master, 1 = slave (a gateway was passed in)
    public int mode = 0;
    // 1 = Wi-Fi, 2 = wired
    public int networkMode = 1;
    /**
     * Polling dialog created by showCountDown. showSuccess and showError close it if it is still
     * showing.
     */
    public CountDownDialog countDownDialog;

    /**
     * Task number chosen in addDevice and sent with registerGateway. Every status query passes
     * this same value.
     */
    public int randomSeq;
    /**
     * Room used for the new gateway. It is set in initData before refreshView and addDevice read
     * it directly.
     */
    public RoomBean room = null;
    /**
     * SSIDs from the latest successful scan. While this is null, showSsidChoice lists only the
     * manual-entry item.
     */
    public List<String> ssidList = null;
    /**
     * SSID sent in Wi-Fi mode, taken from the scan list or typed by hand.
     */
    public String ssid;

    @Override
    public void initData() {
        Intent intent = getIntent();
        gateway = intent.getStringExtra("gateway");

        if (!TextUtils.isEmpty(gateway)) {
            mode = 1;
        }

        // In master mode placeSettings stays null at this point and is fetched later by
        // loadPlaceSettings, so the room falls back to a default with id 1. In slave mode the
        // first room of the passed settings is used when there is one.
        if (mode == 1) {
            placeSettings = new Gson().fromJson(intent.getStringExtra("placeSettings"), PlaceSettingsBean.class);
        }

        if (placeSettings != null && placeSettings.getRooms().size() > 0) {
            room = (RoomBean) placeSettings.getRooms().get(0);
        } else {
            room = new RoomBean(1, 1, getString(R.string.room1));
        }
    }

    @Override
    public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();
        addButton.setOnClickListener(this);
        roomView.setOnClickListener(this);
        networkView.setOnClickListener(this);
        ssidView.setOnClickListener(this);
    }

    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();
        setTitle(R.string.add_IG1_step3_title);
        addButton = findViewById(R.id.btn_add);
        roomView = findViewById(R.id.tv_room);
        networkView = findViewById(R.id.tv_network);
        passwordEdit = findViewById(R.id.et_password);
        ssidView = findViewById(R.id.tv_ssid);

        TextView modeTextView = findViewById(R.id.tv_mode);
        TextView tipsTextView = findViewById(R.id.tv_tips);
        // In slave mode a note dialog opens as soon as the screen is built. In master mode the
        // tips line is hidden here; refreshView later changes its text but never makes it visible.
        if (mode == 1) {
            modeTextView.setText(R.string.IG1_mode_slave);
            CommonDialog bwDialog = new CommonDialog(this);
            bwDialog.setDialogTitle(getString(R.string.tips))
                    .setMessage(getString(R.string.add_IG1_step3_note))
                    .setPositiveText(getString(R.string.go_on))
                    .setHideButtons(true)
                    .show();
            tipsTextView.setText(R.string.add_IG1_step3_tips2);
        } else {
            modeTextView.setText(R.string.IG1_mode_master);
            tipsTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_add:
                addDevice();
                break;
            case R.id.tv_network:
                showNetworkModeChoice();
                break;
            case R.id.tv_room:
                showRoomChoice();
                break;
            case R.id.tv_ssid:
                showSsidChoice();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ig1_step3);
        initData();
        findTitleBarViews();
        setTitleBarClickListeners();
        // refreshView needs the room from initData and the views found above. The scan starts
        // last, so its reply finds the views ready.
        refreshView();
        scanWifi();
    }

    @Override
    public void onMqttConnectionLost(int seq) {
        super.onMqttConnectionLost(seq);
        // Only scan and register requests react to a lost connection. For a register request, the
        // retry dialog appears and addSeq is cleared so a late reply is not matched to this
        // attempt.
        if (seq == scanSeq) {
            showLongToast(ResourceHelper.getString(this, R.string.err_scan_wifi));
        } else if (seq == addSeq) {
            showError(-1);
            addSeq = -1;
        }
    }

    @Override
    public boolean onMqttMessage(int command, String cmdTail, JSONObject data)
            throws JSONException {

        // When the base class returns false, the message is passed back as unhandled before any
        // field is read.
        if (!super.onMqttMessage(command, cmdTail, data)) {
            return false;
        }

        // getInt throws JSONException when seq is missing, and the exception propagates to the
        // caller.
        int seq = data.getInt("seq");
        int ret;

        if (data.has("ret")) {
            ret = data.getInt("ret");
        } else {
            // A reply without ret counts as failure (1), so only an explicit 0 counts as success.
            ret = 1;
        }

        if (seq == scanSeq) {
            if (ret == 0) {
                ssidList = new ArrayList<>();
                JSONArray jsonArray = data.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    ssidList.add(jsonArray.getString(i));
                }
                // Rebuilds an open SSID dialog so it shows the fresh list. A closed dialog stays
                // closed.
                if (choiceDialog != null && choiceDialog.isShowing()) {
                    showSsidChoice();
                }
                // Place settings are requested only after a successful scan, so the two commands
                // go out one after the other.
                loadPlaceSettings();
            }
        } else if (seq == placeSeq) {
            if (ret != 0) {
                showPlaceSettingsError();
                return true;
            }
            JSONObject data2 = data.getJSONObject("data");
            // Replacing the settings leaves the chosen room unchanged, since only showRoomChoice
            // assigns a new one.
            placeSettings = new Gson().fromJson(data2.toString(), PlaceSettingsBean.class);
        } else if (seq == addSeq) {
            if (ret != 0) {
                showError(ret);
                return true;
            }
            // An acknowledged register request starts the countdown that polls the task status.
            showCountDown();
        } else if (seq == statusSeq) {
            JSONObject data2 = data.getJSONObject("data");
            // Until completed is 1 the reply is ignored and the countdown keeps polling. ret 0 and
            // ret 102 both lead to showSuccess, which picks a separate message for 102. Any other
            // ret leads to showError.
            int completed = data2.getInt("completed");
            if (completed == 1) {
                if (ret != 0) {
                    if (ret == 102) {
                        showSuccess(ret);
                    } else {
                        showError(ret);
                    }
                    return true;
                } else {
                    showSuccess(ret);
                }
            }
        }
        return true;
    }

    public final void addDevice() {
        String phoneSsid = WifiHelper.getCurrentSsid(this);
        // Setup is refused when the phone is on a Wi-Fi whose name lacks "IoT_", while an empty or
        // null current SSID passes. For example, "Home" shows the error dialog and returns, and
        // "IoT_12" continues.
        if (!TextUtils.isEmpty(phoneSsid) && !phoneSsid.contains("IoT_")) {
            new StringBuilder().append("phoneSsid=").append(phoneSsid);
            CommonDialog commonDialog = new CommonDialog(this);
            commonDialog.setDialogTitle(getString(R.string.error))
                    .setMessage(String.format(getString(R.string.add_IG1_step3_err_phone_wifi), "IoT_xxxx"))
                    .setHideButtons(true)
                    .show();
            return;
        }
        String password = null;
        if (networkMode == 1) {
            if (TextUtils.isEmpty(ssid)) {
                showLongToastRes(R.string.add_IG1_step3_wifi_null);
                return;
            }
            // The password may be empty; in Wi-Fi mode only the SSID is required.
            password = passwordEdit.getText().toString();
        }
        showLoadingDialog();
        Random random = new Random();
        // nextInt(Integer.MAX_VALUE - 1) gives 0 to 2147483645, so randomSeq falls in 1 to
        // 2147483646 and is never zero or negative. A retry from the error dialog picks a fresh
        // value.
        randomSeq = 1 + random.nextInt(Integer.MAX_VALUE - 1);
        if (networkMode == 1) {
            addSeq = CenterCommands.registerGateway(mode, room.getId(), ssid, password, randomSeq);
        } else {
            // Wired mode sends no SSID or password.
            addSeq = CenterCommands.registerGateway(mode, room.getId(), null, null, randomSeq);
        }
        // -1 means the command could not be sent. showError also closes the loading dialog opened
        // above.
        if (addSeq == -1) {
            showError(-1);
        }
    }

    public final void loadPlaceSettings() {
        // Only master mode fetches place settings, and only while they are still missing. In slave
        // mode the settings come from the intent.
        if (mode == 0) {
            if (placeSettings == null) {
                placeSeq = CenterCommands.queryCurrentPlace();
                if (placeSeq == -1) {
                    showPlaceSettingsError();
                }
            }
        }
    }

    public final void showPlaceSettingsError() {
        showLongToast(ResourceHelper.getString(this, R.string.err_add_ig1_place_settings_get));
    }

    public final void showNetworkModeChoice() {
        List<ChoiceItem> list = new ArrayList<>();
        list.add(new ChoiceItem("", getString(R.string.add_IG1_step3_network_mode_1),
                1, networkMode == 1));
        // The wired option is offered only in master mode. Each item's pos carries the network
        // mode value, which onConfirm copies into networkMode.
        if (mode == 0) {
            list.add(new ChoiceItem("", getString(R.string.add_IG1_step3_network_mode_2),
                    2, networkMode == 2));
        }
        String title = getString(R.string.add_IG1_step3_network_mode);
        ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitleText(title)
                .setItems(list)
                .setConfirmListener(new ChoiceDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(List<ChoiceItem> chosenItems) {
                        // This relies on the dialog passing at least one chosen item.
                        ChoiceItem ch = chosenItems.get(0);
                        networkMode = ch.getPos();
                        refreshView();
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public final void scanWifi() {
        scanSeq = CenterCommands.scanWifi();
        // The same toast appears when the connection drops after the request was sent.
        if (scanSeq == -1) {
            showLongToast(ResourceHelper.getString(this, R.string.err_scan_wifi));
        }
    }

    public final void showRoomChoice() {
        // Without settings, no dialog opens. In master mode a fetch starts and the user must tap
        // again after the reply. In slave mode nothing is fetched.
        if (placeSettings == null) {
            loadPlaceSettings();
            return;
        }
        RoomDialog dialog = new RoomDialog(this, placeSettings.getRooms());
        dialog.setSelectedRoom(room)
                .setSelectListener(new RoomDialog.RoomSelectListener() {
                    @Override
                    public void onRoomSelected(RoomBean room) {
                        new StringBuilder().append("onPositive: room=").append(room.getName());
                        // The callback parameter shadows the field, so the field is assigned
                        // through the outer instance.
                        AddIG1Step3Activity.this.room = room;
                        refreshView();
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public final void showSsidChoice() {
        List<ChoiceItem> list = new ArrayList<>();
        // The manual-entry item uses pos -1, which onConfirm checks to open the input dialog
        // instead of taking the item text.
        list.add(new ChoiceItem("", getString(R.string.add_IG1_step3_ssid_manual),
                -1, false));

        for (int i = 0; ssidList != null && i < ssidList.size(); i++) {
            String ssid = ssidList.get(i);
            if (!TextUtils.isEmpty(ssid)) {
                // Scanned names keep their ssidList index as pos, and empty names are skipped, so
                // positions can have gaps: ["A", "", "B"] gives manual(-1), A(0), B(2). The
                // current choice is found by comparing each name with the field, since the local
                // ssid shadows it.
                list.add(new ChoiceItem("", ssid,
                        i, ssid.equals(this.ssid)));
            }
        }
        new StringBuilder().append("choiceSsid: itemCount=").append(list.size());
        String title = getString(R.string.wifi_ssid);
        // Closing any earlier instance first keeps a single SSID dialog on screen when a scan
        // reply rebuilds it.
        if (choiceDialog != null && choiceDialog.isShowing()) {
            choiceDialog.dismiss();
        }
        choiceDialog = new ChoiceDialog(this);
        choiceDialog.setTitleText(title)
                .setItems(list)
                .setCancelText(getString(R.string.refresh))
                .setConfirmListener(new ChoiceDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(List<ChoiceItem> chosenItems) {
                        ChoiceItem ch = chosenItems.get(0);
                        int pos = ch.getPos();
                        if (pos == -1) {
                            showSsidInputDialog();
                        } else {
                            ssid = ch.getText();
                            refreshView();
                        }
                        choiceDialog.dismiss();
                    }
                })
                .setCancelListener(new ChoiceDialog.CancelListener() {
                    @Override
                    public void onCancel() {
                        scanWifi();
                    }
                })
                .show();
        choiceDialog.setCancelable(true);
        choiceDialog.setCanceledOnTouchOutside(true);
    }

    public final void showSsidInputDialog() {
        EditTextDialog editTextDialog = new EditTextDialog(this);
        editTextDialog.setDialogTitle(getString(R.string.wifi_ssid))
                .setFilterLimit(32)
                .setInputText(ssid)
                .setHint(getString(R.string.wifi_2G))
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        // Empty input keeps the dialog open with a toast and leaves the previous
                        // ssid unchanged.
                        if (TextUtils.isEmpty(editTextDialog.getInputText())) {
                            showLongToastRes(R.string.add_IG1_step3_wifi_null);
                            return;
                        }
                        ssid = editTextDialog.getInputText();
                        editTextDialog.dismiss();
                        KeyboardUtils.hideSoftInput(AddIG1Step3Activity.this);
                        refreshView();
                    }

                    @Override
                    public void onNegativeClick() {
                        editTextDialog.dismiss();
                    }
                })
                .show();
    }

    public final void refreshView() {
        roomView.setText(room.getName());

        TextView tipsTextView = findViewById(R.id.tv_tips);
        if (networkMode == 1) {
            networkView.setText(R.string.add_IG1_step3_network_mode_1);
            tipsTextView.setText("");
        } else if (networkMode == 2) {
            networkView.setText(R.string.add_IG1_step3_network_mode_2);
            tipsTextView.setText(R.string.add_IG1_step3_tips1);
        }

        // Wi-Fi mode shows the SSID and password fields with their labels. Any other mode hides
        // all four.
        if (networkMode == 1) {
            ssidView.setText(ssid);
            ssidView.setVisibility(View.VISIBLE);
            passwordEdit.setVisibility(View.VISIBLE);
            findViewById(R.id.tv_ssid_label).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_password_label).setVisibility(View.VISIBLE);
        } else {
            ssidView.setVisibility(View.GONE);
            passwordEdit.setVisibility(View.GONE);
            findViewById(R.id.tv_ssid_label).setVisibility(View.GONE);
            findViewById(R.id.tv_password_label).setVisibility(View.GONE);
        }
    }

    public final void showSuccess(int errCode) {
        dismissLoadingDialog();
        // The loading and polling dialogs are closed before the result dialog is shown.
        if (countDownDialog != null && countDownDialog.isShowing()) {
            countDownDialog.dismiss();
        }

        CountdownDialog dialog = new CountdownDialog(this);
        // Code 102 gets the success title with the password message. Every other code gets the
        // success icon with the plain message.
        if (errCode == 102) {
            dialog.setDialogTitle(getString(R.string.add_devices_success))
                    .setMessage(getString(R.string.add_IG1_step3_success_message_password));
        } else {
            dialog.setIconRes(R.mipmap.ic_success)
                    .setMessage(getString(R.string.add_IG1_step3_success_message));
        }
        // Only Wi-Fi mode sets an OK delay of 5, the formatted OK text and a confirm label.
        if (networkMode == 1) {
            dialog.setOkDelay(5)
                    .setOkText(getString(R.string.format_ok_delay))
                    .setPositiveText(getString(R.string.makesure));
        }
        dialog.setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        // Confirming the result leaves the setup flow for the main screen.
                        navigateToMain(AddIG1Step3Activity.this);
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public final void showError(int errCode) {
        dismissLoadingDialog();
        if (countDownDialog != null && countDownDialog.isShowing()) {
            countDownDialog.dismiss();
        }

        CommonDialog dialog = new CommonDialog(this);
        dialog.setDialogTitle(getString(R.string.err_add_device));
        // For 101, confirming the dialog also finishes this screen.
        if (errCode == 101) {
            dialog.setHideButtons(true)
                    .setMessage(getString(R.string.err_add_ig1_exists))
                    .setButtonListener(new CommonDialog.OnButtonClickListener() {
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
        } else if (errCode == 103) {
            // Codes 103, 104 and 105 each show their own message with one button relabelled
            // Cancel. No listener is attached, so the screen stays open for the user to change the
            // input.
            dialog.setHideButtons(true)
                    .setMessage(getString(R.string.err_add_ig1_wifi_ssid))
                    .setPositiveText(getString(R.string.cancel));
        } else if (errCode == 104) {
            dialog.setHideButtons(true)
                    .setMessage(getString(R.string.err_add_ig1_wifi_password))
                    .setPositiveText(getString(R.string.cancel));
        } else if (errCode == 105) {
            dialog.setHideButtons(true)
                    .setMessage(getString(R.string.err_add_ig1_wifi_connect))
                    .setPositiveText(getString(R.string.cancel));
        } else {
            // Every other code gets the generic message with Retry, which runs addDevice again.
            // This covers -1 when a command was not sent or the connection dropped, -2 when the
            // countdown ran out, and any other failing ret.
            dialog.setMessage(String.format(getString(R.string.err_add_ig1_network), "IoT_xxxx"))
                    .setPositiveText(getString(R.string.retry))
                    .setButtonListener(new CommonDialog.OnButtonClickListener() {
                        @Override
                        public void onPositiveClick() {
                            dialog.dismiss();
                            addDevice();
                        }

                        @Override
                        public void onNegativeClick() {
                            dialog.dismiss();
                        }
                    });
        }
        dialog.show();
    }

    public final void showCountDown() {
        dismissLoadingDialog();
        countDownDialog = new CountDownDialog(this);
        countDownDialog.setTickInterval(60000L)
                .setStartDelay(3000L)
                .setContinueInterval(1000L)
                .setPauseInterval(1000L)
                .setCallback(new CountDownDialog.CountDownCallback() {
                    @Override
                    public boolean onTick(long duration) {
                        new StringBuilder().append("CountDownDialog:onTick: duration=").append(duration);
                        // Each tick overwrites statusSeq, so only the reply to the newest query is
                        // matched in onMqttMessage. The tick returns true when that query could
                        // not be sent.
                        statusSeq = CenterCommands.queryTaskStatus(randomSeq);
                        return statusSeq == -1;
                    }

                    @Override
                    public void onFinish() {
                        // Running out of time is reported as -2 through the generic retry dialog.
                        showError(-2);
                    }

                    @Override
                    public void onCancel() {
                        countDownDialog.dismiss();
                        // Cancelling in slave mode also calls CenterCommands.cancelPairing. In
                        // master mode it only closes the dialog.
                        if (mode == 1) {
                            CenterCommands.cancelPairing();
                        }
                    }
                }).show();
    }
}
