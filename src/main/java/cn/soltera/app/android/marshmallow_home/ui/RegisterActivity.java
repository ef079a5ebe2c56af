/*
 * Registers a new account by phone or by email, each with its own panel, code button and
 * countdown. Clicks are routed through onClick to tab switching, code requests or form submission.
 * Submissions validate the fields locally before posting. Every request carries a code (1 phone
 * register, 2 SMS code, 3 email register, 4 email code), and onHttpSuccess and onHttpFailure use
 * it to choose how to handle the reply. The submitted account is kept in registerAccount so that,
 * after a reply with code 200, the success dialog can pass it on to LoginActivity.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.BaseBean;
import cn.soltera.app.android.marshmallow_home.wiget.ClearEditText;

import java.util.HashMap;
import java.util.Map;

import app.center.command.ApiUrls;
import app.center.command.HttpRequest;
import app.center.command.ResourceHelper;

import app.dialog.CommonDialog;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.google.gson.Gson;

public class RegisterActivity extends BaseActivity {

    /**
     * 手机号输入框
     */
    public ClearEditText phoneEditText;
    /**
     * 手机注册确认按钮
     */
    public Button phoneRegisterButton;
    /**
     * 获取短信验证码
     */
    public Button smsCodeButton;
    /**
     * Holds the running SMS countdown so that a repeated request can cancel it before a new one
     * starts; it is null until the first valid SMS code request.
     */
    public CountDownTimer smsCountDownTimer;
    /**
     * 手机号码 和 邮箱输入框容器  切换
     */
    public TextView phoneTabView, mailTabView;

    /**
     * Panels that hold each method's form; switchTab shows one and sets the other to GONE so the
     * hidden panel takes no space.
     */
    public LinearLayout phoneTabLayout, mailTabLayout;
    /**
     * 邮箱账号 输入框
     */
    public ClearEditText mailEditText;

    /**
     * Submits the email form; its click reaches submitMailRegister through onClick.
     */
    public Button registerMailButton;

    /**
     * Requests the email code; it is disabled while mailCountDownTimer runs and is re-enabled in
     * that timer's onFinish.
     */
    public Button mailCodeButton;
    /**
     * Email counterpart of smsCountDownTimer, cancelled and replaced in the same way by
     * requestMailCode.
     */
    public CountDownTimer mailCountDownTimer;

    /**
     * Phone number or email last submitted for registration. It is set just before the post so it
     * is present when the success dialog reads it, and each later submission overwrites it.
     */
    public String registerAccount;

    @Override
    public boolean onHttpFailure(HttpRequest.DeviceRequest request, Exception error) {
        // When the base class returns false, the request is left unhandled here: the loading
        // dialog is not dismissed, no toast is shown, and false is passed on.
        if (!super.onHttpFailure(request, error)) {
            return false;
        }
        // Runs for every request code, including 2 and 4, which never showed the loading dialog;
        // an unknown code only dismisses the dialog and returns true.
        dismissLoadingDialog();
        switch (request.getRequestCode()) {
            case 1: {
                // 手机注册失败
                showToast(ResourceHelper.getString(this, R.string.err_register_failed), Gravity.CENTER, 1);
                break;
            }
            case 2: {
                // 获取验证码失败
                showToast(ResourceHelper.getString(this, R.string.err_verification_get), Gravity.CENTER, 1);
                break;
            }
            case 3: {
                // 邮箱注册失败
                showToast(ResourceHelper.getString(this, R.string.err_register_failed), Gravity.CENTER, 1);
                break;
            }
            case 4: {
                // 获取邮箱验证码失败
                showToast(ResourceHelper.getString(this, R.string.err_verification_get), Gravity.CENTER, 1);
                break;
            }
        }
        return true;
    }

    @Override
    public boolean onHttpSuccess(HttpRequest.DeviceRequest request, Object result) {
        // Same gate as in onHttpFailure: nothing below runs unless the base class accepts the
        // reply.
        if (!super.onHttpSuccess(request, result)) {
            return false;
        }
        dismissLoadingDialog();
        Gson jsonParser = new Gson();

        // The reply is parsed from its string form into BaseBean, and only code and msg are read
        // below; Gson throws on malformed JSON, so no toast or dialog follows in that case.
        BaseBean resp1 = jsonParser.fromJson(result.toString(), BaseBean.class);
        // For the code requests (2 and 4) the server message is shown whatever its code. For the
        // registrations (1 and 3) only code 200 opens the success dialog; for example, a reply
        // with code 500 shows its msg as a toast instead.
        if (request.getRequestCode() == 2) {
            showToast(resp1.msg, Gravity.CENTER, 1);
        } else if (request.getRequestCode() == 1) {
            if (resp1.code == 200) {//注册成功
                showRegisterSuccessDialog();
            } else {
                showToast(resp1.msg, Gravity.CENTER, 1);
            }
        } else if (request.getRequestCode() == 4) {
            showToast(resp1.msg, Gravity.CENTER, 1);
        } else if (request.getRequestCode() == 3) {
            if (resp1.code == 200) {//注册成功
                showRegisterSuccessDialog();
            } else {
                showToast(resp1.msg, Gravity.CENTER, 1);
            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Both tabs share one branch because switchTab tells them apart by id.
        switch (v.getId()) {
            case R.id.tv_register_phone_tab:
            case R.id.tv_register_mail_tab: {
                switchTab(v.getId());
                break;
            }
            case R.id.btn_register_phone: {
                submitPhoneRegister();
                break;
            }
            case R.id.btn_register_mail:{
                submitMailRegister();
                break;
            }
            case R.id.btn_sms_code: {
                requestSmsCode();
                break;
            }
            case R.id.btn_mail_code: {
                requestMailCode();
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findTitleBarViews, whose lookups would otherwise find
        // nothing.
        setContentView(R.layout.activity_register);
        // Order matters: setTitleBarClickListeners attaches to fields that findTitleBarViews
        // assigns, so swapping the two calls would dereference null views.
        findTitleBarViews();
        setTitleBarClickListeners();
    }

    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();
        BarUtils.setStatusBarLightMode(this, true);
        titleBackView.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.textColorNormal));
        phoneEditText = (ClearEditText) findViewById(R.id.et_register_phone);
        mailEditText = findViewById(R.id.et_register_mail);
        phoneTabView = (TextView) findViewById(R.id.tv_register_phone_tab);
        mailTabView = (TextView) findViewById(R.id.tv_register_mail_tab);
        phoneTabLayout = (LinearLayout) findViewById(R.id.ll_register_phone_tab);
        mailTabLayout = (LinearLayout) findViewById(R.id.ll_register_mail_tab);
        // Runs only after both tab views and both panels are assigned, because switchTab touches
        // all four; the screen therefore opens on the phone panel.
        switchTab(R.id.tv_register_phone_tab);
        phoneRegisterButton = (Button) findViewById(R.id.btn_register_phone);
        registerMailButton = findViewById(R.id.btn_register_mail);
        smsCodeButton = (Button) findViewById(R.id.btn_sms_code);
        mailCodeButton = findViewById(R.id.btn_mail_code);
    }

    @Override
    public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();
        // Every listener is this activity, so all of these clicks land in onClick.
        phoneTabView.setOnClickListener(this);
        mailTabView.setOnClickListener(this);
        phoneRegisterButton.setOnClickListener(this);
        registerMailButton.setOnClickListener(this);
        smsCodeButton.setOnClickListener(this);
        mailCodeButton.setOnClickListener(this);
    }

    /**
     * 邮箱注册提交
     */
    public final void submitMailRegister() {
        // The code and password fields are looked up on each submit rather than kept in fields.
        EditText mailCodeEdit = (EditText) findViewById(R.id.et_register_mail_verification_code);
        ClearEditText passwordEditText = (ClearEditText) findViewById(R.id.et_register_mail_password);
        ClearEditText rePasswordEditText = (ClearEditText) findViewById(R.id.et_register_mail_password_confirm);
        String mailStr = mailEditText.getText().toString();
        String verificationCode = mailCodeEdit.getText().toString();
        String passwordStr = passwordEditText.getText().toString();
        String rePassword = rePasswordEditText.getText().toString();
        // Checks run in a fixed order and stop at the first failure, which shows a long toast and
        // focuses the field at fault. The order is: email empty or malformed, code empty or
        // shorter than 4, password and then confirmation empty or shorter than 6, and finally a
        // mismatch. For example, password abc123 with confirmation abc124 passes every length
        // check and is rejected at the equality test, with focus on the confirmation field.
        if (TextUtils.isEmpty(mailStr)) {
            showLongToastRes(R.string.err_mail_null);
            mailEditText.requestFocus();
            return;
        } else if (!RegexUtils.isEmail(mailStr)) {
            showLongToastRes(R.string.err_mail_rule);
            mailEditText.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(verificationCode)) {
            showLongToastRes(R.string.err_verification_null);
            mailCodeEdit.requestFocus();
            return;
        } else if (verificationCode.length() < 4) {
            showLongToastRes(R.string.err_verification_rule);
            mailCodeEdit.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(passwordStr)) {
            showLongToastRes(R.string.err_password_null);
            passwordEditText.requestFocus();
            return;
        } else if (passwordStr.length() < 6) {
            showLongToastRes(R.string.err_password_rule);
            passwordEditText.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(rePassword)) {
            showLongToastRes(R.string.err_password_null);
            rePasswordEditText.requestFocus();
            return;
        } else if (rePassword.length() < 6) {
            showLongToastRes(R.string.err_password_rule);
            rePasswordEditText.requestFocus();
            return;
        }
        if (!passwordStr.equals(rePassword)) {
            showLongToastRes(R.string.err_password_equal);
            rePasswordEditText.requestFocus();
            return;
        }
        // Reached only when every check has passed; the keyboard is hidden before the loading
        // dialog appears.
        KeyboardUtils.hideSoftInput(this);
        Map<String, String> params = new HashMap<>();
        params.put("email", mailStr);
        params.put("password", passwordStr);
        params.put("repassword", rePassword);
        params.put("emailCode", verificationCode);
        registerAccount = mailStr;
        showLoadingDialog();
        HttpRequest request = new HttpRequest(this);
        // Request code 3 routes the reply to the email-registration branches of onHttpSuccess and
        // onHttpFailure.
        request.post(ApiUrls.getMailRegisterUrl(), params, 3);
    }

    /**
     * 手机注册提交
     */
    public final void submitPhoneRegister() {
        // Same checks in the same order as submitMailRegister, but the toasts are centred through
        // showToastRes and the number is tested against RegexUtils' simple mobile pattern instead
        // of the email check.
        EditText phoneCodeEdit = (EditText) findViewById(R.id.et_register_phone_verification_code);
        ClearEditText passwordEditText = (ClearEditText) findViewById(R.id.et_register_phone_password);
        ClearEditText rePasswordEditText = (ClearEditText) findViewById(R.id.et_register_phone_password_confirm);
        String phoneStr = phoneEditText.getText().toString();
        String verificationCode = phoneCodeEdit.getText().toString();
        String passwordStr = passwordEditText.getText().toString();
        String rePasswordStr = rePasswordEditText.getText().toString();
        if (TextUtils.isEmpty(phoneStr)) {
            showToastRes(R.string.err_phone_null, Gravity.CENTER, 1);
            phoneEditText.requestFocus();
            return;
        } else if (!RegexUtils.isMobileSimple(phoneStr)) {
            showToastRes(R.string.err_phone_rule, Gravity.CENTER, 1);
            phoneEditText.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(verificationCode)) {
            showToastRes(R.string.err_verification_null, Gravity.CENTER, 1);
            phoneCodeEdit.requestFocus();
            return;
        } else if (verificationCode.length() < 4) {
            showToastRes(R.string.err_verification_rule, Gravity.CENTER, 1);
            phoneCodeEdit.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(passwordStr)) {
            showToastRes(R.string.err_password_null, Gravity.CENTER, 1);
            passwordEditText.requestFocus();
            return;
        } else if (passwordStr.length() < 6) {
            showToastRes(R.string.err_password_rule, Gravity.CENTER, 1);
            passwordEditText.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(rePasswordStr)) {
            showToastRes(R.string.err_password_null, Gravity.CENTER, 1);
            rePasswordEditText.requestFocus();
            return;
        } else if (rePasswordStr.length() < 6) {
            showToastRes(R.string.err_password_rule, Gravity.CENTER, 1);
            rePasswordEditText.requestFocus();
            return;
        }
        if (!passwordStr.equals(rePasswordStr)) {
            showToastRes(R.string.err_password_equal, Gravity.CENTER, 1);
            rePasswordEditText.requestFocus();
            return;
        }
        KeyboardUtils.hideSoftInput(this);

        Map<String, String> params = new HashMap<>();
        params.put("phone", phoneStr);
        params.put("password", passwordStr);
        params.put("repassword", rePasswordStr);
        params.put("smsCode", verificationCode);
        showLoadingDialog();
        registerAccount = phoneStr;
        HttpRequest request = new HttpRequest(this);
        // Request code 1 marks the reply as a phone registration.
        request.post(ApiUrls.getPhoneRegisterUrl(), params, 1);
    }

    /**
     * 获取短信验证码
     */
    public final void requestSmsCode() {
        // If the number fails the simple mobile pattern, a toast is shown and the field is
        // focused; nothing is sent and no countdown starts.
        if (RegexUtils.isMobileSimple(phoneEditText.getText().toString())) {
            // Request code 2 routes the reply to the branch of onHttpSuccess that only shows a
            // toast.
            new HttpRequest(this).get(ApiUrls.getSmsCodeUrl(phoneEditText.getText().toString(), 2, null), 2);
            // Cancelling the previous timer keeps two countdowns from writing to the same button.
            if (smsCountDownTimer != null) {
                smsCountDownTimer.cancel();
            }
            // Counts 60 s in 1 s steps, and the label shows whole seconds left; for example, 45300
            // ms remaining gives 45.
            smsCountDownTimer = new CountDownTimer(60 * 1000, 1 * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Skips view updates once the activity is finishing.
                    if (!isFinishing()) {
                        getSmsCodeButton().setText(getString(R.string.format_countdown_second, millisUntilFinished / 1000));
                    }
                }

                @Override
                public void onFinish() {
                    if (!isFinishing()) {
                        getSmsCodeButton().setText(R.string.get_verification_code);
                        getSmsCodeButton().setEnabled(true);
                    }
                }
            };
            smsCountDownTimer.start();
            // The button stays disabled until onFinish re-enables it, so it cannot request another
            // code for about a minute.
            smsCodeButton.setEnabled(false);
        } else {
            new StringBuilder().append("Invalid phone").append(phoneEditText.getText().toString());
            showToastRes(R.string.err_phone_rule, Gravity.CENTER, 1);
            phoneEditText.requestFocus();
        }

    }

    /**
     * 获取邮箱验证码
     */
    public final void requestMailCode() {
        // Mirrors requestSmsCode, using the email pattern, request code 4 and mailCountDownTimer.
        if (RegexUtils.isEmail(mailEditText.getText().toString())) {
            new HttpRequest(this).get(ApiUrls.getMailCodeUrl(mailEditText.getText().toString(), 2, null), 4);
            if (mailCountDownTimer != null) {
                mailCountDownTimer.cancel();
            }
            mailCountDownTimer = new CountDownTimer(60 * 1000, 1 * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (!isFinishing()) {
                        getMailCodeButton().setText(getString(R.string.format_countdown_second, millisUntilFinished / 1000));
                    }
                }

                @Override
                public void onFinish() {
                    if (!isFinishing()) {
                        getMailCodeButton().setText(R.string.get_verification_code);
                        getMailCodeButton().setEnabled(true);
                    }
                }
            };
            mailCountDownTimer.start();
            mailCodeButton.setEnabled(false);
        } else {
            new StringBuilder().append("Invalid Email").append(mailEditText.getText().toString());
            showToastRes(R.string.err_mail_rule, Gravity.CENTER, 1);
            mailEditText.requestFocus();
        }
    }

    /**
     * 切换 手机号码 和 邮箱账号 注册方式
     */
    public final void switchTab(int viewId) {
        // Any id other than the phone tab selects the email tab. The selected tab gets the #E3E1E1
        // background and the colorAccent3 text colour, and the other tab gets the #CFCFCF and
        // #716C6A pair.
        if (viewId == R.id.tv_register_phone_tab) {
            phoneTabView.setBackgroundColor(ColorUtils.string2Int("#E3E1E1"));
            phoneTabView.setTextColor(ColorUtils.getColor(R.color.colorAccent3));
            mailTabView.setBackgroundColor(ColorUtils.string2Int("#CFCFCF"));
            mailTabView.setTextColor(ColorUtils.string2Int("#716C6A"));
            phoneTabLayout.setVisibility(View.VISIBLE);
            mailTabLayout.setVisibility(View.GONE);
        } else {
            phoneTabView.setBackgroundColor(ColorUtils.string2Int("#CFCFCF"));
            phoneTabView.setTextColor(ColorUtils.string2Int("#716C6A"));
            mailTabView.setBackgroundColor(ColorUtils.string2Int("#E3E1E1"));
            mailTabView.setTextColor(ColorUtils.getColor(R.color.colorAccent3));
            phoneTabLayout.setVisibility(View.GONE);
            mailTabLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shown only after a registration reply with code 200. A positive click opens LoginActivity
     * with the registered account as the loginName extra, and finish() removes this screen from
     * the back stack; a negative click only closes the dialog.
     */
    public final void showRegisterSuccessDialog() {
        final CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(getString(R.string.register_success_message)).setDialogTitle(getString(R.string.register_success_title)).
                setHideButtons(true).setButtonListener(new CommonDialog.OnButtonClickListener() {
            @Override
            public void onPositiveClick() {
                dialog.dismiss();
                Intent gotoLoginIntent = new Intent(RegisterActivity.this, LoginActivity.class);
                gotoLoginIntent.putExtra("loginName", getRegisterAccount());
                startActivity(gotoLoginIntent);
                finish();
            }

            @Override
            public void onNegativeClick() {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Accessors that the countdown callbacks use instead of reading the fields directly.
     */
    private Button getSmsCodeButton() {
        return smsCodeButton;
    }

    private Button getMailCodeButton() {
        return mailCodeButton;
    }

    private String getRegisterAccount() {
        return registerAccount;
    }
}
