/*
 * Handles the third step of setting up a curtain: choosing its room, its curtain subgroup (shown
 * as its name) and its opening mode, then sending them to the gateway. Control runs from onCreate
 * to getPlaceSettings, and the place-settings reply goes to applyDeviceInfo. If a DeviceBean was
 * passed in the intent it fills the fields; otherwise getConfig asks the gateway and
 * onConfigReceived fills them, and both paths end in refreshViews. The pickers change room,
 * subgroup and openWay locally, and submit sends them, with onSubmitFinished opening step 4. Each
 * request's sequence number is stored so onMqttMessage and onMqttConnectionLost can tell which
 * reply or loss belongs to which request.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import com.google.gson.Gson;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.center.command.CenterCommands;
import app.center.command.CurtainActions;
import app.center.command.RoomLogger;
import app.center.command.SubgroupNames;

import app.dialog.CommonDialog;
import app.dialog.CurtainChoiceDialog;
import app.dialog.RoomDialog;
import app.dialog.SubgroupDialog;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceAction;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.bean.SubgroupBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加窗帘步骤3.
 */
public class AddIEC1Step3Activity extends BaseActivity {
    /**
     * 设备的SN
     */
    public String sn = "";
    /**
     * 设备信息对象
     */
    public DeviceBean device;
    /**
     * 是否是修改已添加的窗帘设备
     */
    public boolean isModify = false;
    /**
     * 获取设备配置命令的序列号
     */
    public int configSeq = -1;
    /**
     * 提交设备配置命令的序列号
     */
    public int submitSeq = -1;
    /**
     * 获取场所设置命令的序列号
     */
    public int placeSeq = -1;
    /**
     * 场所设置
     */
    public PlaceSettingsBean placeSettings;
    /**
     * 选中的房间
     */
    public RoomBean room;
    /**
     * 选中的分组
     */
    public SubgroupBean subgroup;
    /**
     * 选中的开合方式
     */
    public int openWay;
    /**
     * 房间文本框控件
     */
    public TextView roomText;
    /**
     * 名称文本框控件
     */
    public TextView nameText;
    /**
     * 开合方式文本框控件
     */
    public TextView openWayText;
    /**
     * 提交按钮控件
     */
    public Button submitButton;
    /**
     * 左侧幕条图层控件
     */
    public LinearLayout leftSheerLayout;
    /**
     * 右侧幕条图层控件
     */
    public LinearLayout rightSheerLayout;

    @Override
    public void initData() {
        super.initData();
        Intent intent = getIntent();
        // sn names the device for the detail query, the submit command and step 4.
        sn = intent.getStringExtra("sn");
        String json = intent.getStringExtra("device");
        // A device is present only when the caller passes its JSON; applyDeviceInfo then uses it
        // instead of querying the gateway.
        if (!TextUtils.isEmpty(json)) {
            device = new Gson().fromJson(json, DeviceBean.class);
        }
        // isModify defaults to false for a fresh add and is only forwarded to step 4.
        isModify = intent.getBooleanExtra("isModify", false);
    }

    @Override
    public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();
        roomText.setOnClickListener(this);
        nameText.setOnClickListener(this);
        openWayText.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();
        setTitle(R.string.add_IEC1_step3_title);

        roomText = findViewById(R.id.tv_room);
        openWayText = findViewById(R.id.tv_open_way);
        nameText = findViewById(R.id.tv_name);
        leftSheerLayout = findViewById(R.id.ll_curtain_sheer_left);
        rightSheerLayout = findViewById(R.id.ll_curtain_sheer_right);
        submitButton = findViewById(R.id.btn_submit);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.tv_room: {
                showRoomPicker();
                break;
            }

            case R.id.tv_name: {
                showSubgroupPicker();
                break;
            }

            case R.id.tv_open_way: {
                showOpenWayPicker();
                break;
            }

            case R.id.btn_submit: {
                submit();
                break;
            }

