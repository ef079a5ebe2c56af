/*
 * Drives the sign-in screen. It fills the form from saved login records, asks the server whether
 * an image code is needed, validates the input and posts the login, then opens MainActivity on
 * success. All server replies arrive in onHttpSuccess and are told apart by request code: 3 for
 * the image-code check, 2 for the code image bytes and 1 for the login itself. The
 * imageCodeRequired flag is shared state: the check reply sets it, and it decides both whether
 * validation demands a code and whether submitLogin sends one. Saved records feed the initial form
 * and the dropdown popup, and edits in the popup write back through LoginStore.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.BaseBean;
import cn.soltera.app.android.marshmallow_home.bean.LoginBean;
import cn.soltera.app.android.marshmallow_home.bean.LoginRecord;
import cn.soltera.app.android.marshmallow_home.bean.LoginSession;
import cn.soltera.app.android.marshmallow_home.bean.UserInfoBean;
import cn.soltera.app.android.marshmallow_home.wiget.ClearEditText;
import cn.soltera.app.android.marshmallow_home.wiget.DropdownEditText;

import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.SPUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.center.command.ApiUrls;
import app.center.command.HttpRequest;
import app.center.command.LoginStore;
import app.center.command.ResourceHelper;
import app.center.command.ScrollBackground;

import org.json.JSONException;
import org.json.JSONObject;

import popup.BottomPopup;

/**
 * 登陆界面
 */
public class LoginActivity extends BaseActivity {

    public DropdownEditText userEdit;
    public ClearEditText passwordEdit;
    public CheckBox rememberPasswordBox;
    public EditText imageCodeEdit;
    public ImageView imageCodeView;
    /**
     * Cached copy of the saved records, replaced with the list LoginStore returns after each add
     * or remove so the popup and form read the current set.
     */
    public List<LoginRecord> loginRecords;
    public BottomPopup popupWindow;

    /**
     * Starts false so the first check in onCreate asks the server; once it is true, later checks
     * skip the request and only load a new image.
     */
    public boolean imageCodeRequired = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        userEdit = findViewById(R.id.et_login_user);
        passwordEdit = findViewById(R.id.et_login_password);
        rememberPasswordBox = findViewById(R.id.cb_login_remember_password);
        imageCodeEdit = findViewById(R.id.et_login_image_code);
        imageCodeView = findViewById(R.id.iv_login_image_code);

        // Every view listed here sends its clicks to onClick, which switches on these same ids.
        int ids[] = new int[]{R.id.tv_login_register, R.id.tv_login_forget_password,
                R.id.iv_login_image_code, R.id.btn_submit};
        for (int i = 0; i < ids.length; i++) {
            View view = findViewById(ids[i]);
            view.setOnClickListener(this);
        }
        loadLastLogin();
        userEdit.setOnClickListener(() -> {
            showRecordPopup();
            return false;
        });
        new ScrollBackground(this, findViewById(R.id.root), R.mipmap.login_background);

