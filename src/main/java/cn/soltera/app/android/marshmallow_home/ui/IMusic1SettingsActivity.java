/*
 * Edits the name and room of a background music device. The device is either one just added, with
 * no "device" extra, so a fresh DeviceBean is built from sn and model, or an existing one. The
 * dialogs change only the local name and room. On submit, a rename command is sent first, and only
 * when the name changed; its successful reply then triggers the set-room command. Replies and
 * connection losses are matched to the two pending commands by renameSeq and roomSeq. After the
 * room step succeeds, the screen finishes in modify mode or navigates to main after adding.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.center.command.CenterCommands;
import app.center.command.ResourceHelper;
import app.center.command.RoomLogger;

import app.dialog.EditTextDialog;
import app.dialog.RoomDialog;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;

import com.blankj.utilcode.util.KeyboardUtils;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 背景音乐设置：名称和房间（添加后或修改）.
 */
public class IMusic1SettingsActivity extends BaseActivity {
    public String sn = "";   // 设备的SN
    public String model = "";   // 设备型号
    public DeviceBean device;   // 设备信息对象
    public boolean isModify = false;   // 是否是修改已添加的设备
    public PlaceSettingsBean placeSettings;   // 场所设置
    public RoomBean room;   // 选中的房间
    public String name = "";   // 输入的名称
    /**
     * -1 means no rename is pending. A command call that returns -1 is treated at once as a failed
     * step.
     */
    public int renameSeq = -1;   // 重命名命令的序列号
    public int roomSeq = -1;   // 设置房间命令的序列号

    public TextView nameText;
    public TextView roomText;
    public Button submitButton;

    @Override
    public void initData() {
        super.initData();
        Intent intent = getIntent();
        sn = intent.getStringExtra("sn");
        model = intent.getStringExtra("model");
        isModify = intent.getBooleanExtra("isModify", false);
        // The parsed place settings supply both the initial room lookup and the list of rooms
        // shown in the picker.
        placeSettings = new Gson().fromJson(intent.getStringExtra("placeSettings"), PlaceSettingsBean.class);
        String json = intent.getStringExtra("device");
        // With a device JSON, the room is resolved from the device's stored room. Without one,
        // room stays null, so refreshViews keeps the submit button disabled until a room is
        // picked.
        if (!TextUtils.isEmpty(json)) {
            device = new Gson().fromJson(json, DeviceBean.class);
            room = placeSettings.findRoom(device.getRoom());
        } else {
            device = new DeviceBean(sn);
            device.setModel(model);
        }
        // name starts as the device's current name, so submit renames only when the user enters
        // something different.
        name = device.getName();
    }

    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();
        // In modify mode the title describes the device's location from room and device. The add
        // flow uses a fixed title.
        if (isModify) {
            setTitle(DeviceBean.describeLocation(room, device));
        } else {
            setTitle(R.string.add_iMusic1_title);
        }

        nameText = findViewById(R.id.tv_name);
        roomText = findViewById(R.id.tv_room);
        submitButton = findViewById(R.id.btn_submit);
    }

    @Override
    public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();
        nameText.setOnClickListener(this);
        roomText.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imusic1_settings);
        // initData must run before findTitleBarViews, because the title depends on isModify, room
        // and device. refreshViews comes last because it writes into the views found earlier.
        initData();
        findTitleBarViews();
        setTitleBarClickListeners();
        refreshViews();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_name:
                showNameDialog();
                break;
            case R.id.tv_room:
                showRoomPicker();
                break;
            case R.id.btn_submit:
                submit();
                break;
        }
    }

    @Override
    public void onMqttConnectionLost(int seq) {
        super.onMqttConnectionLost(seq);
        // A lost connection for a pending command ends that step as a failure. Other sequence
        // numbers are ignored.
        if (seq == renameSeq) {
            onRenameFailed();
        } else if (seq == roomSeq) {
            onRoomFinished(false);
        }
    }

    @Override
    public boolean onMqttMessage(int channel, String topic, JSONObject message) throws JSONException {
        if (!super.onMqttMessage(channel, topic, message)) {
            return false;
        }
        int seq = message.getInt("seq");
        // A reply with no "ret" field counts as failure (1); only ret 0 is success. For example,
        // {"seq":5} with renameSeq 5 calls onRenameFailed.
        int ret = message.has("ret") ? message.getInt("ret") : 1;
        // A successful rename chains straight into submitRoom. The loading dialog stays open until
        // the room reply arrives.
        if (seq == renameSeq) {
            if (ret == 0) {
                submitRoom();
            } else {
                onRenameFailed();
            }
        } else if (seq == roomSeq) {
            onRoomFinished(ret == 0);
        }
        return true;
    }

    /**
     * 显示名称输入框.
     */
    public final void showNameDialog() {
        final EditTextDialog dialog = new EditTextDialog(this);
        dialog.setDialogTitle(getString(R.string.rename))
                .setFilterLimit(32)
                .setInputText(name)
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        // Empty input keeps the dialog open and shows an error. Accepted text only
                        // updates the local name; nothing is sent until submit.
                        if (TextUtils.isEmpty(dialog.getInputText())) {
                            showLongToastRes(R.string.err_rename_null);
                        } else {
                            dialog.dismiss();
                            KeyboardUtils.hideSoftInput(IMusic1SettingsActivity.this);
                            name = dialog.getInputText();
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
     * 显示房间选择控件.
     */
    public final void showRoomPicker() {
        RoomDialog dialog = new RoomDialog(this, placeSettings.getRooms());
        dialog.setSelectedRoom(room);
        // Picking a room replaces the selection and refreshes the views, which enables submit once
        // a room is set.
        dialog.setSelectListener(value -> {
            room = value;
            refreshViews();
            dialog.dismiss();
        }).show();
    }

    /**
     * 提交：名称有变化时先重命名，然后设置房间.
     */
    public final void submit() {
        showLoadingDialog();
        // An empty name, or one equal to the device's current name, skips the rename and goes
        // straight to the room step.
        if (!TextUtils.isEmpty(name) && !name.equals(device.getName())) {
            renameSeq = CenterCommands.renameDevice(sn, name);
            // If the rename cannot be sent (-1), the failure path closes the loading dialog and
            // the room step is never attempted.
            if (renameSeq == -1) {
                onRenameFailed();
            }
        } else {
            submitRoom();
        }
    }

    public final void submitRoom() {
        // Relies on room being set; refreshViews keeps the submit button disabled while room is
        // null.
        roomSeq = CenterCommands.setDeviceRoom(sn, room.getId());
        if (roomSeq == -1) {
            onRoomFinished(false);
        }
    }

    public final void onRenameFailed() {
        dismissLoadingDialog();
        showLongToast(ResourceHelper.getString(this, R.string.err_rename_device));
    }

    /**
     * Ends the submit flow. On failure the screen stays open so the user can retry.
     */
    public final void onRoomFinished(boolean success) {
        dismissLoadingDialog();
        if (!success) {
            showLongToast(ResourceHelper.getString(this, R.string.err_set_room));
        } else if (isModify) {
            showShortToastRes(R.string.save_success);
            finish();
        } else {
            navigateToMain(this);
        }
    }

    /**
     * 刷新控件显示.
     */
    public final void refreshViews() {
        nameText.setText(getString(R.string.device_settings_name, name));
        roomText.setText(getString(R.string.device_settings_room, RoomLogger.describe(room)));
        // Submit is allowed only once a room is chosen, since submitRoom needs its id.
        submitButton.setEnabled(room != null);
    }
}
