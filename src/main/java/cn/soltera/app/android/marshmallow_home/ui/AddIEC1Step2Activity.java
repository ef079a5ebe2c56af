/*
 * Runs the second step of adding a curtain. It asks the gateway to start a pairing task tagged
 * with a random task number, then polls that task's status while a 60-second countdown bar runs.
 * The sequence numbers returned by CenterCommands are kept in addSeq and statusSeq, and each MQTT
 * reply is routed by matching its seq against them. A completed, successful task passes the device
 * SN to onAddCompleted, which opens step 3. A failed reply, a connection loss matching addSeq or
 * the end of the countdown leads to showAddFailure, while the cancel text stops pairing and closes
 * the screen.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.center.command.CenterCommands;
import app.center.command.ResourceHelper;

import app.dialog.CommonDialog;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.wiget.CountDownProgressBar;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加窗帘步骤2.
 */
public class AddIEC1Step2Activity extends BaseActivity {

    /**
     * 网关的SN
     */
    public String gateway = "";
    /**
     * 添加窗帘设备命令的序列号
     */
    public int addSeq = -1;
    /**
     * 查询添加窗帘任务状态命令的序列号
     */
    public int statusSeq = -1;
    /**
     * 随机生成的任务编号
     */
    public int randomSeq = -1;
    /**
     * 进度条控件
     */
    public CountDownProgressBar countDownBar;
    /**
     * 取消文本框控件
     */
    public TextView cancelText;
    /**
     * 提示文本框控件
     */
    public TextView resultText;

    /**
     * 是否已添加完成
     */
    public boolean succeeded = false;

    /**
     * Reads the gateway SN passed in by the previous screen; startAdd sends it with the pairing
     * command.
     */
    @Override
    public void initData() {
        super.initData();
        Intent intent = getIntent();
        gateway = intent.getStringExtra("gateway");
    }