        // Runs after the views exist, because a true reply calls refreshImageCode, which touches
        // the image-code layout.
        checkImageCodeRequired();
    }

    /**
     * An explicit loginName extra wins and fills only the user name, leaving the password empty
     * and the remember box untouched. Otherwise the first stored record fills both fields and
     * ticks remember. With no extra and no records the form stays blank.
     */
    public final void loadLastLogin() {
        this.loginRecords = LoginStore.loadLoginRecords();
        LoginStore.dumpLoginRecords("loadLoginRecord", this.loginRecords);
        final String loginName = getIntent().getStringExtra("loginName");
        if (!TextUtils.isEmpty(loginName)) {
            userEdit.setText(loginName);
        } else if (this.loginRecords.size() > 0) {
            userEdit.setText(this.loginRecords.get(0).getLoginName());
            passwordEdit.setText(this.loginRecords.get(0).decryptPassword());
            rememberPasswordBox.setChecked(true);
        }
    }

    @Override
    public boolean onHttpSuccess(HttpRequest.DeviceRequest request, Object result) {
        // When the base handler rejects the reply, nothing here runs and false is returned;
        // otherwise the loading dialog is closed for every request code.
        if (!super.onHttpSuccess(request, result)) {
            return false;
        }
        dismissLoadingDialog();
        if (request.getRequestCode() == 3) {
            final BaseBean baseBean = new Gson().fromJson(result.toString(), BaseBean.class);
            // Reset before parsing, so a non-200 reply or a missing or malformed data field leaves
            // the code not required.
            imageCodeRequired = false;
            if (baseBean.code == 200) {
                try {
                    JSONObject dataObject = new JSONObject(baseBean.data.toString());
                    imageCodeRequired = dataObject.getBoolean("imageCode");
                    if (imageCodeRequired) {
                        refreshImageCode();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else if (request.getRequestCode() == 2) {
            final byte[] bytes = (byte[]) result;
            final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            imageCodeView.setImageBitmap(bitmap);
        } else if (request.getRequestCode() == 1) {
            BaseBean baseBean = new Gson().fromJson(result.toString(), BaseBean.class);
            JSONObject dataObject = null;
            if (((JSONObject) result).has("data")) {
                try {
                    dataObject = ((JSONObject) result).getJSONObject("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // With no data object the bean is parsed from an empty string, which Gson turns into
            // null, so the check below reports a failure instead of starting a session.
            LoginBean loginBean = new Gson().fromJson(dataObject == null ? "" : dataObject.toString(),
                    LoginBean.class);
            // Login counts as successful only with code 200, user info present and a nonzero
            // mqttId; any missing piece falls to the failure branch with the server's message.
            if (baseBean.code == 200 && loginBean != null && loginBean.userInfo != null
                    && loginBean.mqttId != 0) {
                LoginSession session = new LoginSession(loginBean.sessionId, loginBean.userInfo,
                        loginBean.mqttId);
                LoginStore.setSession(session);
                // The mqttId is stored under the typed user name so the next submitLogin for that
                // name can send it back.
                LoginStore.setMqttId(userEdit.getText().toString(), loginBean.mqttId);
                SPUtils.getInstance("splash").put("agreement", true);
                startActivity(new Intent(this, MainActivity.class));
                finish();
            } else {
                showLoginFailure(baseBean.msg);
                // A failed attempt re-runs the check, so the server can start demanding an image
                // code; if one is already required, a fresh image is loaded.
                checkImageCodeRequired();
            }

        }
        return true;
    }

    @Override
    public boolean onHttpFailure(HttpRequest.DeviceRequest request, Exception error) {
        if (!super.onHttpFailure(request, error)) {
            return false;
        }

        // Only a failed login shows a toast; failures of the check or image requests are silent
        // here.
        if (request.getRequestCode() == 1) {
            showLoginFailure(null);
        }
        return true;
    }

    public final void showLoginFailure(String msg) {
        dismissLoadingDialog();
        new StringBuilder().append("loginFail:").append(msg);
        String showMsg;
        // A null or empty message, as passed by onHttpFailure, falls back to the generic
        // login-failed string.
        if (TextUtils.isEmpty(msg)) {
            showMsg = ResourceHelper.getString(this, R.string.err_login_failed);
        } else {
            showMsg = msg;
        }
        showLongToast(showMsg);
    }

    /**
     * 刷新验证码
     */
    public final void refreshImageCode() {
        final RelativeLayout layout = findViewById(R.id.rl_login_image_code);
        // Reveals the image-code row the first time a code is needed; nothing in this class hides
        // it again.
        if (layout.getVisibility() != View.VISIBLE) {
            layout.setVisibility(View.VISIBLE);
        }
        // The 2 is the request code that onHttpSuccess matches to decode the image.
        new HttpRequest(this).getBytes(ApiUrls.imageCodeUrl(), 2, 1);
    }

    public final void submitLogin() {
        Map<String, String> params = new HashMap<>();
        params.put("username", userEdit.getText().toString());
        params.put("password", passwordEdit.getText().toString());
        // Sends the mqttId saved by an earlier successful login for this exact name; a value of 0
        // is treated as none, and the field is omitted.
        long lastMqttId = LoginStore.getMqttId(userEdit.getText().toString());
        if (lastMqttId != 0) {
            params.put("mqttId", lastMqttId + "");
        }
        if (imageCodeRequired) {
            params.put("imageCode", imageCodeEdit.getText().toString().trim());
        }
        new HttpRequest(this).post(ApiUrls.loginUrl(), params, 1);
    }

    /**
     * 检测验证码、登录按钮 事件监听
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_login_image_code:
                refreshImageCode();
                break;
            case R.id.btn_submit:
                attemptLogin();
                break;
            case R.id.tv_login_register:
                openRegister();
                break;
            case R.id.tv_login_forget_password:
                openFindPassword();
                break;
        }
    }

    public final void checkImageCodeRequired() {
        if (!imageCodeRequired) {
            new HttpRequest(this).get(ApiUrls.checkUrl(5), 3);
        } else {
            refreshImageCode();
        }
    }

    /**
     * 登录验证
     */
    public final void attemptLogin() {

        // Only the user name is trimmed for validation; the password is checked as typed, so a
        // password made of spaces passes.
        String username = userEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        boolean rememberPassword = rememberPasswordBox.isChecked();

        // Each failed rule shows its message, focuses the offending field, raises the keyboard and
        // returns, so at most one error is shown per tap.
        if (username.equals("")) {
            showLongToastRes(R.string.err_user_null);
            userEdit.requestFocus();
            KeyboardUtils.showSoftInput();
            return;
        }

        if (password.equals("")) {
            showLongToastRes(R.string.err_password_null);
            passwordEdit.requestFocus();
            KeyboardUtils.showSoftInput();
            return;
        }

        if (imageCodeRequired) {
            String inputAuthCode = imageCodeEdit.getText().toString().trim();
            if (inputAuthCode.equals("")) {
                showLongToastRes(R.string.err_auth_code_null);
                imageCodeEdit.requestFocus();
                KeyboardUtils.showSoftInput();
                return;
            }
        }

        // The record is saved here, before the server answers, so it is kept even if the login
        // later fails.
        if (rememberPassword) {
            this.loginRecords = LoginStore.addLoginRecord(username, password);
            LoginStore.dumpLoginRecords("afterSave", this.loginRecords);
        }

        // The dialog opened here is closed in onHttpSuccess or, for a failed login, in
        // showLoginFailure.
        showLoadingDialog();
        submitLogin();
    }

    public final void openRegister() {
        startActivity(new Intent(this, RegisterActivity.class));
    }

    public final void openFindPassword() {
        startActivity(new Intent(this, FindPasswordActivity.class));
    }

    public final void showRecordPopup() {
        if (this.loginRecords.size() < 1) {
            showShortToastRes(R.string.login_no_record);
            return;
        }

        View view = LayoutInflater.from(this).inflate(R.layout.ppw_login_record, null);
        BaseQuickAdapter<LoginRecord, BaseViewHolder> listAdapter =
                new LoginRecordAdapter(R.layout.item_login_record, this.loginRecords);
        // Registers the delete icon so its taps go to removeRecord, while taps elsewhere on a row
        // go to fillFromRecord.
        listAdapter.addChildClickViewIds(R.id.iv_login_record_delete);
        listAdapter.setOnItemClickListener(this::fillFromRecord);
        listAdapter.setOnItemChildClickListener(this::removeRecord);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(listAdapter);
        // Hides the keyboard before showing the dropdown, which is non-focusable and closes on an
        // outside touch.
        KeyboardUtils.hideSoftInput(this);
        popupWindow = new BottomPopup.BottomPopupBuilder(this)
                .setView(view)
                .setFocusable(false)
                .setOutsideTouchable(true)
                .setAnimationStyle(R.style.dropdown_anim)
                .setSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .build()
                .showAsDropDown(userEdit, 0, -10);
        popupWindow.getPopupWindow().setOnDismissListener(this::onRecordPopupDismissed);
    }

    /**
     * Picking a record fills both fields with its decrypted password, ticks remember and closes
     * the popup.
     */
    private void fillFromRecord(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        LoginRecord record = (LoginRecord) adapter.getItem(position);
        userEdit.setText(record.getLoginName());
        passwordEdit.setText(record.decryptPassword());
        rememberPasswordBox.setChecked(true);
        popupWindow.dismiss();
    }

    /**
     * Removes the record from the store and from the adapter's list at the same position; when the
     * store reports none left, the popup closes.
     */
    private void removeRecord(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        this.loginRecords = LoginStore.removeLoginRecord(((LoginRecord) adapter.getItem(position)).getLoginName());
        adapter.removeAt(position);
        if (this.loginRecords.size() <= 0) {
            popupWindow.dismiss();
        }
    }

    private void onRecordPopupDismissed() {
        this.popupWindow.dismiss();
    }

    /**
     * Binds each row to its login name only, so passwords never appear in the list.
     */
    public class LoginRecordAdapter extends BaseQuickAdapter<LoginRecord, BaseViewHolder> {

        public LoginRecordAdapter(int layoutResId, List<LoginRecord> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, LoginRecord item) {
            helper.setText(R.id.tv_login_record_user, item.getLoginName());
        }
    }
}
