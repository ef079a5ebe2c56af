/*
 * Edits the room and lighting subgroup of one light or a batch of lights, all passed in as JSON
 * intent extras. initData must run before the views are set up, because the title and the
 * visibility of the advanced entry depend on the device count and the chosen room. Submitting
 * sends setDeviceRoom to each light in turn and waits for each reply; the first failure stops the
 * run, and success after the last light closes the screen. Find sends its command to every light
 * without waiting for replies.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.center.command.CenterCommands;
import app.center.command.ResourceHelper;
import app.center.command.RoomLogger;
import app.center.command.SubgroupNames;

import app.dialog.ChoiceLightDialog;
import app.dialog.RoomDialog;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.bean.SubgroupBean;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 灯设置：房间、照明分组、查找，单个灯可进入高级设置.
 */
public class ILightSettingsActivity extends BaseActivity {
    /**
     * Parsed from the "devices" extra. Its size decides between the single-light title and the
     * batch title.
     */
    public List<DeviceBean> devices;   // 所操作的灯（单个或批量）
    /**
     * Parsed separately from the "device" extra. Its room and subgroup are the starting selection.
     */
    public DeviceBean device;   // 第一个灯
    public PlaceSettingsBean placeSettings;   // 场所设置
    public RoomBean room;   // 选中的房间
    public SubgroupBean subgroup;   // 选中的照明分组
    /**
     * Advanced only after a successful reply. For example, with 3 lights, the replies for indices
     * 0 and 1 each send the next command, and the reply for index 2 finishes.
     */
    public int submitIndex;   // 正在提交的灯的位置
    public int submitSeq = -1;   // 提交配置命令的序列号

    public TextView roomText;
    public TextView subgroupText;
    public TextView findText;
    public TextView advancedText;
    public Button submitButton;

    @Override
    public void initData() {
        // placeSettings must be parsed before findRoom and findLightsSubgroup can look up the
        // device's current room and subgroup.
        super.initData();
        Intent intent = getIntent();
        devices = new Gson().fromJson(intent.getStringExtra("devices"), new TypeToken<List<DeviceBean>>() {
        }.getType());
        device = new Gson().fromJson(intent.getStringExtra("device"), DeviceBean.class);
        placeSettings = new Gson().fromJson(intent.getStringExtra("placeSettings"), PlaceSettingsBean.class);
        room = placeSettings.findRoom(device.getRoom());
        subgroup = placeSettings.findLightsSubgroup(device.getSubgroup());
    }

    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();
        // A single light shows its location as the title; a batch shows the number of lights.
        if (devices.size() == 1) {
            setTitle(DeviceBean.describeLocation(room, device));
        } else {
            setTitle(getString(R.string.ILight_settings_batch_title, devices.size()));
        }

        roomText = findViewById(R.id.tv_room);
        subgroupText = findViewById(R.id.tv_subgroup);
        findText = findViewById(R.id.tv_find);
        advancedText = findViewById(R.id.tv_advanced);
        submitButton = findViewById(R.id.btn_submit);
        // Advanced settings are offered only when exactly one light is being edited.
        advancedText.setVisibility(devices.size() == 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();
        roomText.setOnClickListener(this);
        subgroupText.setOnClickListener(this);
        findText.setOnClickListener(this);
        advancedText.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ilight_settings);
        // initData runs first because findTitleBarViews reads devices, room and device.
        initData();
        findTitleBarViews();
        setTitleBarClickListeners();
        refreshViews();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_room:
                showRoomPicker();
                break;
            case R.id.tv_subgroup:
                showSubgroupPicker();
                break;
            case R.id.tv_find:
                // Sends a find command to every light without keeping the sequence numbers, so no
                // reply is awaited.
                for (DeviceBean dev : devices) {
                    CenterCommands.findDevice(dev.getSn());
                }
                break;
            case R.id.tv_advanced: {
                Intent intent = new Intent(this, ILightSettings2Activity.class);
                // The advanced screen receives the place settings and the first light as JSON.
                intent.putExtra("placeSettings", new Gson().toJson(placeSettings));
                intent.putExtra("device", new Gson().toJson(device));
                startActivity(intent);
                break;
            }
            case R.id.btn_submit:
                // The index is reset so that every submit starts from the first light.
                submitIndex = 0;
                showLoadingDialog();
                submitNext();
                break;
        }
    }

    @Override
    public void onMqttConnectionLost(int seq) {
        super.onMqttConnectionLost(seq);
        // Losing the connection while a submit is pending ends it as a failure.
        if (seq == submitSeq) {
            onSubmitFinished(false);
        }
    }

    @Override
    public boolean onMqttMessage(int channel, String topic, JSONObject message) throws JSONException {
        if (!super.onMqttMessage(channel, topic, message)) {
            return false;
        }
        int seq = message.getInt("seq");
        // A missing ret counts as a failure. On success, the pre-increment moves to the next light
        // before comparing against the count.
        int ret = message.has("ret") ? message.getInt("ret") : 1;
        if (seq == submitSeq) {
            if (ret != 0) {
                onSubmitFinished(false);
            } else if (++submitIndex < devices.size()) {
                submitNext();
            } else {
                onSubmitFinished(true);
            }
        }
        return true;
    }

    /**
     * 显示房间选择控件.
     */
    public final void showRoomPicker() {
        RoomDialog dialog = new RoomDialog(this, placeSettings.getRooms());
        dialog.setSelectedRoom(room);
        dialog.setSelectListener(value -> {
            // The selection changes only locally; nothing is sent until submit.
            room = value;
            refreshViews();
            dialog.dismiss();
        }).show();
    }

    /**
     * 显示照明分组选择控件.
     */
    public final void showSubgroupPicker() {
        ChoiceLightDialog dialog = new ChoiceLightDialog(this, placeSettings.getLightsSubgroups());
        dialog.setSelected(subgroup)
                .setSubgroupListener(value -> {
                    subgroup = value;
                    refreshViews();
                    dialog.dismiss();
                }).show();
    }

    /**
     * 提交房间和分组到下一个灯.
     */
    public final void submitNext() {
        // Every light gets the same room and subgroup ids. Submit is enabled only when both are
        // selected, so neither is null here.
        submitSeq = CenterCommands.setDeviceRoom(devices.get(submitIndex).getSn(), room.getId(), subgroup.getId());
        if (submitSeq == -1) {
            onSubmitFinished(false);
        }
    }

    public final void onSubmitFinished(boolean success) {
        dismissLoadingDialog();
        // Success closes the screen. Failure keeps it open with the current selection so the user
        // can submit again.
        if (success) {
            showShortToastRes(R.string.save_success);
            finish();
        } else {
            showLongToast(ResourceHelper.getString(this, R.string.save_fail));
        }
    }

    /**
     * 刷新控件显示.
     */
    public final void refreshViews() {
        roomText.setText(getString(R.string.device_settings_room, RoomLogger.describe(room)));
        subgroupText.setText(getString(R.string.ILight_settings_subgroup, SubgroupNames.describe(subgroup)));
        // Submit stays disabled until both a room and a subgroup are selected.
        submitButton.setEnabled(room != null && subgroup != null);
    }
}
