/*
 * Shows a preview of a curtain device and lets the user send open, close and invert commands to it
 * over the central command channel. onCreate reads the intent extras, binds the views and starts
 * polling the device status. Replies arrive in onMqttMessage and are matched against the stored
 * sequence numbers controlSeq and deviceInfoSeq. Each status reply redraws the sheer strips from
 * the device travel and schedules the next query one second later. Polling stops only when
 * onDestroy removes the pending runnable.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import app.center.command.CenterCommands;
import app.center.command.ResourceHelper;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;

import java.util.List;

import com.blankj.utilcode.util.ThreadUtils;

import com.google.gson.Gson;

import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加窗帘步骤4.
 */
public class AddIEC1Step4Activity extends BaseActivity {
    /**
     * 设备的SN
     */
    public String sn = "";
    /**
     * 设备信息
     */
    public DeviceBean device;
    /**
     * 控制窗帘命令的序列号
     */
    public int controlSeq = -1;
    /**
     * 获取设备信息命令的序列号
     */
    public int deviceInfoSeq = -1;

    /**
     * Kept as one instance so that onDestroy can remove exactly the callback that
     * requestDeviceInfo posted.
     */
    private final Runnable deviceInfoRunnable = this::requestDeviceInfoNow;
    /**
     * “打开”按钮控件
     */
    public Button openButton;
    /**
     * “关闭”按钮控件
     */
    public Button closeButton;
    /**
     * “反转”按钮控件
     */
    public Button invertButton;
    /**
     * “回到首页”按钮控件
     */
    public Button backHomeButton;

    /**
     * 左侧幕条图层控件
     */
    public LinearLayout leftSheerLayout;
    /**
     * 右侧幕条图层控件
     */
    public LinearLayout rightSheerLayout;
    /**
     * 房间ID
     */
    public int room;
    /**
     * 分组ID
     */
    public int subgroup;
    /**
     * 开合方式
     */
    public int openWay = 0;

    /**
     * 是否是修改已添加的窗帘设备
     */
    public boolean isModify = false;

    @Override
    public void initData() {
        super.initData();
        Intent intent = getIntent();
        sn = intent.getStringExtra("sn");
        isModify = intent.getBooleanExtra("isModify", false);
        room = intent.getIntExtra("room", 0);
        subgroup = intent.getIntExtra("subgroup", 0);
        openWay = intent.getIntExtra("openWay", 0);
    }

