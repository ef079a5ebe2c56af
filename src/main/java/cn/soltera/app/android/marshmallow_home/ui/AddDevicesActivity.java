/*
 * Loads the current place's settings and then every page of devices over MQTT, then lets the user
 * pick a kind of device to add. Each request is matched to its reply by seq. The place-settings
 * reply sends the first device-list request, and each list reply either requests the next page or
 * finishes loading. Once loading ends, a main gateway is chosen and the device rows are dimmed
 * when there is none. A click starts the chosen add flow, passing the gateway SN, place settings
 * and gateway list as extras. Any failure shows one dialog whose retry starts again from the
 * place-settings request.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.center.command.CenterCommands;
import app.center.command.ResourceHelper;
import app.dialog.AddDevicesMoreDialog;
import app.dialog.CommonDialog;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加设备：选择要添加的设备种类，进入对应的添加流程
 */
public class AddDevicesActivity extends BaseActivity {
    public final List<DeviceBean> devices = new ArrayList<>();
    public final List<DeviceBean> gateways = new ArrayList<>();
    public PlaceSettingsBean placeSettings;
    /**
     * 主网关，没有网关时为 null
     */
    public DeviceBean gateway;
    /**
     * Seq of the outstanding place-settings and device-page requests. A reply or a lost connection
     * is handled only when its seq matches, and -1 marks a request that could not be sent.
     */
    public int placeSettingsSeq = -1;
    public int listSeq = -1;

