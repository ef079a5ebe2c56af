/*
 * Lets the user move an existing device to another room and send that change to the gateway,
 * matching the outcome by sequence number. onCreate runs initData, findTitleBarViews,
 * setTitleBarClickListeners and refreshViews in that order, because the title and views depend on
 * device and room. The layout, the command and the toast messages come from overridable methods.
 * Subclasses therefore reuse the whole submit, reply and result flow while changing what is shown
 * and sent.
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

import app.dialog.RoomDialog;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 中继器设置：房间.
 */
public class IRepeaterSettingsActivity extends BaseActivity {
    public String sn = "";   // 设备的SN
    public DeviceBean device;   // 设备信息对象
    public PlaceSettingsBean placeSettings;   // 场所设置
    public RoomBean room;   // 选中的房间
    /**
     * -1 means nothing is pending. A sendConfig result of -1 is treated as an immediate failure.
     */
    public int submitSeq = -1;   // 提交房间命令的序列号

    public TextView roomText;
    public Button submitButton;

    @Override
    public void initData() {
        super.initData();
        Intent intent = getIntent();
        sn = intent.getStringExtra("sn");
        device = new Gson().fromJson(intent.getStringExtra("device"), DeviceBean.class);
        placeSettings = new Gson().fromJson(intent.getStringExtra("placeSettings"), PlaceSettingsBean.class);
        // The initial room is the device's stored room looked up in the place settings. When that
        // lookup yields null, submit stays disabled until a room is picked.
        room = placeSettings.findRoom(device.getRoom());
    }

    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();
        setTitle(DeviceBean.describeLocation(room, device));

        roomText = findViewById(R.id.tv_room);
        submitButton = findViewById(R.id.btn_submit);
    }

    @Override
    public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();
        roomText.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout comes from getLayoutRes, so a subclass can add views. Whatever it returns
        // must still contain tv_room and btn_submit, which findTitleBarViews looks up.
        setContentView(getLayoutRes());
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
            case R.id.btn_submit:
                submit();
                break;
        }
    }

    @Override
    public void onMqttConnectionLost(int seq) {
        super.onMqttConnectionLost(seq);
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
        // A missing "ret" defaults to 1, which counts as failure; only ret 0 succeeds.
        int ret = message.has("ret") ? message.getInt("ret") : 1;
        // Replies with other sequence numbers are still reported as handled (true) but change
        // nothing here.
        if (seq == submitSeq) {
            onSubmitFinished(ret == 0);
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
            room = value;
            refreshViews();
            dialog.dismiss();
        }).show();
    }

    /**
     * 提交房间到网关.
     */
    public final void submit() {
        showLoadingDialog();
        // sendConfig is the overridable command. Its returned sequence number is what later
        // replies and connection losses are compared against.
        submitSeq = sendConfig();
        if (submitSeq == -1) {
            onSubmitFinished(false);
        }
    }

    public final void onSubmitFinished(boolean success) {
        dismissLoadingDialog();
        // Success closes the screen; failure keeps it open for another attempt.
        if (success) {
            showShortToastRes(getSuccessMessage());
            finish();
        } else {
            showLongToast(ResourceHelper.getString(this, getFailMessage()));
        }
    }

    public int getLayoutRes() {
        return R.layout.activity_irepeater_settings;
    }

    /**
     * 发送配置命令, 返回序列号.
     */
    public int sendConfig() {
        return CenterCommands.setDeviceRoom(sn, room.getId());
    }

    public int getSuccessMessage() {
        return R.string.set_room_success;
    }

    public int getFailMessage() {
        return R.string.err_set_room;
    }

    /**
     * 刷新控件显示.
     */
    public void refreshViews() {
        roomText.setText(getString(R.string.device_settings_room, RoomLogger.describe(room)));
        submitButton.setEnabled(room != null);
    }
}
