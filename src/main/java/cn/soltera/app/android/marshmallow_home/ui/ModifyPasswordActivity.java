/*
 * Lets a signed-in user set a new password after one of three checks: the current password, an SMS
 * code, or an email code. The user picks the check in a dialog, and the choice is held in
 * verificationType. updateVerificationView shows the fields for that check and sets
 * verifiedAccount. The send-code button starts a code request and a 60-second countdown, and
 * submit validates the form and posts to one of three endpoints. Each request carries an integer
 * code (1 phone reset, 2 SMS code, 3 email reset, 4 email code, 5 password change), and the two
 * HTTP callbacks switch on it to pick a message or the success dialog.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.center.command.ApiUrls;
import app.center.command.HttpRequest;
import app.center.command.LoginStore;
import app.center.command.ResourceHelper;

import app.dialog.ChoiceDialog2;
import app.dialog.CommonDialog;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.BaseBean;
import cn.soltera.app.android.marshmallow_home.bean.UserInfoBean;
import cn.soltera.app.android.marshmallow_home.wiget.ClearEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.google.gson.Gson;

public class ModifyPasswordActivity extends BaseActivity {
	public ClearEditText oldPasswordInput;
	public ClearEditText passwordInput;
	public ClearEditText confirmPasswordInput;
	public ConstraintLayout verificationLayout;
	public EditText verificationInput;
	public TextView verificationSelectText;
	public EditText verificationCodeInput;
	public Button verificationCodeButton;
	public Button submitButton;

	/**
	 * Read once when the activity object is built. Its phone and email decide which checks the
	 * selection dialog offers, and its username, phone or email becomes verifiedAccount.
	 */
	public UserInfoBean userInfo = LoginStore.getUserInfo();
	/**
	 * SMS and email each have their own timer, and each send cancels its own earlier timer before
	 * starting a new one.
	 */
	public CountDownTimer smsCountDownTimer;
	public CountDownTimer mailCountDownTimer;
	/**
	 * Account passed to the login screen as "loginName". It is set from userInfo when the check
	 * type changes, then overwritten with the typed phone or email when a reset is submitted.
	 */
	public String verifiedAccount;
	/**
	 * Starts at 1, so the first updateVerificationView in onCreate shows the old-password field
	 * and hides the code section.
	 */
	public int verificationType = 1; // 1密码 2短信 3邮箱

	@Override
	public void setTitleBarClickListeners() {
		super.setTitleBarClickListeners();

		oldPasswordInput.setOnClickListener(this);
		passwordInput.setOnClickListener(this);
		confirmPasswordInput.setOnClickListener(this);
		verificationSelectText.setOnClickListener(this);
		verificationInput.setOnClickListener(this);
		verificationCodeInput.setOnClickListener(this);
		verificationCodeButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
	}

	@Override
	public void findTitleBarViews() {
		super.findTitleBarViews();

		setTitle(R.string.modify_password);
		oldPasswordInput = findViewById(R.id.et_password_old);
		passwordInput = findViewById(R.id.et_password);
		confirmPasswordInput = findViewById(R.id.et_password_confirm);
		verificationLayout = findViewById(R.id.cl_verification);
		verificationInput = findViewById(R.id.et_verification);
		verificationSelectText = findViewById(R.id.tv_verification_select);
		verificationCodeInput = findViewById(R.id.et_verification_code);
		verificationCodeButton = findViewById(R.id.btn_verification_code);
		submitButton = findViewById(R.id.btn_submit);
	}

	@Override
	public boolean onHttpFailure(HttpRequest.DeviceRequest request, Exception e) {
		// When the base class returns false, the failure is not handled here and false is passed
		// on. Otherwise the loading dialog closes and a toast is picked by request code: 1 and 3
		// (both reset submits) share one message, as do 2 and 4 (both code requests). Unknown
		// codes get no toast but still return true.
		if (!super.onHttpFailure(request, e)) {
			return false;
		}
		dismissLoadingDialog();
		switch (request.getRequestCode()) {
			case 5: {
				showLongToast(ResourceHelper.getString(this, R.string.err_modify_password_failed));
				break;
			}
			case 4: {
				showLongToast(ResourceHelper.getString(this, R.string.err_verification_get));
				break;
			}
			case 3:
			case 1: {
				showLongToast(ResourceHelper.getString(this, R.string.err_forget_password_failed));
				break;
			}
			case 2: {
				showLongToast(ResourceHelper.getString(this, R.string.err_verification_get));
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
		// The response is parsed as a BaseBean from its toString form. For code requests 2 and 4
		// the server's msg is shown whatever its code. For submits 1, 3 and 5, a code of 200 opens
		// the success dialog and any other code shows msg.
		BaseBean baseBean = new Gson().fromJson(object.toString(), BaseBean.class);
		if (request.getRequestCode() == 2) {
			showToast(baseBean.msg, Gravity.CENTER, Toast.LENGTH_LONG);
		} else if (request.getRequestCode() == 1) {
			if (baseBean.code == 200) {
				showResetSuccess();
			} else {
				showToast(baseBean.msg, Gravity.CENTER, Toast.LENGTH_LONG);
			}
		} else if (request.getRequestCode() == 4) {
			showToast(baseBean.msg, Gravity.CENTER, Toast.LENGTH_LONG);
		} else if (request.getRequestCode() == 3) {
			if (baseBean.code == 200) {
				showResetSuccess();
			} else {
				showLongToast(baseBean.msg);
			}
		} else if (request.getRequestCode() == 5) {
			if (baseBean.code == 200) {
				showResetSuccess();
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
		if (id == R.id.tv_verification_select) {
			showVerificationTypeDialog();
		} else if (id == R.id.btn_verification_code) {
			// Any type other than 2 takes the email path, which first checks that the field holds
			// an email address.
			if (verificationType == 2) {
				sendSmsCode();
			} else {
				sendMailCode();
			}
		} else if (id == R.id.btn_submit) {
			submit();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Views must be found before listeners are set and before updateVerificationView, which
		// reads those fields.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_password);
		findTitleBarViews();
		setTitleBarClickListeners();
		updateVerificationView();
	}

	/**
	 * The positive action closes the dialog, opens LoginActivity with verifiedAccount as
	 * "loginName" and finishes this screen. The negative action only closes the dialog.
	 */
	public final void showResetSuccess() {
		CommonDialog dialog = new CommonDialog(this);
		dialog.setMessage(getString(R.string.find_password_success_message))
				.setDialogTitle(getString(R.string.find_password_success_title))
				.setHideButtons(true)
				.setButtonListener(new CommonDialog.OnButtonClickListener() {
					@Override
					public void onPositiveClick() {
						dialog.dismiss();
						Intent intent = new Intent(ModifyPasswordActivity.this, LoginActivity.class);
						intent.putExtra("loginName", verifiedAccount);
						startActivity(intent);
						finish();
					}

					@Override
					public void onNegativeClick() {
						dialog.dismiss();
					}
				}).show();
	}

	public final void showVerificationTypeDialog() {
		// Offers only checks other than the current one, and offers SMS or email only when
		// userInfo has a non-empty phone or email. Example: with type 1, a phone and an empty
		// email, the list holds just the SMS item.
		List<ChoiceDialog2.ChoiceItem2> choiceItems = new ArrayList<>();
		if (verificationType != 1) {
			choiceItems.add(new ChoiceDialog2.ChoiceItem2(1, getString(R.string.modify_password_verification_password), true, false));
		}
		if (verificationType != 2 && !TextUtils.isEmpty(userInfo.phone)) {
			choiceItems.add(new ChoiceDialog2.ChoiceItem2(2, getString(R.string.modify_password_verification_sms), true, false));
		}
		if (verificationType != 3 && !TextUtils.isEmpty(userInfo.email)) {
			choiceItems.add(new ChoiceDialog2.ChoiceItem2(3, getString(R.string.modify_password_verification_mail), true, false));
		}
		ChoiceDialog2 dialog = new ChoiceDialog2(this);
		dialog.setTitle(getString(R.string.modify_password_verification_select_title))
				.setItems(choiceItems)
				.setConfirmListener(selectedItems -> onVerificationTypeSelected(dialog, selectedItems))
				.show();
	}

	private void onVerificationTypeSelected(ChoiceDialog2 dialog, List<ChoiceDialog2.ChoiceItem2> selectedItems) {
		// The first selected item's id becomes the type, so the dialog must hand back at least one
		// item.
		verificationType = selectedItems.get(0).getId();
		dialog.dismiss();
		updateVerificationView();
	}

	public final void updateVerificationView() {
		// Type 1 also sets verifiedAccount to the username. Types 2 and 3 show the code section
		// and prefill the account field with the phone or email, which the user can still edit.
		if (verificationType == 1) {
			verifiedAccount = userInfo.username;
			oldPasswordInput.setVisibility(View.VISIBLE);
		} else {
			oldPasswordInput.setVisibility(View.GONE);
		}
		if (verificationType == 2 || verificationType == 3) {
			verificationLayout.setVisibility(View.VISIBLE);
			if (verificationType == 2) {
				verifiedAccount = userInfo.phone;
			} else {
				verifiedAccount = userInfo.email;
			}
			verificationInput.setText(verifiedAccount);
		} else {
			verificationLayout.setVisibility(View.GONE);
		}
	}

	public final void sendSmsCode() {
		// The field is not checked before sending, and the reply arrives under request code 2. The
		// countdown starts at once, whatever the request's outcome.
		new HttpRequest(this).get(ApiUrls.getSmsCodeUrl(verificationInput.getText().toString(), 3, null), 2);

		if (smsCountDownTimer != null) {
			smsCountDownTimer.cancel();
		}
		// Runs 60 000 ms in 1 000 ms steps, and each tick shows whole seconds left: 42 500 ms
		// remaining shows 42. The isFinishing checks keep the callbacks off the views once the
		// activity is closing. The button stays disabled until onFinish restores its label.
		smsCountDownTimer = new CountDownTimer(60 * 1000L, 1000L) {
			@Override
			public void onTick(long millisUntilFinished) {
				if (isFinishing()) {
					return;
				}
				verificationCodeButton.setText(getString(R.string.format_countdown_second, millisUntilFinished / 1000));
			}

			@Override
			public void onFinish() {
				if (isFinishing()) {
					return;
				}
				verificationCodeButton.setText(R.string.get_verification_code);
				verificationCodeButton.setEnabled(true);
			}
		};
		smsCountDownTimer.start();
		verificationCodeButton.setEnabled(false);
	}

	public final void sendMailCode() {
		// An invalid address stops here with a toast and focus on the field, so no request is sent
		// and no countdown starts.
		if (!RegexUtils.isEmail(verificationInput.getText().toString())) {
			new StringBuilder().append("Invalid Email").append(verificationInput.getText().toString());
			showLongToastRes(R.string.err_mail_rule);
			verificationInput.requestFocus();
			return;
		}
		// The reply arrives under request code 4, and the countdown below matches the SMS one.
		new HttpRequest(this).get(ApiUrls.getMailCodeUrl(verificationInput.getText().toString(), 3, null), 4);
		if (mailCountDownTimer != null) {
			mailCountDownTimer.cancel();
		}
		mailCountDownTimer = new CountDownTimer(60 * 1000L, 1000L) {
			@Override
			public void onTick(long millisUntilFinished) {
				if (isFinishing()) {
					return;
				}
				verificationCodeButton.setText(getString(R.string.format_countdown_second, millisUntilFinished / 1000));
			}

			@Override
			public void onFinish() {
				if (isFinishing()) {
					return;
				}
				verificationCodeButton.setText(R.string.get_verification_code);
				verificationCodeButton.setEnabled(true);
			}
		};
		mailCountDownTimer.start();
		verificationCodeButton.setEnabled(false);
	}

	public final void submit() {
		// Any type other than 1 or 2 is treated as an email reset.
		if (verificationType == 1) {
			submitPasswordChange();
		} else if (verificationType == 2) {
			submitPhoneReset();
		} else {
			submitEmailReset();
		}
	}

	public final void submitPasswordChange() {
		// Each field is checked for emptiness and then for at least 6 characters, and finally the
		// new and confirm passwords must match. The first failure shows a toast, focuses that
		// field and returns. Example: an old password of "abc12" (5 characters) fails the length
		// rule before the new password is checked.
		String oldPassword = oldPasswordInput.getText().toString();
		String password = passwordInput.getText().toString();
		String confirmPassword = confirmPasswordInput.getText().toString();

		if (TextUtils.isEmpty(oldPassword)) {
			showLongToastRes(R.string.err_password_null);
			oldPasswordInput.requestFocus();
			return;
		}
		if (oldPassword.length() < 6) {
			showLongToastRes(R.string.err_password_rule);
			oldPasswordInput.requestFocus();
			return;
		}
		if (TextUtils.isEmpty(password)) {
			showLongToastRes(R.string.err_password_null);
			passwordInput.requestFocus();
			return;
		}
		if (password.length() < 6) {
			showLongToastRes(R.string.err_password_rule);
			passwordInput.requestFocus();
			return;
		}
		if (TextUtils.isEmpty(confirmPassword)) {
			showLongToastRes(R.string.err_password_null);
			confirmPasswordInput.requestFocus();
			return;
		}
		if (confirmPassword.length() < 6) {
			showLongToastRes(R.string.err_password_rule);
			confirmPasswordInput.requestFocus();
			return;
		}
		if (!password.equals(confirmPassword)) {
			showLongToastRes(R.string.err_password_equal);
			confirmPasswordInput.requestFocus();
			return;
		}

		KeyboardUtils.hideSoftInput(this);
		// Sends the old password, the new password and the stored user key, and the reply comes
		// back as request code 5.
		Map<String, String> params = new HashMap<>();
		params.put("password", oldPassword);
		params.put("newpassword", password);
		params.put("userKey", LoginStore.getUserKey());
		showLoadingDialog();
		new HttpRequest(this).post(ApiUrls.modifyPasswordUrl(), params, 5);
	}

	public final void submitPhoneReset() {
		String phone = verificationInput.getText().toString();
		String code = verificationCodeInput.getText().toString();
		String password = passwordInput.getText().toString();
		String confirmPassword = confirmPasswordInput.getText().toString();

		// The phone must pass RegexUtils.isMobileSimple and the code must have at least 4
		// characters before the password rules apply.
		if (TextUtils.isEmpty(phone)) {
			showLongToastRes(R.string.err_phone_null);
			verificationInput.requestFocus();
			return;
		}
		if (!RegexUtils.isMobileSimple(phone)) {
			showLongToastRes(R.string.err_phone_rule);
			verificationInput.requestFocus();
			return;
		}
		if (TextUtils.isEmpty(code)) {
			showToastRes(R.string.err_verification_null, Gravity.CENTER, Toast.LENGTH_LONG);
			verificationCodeInput.requestFocus();
			return;
		}
		if (code.length() < 4) {
			showLongToastRes(R.string.err_verification_rule);
			verificationCodeInput.requestFocus();
			return;
		}
		if (TextUtils.isEmpty(password)) {
			showLongToastRes(R.string.err_password_null);
			passwordInput.requestFocus();
			return;
		}
		if (password.length() < 6) {
			showLongToastRes(R.string.err_password_rule);
			passwordInput.requestFocus();
			return;
		}
		if (TextUtils.isEmpty(confirmPassword)) {
			showLongToastRes(R.string.err_password_null);
			confirmPasswordInput.requestFocus();
			return;
		}
		if (confirmPassword.length() < 6) {
			showLongToastRes(R.string.err_password_rule);
			confirmPasswordInput.requestFocus();
			return;
		}
		if (!password.equals(confirmPassword)) {
			showLongToastRes(R.string.err_password_equal);
			confirmPasswordInput.requestFocus();
			return;
		}

		KeyboardUtils.hideSoftInput(this);
		Map<String, String> params = new HashMap<>();
		params.put("phone", phone);
		params.put("password", password);
		params.put("repassword", confirmPassword);
		params.put("smsCode", code);
		showLoadingDialog();
		// Stores the phone actually submitted, so the login screen is prefilled with it even if it
		// differs from the profile's phone.
		verifiedAccount = phone;
		new HttpRequest(this).post(ApiUrls.getForgetPasswordPhoneUrl(), params, 1);
	}

	public final void submitEmailReset() {
		String email = verificationInput.getText().toString();
		String code = verificationCodeInput.getText().toString();
		String password = passwordInput.getText().toString();
		String confirmPassword = confirmPasswordInput.getText().toString();

		// Runs the same checks in the same order as the phone reset, with an email format check in
		// place of the phone check.
		if (TextUtils.isEmpty(email)) {
			showLongToastRes(R.string.err_mail_null);
			verificationInput.requestFocus();
			return;
		}
		if (!RegexUtils.isEmail(email)) {
			showLongToastRes(R.string.err_mail_rule);
			verificationInput.requestFocus();
			return;
		}
		if (TextUtils.isEmpty(code)) {
			showLongToastRes(R.string.err_verification_null);
			verificationCodeInput.requestFocus();
			return;
		}
		if (code.length() < 4) {
			showLongToastRes(R.string.err_verification_rule);
			verificationCodeInput.requestFocus();
			return;
		}
		if (TextUtils.isEmpty(password)) {
			showLongToastRes(R.string.err_password_null);
			passwordInput.requestFocus();
			return;
		}
		if (password.length() < 6) {
			showLongToastRes(R.string.err_password_rule);
			passwordInput.requestFocus();
			return;
		}
		if (TextUtils.isEmpty(confirmPassword)) {
			showLongToastRes(R.string.err_password_null);
			confirmPasswordInput.requestFocus();
			return;
		}
		if (confirmPassword.length() < 6) {
			showLongToastRes(R.string.err_password_rule);
			confirmPasswordInput.requestFocus();
			return;
		}
		if (!password.equals(confirmPassword)) {
			showLongToastRes(R.string.err_password_equal);
			confirmPasswordInput.requestFocus();
			return;
		}

		KeyboardUtils.hideSoftInput(this);
		Map<String, String> params = new HashMap<>();
		params.put("email", email);
		params.put("password", password);
		params.put("repassword", confirmPassword);
		params.put("emailCode", code);
		// The typed email becomes the account handed to the login screen, and the reply arrives as
		// request code 3.
		verifiedAccount = email;
		showLoadingDialog();
		new HttpRequest(this).post(ApiUrls.getForgetPasswordMailUrl(), params, 3);
	}
}