    /**
     * Gateway rows can always be used; device rows are dimmed and refuse to start a flow until a
     * gateway is found.
     */
    public static final int[] GATEWAY_ROWS = {R.id.tv_ig103, R.id.tv_more};
    public static final int[] DEVICE_ROWS = {R.id.tv_ik3, R.id.tv_ilight, R.id.tv_iec1, R.id.tv_imusic1};

    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();
        setTitle(R.string.add_devices);
    }

    @Override
    public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();
        for (int id : GATEWAY_ROWS) {
            findViewById(id).setOnClickListener(this);
        }
        for (int id : DEVICE_ROWS) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_devices);
        findTitleBarViews();
        setTitleBarClickListeners();
        requestPlaceSettings();
    }

    @Override
    public void onMqttConnectionLost(int seq) {
        super.onMqttConnectionLost(seq);
        // Connection losses for other requests are left to the base class.
        if (seq == placeSettingsSeq || seq == listSeq) {
            showLoadError();
        }
    }

    @Override
    public boolean onMqttMessage(int channel, String topic, JSONObject msg) throws JSONException {
        if (!super.onMqttMessage(channel, topic, msg)) {
            return false;
        }
        // getInt throws JSONException when seq is absent, so every reply that reaches this point
        // must carry one.
        int seq = msg.getInt("seq");
        int ret;
        if (msg.has("ret")) {
            ret = msg.getInt("ret");
        } else {
            ret = 1;
        }
        if (seq == placeSettingsSeq) {
            if (ret != 0) {
                showLoadError();
                return false;
            }
            // This is not inside the try below, so a missing data field here throws JSONException
            // out of this method instead of showing the error dialog.
            JSONObject data = msg.getJSONObject("data");
            placeSettings = new Gson().fromJson(data.toString(), PlaceSettingsBean.class);
            getDeviceList(0);
        } else if (seq == listSeq) {
            if (ret != 0) {
                showLoadError();
                return false;
            }
            try {
                JSONObject data = msg.getJSONObject("data");
                int start = data.getInt("start");
                int count = data.getInt("count");
                int total = data.getInt("total");
                JSONArray rawArray = data.getJSONArray("list");
                List<DeviceBean> array = new Gson().fromJson(rawArray.toString(), new TypeToken<List<DeviceBean>>() {
                }.getType());
                devices.addAll(array);
                // Example: with total 45 and replies of 20, 20 and 5 items, starts 0 and 20
                // request the next page, and start 40 reaches 45 and finishes.
                if (start + count >= total) {
                    onDevicesLoaded();
                } else {
                    getDeviceList(start + count);
                }
            } catch (Exception e) {
                e.printStackTrace();
                showLoadError();
                return false;
            }
        }
        // Replies with an unknown seq also return true without being handled.
        return true;
    }

    public final void requestPlaceSettings() {
        showLoadingDialog();
        placeSettingsSeq = CenterCommands.queryCurrentPlace();
        if (placeSettingsSeq == -1) {
            showLoadError();
        }
    }

    public final void getDeviceList(int start) {
        // Clearing only for the first page stops a retry from appending duplicates, while later
        // pages still add to the list.
        if (start == 0) {
            devices.clear();
        }
        listSeq = CenterCommands.queryDevicePage(start);
        if (listSeq == -1) {
            showLoadError();
        }
    }

    public final void onDevicesLoaded() {
        dismissLoadingDialog();
        gateways.clear();
        for (DeviceBean device : devices) {
            if (device.isGateway()) {
                gateways.add(device);
            }
        }
        // If findPlaceManager returns null, the first gateway is used instead, so gateway stays
        // null only when the list holds no gateways.
        gateway = DeviceBean.findPlaceManager(gateways);
        if (gateway == null && gateways.size() > 0) {
            gateway = gateways.get(0);
        }
        // 没有网关时只能先添加网关
        for (int id : DEVICE_ROWS) {
            findViewById(id).setAlpha(gateway == null ? 0.4f : 1.0f);
        }
    }

    public final void showLoadError() {
        dismissLoadingDialog();
        CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(ResourceHelper.getString(this, R.string.err_get_place_settings))
                .setDialogTitle(getString(R.string.error))
                .setPositiveText(getString(R.string.retry))
                .setNegativeText(getString(R.string.back))
                .setHideButtons(false)
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        // Retry starts over from place settings, which then reloads the device
                        // list from page 0.
                        requestPlaceSettings();
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                        finish();
                    }
                }).show();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.tv_ig103) {
            startAddActivity(AddIG103Step1Activity.class);
        } else if (id == R.id.tv_more) {
            showMoreDialog();
        } else if (id == R.id.tv_ik3 || id == R.id.tv_ilight || id == R.id.tv_iec1 || id == R.id.tv_imusic1) {
            if (gateway == null) {
                showLongToastRes(R.string.add_devices_gateway_first);
            } else if (id == R.id.tv_ik3) {
                startAddActivity(AddIK3Step1Activity.class);
            } else if (id == R.id.tv_ilight) {
                startAddActivity(AddILightStep1Activity.class);
            } else if (id == R.id.tv_iec1) {
                startAddActivity(AddIEC1Step2Activity.class);
            } else {
                startAddActivity(AddIMusic1Step1Activity.class);
            }
        }
    }

    public final void showMoreDialog() {
        AddDevicesMoreDialog dialog = new AddDevicesMoreDialog(this);
        dialog.setDeviceListener((deviceType) -> {
            dialog.dismiss();
            // Only the IG1-02 type starts a flow; any other choice just closes the dialog.
            if ("IG1-02".equals(deviceType)) {
                startAddActivity(AddIG1Step1Activity.class);
            }
        }).show();
    }

    /**
     * 各添加流程读取的参数：gateway 为主网关 SN（添加网关时为空表示添加主网关），
     * placeSettings 为住宅设定，gateways 为全部网关
     */
    public final void startAddActivity(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        // Without a gateway this extra is left out, and only the gateway rows can get here then,
        // because onClick blocks the device rows.
        if (gateway != null) {
            intent.putExtra("gateway", gateway.getSn());
        }
        intent.putExtra("placeSettings", new Gson().toJson(placeSettings));
        intent.putExtra("gateways", new Gson().toJson(gateways));
        startActivity(intent);
    }
}
