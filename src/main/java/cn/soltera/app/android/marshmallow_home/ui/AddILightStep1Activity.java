/*
 * Collects the settings for pairing lights (automatic or manual mode, a gateway, a room and a
 * light subgroup), then starts a pairing task and follows it until it ends. initData decodes the
 * place settings and gateway list from Gson JSON extras. refreshViews mirrors the current choices
 * into the texts, and each picker dialog writes one field back before refreshing. submit sends the
 * task with a random id; the reply to that request gives the wait time that starts the countdown,
 * and periodic query replies update the count of paired devices. The run ends in a success dialog
 * or a retry dialog, depending on whether any device was counted.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import com.google.gson.Gson;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.bean.SubgroupBean;
import cn.soltera.app.android.marshmallow_home.wiget.CountDownProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import com.google.gson.reflect.TypeToken;

import app.center.command.CenterCommands;
import app.center.command.RoomLogger;
import app.center.command.SubgroupNames;

import app.dialog.ChoiceDialog;
import app.dialog.ChoiceLightDialog;
import app.dialog.CommonDialog;
import app.dialog.RoomDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建设备第一步
 */
public class AddILightStep1Activity extends BaseActivity {
    public TextView roomText;
    public TextView modeText;
    public TextView gatewayText;
    public TextView resultText;
    public TextView lightsText;
    public TextView linesText;
    public TextView cancelText;
    public TextView lightText;
    public Button submitButton;
    /**
     * Started by startCountdown; cancel and both result dialogs call finish on it.
     */
    public CountDownProgressBar countdownBar;

    /**
     * 住宅设定
     */
    public PlaceSettingsBean placeSettings;

    /**
     * true 为自动配置，false 为手动配置设备和网关的组
     */
    public boolean autoMode = true;

    /**
     * 要关联的房间
     */
    public RoomBean room = null;

    /**
     * 要关联的子组
     */
    public SubgroupBean subgroup = null;

    /**
     * 可选的网关列表
     */
    public List<DeviceBean> gateways = new ArrayList<>();

    /**
     * 手动配置时要连接的网关
     */
    public DeviceBean gateway;

    /**
     * 配对任务的随机标识
     */
    public int submitSeq = -1;

    /**
     * 启动配对的请求序号
     */
    public int addSeq = -1;

    /**
     * 查询配对结果的请求的序号
     */
    public int querySeq = -1;

    /**
     * 当前配对成功设备数量
     */
    public int deviceCount = 0;

    /**
     * 开始从发送创建到完成等待的进度条
     *
     * @param duration 要等待的时间，秒为单位
     */
    public final void startCountdown(int duration) {
        // Hides the settings layout and shows the progress layout, so the choices are out of reach
        // while waiting.
        dismissLoadingDialog();
        findViewById(R.id.ll_config).setVisibility(View.GONE);
        findViewById(R.id.cl_progress).setVisibility(View.VISIBLE);
        // duration arrives in seconds from the start reply; for example, 90 becomes 90000 ms.
        countdownBar.start(duration * 1000, new CountDownProgressBar.ProgressListener() {
            /**
             * 在此时间之后才发送查询请求
             */
            public long deadline = System.currentTimeMillis() + 3000L;

            /**
             * 上次查询时间，以防查询过于频繁
             */
            public long lastQuery = 0L;

            @Override
            public void onTick(long remains) {
                long now = System.currentTimeMillis();
                // Pacing: the first query goes out after 3 s, then one every 5 s once a sequence
                // number is obtained, or one per second while queryTaskResult keeps returning -1.
                // Queries are keyed by submitSeq, the random task id, not by addSeq.
                if (now > deadline) {
                    // 如果超过了截止时间，则每隔一段时间查询一次结果
                    if (now > lastQuery + 1000L) {
                        querySeq = CenterCommands.queryTaskResult(submitSeq);
                        lastQuery = now;
                    }

                    if (querySeq != -1) {
                        // 已经提交了查询请求，则把超时时间推后
                        deadline = now + 5000L;
                    }
                }
            }

            @Override
            public void onFinish() {
                // When time runs out, the outcome depends only on the count gathered so far: one
                // device or more means success, zero means the failure dialog.
                countdownBar.finish(getString(R.string.complete));
                resultText.setText("");
                if (deviceCount > 0) {
                    showSuccessDialog();
                } else {
                    showAddFailure();
                }
            }
        });
    }