            default: {
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_iec1_step3);
        initData();
        findTitleBarViews();
        setTitleBarClickListeners();
        // Place settings are loaded first because applyDeviceInfo and onConfigReceived resolve
        // room and subgroup ids through placeSettings.
        getPlaceSettings();
    }

    @Override
    public void onMqttConnectionLost(int cause) {
        super.onMqttConnectionLost(cause);
        // cause is checked against each pending sequence number in turn, so a loss tied to a
        // request goes to that request's error handling; a loss matching none of them is left to
        // the base class.
        if (cause == configSeq) {
            showGetConfigError();
        } else if (cause == submitSeq) {
            onSubmitFinished(false);
        } else if (cause == placeSeq) {
            showPlaceSettingsError();
        }
    }

    @Override
    public boolean onMqttMessage(int id, String topic, JSONObject message)
            throws JSONException {
        if (!super.onMqttMessage(id, topic, message)) {
            return false;
        }

        int seq = message.getInt("seq");
        // A missing ret is taken as 1, so only an explicit 0 counts as success.
        int ret = message.has("ret") ? message.getInt("ret") : 1;
        if (seq == configSeq) { // 如果是获取设备配置命令的响应
            // 如果获取配置失败，显示错误信息并返回
            if (ret != 0) {
                showGetConfigError();
            } else {
                JSONObject data = message.getJSONObject("data");
                onConfigReceived(data);
            }
        } else if (seq == submitSeq) {      // 否则，如果是提交设备配置命令的响应.
            // ret 0 opens step 4; any other value shows the submit error dialog.
            onSubmitFinished(ret == 0);
        } else if (seq == placeSeq) {       // 否则，如果是获取场所设置命令的响应
            if (ret != 0) {                 // 如果失败，显示错误信息并返回
                showPlaceSettingsError();
                // This failed place-settings branch returns false, while every other handled
                // branch here returns true.
                return false;
            } else {
                // 解析场所设置
                JSONObject data = message.getJSONObject("data");
                // data is turned back into a string so Gson can map it onto PlaceSettingsBean.
                placeSettings = new Gson()
                        .fromJson(data.toString(), PlaceSettingsBean.class);
                applyDeviceInfo();  // 应用设备信息到控件
            }
        }

        return true;
    }

    /**
     * 显示开合方式选择控件.
     */
    public final void showOpenWayPicker() {
        // Builds one choice per curtain action and pre-checks the action whose value matches the
        // current openWay.
        List<ChoiceItem> choiceItems = new ArrayList<>();
        List<DeviceAction> actions = CurtainActions.getAll();
        for (DeviceAction action : actions) {
            boolean checked = action.matchesValue(openWay);
            choiceItems.add(new ChoiceItem(action, action.getName(), checked));
        }
        final CurtainChoiceDialog dialog = new CurtainChoiceDialog(this);
        dialog.setChoiceItems(choiceItems)
                .setChoiceListener(list -> onOpenWayPicked(dialog, list))
                .show();
    }

    /**
     * 显示房间选择控件.
     */
    public final void showRoomPicker() {
        // With no place settings there is nothing to list, so a new fetch starts and the user must
        // tap again after it arrives.
        if (placeSettings == null) {
            getPlaceSettings();
            return;
        }
        RoomDialog dialog = new RoomDialog(this, placeSettings.getRooms());
        // The current room, which may still be null, is passed so the dialog can mark it.
        dialog.setSelectedRoom(room);
        dialog.setSelectListener(room -> onRoomPicked(dialog, room))
                .show();
    }

    /**
     * 显示分组选择控件.
     */
    public final void showSubgroupPicker() {
        if (placeSettings == null) {
            getPlaceSettings();
            return;
        }
        // The subgroup list comes only from the curtain subgroups of the place settings, with the
        // current subgroup preselected.
        SubgroupDialog dialog = new SubgroupDialog(this, placeSettings.getCurtainsSubgroups());
        dialog.setSelectedSubgroup(subgroup)
                .setSelectListener(value -> onSubgroupPicked(dialog, value))
                .show();
    }

    private void onOpenWayPicked(CurtainChoiceDialog dialog, List<ChoiceItem> list) {
        // Only the first item of the returned list is used, so the dialog must return at least
        // one. Its data is the DeviceAction that showOpenWayPicker stored.
        ChoiceItem item = list.get(0);
        DeviceAction action = (DeviceAction) item.getData();
        openWay = action.getValue();
        refreshViews();
        dialog.dismiss();
    }

    private void onRoomPicked(RoomDialog dialog, RoomBean room) {
        new StringBuilder().append("onPositive: room=").append(room.getName());
        // Picker results only update the field and redraw; nothing reaches the gateway until
        // submit.
        this.room = room;
        refreshViews();
        dialog.dismiss();
    }

    private void onSubgroupPicked(SubgroupDialog dialog, SubgroupBean value) {
        new StringBuilder().append("onPositive: subgroup=").append(value.getName());
        this.subgroup = value;
        refreshViews();
        dialog.dismiss();
    }

    /**
     * 获取设备配置信息.
     */
    public final void getConfig() {
        // The loading dialog stays up until onConfigReceived or showGetConfigError dismisses it.
        showLoadingDialog();
        // 从网关获取设备配置信息
        configSeq = CenterCommands.queryDeviceDetail(sn);
        // 如果获取设备配置信息的命令发送失败，显示错误信息对话框
        if (configSeq == -1) {
            // A send failure goes straight to the retry dialog without waiting for a reply.
            showGetConfigError();
        }
    }

    /**
     * 显示获取设备配置信息失败对话框.
     */
    public final void showGetConfigError() {
        dismissLoadingDialog();

        final CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(getString(R.string.err_add_iec1_get_config_message))
                .setDialogTitle(getString(R.string.err_add_iec1_get_config_title))
                .setPositiveText(getString(R.string.retry))
                .setHideButtons(false)
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        // Retry sends the detail query again and so goes back through the same
                        // reply handling.
                        getConfig();
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * 设备配置信息获取成功.
     *
     * @param data 设备配置信息
     * @throws JSONException
     */
    public final void onConfigReceived(JSONObject data) throws JSONException {
        // placeSettings is already loaded here, because getConfig is only reached through
        // applyDeviceInfo after the place-settings reply.
        dismissLoadingDialog();

        new StringBuilder().append("getConfigSuccess: room=").append(data.getInt("room"))
                .append(", subgroup=").append(data.getInt("subgroup"))
                .append(", openWay=").append(data.getInt("openWay"));

        // 应用设备配置到控件
        room = placeSettings.findRoom(data.getInt("room"));
        subgroup = placeSettings.findCurtainsSubgroup(data.getInt("subgroup"));
        // openWay is taken as the raw integer from the reply; refreshViews maps the values 0 to 3
        // to labels.
        openWay = data.getInt("openWay");
        refreshViews();
    }

    /**
     * 获取场所设置.
     */
    public final void getPlaceSettings() {
        showLoadingDialog();
        // placeSeq is overwritten on every call, so only the latest request's reply is recognised.
        placeSeq = CenterCommands.queryCurrentPlace();
        if (placeSeq == -1) {
            showPlaceSettingsError();
        }
    }

    /**
     * 显示获取场所设置失败对话框.
     */
    public final void showPlaceSettingsError() {
        dismissLoadingDialog();

        final CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(getString(R.string.err_get_place_settings))
                .setDialogTitle(getString(R.string.error))
                .setPositiveText(getString(R.string.retry))
                .setHideButtons(false)
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        // Retry restarts the fetch, which on success runs applyDeviceInfo again.
                        getPlaceSettings();
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * 应用设备信息到控件
     */
    public final void applyDeviceInfo() {
        dismissLoadingDialog();

        // A device passed in by the caller supplies room, subgroup and openWay directly; otherwise
        // the gateway is asked for the device's current configuration.
        if (device != null) {
            room = placeSettings.findRoom(device.getRoom());
            subgroup = placeSettings.findCurtainsSubgroup(device.getSubgroup());
            openWay = device.getOpenWay();
            refreshViews();
        } else {
            getConfig();
        }
    }

    /**
     * 提交设备配置到网关。
     */
    public final void submit() {
        showLoadingDialog();
        // refreshViews enables the submit button only when both room and subgroup are set; their
        // ids are sent with sn and openWay.
        submitSeq = CenterCommands.setDeviceOpenWay(sn, room.getId(), subgroup.getId(), openWay);
        if (submitSeq == -1) {
            onSubmitFinished(false);
        }
    }

    /**
     * 提交完成
     *
     * @param success 是否提交成功
     */
    public final void onSubmitFinished(boolean success) {
        dismissLoadingDialog();
        if (success) {
            // Step 4 receives plain ids rather than beans, plus openWay for drawing the curtain
            // and isModify for choosing what its back button does.
            Intent intent = new Intent(this, AddIEC1Step4Activity.class);
            intent.putExtra("sn", sn);
            intent.putExtra("isModify", isModify);
            intent.putExtra("room", room.getId());
            intent.putExtra("subgroup", subgroup.getId());
            intent.putExtra("openWay", openWay);
            startActivity(intent);
        } else {
            // On failure a dialog with only a message is shown; the user can press submit again.
            final CommonDialog dialog = new CommonDialog(this);
            dialog.setHideButtons(true);
            dialog.setMessage(getString(R.string.err_add_iec1_set_config_message))
                    .setDialogTitle(getString(R.string.err_add_iec1_set_config_title));
            dialog.show();
        }
    }


    /**
     * 刷新控件显示
     */
    public final void refreshViews() {
        if (room != null) {
            // Each label uses a resource format whose %s is replaced by a plain string replace,
            // not String.format.
            String format = getString(R.string.add_IEC1_step3_room);
            String text = format.replace("%s", RoomLogger.describe(room));
            roomText.setText(text);
        }

        if (subgroup != null) {
            String format = getString(R.string.add_IEC1_step3_name);
            String text = format.replace("%s", SubgroupNames.describe(subgroup));
            nameText.setText(text);
        }

        // Labels map openWay 0 to left, 1 to right, 2 to folio and 3 to roll; any other value
        // leaves the previous text in place.
        if (openWay == 0) {
            String format = getString(R.string.add_IEC1_step3_open_way);
            String text = format.replace("%s", getString(R.string.curtain_open_left));
            openWayText.setText(text);
        } else if (openWay == 1) {
            String format = getString(R.string.add_IEC1_step3_open_way);
            String text = format.replace("%s", getString(R.string.curtain_open_right));
            openWayText.setText(text);
        } else if (openWay == 3) {
            String format = getString(R.string.add_IEC1_step3_open_way);
            String text = format.replace("%s", getString(R.string.curtain_open_roll));
            openWayText.setText(text);
        } else if (openWay == 2) {
            String format = getString(R.string.add_IEC1_step3_open_way);
            String text = format.replace("%s", getString(R.string.curtain_open_folio));
            openWayText.setText(text);
        }

        // The right sheer layer is hidden only for openWay 0, and the left one only for openWay 1;
        // every other value shows both.
        if (openWay == 0) {
            rightSheerLayout.setVisibility(View.GONE);
        } else {
            rightSheerLayout.setVisibility(View.VISIBLE);
        }

        if (openWay == 1) {
            leftSheerLayout.setVisibility(View.GONE);
        } else {
            leftSheerLayout.setVisibility(View.VISIBLE);
        }

        // Submitting needs both a room and a subgroup; openWay always has a value, defaulting to
        // 0.
        submitButton.setEnabled(room != null && subgroup != null);
    }
}
