/*
 * Runs the second step of adding a device: it starts a pairing task on the gateway passed in the
 * launching intent, then polls for the result while a 60-second progress bar counts down. onCreate
 * reads the gateway, binds the views and sends the start request. Each request's sequence number
 * is kept in addSeq or querySeq, so MQTT replies and lost connections can be matched to the
 * request they answer. A failed start or query reply, a lost start request, or the bar running out
 * shows a failure text. A completed query opens a dialog that carries the device's sn and model on
 * to the third step.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.wiget.CountDownProgressBar;

import java.util.Random;

import app.center.command.CenterCommands;
import app.center.command.ResourceHelper;

import app.dialog.CommonDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建设备第二步
 */
public class AddIK3Step2Activity extends BaseActivity {
    public CountDownProgressBar countdownBar;
    public TextView cancelText;
    public TextView resultText;

    /**
     * 要连接的网关
     */
    public String gateway = "";

    /**
     * 配对任务的随机标识
     */
    public int nonce;

    /**
     * 启动配对的请求序号
     */
    public int addSeq = -1;

    /**
     * 查询配对结果的请求的序号
     */
    public int querySeq = -1;

    @Override
    public void initData() {
        super.initData();
        Intent intent = getIntent();
        // Null when the intent lacks the extra; the value is passed as it stands to
        // startTaskOnGateway.
        gateway = intent.getStringExtra("gateway");
    }

    @Override
    public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();
        // Only the cancel text gets a listener here; onClick routes its id to cancel().
        cancelText.setOnClickListener(this);
    }

    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();
        countdownBar = findViewById(R.id.cpb_countdown);
        cancelText = findViewById(R.id.tv_cancel);
        resultText = findViewById(R.id.tv_result);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        switch (id) {
            case R.id.tv_cancel:
                cancel();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ik3_step2);
        // Order matters: the extra must be read and the views found before sendAddRequest, which
        // may start the countdown bar and later write into the result text.
        initData();
        findTitleBarViews();
        setTitleBarClickListeners();
        sendAddRequest();
    }

    @Override
    public void onMqttConnectionLost(int seq) {
        super.onMqttConnectionLost(seq);
        // Only losing the start request counts as a failure; losing a query leaves the countdown
        // ticking, and it keeps polling.
        if (seq == addSeq) {
            showLongToast(ResourceHelper.getString(this, R.string.err_add_device));
            showAddFailure();
        }
    }

    @Override
    public boolean onMqttMessage(int seq, String topic, JSONObject data) throws JSONException {
        // When the base class returns false, the message is reported as not handled and none of
        // its fields are read.
        if (!super.onMqttMessage(seq, topic, data)) {
            return false;
        }

        int replySeq = data.getInt("seq");
        // A reply without ret counts as a failure, because the default 1 is nonzero.
        int ret = data.has("ret") ? data.getInt("ret") : 1;
        // A successful start reply needs no action, since the countdown already began when the
        // request was sent.
        if (replySeq == addSeq) {
            if (ret != 0) {
                showAddFailure();
            }
        } else if (replySeq == querySeq) {
            // With ret 0 but completed other than 1, nothing happens, so a later tick queries
            // again.
            if (ret != 0) {
                showAddFailure();
            } else if (data.getJSONObject("data").getInt("completed") == 1) {
                // 配对成功
                JSONObject result = data.getJSONObject("data");
                String sn = result.getString("sn");
                String model = result.getString("model");
                showSuccessDialog(sn, model);
            }
        }
        return true;
    }

    /**
     * 启动 60 秒的倒计时进度条，期间定时查询配对结果
     */
    public final void startCountdownQuery() {
        countdownBar.start(60000, new CountDownProgressBar.ProgressListener() {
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
                // Trace from t=0: the first query goes out on the first tick after t=3000. Once it
                // yields a sequence number, the deadline moves 5 s ahead, so later queries come
                // about 5 s apart. If queryTaskProgress returns -1, the deadline stays put and
                // lastQuery limits retries to one per second.
                if (now > deadline) {
                    if (now > lastQuery + 1000L) {
                        querySeq = CenterCommands.queryTaskProgress(nonce);
                        lastQuery = now;
                    }
                    if (querySeq != -1) {
                        deadline = now + 5000L;
                    }
                }
            }

            @Override
            public void onFinish() {
                // The full 60 s passing without a completed reply is treated as failure.
                showAddFailure();
            }
        });
    }

    /**
     * 取消设备添加
     */
    public final void cancel() {
        // Tells the center to stop pairing, then stops the bar without a label and closes the
        // screen.
        CenterCommands.cancelPairing();
        countdownBar.finish(null);
        finish();
    }

    /**
     * 向服务器发送设备添加请求
     */
    public final void sendAddRequest() {
        // nextInt(2147483646) yields 0 to 2147483645, so after adding 1 the nonce lies in
        // 1..2147483646 and is never zero or negative.
        Random random = new Random();
        // 随机生成一个正整数作为任务标识
        nonce = random.nextInt(2147483646) + 1;
        addSeq = CenterCommands.startTaskOnGateway(nonce, gateway);
        // -1 means the start request was not sent; only a toast is shown, and no countdown or
        // polling begins.
        if (addSeq == -1) {
            showLongToast(ResourceHelper.getString(this, R.string.err_add_device));
        } else {
            startCountdownQuery();
        }
    }

    /**
     * 配对失败
     */
    public final void showAddFailure() {
        // Stops the bar with the complete label and shows the error in the result text rather than
        // in a dialog.
        countdownBar.finish(getString(R.string.complete));
        resultText.setText(R.string.err_add_device);
    }

    /**
     * 配对成功时，显示配对结果
     */
    public final void showSuccessDialog(String sn, String model) {
        countdownBar.finish(null);
        CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(getString(R.string.add_IK3_step2_success_message))
                .setIconRes(R.mipmap.ic_success)
                .setHideButtons(true)
                .setPositiveText(getString(R.string.add_IK3_step2_success_set))
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        // The third step receives model and sn as string extras, and this screen
                        // is finished so that going back skips it.
                        Intent intent = new Intent(AddIK3Step2Activity.this, AddIK3Step3Activity.class);
                        intent.putExtra("model", model);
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
