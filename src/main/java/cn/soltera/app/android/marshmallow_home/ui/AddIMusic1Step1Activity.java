/*
 * Starts music-device pairing on a gateway once the user confirms the device is blinking, then
 * polls for the result inside a countdown dialog. The gateway and the Gson-encoded place settings
 * come from the launching intent. submit sends the start request with a random nonce and opens the
 * dialog, whose ticks send query requests with that nonce. MQTT replies are matched against addSeq
 * and querySeq. An error reply, an unsent start or a lost start request shows a retry dialog,
 * while a completed query opens a success dialog that sends sn, model and the settings on to the
 * settings screen.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.wiget.CountDownDialog;

import java.util.Random;

import com.google.gson.Gson;

import app.center.command.CenterCommands;
import app.center.command.ResourceHelper;

import app.dialog.CommonDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建设备第一步
 */
public class AddIMusic1Step1Activity extends BaseActivity {
    /**
     * Its checked state decides whether submitButton is enabled, through onClick.
     */
    public CheckBox blinkCheck;
    public TextView otherText;
    public Button submitButton;

    /**
     * 住宅设定
     */
    public PlaceSettingsBean placeSettings;

    /**
     * 要连接的网关
     */
    public String gateway = "";

    /**
     * 启动配对的请求序号
     */
    public int addSeq = -1;

    /**
     * 查询配对结果的请求的序号
     */
    public int querySeq = -1;

    /**
     * 配对任务的随机标识
     */
    public int nonce;

    /**
     * 倒计时对话框
     */
    public CountDownDialog countdownDialog;

    @Override
    public void initData() {
        super.initData();
        Intent intent = getIntent();
        placeSettings = new Gson().fromJson(intent.getStringExtra("placeSettings"), PlaceSettingsBean.class);
        // Null when the extra is absent; passed as it stands to startMusicPairing.
        gateway = intent.getStringExtra("gateway");
    }

    @Override
    public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();
        submitButton.setOnClickListener(this);
        blinkCheck.setOnClickListener(this);
        otherText.setOnClickListener(this);
    }

    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();
        setTitle(R.string.add_iMusic1_title);
        submitButton = findViewById(R.id.btn_submit);
        blinkCheck = findViewById(R.id.cb_blink);
        otherText = findViewById(R.id.tv_other);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        switch (id) {
            case R.id.btn_submit:
                submit();
                break;
            case R.id.cb_blink:
                // Submitting is allowed only while the blink box is checked; unchecking it
                // disables the button again.
                submitButton.setEnabled(blinkCheck.isChecked());
                break;
            case R.id.tv_other:
                showResetDialog();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_imusic1_step1);
        initData();
        findTitleBarViews();
        // Nothing is sent on creation; pairing begins only from the submit button.
        setTitleBarClickListeners();
    }

    @Override
    public void onMqttConnectionLost(int seq) {
        super.onMqttConnectionLost(seq);
        // Only losing the start request counts as failure, and it is reported with code -1.
        if (seq == addSeq) {
            showLongToast(ResourceHelper.getString(this, R.string.err_add_device));
            showAddFailure(-1);
        }
    }

    @Override
    public boolean onMqttMessage(int seq, String topic, JSONObject data) throws JSONException {
        if (!super.onMqttMessage(seq, topic, data)) {
            return false;
        }

        int replySeq = data.getInt("seq");
        // A missing ret defaults to 1, which counts as a failure.
        int ret = data.has("ret") ? data.getInt("ret") : 1;
        if (replySeq == addSeq) {
            if (ret != 0) {
                // 启动配对失败
                showAddFailure(ret);
            }
        } else if (replySeq == querySeq) {
            // With ret 0 and completed other than 1, nothing is done and the countdown dialog
            // stays open.
            if (ret != 0) {
                showAddFailure(ret);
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
     * 配对失败时给出提示
     */
    public final void showAddFailure(int errorCode) {
        dismissLoadingDialog();
        // The countdown dialog is closed only if it exists and is still showing. Failure can
        // arrive before it is ever created, when the first start request is not sent.
        if (countdownDialog != null && countdownDialog.isShowing()) {
            countdownDialog.dismiss();
        }
        CommonDialog dialog = new CommonDialog(this);
        dialog.setDialogTitle(getString(R.string.err_add_device));
        dialog.setMessage(ResourceHelper.getString(this, R.string.err_add_device))
                .setPositiveText(getString(R.string.retry))
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        // Retry resubmits with a new nonce and opens a new countdown dialog if the
                        // start request goes out.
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
     * 配对成功时，显示配对结果
     */
    public final void showSuccessDialog(String sn, String model) {
        dismissLoadingDialog();
        if (countdownDialog != null && countdownDialog.isShowing()) {
            countdownDialog.dismiss();
        }
        CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(getString(R.string.add_iMusic1_step1_success_message))
                .setIconRes(R.mipmap.ic_success)
                .setHideButtons(true)
                .setPositiveText(getString(R.string.add_iMusic1_step1_success_set))
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        Intent intent = new Intent(AddIMusic1Step1Activity.this, IMusic1SettingsActivity.class);
                        intent.putExtra("model", model);
                        intent.putExtra("sn", sn);
                        // placeSettings is encoded again with Gson, so the settings screen gets it
                        // in the same JSON form this screen received.
                        intent.putExtra("placeSettings", new Gson().toJson(placeSettings));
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

    /**
     * 显示倒计时对话框，期间定时查询配对结果
     */
    public final void startCountdownDialog() {
        countdownDialog = new CountDownDialog(this);
        countdownDialog.setTickInterval(60000L)
                .setStartDelay(3000L)
                .setContinueInterval(5000L)
                .setPauseInterval(1000L)
                .setCallback(new CountDownDialog.CountDownCallback() {
                    @Override
                    public boolean onTick(long duration) {
                        new StringBuilder().append("CountDownDialog:onTick: duration=").append(duration);
                        // Each tick sends a query keyed by the nonce and returns true only when it
                        // went out (querySeq not -1). querySeq is overwritten on each tick, so
                        // only the latest query's reply is matched.
                        querySeq = CenterCommands.queryMusicPairing(nonce);
                        return querySeq != -1;
                    }

                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling closes the dialog and tells the center to stop pairing, but
                        // the screen stays open for another attempt.
                        countdownDialog.dismiss();
                        CenterCommands.cancelPairing();
                    }
                })
                .show();
    }

    /**
     * 提交配对请求
     */
    public final void submit() {
        // The nonce gets a value in 1..2147483646 (nextInt bound 2147483646, plus 1), never zero
        // or negative.
        Random random = new Random();
        // 随机生成一个正整数作为任务标识
        nonce = random.nextInt(2147483646) + 1;
        addSeq = CenterCommands.startMusicPairing(nonce, gateway);
        // -1 means the start request was not sent; the failure dialog appears at once and no
        // countdown dialog is opened.
        if (addSeq == -1) {
            // 启动配对失败
            showAddFailure(-1);
        } else {
            startCountdownDialog();
        }
    }

    public final void showResetDialog() {
        // Shows only a titled message about factory reset, with no button listener set.
        CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(getString(R.string.add_iMusic1_step1_reset_message))
                .setDialogTitle(getString(R.string.reset_factory))
                .setHideButtons(true)
                .show();
    }
}