    /**
     * 显示网关选择对话框
     */
    public final void showGatewayPicker() {
        List<ChoiceItem> items = new ArrayList<>();
        for (int i = 0; i < gateways.size(); i++) {
            DeviceBean it = gateways.get(i);
            StringBuilder description = new StringBuilder();
            // Each entry describes the gateway's room and the device, with an offline mark
            // appended when isOff is true. The current gateway is pre-checked through
            // isSameDevice.
            description.append(DeviceBean.describeLocation(placeSettings.findRoom(it.getRoom()), it));
            if (it.isOff()) {
                // 离线的网关
                description.append("(" + getString(R.string.add_devices_offline) + ")");
            }
            items.add(new ChoiceItem(it, description.toString(), it.isSameDevice(gateway)));
        }
        ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitleText(getString(R.string.add_ILight_step1_gateway_title))
                .setItems(items)
                .setConfirmListener(new ChoiceDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(List<ChoiceItem> list) {
                        // The first item of the confirmed list becomes the gateway, and the texts
                        // are refreshed to show it.
                        ChoiceItem it = list.get(0);
                        gateway = (DeviceBean) it.getData();
                        refreshViews();
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * 显示子组选择对话框
     */
    public final void showSubgroupPicker() {
        // The subgroup list is requested for the current mode, and the present subgroup is
        // pre-selected in the dialog.
        List<SubgroupBean> subgroups = placeSettings.getLightsSubgroupsAll(autoMode);
        ChoiceLightDialog dialog = new ChoiceLightDialog(this, subgroups);
        dialog.setSelected(subgroup)
                .setSubgroupListener(new ChoiceLightDialog.OnSubgroupSelectedListener() {
                    @Override
                    public void onSelect(SubgroupBean selected) {
                        new StringBuilder().append("onPositive: subgroup=").append(selected.getName());
                        subgroup = selected;
                        refreshViews();
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * 显示自动配置和手动配置选择框
     */
    public final void showModePicker() {
        List<ChoiceItem> items = new ArrayList<>();
        // Two entries carry Boolean data, and exactly one is checked to match autoMode. The
        // confirmed entry's data is cast back to set the mode.
        items.add(new ChoiceItem(Boolean.TRUE, getString(R.string.add_ILight_step1_mode_auto), autoMode));
        items.add(new ChoiceItem(Boolean.FALSE, getString(R.string.add_ILight_step1_mode_manual), !autoMode));
        ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitleText(getString(R.string.add_ILight_step1_mode_title))
                .setItems(items)
                .setConfirmListener(new ChoiceDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(List<ChoiceItem> list) {
                        ChoiceItem it = list.get(0);
                        autoMode = (Boolean) it.getData();
                        refreshViews();
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * 显示房间选择对话框
     */
    public final void showRoomPicker() {
        // Rooms are requested for the current mode, and the present room is pre-selected.
        List<RoomBean> rooms = placeSettings.getRoomsAll(autoMode);
        RoomDialog dialog = new RoomDialog(this, rooms);
        dialog.setSelectedRoom(room).setSelectListener(new RoomDialog.RoomSelectListener() {
            @Override
            public void onRoomSelected(RoomBean selected) {
                new StringBuilder().append("onPositive: room=").append(RoomLogger.describe(selected));
                room = selected;
                refreshViews();
                dialog.dismiss();
            }
        }).show();
    }

    public final void cancel() {
        // Stops pairing on the center, stops the bar without a label, and closes the screen.
        CenterCommands.cancelPairing();
        countdownBar.finish(null);
        finish();
    }

    public final void submit() {
        // The room is checked before the subgroup, so only the first missing choice is reported.
        if (room == null) {
            showLongToastRes(R.string.add_ILight_step1_room_null);
        } else if (subgroup == null) {
            showLongToastRes(R.string.add_ILight_step1_subgroup_null);
        } else {
            showLoadingDialog();
            resultText.setText(R.string.add_devices_connecting);
            // submitSeq gets a random id in 1..2147483646 (nextInt bound 2147483646, plus 1).
            // Later queries use it to look up the task result.
            Random random = new Random();
            // 随机生成一个正整数作为任务标识
            submitSeq = random.nextInt(2147483646) + 1;
            // In auto mode an empty gateway sn is sent. In manual mode gateway must be set, which
            // initData ensures by taking the first list entry.
            addSeq = CenterCommands.runTask(submitSeq, autoMode ? "" : gateway.getSn(), autoMode, room.getId(), subgroup.getId());
            // -1 means the request was not sent; the failure dialog also removes the loading
            // dialog shown above.
            if (addSeq == -1) {
                showAddFailure();
            }
        }
    }

    /**
     * 配对失败时给出提示
     */
    public final void showAddFailure() {
        dismissLoadingDialog();
        countdownBar.finish(null);
        CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(getString(R.string.err_add_device_message))
                .setDialogTitle(getString(R.string.err_add_device))
                .setPositiveText(getString(R.string.retry))
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        // Retry runs the whole submit again, with a fresh random task id and the
                        // same room, subgroup and gateway.
                        submit();
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * 更新界面显示
     */
    public final void refreshViews() {
        // Called on creation and after every picker choice, so the texts always match the fields.
        if (autoMode) {
            modeText.setText(String.format(getString(R.string.add_ILight_step1_mode),
                    getString(R.string.add_ILight_step1_mode_auto)));
            gatewayText.setVisibility(View.GONE);
            findViewById(R.id.iv_gateway).setVisibility(View.GONE);
        } else {
            modeText.setText(String.format(getString(R.string.add_ILight_step1_mode),
                    getString(R.string.add_ILight_step1_mode_manual)));
            // In manual mode, an entry with id 0 is swapped out. For example, switching from auto
            // to manual with room id 0 selected shows the first entry of getRooms() instead. Both
            // getRooms() and getLightsSubgroups() must then be non-empty.
            if (room != null && room.hasId(0)) {
                // 选中“全部”房间时改为第一个房间
                room = placeSettings.getRooms().get(0);
            }
            if (subgroup != null && subgroup.hasId(0)) {
                // 选中“全部”组时改为第一个子组
                subgroup = placeSettings.getLightsSubgroups().get(0);
            }
            gatewayText.setVisibility(View.VISIBLE);
            // gateway must be non-null here; initData sets it from the first entry of the gateway
            // list.
            gatewayText.setText(String.format(getString(R.string.add_ILight_step1_gateway),
                    DeviceBean.describeLocation(placeSettings.findRoom(gateway.getRoom()), gateway)));
            findViewById(R.id.iv_gateway).setVisibility(View.VISIBLE);
        }

        roomText.setText(String.format(getString(R.string.add_ILight_step1_room), RoomLogger.describe(room)));
        lightText.setText(String.format(getString(R.string.add_ILight_step1_light), SubgroupNames.describe(subgroup)));
    }

    /**
     * 配对成功时，显示配对结果
     */
    public final void showSuccessDialog() {
        dismissLoadingDialog();
        countdownBar.finish(null);
        CommonDialog dialog = new CommonDialog(this);
        // The count is inserted by replacing %s in the text; for example, a count of 3 puts 3
        // where %s stood.
        dialog.setMessage(getString(R.string.add_devices_success_message_count).replace("%s", deviceCount + ""))
                .setIconRes(R.mipmap.ic_success)
                .setHideButtons(true)
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        // Confirming leaves the whole add flow for the main screen through
                        // navigateToMain.
                        navigateToMain(AddILightStep1Activity.this);
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void initData() {
        super.initData();
        Intent intent = getIntent();
        // Both extras are Gson JSON. The gateway list must be non-empty, because get(0) throws on
        // an empty list and its first entry becomes the default gateway.
        placeSettings = new Gson().fromJson(intent.getStringExtra("placeSettings"), PlaceSettingsBean.class);
        String gatewayList = intent.getStringExtra("gateways");
        gateways = new Gson().fromJson(gatewayList, new TypeToken<List<DeviceBean>>() {
        }.getType());
        gateway = gateways.get(0);
    }

    @Override
    public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();
        submitButton.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        gatewayText.setOnClickListener(this);
        roomText.setOnClickListener(this);
        modeText.setOnClickListener(this);
        lightText.setOnClickListener(this);
    }

    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();
        setTitle(R.string.series_ilight);
        submitButton = findViewById(R.id.btn_submit);
        roomText = findViewById(R.id.tv_room);
        modeText = findViewById(R.id.tv_mode);
        lightText = findViewById(R.id.tv_light);
        gatewayText = findViewById(R.id.tv_gateway);
        resultText = findViewById(R.id.tv_result);
        lightsText = findViewById(R.id.tv_lights);
        linesText = findViewById(R.id.tv_lines);
        cancelText = findViewById(R.id.tv_cancel);
        countdownBar = findViewById(R.id.cpb_countdown);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        switch (id) {
            case R.id.tv_cancel:
                cancel();
                break;
            case R.id.btn_submit:
                submit();
                break;
            case R.id.tv_gateway:
                showGatewayPicker();
                break;
            case R.id.tv_room:
                showRoomPicker();
                break;
            case R.id.tv_mode:
                showModePicker();
                break;
            case R.id.tv_light:
                showSubgroupPicker();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ilight_step1);
        // initData must run before refreshViews, which reads placeSettings and gateway.
        // findTitleBarViews must run before the listeners are set on those views.
        initData();
        findTitleBarViews();
        setTitleBarClickListeners();
        refreshViews();
    }

    @Override
    public void onMqttConnectionLost(int seq) {
        super.onMqttConnectionLost(seq);
        // Only losing the start request triggers the failure dialog; a lost query leaves the
        // countdown running.
        if (seq == addSeq) {
            showAddFailure();
        }
    }

    @Override
    public boolean onMqttMessage(int seq, String topic, JSONObject data) throws JSONException {
        if (!super.onMqttMessage(seq, topic, data)) {
            return false;
        }

        int replySeq = data.getInt("seq");
        // A missing ret defaults to 1 and is treated as failure.
        int ret = data.has("ret") ? data.getInt("ret") : 1;
        if (replySeq == addSeq) {
            if (ret == 0) {
                JSONObject result = data.getJSONObject("data");
                // The start reply carries the line count and the wait length in seconds. The
                // lights text shows the current deviceCount, which is 0 until a query reply sets
                // it.
                int lanes = result.getInt("lanes");
                int duration = result.getInt("duration");
                startCountdown(duration);
                lightsText.setText(getString(R.string.add_ILight_step1_lights).replace("%s", deviceCount + ""));
                linesText.setText(getString(R.string.add_ILight_step1_lines).replace("%s", lanes + ""));
            } else {
                showAddFailure();
            }
        } else if (replySeq == querySeq) {
            // The data object and its completed flag are read even when ret is nonzero, so every
            // query reply must carry them, or getJSONObject or getInt throws JSONException.
            JSONObject result = data.getJSONObject("data");
            if (ret == 0) {
                deviceCount = result.getInt("count");
                lightsText.setText(getString(R.string.add_ILight_step1_lights).replace("%s", deviceCount + ""));
            }
            int completed = result.getInt("completed");
            // completed 1 ends the run before the countdown does, using the same rule as onFinish:
            // more than zero devices means success.
            if (completed == 1) {
                if (deviceCount > 0) {
                    showSuccessDialog();
                } else {
                    showAddFailure();
                }
            }
        }
        return true;
    }
}
