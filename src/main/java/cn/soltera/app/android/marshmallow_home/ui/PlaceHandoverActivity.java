/*
 * Requests a code for, and then submits, a handover of the place identified by the placeKey extra
 * to an account the user types. initData reads placeKey and placeName, and findTitleBarViews shows
 * the name. sendCode checks that the account is a phone or email, then posts it with envKey under
 * request code 2. submit posts the account, envKey and the code under request code 1. The HTTP
 * callbacks switch on those codes, and a successful submit opens a dialog whose positive action
 * finishes the screen.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.center.command.ApiUrls;
import app.center.command.HttpRequest;
import app.center.command.ResourceHelper;

import app.dialog.CommonDialog;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.BaseBean;
import cn.soltera.app.android.marshmallow_home.wiget.ClearEditText;

import java.util.HashMap;
import java.util.Map;

import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.google.gson.Gson;

public class PlaceHandoverActivity extends BaseActivity {
    public ClearEditText accountInput;
    public EditText codeInput;
    public Button sendCodeButton;
    public Button submitButton;
    public TextView placeNameView;

    /**
     * Each new send cancels the old timer, so only one countdown drives the button label.
     */
    public CountDownTimer codeCountDownTimer;
    public String placeKey;
    public String placeName;

    @Override
    public void initData() {
        super.initData();
        // A missing extra leaves the field null. placeName is formatted into the label in
        // findTitleBarViews.
        placeKey = getIntent().getStringExtra("placeKey");
        placeName = getIntent().getStringExtra("placeName");
    }

    @Override
    public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();
        sendCodeButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();
        setTitle(R.string.place_handover_title);
        accountInput = findViewById(R.id.et_account);
        codeInput = findViewById(R.id.et_code);
        sendCodeButton = findViewById(R.id.btn_code);
        submitButton = findViewById(R.id.btn_submit);
        placeNameView = findViewById(R.id.tv_place);
        // placeName must already be set here, which is why onCreate calls initData first.
        placeNameView.setText(getString(R.string.place_handover_place, placeName));
    }

    @Override
    public boolean onHttpFailure(HttpRequest.DeviceRequest request, Exception e) {
        // When the base class returns false, false is passed on unhandled. Otherwise the loading
        // dialog closes and a toast is picked by code (2 for the code request, 1 for the submit),
        // and other codes just return true.
        if (!super.onHttpFailure(request, e)) {
            return false;
        }
        dismissLoadingDialog();
        switch (request.getRequestCode()) {
            case 2: {
                showLongToast(ResourceHelper.getString(this, R.string.place_handover_fail_code));
                break;
            }
            case 1: {
                showLongToast(ResourceHelper.getString(this, R.string.place_handover_fail_submit));
                break;
            }
        }
        return true;
    }

    @Override
    public boolean onHttpSuccess(HttpRequest.DeviceRequest request, Object object) {
        if (!super.onHttpSuccess(request, object)) {
            return false;
        }
        dismissLoadingDialog();
        // Both requests count as successful only when the body's code is 200; otherwise the
        // server's msg is shown. A successful code request gives a toast, and a successful submit
        // opens the success dialog.
        BaseBean baseBean = new Gson().fromJson(object.toString(), BaseBean.class);
        if (request.getRequestCode() == 2) {
            if (baseBean.code == 200) {
                showLongToastRes(R.string.place_handover_send_code_success);
            } else {
                showLongToast(baseBean.msg);
            }
        } else if (request.getRequestCode() == 1) {
            if (baseBean.code == 200) {
                showHandoverSuccess();
            } else {
                showLongToast(baseBean.msg);
            }
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.btn_code) {
            sendCode();
        } else if (id == R.id.btn_submit) {
            submit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_handover);
        initData();
        findTitleBarViews();
        setTitleBarClickListeners();
    }

    /**
     * The positive action closes the dialog and finishes the screen, and the negative action only
     * closes the dialog.
     */
    public final void showHandoverSuccess() {
        CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(getString(R.string.place_handover_success))
                .setDialogTitle(getString(R.string.success))
                .setHideButtons(true)
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        finish();
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    public final void sendCode() {
        String account = accountInput.getText().toString();
        if (TextUtils.isEmpty(account)) {
            showLongToastRes(R.string.place_handover_account_null);
            accountInput.requestFocus();
            return;
        }
        // The account is accepted if it passes either the simple mobile check or the email check.
        // Anything else shows a toast and refocuses the field without sending.
        if (!RegexUtils.isMobileSimple(account) && !RegexUtils.isEmail(account)) {
            new StringBuilder().append("Invalid account").append(account);
            showLongToastRes(R.string.place_handover_account_invalid);
            accountInput.requestFocus();
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("account", account);
        params.put("envKey", placeKey);
        // The countdown starts right after the post, so the button stays disabled for 60 seconds
        // even when the request fails.
        new HttpRequest(this).post(ApiUrls.placeHandoverCodeUrl(), params, 2);
        if (codeCountDownTimer != null) {
            codeCountDownTimer.cancel();
        }
        // Runs 60 s in 1 s ticks, and the label shows whole seconds left. The isFinishing checks
        // stop view updates while the activity closes, and onFinish restores the label and
        // re-enables the button.
        codeCountDownTimer = new CountDownTimer(60 * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (isFinishing()) {
                    return;
                }
                sendCodeButton.setText(getString(R.string.format_countdown_second, millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                if (isFinishing()) {
                    return;
                }
                sendCodeButton.setText(R.string.place_handover_send_code);
                sendCodeButton.setEnabled(true);
            }
        };
        codeCountDownTimer.start();
        sendCodeButton.setEnabled(false);
    }

    public final void submit() {
        String account = accountInput.getText().toString();
        String code = codeInput.getText().toString();

        // Only the account's emptiness is checked here, since the format check is in sendCode. The
        // code needs at least 4 characters, so "123" is rejected.
        if (TextUtils.isEmpty(account)) {
            showLongToastRes(R.string.place_handover_account_null);
            accountInput.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(code)) {
            showLongToastRes(R.string.err_verification_null);
            codeInput.requestFocus();
            return;
        }
        if (code.length() < 4) {
            showLongToastRes(R.string.err_verification_rule);
            codeInput.requestFocus();
            return;
        }

        KeyboardUtils.hideSoftInput(this);
        Map<String, String> params = new HashMap<>();
        params.put("account", account);
        params.put("envKey", placeKey);
        params.put("applyCode", code);
        showLoadingDialog();
        // The reply arrives under request code 1 and is handled in onHttpSuccess or onHttpFailure.
        new HttpRequest(this).post(ApiUrls.placeHandoverUrl(), params, 1);
    }
}