    @Override
    public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();
        openButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        invertButton.setOnClickListener(this);
        backHomeButton.setOnClickListener(this);
    }

    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();
        setTitle(R.string.add_IEC1_step4_title);
        openButton = findViewById(R.id.btn_open);
        closeButton = findViewById(R.id.btn_close);
        invertButton = findViewById(R.id.btn_invert);
        backHomeButton = findViewById(R.id.btn_back_home);
        if (!isModify) {
            backHomeButton.setText(getString(R.string.back_home));
        }

        leftSheerLayout = findViewById(R.id.ll_curtain_sheer_left);
        rightSheerLayout = findViewById(R.id.ll_curtain_sheer_right);
        // With openWay 0 only the left strip is shown, with 1 only the right, and with 2 both
        // strips and the middle view are shown. Any other value shows both strips with the middle
        // hidden.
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

        View view = findViewById(R.id.curtain_middle);
        if (openWay != 2) {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // The open button sends action 1, close sends 2 and invert sends 5 to
        // CenterCommands.controlCurtain.
        switch (v.getId()) {
            case R.id.btn_open: {
                sendControl(1);
                break;
            }

            case R.id.btn_close: {
                sendControl(2);
                break;
            }

            case R.id.btn_invert: {
                sendControl(5);
                break;
            }

            case R.id.btn_back_home: {
                onBackHome();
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
        setContentView(R.layout.activity_add_iec1_step4);
        // initData must run before findTitleBarViews, because the view visibility depends on
        // openWay and isModify.
        initData();
        findTitleBarViews();
        setTitleBarClickListeners();
        requestDeviceInfo(false);
    }

    @Override
    public void onDestroy() {
        // Without this, a delayed status query could still fire and requeue itself after the
        // activity is gone.
        ThreadUtils.getMainHandler().removeCallbacks(deviceInfoRunnable);
        super.onDestroy();
    }

    @Override
    public void onMqttConnectionLost(int cause) {
        super.onMqttConnectionLost(cause);
        // The cause is compared with the pending sequence numbers. A lost control command is
        // reported as a failure, and a lost status query is sent again at once.
        if (cause == controlSeq) {
            onControlResult(false);
        } else if (cause == deviceInfoSeq) {
            requestDeviceInfo(false);
        }
    }

    @Override
    public boolean onMqttMessage(int id, String topic, JSONObject message)
            throws JSONException {
        // Messages that the base class rejects are not handled here.
        if (!super.onMqttMessage(id, topic, message)) {
            return false;
        }

        int seq = message.getInt("seq");
        // A reply without ret is treated as a failure, since only ret 0 counts as success.
        int ret = message.has("ret") ? message.getInt("ret") : 1;

        if (seq == controlSeq) {
            onControlResult(ret == 0);
        } else if (seq == deviceInfoSeq) {
            if (ret == 0) {
                JSONObject data = message.getJSONObject("data");

                JSONArray array = data.getJSONArray("list");
                List<DeviceBean> devices = new Gson().fromJson(array.toString(),
                        new TypeToken<List<DeviceBean>>() {
                        }.getType());
                if (devices != null && devices.size() > 0) {
                    device = devices.get(0);
                    showDeviceInfo();
                }
            }
            // This is called whether or not the reply succeeded or held devices, so polling keeps
            // going at one-second intervals.
            requestDeviceInfo(true);
        }

        return true;
    }

    private void requestDeviceInfoNow() {
        requestDeviceInfo(false);
    }

    /**
     * 获取设备信息
     *
     * @param delay 是否延迟1秒后再获取
     */
    public final void requestDeviceInfo(boolean delay) {
        new StringBuilder().append("getDeviceInfo: delay=").append(delay);
        if (delay) {
            ThreadUtils.runOnUiThreadDelayed(deviceInfoRunnable, 1000);
        } else {
            deviceInfoSeq = CenterCommands.queryDeviceStatus(sn);
            // A sequence of -1 means the query was not sent. The retry is delayed rather than
            // immediate, which avoids a tight loop while sending keeps failing.
            if (deviceInfoSeq == -1) {
                requestDeviceInfo(true);
            }
        }
    }

    public final void showDeviceInfo() {
        int sheerCount;
        if (openWay == 2) {
            // Travel is a fraction, and percent is 1 minus travel. For example, travel 0.25 gives
            // percent 0.75, so floor(0.75 × 20) = 15 strips per side here, or floor(0.75 × 40) =
            // 30 in the single-side branch.
            double percent = (100.0 - device.getTravel() * 100.0) / 100.0;
            sheerCount = (int) Math.floor(percent * 20.0);
            if (sheerCount > 20) {
                sheerCount = 20;
            }
        } else {
            double percent = (100.0 - device.getTravel() * 100.0) / 100.0;
            sheerCount = (int) Math.floor(percent * 40.0);
            if (sheerCount > 40) {
                sheerCount = 40;
            }
        }

        // At least two strips are always drawn, even when travel is 1 or above.
        if (sheerCount < 2) {
            sheerCount = 2;
        }

        new StringBuilder().append("showDeviceInfo: openWay=").append(openWay)
                .append(", sheerCount=").append(sheerCount)
                .append(",percent=").append(device.getTravel() * 100.0);

        // For an openWay other than 0, 1 or 2, nothing is redrawn.
        if (openWay == 2) {
            showSheer(leftSheerLayout, sheerCount);
            showSheer(rightSheerLayout, sheerCount);
        } else if (openWay == 0) {
            showSheer(leftSheerLayout, sheerCount);
        } else if (openWay == 1) {
            showSheer(rightSheerLayout, sheerCount);
        }
    }

    public final void showSheer(LinearLayout layout, int count) {
        new StringBuilder().append("showSheer: count=").append(count);
        // Existing strips are cleared so that each status reply replaces the drawing instead of
        // appending to it.
        layout.removeAllViews();
        for (int i = 0; i < count; i++) {
            View view = new View(this);
            // The two drawables alternate, so even and odd strips look different.
            if (i % 2 == 0) {
                view.setBackgroundResource(R.drawable.curtain_sheer_1);
            } else {
                view.setBackgroundResource(R.drawable.curtain_sheer_2);
            }
            // Each strip is a fixed 6dp wide and fills the layout height.
            int width = getResources().getDimensionPixelSize(R.dimen.dp_6);
            layout.addView(view, width, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * “回到首页”按钮点击事件处理方法。
     */
    public final void onBackHome() {
        // When editing an existing device, the activity simply closes. Otherwise the user is sent
        // to the main screen.
        if (isModify) {
            finish();
        } else {
            navigateToMain(this);
        }
    }

    /**
     * 发送控制命令
     */
    public final void sendControl(int action) {
        // The loading dialog stays up until onControlResult runs, either from a reply, a lost
        // connection or a failed send.
        showLoadingDialog();
        controlSeq = CenterCommands.controlCurtain(sn, subgroup, room, action, 0);
        // A sequence of -1 means the command was never sent, so failure is reported right away
        // instead of waiting for a reply.
        if (controlSeq == -1) {
            onControlResult(false);
        }
    }

    /**
     * 处理控制指令返回的结果
     */
    public final void onControlResult(boolean success) {
        // The dialog is dismissed on both paths before the result toast is shown.
        dismissLoadingDialog();
        if (success) {
            showShortToast(ResourceHelper.getString(this, R.string.ctrl_success));
        } else {
            showLongToast(ResourceHelper.getString(this, R.string.err_ctrl_device));
        }
    }
}