    @Override
    public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();
        cancelText.setOnClickListener(this);
    }

    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();
        countDownBar = findViewById(R.id.cpb_countdown);
        cancelText = findViewById(R.id.tv_cancel);
        resultText = findViewById(R.id.tv_result);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_cancel: {
                cancelAdd();
                break;
            }
        }
    }

    /**
     * The order matters: views must be found before listeners are attached, and startAdd needs
     * gateway from initData and countDownBar from findTitleBarViews.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_iec1_step2);
        initData();
        findTitleBarViews();
        setTitleBarClickListeners();
        startAdd();
    }

    @Override
    public void onMqttConnectionLost(int cause) {
        super.onMqttConnectionLost(cause);
        // The cause value is compared with the add command's sequence number, so only a loss tied
        // to that pending command is reported as a failure.
        if (cause == addSeq) {
            showAddFailure();
        }
    }

    @Override
    public boolean onMqttMessage(int id, String topic, JSONObject message)
            throws JSONException {
        if (!super.onMqttMessage(id, topic, message)) {
            return false;
        }

        int seq = message.getInt("seq");
        // A reply without a ret field is treated as ret 1, so only an explicit 0 counts as success
        // below.
        int ret = message.has("ret") ? message.getInt("ret") : 1;

        // 如果添加命令执行完成
        if (seq == addSeq) {
            // 如果添加失败，显示错误信息并返回
            if (ret != 0) {
                // Only a failed add reply is acted on; a ret of 0 here only confirms the start,
                // and completion is learned from the status replies handled below.
                showAddFailure();
            }
        } else if (seq == statusSeq) {              // 否则，如果是查询状态任务
            // Status replies whose completed value is not 1 are ignored, so polling goes on until
            // the task finishes or the countdown ends.
            JSONObject data = message.getJSONObject("data");
            int completed = data.getInt("completed");
            if (completed == 1) {   // 如果任务已完成
                if (ret == 0) {     // 如果任务成功，跳转到网关添加窗帘设备第3步
                    // The paired device's SN comes from the status reply data and is handed to
                    // step 3.
                    String sn = data.getString("sn");
                    onAddCompleted(sn);
                } else {            // 否则，如果任务失败，显示错误信息并返回
                    showAddFailure();
                }
            }
        }

        return true;
    }

    /**
     * 开始进度条倒计时
     */
    public final void startCountdown() {
        // Starts a 60000 ms countdown, and the anonymous listener turns its ticks into periodic
        // status queries for the randomSeq task.
        countDownBar.start(60000, new CountDownProgressBar.ProgressListener() {
            /**
             * 延迟3秒查询任务状态
             */
            public long startTime = System.currentTimeMillis() + 3000;
            /**
             * 上一次发送查询任务状态命令的时间戳
             */
            public long lastTick = 0;

            @Override
            public void onTick(long millisUntilFinished) {
                // The first query goes out once the 3-second startTime has passed. Each query that
                // sends successfully pushes startTime 5 s ahead, so a start at t=0 polls at about
                // 3 s, 8 s and 13 s. If a send returns -1, startTime is not moved, and the
                // 1-second lastTick guard allows a retry on a tick at least 1 s later.
                long now = System.currentTimeMillis();
                if (now > startTime) {
                    // 如果上一次发送查询任务状态的命令已超过1秒
                    if (now > lastTick + 1000) {
                        // 查询添加任务的状态
                        statusSeq = CenterCommands.queryCurtainPairing(randomSeq);
                        // 将当前时间戳设置为新的lastTick
                        lastTick = now;
                    }
                    // 如果查询任务状态的命令已发送成功
                    if (statusSeq != -1) {
                        // 再延迟5秒发送查询任务状态的命令
                        startTime = now + 5000;
                    }
                }
            }

            // The bar running out without a completed task counts as a failure.
            @Override
            public void onFinish() {
                // 倒计时结束，显示失败信息
                showAddFailure();
            }
        });
    }

    /**
     * 取消添加设备
     */
    public final void cancelAdd() {
        // Tells the gateway to stop pairing before the bar is stopped and the screen closed;
        // finish(null) gives the bar no completion text, unlike showAddFailure.
        CenterCommands.cancelPairing();
        countDownBar.finish(null);
        finish();
    }

    /**
     * 添加设备
     */
    public final void startAdd() {
        // 向网关添加新设备
        randomSeq = new Random().nextInt(Integer.MAX_VALUE - 1) + 1;
        // randomSeq ranges from 1 to Integer.MAX_VALUE - 1 (nextInt gives 0 to MAX - 2, then plus
        // 1), so it is always positive. The same number names the task in the start command and in
        // every later status query.
        addSeq = CenterCommands.startCurtainPairing(randomSeq, gateway);
        // 如果向网关添加新设备发送命令失败，显示错误信息并返回
        if (addSeq == -1) {
            // When the send fails, only a toast is shown and no countdown starts, so the screen
            // stays until the user cancels.
            showShortToast(ResourceHelper.getString(this, R.string.err_add_device));
        } else {        // 否则，开始倒计时
            startCountdown();
        }
    }

    /**
     * 显示添加失败信息
     */
    public final void showAddFailure() {
        // The toast is skipped once succeeded is set, but the bar and the result text still switch
        // to the failure state.
        if (!succeeded) {
            showLongToast(ResourceHelper.getString(this, R.string.err_add_device));
        }
        countDownBar.finish(getString(R.string.complete));
        resultText.setText(R.string.err_add_device);
    }

    /**
     * 设备添加完成
     *
     * @param sn 设备序列号
     */
    public final void onAddCompleted(String sn) {
        // Setting succeeded first keeps any later failure path from showing the error toast.
        succeeded = true;   // 设置添加成功标志
        countDownBar.finish(null);
        CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(getString(R.string.add_IEC1_step2_success_message))
                .setIconRes(R.mipmap.ic_success)
                .setHideButtons(true)
                .setPositiveText(getString(R.string.add_IEC1_step2_success_set))
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        // Step 3 receives only the device SN; this screen then closes, so Back
                        // from step 3 does not come back to pairing.
                        Intent intent = new Intent(AddIEC1Step2Activity.this, AddIEC1Step3Activity.class);
                        intent.putExtra("sn", sn);
                        startActivity(intent);

                        finish();
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
