/*
 * Lets a user reset a forgotten password, either by phone number with an SMS code or by e-mail
 * with a mailed code, switching between two tabbed forms. Clicks go through onClick to validation
 * methods, which post a request tagged with a numeric request code. The shared callbacks
 * onHttpSuccess and onHttpFailure then branch on that code to either toast the server message or
 * show a success dialog. The account field carries the submitted phone or mail from the request to
 * that dialog, which passes it to the login screen. Each code button starts a one-minute countdown
 * that keeps it disabled until it ends.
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
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.BaseBean;
import cn.soltera.app.android.marshmallow_home.wiget.ClearEditText;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import app.center.command.ApiUrls;
import app.center.command.HttpRequest;
import app.center.command.ResourceHelper;

import app.dialog.CommonDialog;

import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.BarUtils;

public class FindPasswordActivity extends BaseActivity {
    /*
     * Fields
     */
    public String account;

    public ClearEditText etPhone, etMail;
    public TextView tvPhoneTab, tvMailTab;
    public LinearLayout llPhoneTab, llMailTab;
    public Button btnPhone, btnMail, btnSmsCode, btnMailCode;
    /**
     * Kept in fields so a new code request can cancel the previous countdown before starting
     * another; each stays null until its first code request.
     */
    public CountDownTimer smsCountDownTimer;
    public CountDownTimer mailCountDownTimer;

    /**
     * Views are found before listeners are attached because setTitleBarClickListeners dereferences
     * the view fields and would throw if they were still null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_password);

        findTitleBarViews();
        setTitleBarClickListeners();
    }

    /**
     * Registers this activity as the click handler for both tabs and all four buttons, on top of
     * whatever the base class wires up; it assumes findTitleBarViews has already filled these
     * fields.
     */
    @Override
    public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();

        tvPhoneTab.setOnClickListener(this);
        tvMailTab.setOnClickListener(this);
        btnPhone.setOnClickListener(this);
        btnMail.setOnClickListener(this);
        btnSmsCode.setOnClickListener(this);
        btnMailCode.setOnClickListener(this);
    }

    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();

        // A light status bar gives dark status-bar icons, and the back label is given the normal
        // text color to match.
        BarUtils.setStatusBarLightMode(this, true);

        titleBackView.setTextColor(ContextCompat.getColor(this, R.color.textColorNormal));

        etPhone = (ClearEditText) findViewById(R.id.et_phone);
        etMail = (ClearEditText) findViewById(R.id.et_mail);

        tvPhoneTab = (TextView) findViewById(R.id.tv_phone_tab);
        tvMailTab = (TextView) findViewById(R.id.tv_mail_tab);
        llPhoneTab = (LinearLayout) findViewById(R.id.ll_phone_tab);
        llMailTab = (LinearLayout) findViewById(R.id.ll_mail_tab);
        // Called after the tab views are found but before the buttons, which is enough because
        // switchTab touches only the tab text views and layouts; the phone form is the one shown
        // first.
        switchTab(R.id.tv_phone_tab);

        btnPhone = (Button) findViewById(R.id.btn_phone);
        btnMail = (Button) findViewById(R.id.btn_mail);
        btnSmsCode = (Button) findViewById(R.id.btn_sms_code);
        btnMailCode = (Button) findViewById(R.id.btn_mail_code);
    }

    // Request codes: 1 reset by phone, 2 SMS code, 3 reset by mail, 4 mail code
    @Override
    public boolean onHttpSuccess(final HttpRequest.DeviceRequest request, final Object response) {
        // When the base class declines the response, this returns false at once, so the loading
        // dialog stays up and nothing is shown.
        if (!super.onHttpSuccess(request, response)) {
            return false;
        }

        dismissLoadingDialog();

        // Every response is parsed into a BaseBean from its string form, and msg and code are read
        // from it for all four request kinds.
        BaseBean resp = new Gson().fromJson(response.toString(),
                BaseBean.class);

        // Code requests (2 and 4) toast the server message whatever its code, while reset requests
        // (1 and 3) open the success dialog only for code 200. For example, a reply with code 400
        // to request 1 shows its msg as a toast. Any other request code falls through and still
        // returns true.
        if (request.getRequestCode() == 2) {
            showToast(resp.msg, Gravity.CENTER, Toast.LENGTH_LONG);
        } else if (request.getRequestCode() == 1) {
            if (resp.code == 200) {
                showSuccessDialog();
            } else {
                showToast(resp.msg, Gravity.CENTER, Toast.LENGTH_LONG);
            }
        } else if (request.getRequestCode() == 4) {
            showToast(resp.msg, Gravity.CENTER, Toast.LENGTH_LONG);
        } else if (request.getRequestCode() == 3) {
            if (resp.code == 200) {
                showSuccessDialog();
            } else {
                showToast(resp.msg, Gravity.CENTER, Toast.LENGTH_LONG);
            }
        }

        return true;
    }

    @Override
    public boolean onHttpFailure(final HttpRequest.DeviceRequest request, Exception e) {
        // Mirrors onHttpSuccess: if the base class does not handle the failure, the loading dialog
        // is left as is and false is returned.
        if (!super.onHttpFailure(request, e)) {
            return false;
        }

        dismissLoadingDialog();

        // Both reset requests share one failure message and both code requests share another; any
        // other request code shows no toast but is still reported as handled.
        switch (request.getRequestCode()) {
            case 3:
            case 1:
                showToast(ResourceHelper.getString(this, R.string.err_forget_password_failed),
                        Gravity.CENTER, Toast.LENGTH_LONG);
                break;
            case 2:
            case 4:
                showToast(ResourceHelper.getString(this, R.string.err_verification_get),
                        Gravity.CENTER, Toast.LENGTH_LONG);

                break;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // The base handler runs first; any id not listed here reaches the default branch and
        // nothing more happens.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_mail_tab:
            case R.id.tv_phone_tab:
                switchTab(v.getId());
                break;
            case R.id.btn_mail:
                resetByMail();
                break;
            case R.id.btn_mail_code:
                sendMailCode();
                break;
            case R.id.btn_phone:
                resetByPhone();
                break;
            case R.id.btn_sms_code:
                sendSmsCode();
                break;
            default:
                break;
        }
    }

    /**
     * Reads the four phone-tab inputs and checks them in a fixed order: phone present and
     * phone-shaped, then code present and at least 4 characters, then password and confirmation
     * each present and at least 6 characters, then the two equal. The first failing check toasts
     * its message, focuses that field and returns without sending anything. For example, a
     * 5-character password such as "abc12" stops at the password rule even if the confirmation
     * matches it.
     */
    public final void resetByPhone() {
        EditText etVerificationCode = (EditText) findViewById(R.id.et_phone_verification_code);
        ClearEditText etPassword = (ClearEditText) findViewById(R.id.et_phone_password);
        ClearEditText etPasswordConfirm = (ClearEditText) findViewById(R.id.et_phone_password_confirm);

        String phone = etPhone.getText().toString();
        String verification = etVerificationCode.getText().toString();
        String password = etPassword.getText().toString();
        String passwordConfirm = etPasswordConfirm.getText().toString();

        if (TextUtils.isEmpty(phone)) {
            showToastRes(R.string.err_phone_null, Gravity.CENTER,
                    Toast.LENGTH_LONG);
            etPhone.requestFocus();
            return;
        } else if (!RegexUtils.isMobileSimple(phone)) {
            showToastRes(R.string.err_phone_rule, Gravity.CENTER,
                    Toast.LENGTH_LONG);
            etPhone.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(verification)) {
            showToastRes(R.string.err_verification_null, Gravity.CENTER,
                    Toast.LENGTH_LONG);
            etVerificationCode.requestFocus();
            return;
        } else if (verification.length() < 4) {
            showToastRes(R.string.err_verification_rule, Gravity.CENTER,
                    Toast.LENGTH_LONG);
            etVerificationCode.requestFocus();
            return;
        }


        if (TextUtils.isEmpty(password)) {
            showToastRes(R.string.err_password_null, Gravity.CENTER,
                    Toast.LENGTH_LONG);
            etPassword.requestFocus();
            return;
        } else if (password.length() < 6) {
            showToastRes(R.string.err_password_rule, Gravity.CENTER,
                    Toast.LENGTH_LONG);
            etPassword.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(passwordConfirm)) {
            showToastRes(R.string.err_password_null, Gravity.CENTER,
                    Toast.LENGTH_LONG);
            etPasswordConfirm.requestFocus();
            return;
        } else if (passwordConfirm.length() < 6) {
            showToastRes(R.string.err_password_rule, Gravity.CENTER,
                    Toast.LENGTH_LONG);
            etPasswordConfirm.requestFocus();
            return;
        }

        if (!password.equals(passwordConfirm)) {
            showToastRes(R.string.err_password_equal, Gravity.CENTER,
                    Toast.LENGTH_LONG);
            etPasswordConfirm.requestFocus();
            return;
        }

        // Reached only when every check has passed, so the keyboard is hidden just before the
        // loading dialog appears.
        KeyboardUtils.hideSoftInput(this);

        // Both password and repassword are sent to the server, even though they have already been
        // compared locally.
        Map<String, String> map = new HashMap<String, String>();
        map.put("phone", phone);
        map.put("password", password);
        map.put("repassword", passwordConfirm);
        map.put("smsCode", verification);

        showLoadingDialog();
        // account is recorded before posting so the success dialog can prefill the login name;
        // request code 1 routes the reply back to the reset branches of the callbacks.
        account = phone;
        final HttpRequest request = new HttpRequest(this);
        request.post(ApiUrls.getForgetPasswordPhoneUrl(), map, 1);
    }

    /**
     * Applies the same validation sequence as resetByPhone to the mail tab's fields, with an
     * e-mail format check instead of a phone check and long toasts at the default position; on
     * success it posts with request code 3.
     */
    public final void resetByMail() {
        EditText etVerificationCode = (EditText) findViewById(R.id.et_mail_verification_code);
        ClearEditText etPassword = (ClearEditText) findViewById(R.id.et_mail_password);
        ClearEditText etPasswordConfirm = (ClearEditText) findViewById(R.id.et_mail_password_confirm);

        String mail = etMail.getText().toString();
        String verification = etVerificationCode.getText().toString();
        String password = etPassword.getText().toString();
        String passwordConfirm = etPasswordConfirm.getText().toString();

        if (TextUtils.isEmpty(mail)) {
            showLongToastRes(R.string.err_mail_null);
            etMail.requestFocus();
            return;
        } else if (!RegexUtils.isEmail(mail)) {
            showLongToastRes(R.string.err_mail_rule);
            etMail.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(verification)) {
            showLongToastRes(R.string.err_verification_null);
            etVerificationCode.requestFocus();
            return;
        } else if (verification.length() < 4) {
            showLongToastRes(R.string.err_verification_rule);
            etVerificationCode.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(password)) {
            showLongToastRes(R.string.err_password_null);
            etPassword.requestFocus();
            return;
        } else if (password.length() < 6) {
            showLongToastRes(R.string.err_password_rule);
            etPassword.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(passwordConfirm)) {
            showLongToastRes(R.string.err_password_null);
            etPasswordConfirm.requestFocus();
            return;
        } else if (passwordConfirm.length() < 6) {
            showLongToastRes(R.string.err_password_rule);
            etPasswordConfirm.requestFocus();
            return;
        }

        if (!password.equals(passwordConfirm)) {
            showLongToastRes(R.string.err_password_equal);
            etPasswordConfirm.requestFocus();
            return;
        }

        KeyboardUtils.hideSoftInput(this);

        Map<String, String> map = new HashMap<String, String>();
        map.put("email", mail);
        map.put("password", password);
        map.put("repassword", passwordConfirm);
        map.put("emailCode", verification);

        account = mail;
        showLoadingDialog();
        final HttpRequest request = new HttpRequest(this);
        request.post(ApiUrls.getForgetPasswordMailUrl(), map, 3);
    }

    /**
     * Any id other than the phone tab selects the mail tab, so callers pass one of the two tab
     * ids. The active tab gets one background plus the accent text color, the other tab gets the
     * second pair of colors, and only the matching form layout stays visible.
     */
    public final void switchTab(final int id) {
        if (id == R.id.tv_phone_tab) {
            tvPhoneTab.setBackgroundColor(ColorUtils.string2Int("#E3E1E1"));
            tvPhoneTab.setTextColor(ColorUtils.getColor(R.color.colorAccent3));
            tvMailTab.setBackgroundColor(ColorUtils.string2Int("#CFCFCF"));
            tvMailTab.setTextColor(ColorUtils.string2Int("#716C6A"));
            llPhoneTab.setVisibility(View.VISIBLE);
            llMailTab.setVisibility(View.GONE);
        } else {
            tvPhoneTab.setBackgroundColor(ColorUtils.string2Int("#CFCFCF"));
            tvPhoneTab.setTextColor(ColorUtils.string2Int("#716C6A"));
            tvMailTab.setBackgroundColor(ColorUtils.string2Int("#E3E1E1"));
            tvMailTab.setTextColor(ColorUtils.getColor(R.color.colorAccent3));
            llPhoneTab.setVisibility(View.GONE);
            llMailTab.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A new dialog is built for each successful reset. The positive handler dismisses it, opens
     * LoginActivity with loginName set to account and finishes this screen; the negative handler
     * only dismisses it, leaving the user here.
     */
    public final void showSuccessDialog() {
        final CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(getString(R.string.find_password_success_message))
                .setDialogTitle(getString(R.string.find_password_success_title)).setHideButtons(true)
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        Intent intent = new Intent(FindPasswordActivity.this,
                                LoginActivity.class);
                        intent.putExtra("loginName", account);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Checks only the phone format, which also rejects an empty field, then requests an SMS code
     * with request code 2. The countdown starts as soon as the request is sent rather than when it
     * succeeds, so the button stays locked for the full minute either way.
     */
    public final void sendSmsCode() {
        if (!RegexUtils.isMobileSimple(etPhone.getText().toString())) {
            new StringBuilder().append("Invalid phone").append(etPhone.getText().toString());
            showToastRes(R.string.err_phone_rule, Gravity.CENTER,
                    Toast.LENGTH_LONG);
            etPhone.requestFocus();
            return;
        }
        new HttpRequest(this).get(
                ApiUrls.getSmsCodeUrl(etPhone.getText().toString(), 3, null),
                2);

        // Any earlier countdown is cancelled so that two timers never write to the same button.
        if (smsCountDownTimer != null)
            smsCountDownTimer.cancel();
        // Runs 60000 ms with 1000 ms ticks; a tick with 42500 ms left shows 42 because the integer
        // division truncates. The button is re-enabled only in onFinish.
        smsCountDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(final long millisUntilFinished) {
                // The isFinishing checks stop a timer that outlives a finishing activity from
                // updating its views.
                if (!isFinishing())
                    btnSmsCode.setText(getString(
                            R.string.format_countdown_second,
                            millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                if (!isFinishing()) {
                    btnSmsCode.setText(R.string.get_verification_code);
                    btnSmsCode.setEnabled(true);
                }
            }
        }.start();
        // Disabled right after the timer starts, so the button cannot fire again until onFinish
        // re-enables it.
        btnSmsCode.setEnabled(false);
    }

    /**
     * Mail counterpart of sendSmsCode: it validates only the e-mail format, sends with request
     * code 4, and runs its own independent one-minute timer on btnMailCode.
     */
    public final void sendMailCode() {
        if (!RegexUtils.isEmail(etMail.getText().toString())) {
            new StringBuilder().append("Invalid Email").append(etMail.getText().toString());
            showToastRes(R.string.err_mail_rule, Gravity.CENTER,
                    Toast.LENGTH_LONG);
            etMail.requestFocus();
            return;
        }

        new HttpRequest(this).get(ApiUrls.getMailCodeUrl(etMail.getText().toString(), 3, null), 4);

        if (mailCountDownTimer != null)
            mailCountDownTimer.cancel();
        // This timer is separate from the SMS one, so both buttons can count down at the same time
        // without affecting each other.
        mailCountDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(final long millisUntilFinished) {
                if (!isFinishing())
                    btnMailCode.setText(getString(
                            R.string.format_countdown_second,
                            millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                if (!isFinishing()) {
                    btnMailCode.setText(R.string.get_verification_code);
                    btnMailCode.setEnabled(true);
                }
            }
        }.start();
        btnMailCode.setEnabled(false);
    }
}
