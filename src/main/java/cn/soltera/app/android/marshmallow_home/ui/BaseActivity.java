/*
 * A shared base screen that the app's activities extend. It wires up the title bar, toasts and a
 * lazily created loading dialog, and hides the soft keyboard when a tap ends outside a text field.
 * Its lifecycle methods tie an MQTT service binding to the screen: onCreate binds when logged in,
 * onResume registers the screen as a listener and onDestroy unbinds. It also gives default HTTP
 * and MQTT callbacks that subclasses can override. The HTTP success callback logs the user out
 * when a JSON response carries code 401.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.MyApplication;
import cn.soltera.app.android.marshmallow_home.Service.MqttServiceConnection;
import cn.soltera.app.android.marshmallow_home.Service.MyMqttService;

import app.center.command.ApiUrls;
import app.center.command.HttpRequest;
import app.center.command.LoginStore;
import app.center.command.PlaceCache;

import app.dialog.LoadingDialog;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.KeyboardUtils;

import org.json.JSONException;
import org.json.JSONObject;

import com.blankj.utilcode.util.ActivityUtils;

public class BaseActivity extends AppCompatActivity implements View.OnClickListener, HttpRequest.ResponseListener, MyMqttService.MqttMessageListener {
    /**
     * Read by onClick for the title-bar back button; null means the back tap simply finishes the
     * activity.
     */
    public BackHandler backHandler = null;
    /**
     * Built on the first showLoadingDialog call and reused after that.
     */
    public LoadingDialog loadingDialog = null;
    /**
     * This field and titleBarView are set only by findTitleBarViews, so call that before
     * setTitleBarClickListeners, which skips null views.
     */
    public TextView titleBackView;
    public View titleBarView;
    /**
     * Non-null from bind until unbind; the null check in bindMqttService relies on this to avoid
     * binding twice.
     */
    public MqttServiceConnection mqttServiceConnection;

    public void bindMqttService(Context context) {
        if (MyApplication.isLoggedIn()) {
            // 绑定MQTT服务
            new StringBuilder().append(getClass().getSimpleName()).append(":bindMqttService");
            if (mqttServiceConnection == null) {
                Intent intent = new Intent(context, MyMqttService.class);
                // The context is cast to MqttMessageListener, so a caller must pass an object that
                // implements it or a ClassCastException follows; onCreate passes this activity.
                mqttServiceConnection = new MqttServiceConnection((MyMqttService.MqttMessageListener) context);
                // BIND_AUTO_CREATE starts the service if it is not already running.
                bindService(intent, mqttServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    public void setTitleBarClickListeners() {
        if (titleBackView != null) {
            titleBackView.setOnClickListener(this);
        }
        if (titleBarView != null) {
            titleBarView.setOnClickListener(this);
        }
    }

    public void findTitleBarViews() {
        titleBackView = findViewById(R.id.tv_title_bar_back);
        titleBarView = findViewById(R.id.rl_title_bar);
    }

    public void navigateToMain(AppCompatActivity context) {
        ActivityUtils.startActivity(new Intent(context, MainActivity.class));
        ActivityUtils.finishToActivity(MainActivity.class, true);
    }

    public void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
    }

    /**
     * The logout GET goes out with request code -1 and this activity as listener, but local
     * session state is cleared at once, without waiting for the reply.
     */
    public void logout(int logout_reason) {
        new StringBuilder().append("logout: reason=").append(logout_reason);
        HttpRequest httpRequest = new HttpRequest(this);
        httpRequest.get(ApiUrls.logoutUrl(), -1);
        MyApplication.clearSession();
        MyApplication.setLoggedIn(false);
        LoginStore.setSession(null);
        PlaceCache.clearCache();
        startActivity(new Intent(this, LoginActivity.class));
        ActivityUtils.finishAllActivities();
    }

    /**
     * Dispatching first keeps normal click handling unchanged; the keyboard check only runs
     * afterwards, on finger-up.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 自动隐藏小键盘,不影响点击事件的派发
        boolean superResult = super.dispatchTouchEvent(ev);
        if (ev.getAction() == android.view.MotionEvent.ACTION_UP) {
            View v = getCurrentFocus();
            // With no focused view, or with focus in an editable field, the keyboard is left as it
            // is.
            if (v == null || v instanceof EditText || v instanceof AppCompatEditText) {
                return superResult;
            }
            if (KeyboardUtils.isSoftInputVisible(this)) {
                KeyboardUtils.hideSoftInput(v);
            }
        }
        return superResult;
    }

    @Override
    public boolean onHttpFailure(HttpRequest.DeviceRequest deviceRequest, Exception ex) {
        new StringBuilder().append("onHttpFailure: flag=").append(deviceRequest.getRequestCode()).append(" URL=").append(deviceRequest.getUrl());
        ex.printStackTrace();
        // Returns true after printing the stack trace; subclasses can override to react to a
        // failed request.
        return true;
    }

    /**
     * Does nothing until bindMqttService has created the connection, for example when the user is
     * not logged in.
     */
    public void registerMqttListener(MyMqttService.MqttMessageListener listener) {
        if (mqttServiceConnection != null) {
            mqttServiceConnection.register(listener);
        }
    }

    @Override
    public void onMqttStateChanged(int state, String message) {
        // Only state 1 is acted on, with a long centred toast; other states are ignored.
        if (state == 1) {
            showToastRes(R.string.mqtt_local_connected_notice, Gravity.CENTER, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onMqttConnectionLost(int flags) {

    }

    @Override
    public void onMqttError(int errorFlags, Throwable error) {

    }

    @Override
    public boolean onMqttMessage(int level, String topic, JSONObject message) throws JSONException {
        // Accepts every message without reading it; subclasses override this to handle topics.
        return true;
    }

    /**
     * handleBack returns true when it has consumed the back tap, and false to let the activity
     * finish.
     */
    public interface BackHandler {
        boolean handleBack();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title_bar_back:
                if (backHandler == null || !backHandler.handleBack()) {
                    finish();
                }
                break;
            case R.id.rl_title_bar:
                onTitleBarClick();
                break;
        }
    }

    /**
     * Empty hook run when the title bar itself is tapped; subclasses override it.
     */
    public void onTitleBarClick() {
    }

    public void initData() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 检查缓存的Session是否正常
        if (MyApplication.isLoggedIn() && LoginStore.getSession() == null) {
            finish();
        }
        // A colour of 0 is fully transparent in ARGB.
        BarUtils.setStatusBarColor(this, 0);
        new StringBuilder().append(getClass().getSimpleName()).append(":onCreate");
        bindMqttService(this);
    }

    @Override
    public void onDestroy() {
        new StringBuilder().append(getClass().getSimpleName()).append(":onDestroy");
        // The binding is released before super.onDestroy tears the activity down.
        unbindMqttService();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        new StringBuilder().append(getClass().getSimpleName()).append(":onResume");
        // Registered on each resume, so the current screen receives MQTT callbacks once it returns
        // to the foreground.
        registerMqttListener(this);
        super.onResume();
    }

    public void showToast(CharSequence text, int gravity, int duration) {
        Toast toast;
        // Below Android 11 the stock makeText toast is used. From API 30 on, a toast view is
        // inflated from R.layout.toast, whose root must be a TextView for the cast below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            toast = android.widget.Toast.makeText(this, text, duration);
        } else {
            toast = new android.widget.Toast(getApplicationContext());
            View view = LayoutInflater.from(getApplication()).inflate(R.layout.toast, null);
            ((TextView) view).setText(text);
            toast.setView(view);
            toast.setDuration(duration);
        }
        // Gravity is applied on both branches, with no x or y offset.
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    public void showToastRes(int resId, int gravity, int duration) {
        // Resolves the string resource first, then uses the same path as showToast.
        showToast(getResources().getString(resId), gravity, duration);
    }

    public void showLongToast(CharSequence text) {
        showToast(text, Gravity.CENTER, Toast.LENGTH_LONG);
    }

    public void showShortToast(CharSequence text) {
        showToast(text, Gravity.CENTER, Toast.LENGTH_SHORT);
    }

    public void showLongToastRes(int resId) {
        showToastRes(resId, Gravity.CENTER, Toast.LENGTH_LONG);
    }

    public void showShortToastRes(int resId) {
        showToastRes(resId, Gravity.CENTER, Toast.LENGTH_SHORT);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Writes into the layout's title-bar text view instead of the window title; this does
        // nothing if the layout has no such view.
        TextView tv = findViewById(R.id.tv_title_bar_title);
        if (tv != null) {
            tv.setText(title);
        }
    }

    @Override
    public void setTitle(int titleId) {
        TextView tv = findViewById(R.id.tv_title_bar_title);
        if (tv != null) {
            tv.setText(titleId);
        }
    }

    @Override
    public boolean onHttpPrepare(HttpRequest.DeviceRequest req) {
        new StringBuilder().append("onHttpPrepare: flag=").append(req.getRequestCode()).append(" URL=").append(req.getUrl());
        return true;
    }

    @Override
    public boolean onHttpResponse(HttpRequest.DeviceRequest req, byte[] data, long receivedCount, long totalCount, boolean done) {
        new StringBuilder().append("onHttpResponse: flag=").append(req.getRequestCode()).append(" URL=").append(req.getUrl())
                .append(" bytes=").append(receivedCount).append(" total=").append(totalCount).append(" completed=").append(done);
        return true;
    }

    @Override
    public boolean onHttpSuccess(HttpRequest.DeviceRequest req, Object response) {
        new StringBuilder().append("onHttpSuccess: flag=").append(req.getRequestCode()).append(" URL=").append(req.getUrl());
        // Type 3 responses are treated as a JSONObject. For example, {"code":401} triggers
        // logout(401) and returns false; a body without "code" throws a JSONException, which is
        // caught, and the method falls through to true.
        if (req.getType() == 3) {
            new StringBuilder().append("onHttpSuccess: response=").append(((JSONObject) response).toString());
            try {
                if (((JSONObject) response).getInt("code") == 401) {
                    logout(401);
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (req.getType() == 2) {
            // Type 2 responses are treated as a plain String.
            new StringBuilder().append("onHttpSuccess: response=").append((String) response);
        }
        return true;
    }

    public void setBackHandler(BackHandler backHandler) {
        this.backHandler = backHandler;
    }

    public Button setTitleBarTextAction(int textId) {
        // Shows the text button and returns it, or returns null when the layout lacks
        // btn_title_bar_action.
        Button btn = findViewById(R.id.btn_title_bar_action);
        if (btn != null) {
            btn.setText(textId);
            btn.setVisibility(View.VISIBLE);
        }
        return btn;
    }

    public ImageButton setTitleBarAction1(int iconId) {
        // Same pattern for the first icon button: its image is set and it becomes visible.
        ImageButton btn = findViewById(R.id.btn_title_bar_action1);
        if (btn != null) {
            btn.setImageResource(iconId);
            btn.setVisibility(View.VISIBLE);
        }
        return btn;
    }

    public ImageButton setTitleBarAction2(int iconId) {
        // Same pattern for the second icon button.
        ImageButton btn = findViewById(R.id.btn_title_bar_action2);
        if (btn != null) {
            btn.setImageResource(iconId);
            btn.setVisibility(View.VISIBLE);
        }
        return btn;
    }

    public void unbindMqttService() {
        if (mqttServiceConnection != null) {
            unbindService(mqttServiceConnection);
            // Clearing the field makes a second unbind call a no-op and lets bindMqttService bind
            // again.
            mqttServiceConnection = null;
        }
    }
}
