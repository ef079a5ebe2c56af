/*
 * Shows a live diagnostic page with the phone's Wi-Fi link, the cloud and local MQTT channel
 * states, the session and default-place identifiers, and the locally discovered broker. It also
 * lets the user copy all of it as JSON. onCreate binds the views and fills them once through
 * updateStatus. It then starts a Timer that re-runs updateStatus on the UI thread every second
 * until onDestroy cancels it. copyStatusToClipboard reads back whatever the text views show at
 * that moment, so the copied snapshot is only as fresh as the last refresh.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.Service.MyMqttService;
import cn.soltera.app.android.marshmallow_home.bean.MqttDiscoveryBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;

import com.blankj.utilcode.util.NetworkUtils;

import java.util.Timer;
import java.util.TimerTask;

import app.center.command.LoginStore;
import app.center.command.PlaceCache;

import com.blankj.utilcode.util.ThreadUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DebugConnectionActivity extends BaseActivity  {

    public TextView tvPhoneWifi;
    public TextView tvMqttCloud;
    public TextView tvMqttLocal;
    public TextView tvMqttAddrApp;
    public TextView tvMqttAddrPlace;
    public TextView tvUserKey;
    public TextView tvPlaceKey;
    public TextView tvPlaceToken;
    public TextView tvMqttLocalUri;
    public TextView tvMqttLocalUser;
    public TextView tvDiscoverPlace;

    /**
     * Fetched once, when the activity object is created, rather than on each refresh; every
     * updateStatus pass reads its MQTT id, env key and token from this same reference.
     */
    public final PlaceInfoBean placeInfo = PlaceCache.getDefaultPlace();

    /**
     * Adds the title-bar action button to the base class's click registration, so onClick can
     * route it to the copy action.
     */
    @Override public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();
        for (int id : new int[] {
                R.id.btn_title_bar_action,
        }) {
            findViewById(id).setOnClickListener(this);
        }
    }

    /**
     * Must run after setContentView, because findViewById searches the inflated layout, and before
     * updateStatus, which writes into every one of these fields; the title-bar action is given the
     * copy label here.
     */
    @Override public void findTitleBarViews() {
        super.findTitleBarViews();
        setTitle("\u7f51\u7edc\u72b6\u6001");
        setTitleBarTextAction(R.string.copy);
        tvPhoneWifi = findViewById(R.id.tv_phone_wifi);
        tvMqttCloud = findViewById(R.id.tv_mqtt_cloud);
        tvMqttLocal = findViewById(R.id.tv_mqtt_local);
        tvMqttAddrApp = findViewById(R.id.tv_mqtt_addr_app);
        tvMqttAddrPlace = findViewById(R.id.tv_mqtt_addr_place);
        tvUserKey = findViewById(R.id.tv_user_key);
        tvPlaceKey = findViewById(R.id.tv_place_key);
        tvPlaceToken = findViewById(R.id.tv_place_token);
        tvMqttLocalUri = findViewById(R.id.tv_mqtt_local_uri);
        tvMqttLocalUser = findViewById(R.id.tv_mqtt_local_user);
        tvDiscoverPlace = findViewById(R.id.tv_discover_place);
    }

    /**
     * The base class handles its own title-bar clicks first; only the action button is handled
     * here.
     */
    @Override public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_title_bar_action) {
            copyStatusToClipboard();
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_connection);
        findTitleBarViews();
        setTitleBarClickListeners();
        // The first fill happens immediately, so the page is not blank during the timer's
        // one-second initial delay.
        updateStatus();


        // Timer
        timer = new Timer();
        // TimerTask runs on the Timer's own background thread, and Android views may only be
        // touched from the UI thread, so each tick posts updateStatus there; the first run is
        // after 1000 ms, then every 1000 ms.
        timer.schedule(new TimerTask() {
            @Override public void run() {
                ThreadUtils.runOnUiThread(() -> DebugConnectionActivity.this.updateStatus()); // Run on UI thread to update UI
            }
        }, 1000, 1000);
    }

    @Override public void onDestroy() {
        // Stops further ticks, so no refresh is posted against this activity's views after it is
        // destroyed.
        timer.cancel();

        super.onDestroy();
    }

    /**
     * Created in onCreate and cancelled in onDestroy, one per activity instance.
     */
    public Timer timer;

    /**
     * Groups the current view texts into three objects (status, communication, local) under one
     * root and pretty-prints it with a 4-space indent; if any put throws, text stays "?" and that
     * placeholder is copied instead.
     */
    public final void copyStatusToClipboard() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        String text = "?";
        try {
            JSONObject rootJson = new JSONObject();

            JSONObject statusJson = new JSONObject();
            JSONObject communicationJson = new JSONObject();
			JSONObject localJson = new JSONObject();

			statusJson.put("wifi", tvPhoneWifi.getText());
			statusJson.put("cloudMqtt", tvMqttCloud.getText());
			statusJson.put("localMqtt", tvMqttLocal.getText());
			rootJson.put("status", statusJson);

            communicationJson.put("appAddr", tvMqttAddrApp.getText());
            communicationJson.put("placeAddr", tvMqttAddrPlace.getText());
            communicationJson.put("userId", tvUserKey.getText());
            communicationJson.put("placeId", tvPlaceKey.getText());
            communicationJson.put("placeToken", tvPlaceToken.getText());
            rootJson.put("communication", communicationJson);

			localJson.put("url", tvMqttLocalUri.getText());
			localJson.put("token", tvMqttLocalUser.getText());
			localJson.put("placeId", tvDiscoverPlace.getText());
            rootJson.put("local", localJson);

            text = rootJson.toString(4);
        } catch (JSONException ignored) {
        }
        ClipData clip = ClipData.newPlainText("", text);
        clipboard.setPrimaryClip(clip);
        showLongToast("\u5df2\u590d\u5236\u5230\u526a\u5207\u677f");
    }

    /**
     * Rebuilds every view from its live source on each call: network utilities for Wi-Fi,
     * MyMqttService for channel states and discovery, LoginStore for session and user, and
     * placeInfo for the place fields.
     */
    public final void updateStatus() {

        if (NetworkUtils.isWifiConnected()) {
            // When connected, the Wi-Fi line includes the current Wi-Fi IP address inside
            // parentheses.
            tvPhoneWifi.setText("\u5df2\u8fde\u63a5(IP:" + NetworkUtils.getIpAddressByWifi() + ")");
        } else {
            tvPhoneWifi.setText("\u672a\u8fde\u63a5");
        }

        // Cloud state codes 0 to 3 each select their own label; any other value, for example -1 or
        // 4, shows "?".
        if (MyMqttService.getCloudState() == 0) {
            tvMqttCloud.setText("\u672a\u8fde\u63a5");
        } else if (MyMqttService.getCloudState() == 1) {
            tvMqttCloud.setText("\u6b63\u5728\u8fde\u63a5");
        } else if (MyMqttService.getCloudState() == 2) {
            tvMqttCloud.setText("\u5df2\u8fde\u63a5");
        } else if (MyMqttService.getCloudState() == 3) {
            tvMqttCloud.setText("\u5df2\u4e2d\u6b62");
        } else {
            tvMqttCloud.setText("?");
        }

        // Local state uses the same 0-to-3 label mapping as the cloud state, with "?" for anything
        // else.
        if (MyMqttService.getLocalState() == 0) {
            tvMqttLocal.setText("\u672a\u8fde\u63a5");
        } else if (MyMqttService.getLocalState() == 1) {
            tvMqttLocal.setText("\u6b63\u5728\u8fde\u63a5");
        } else if (MyMqttService.getLocalState() == 2) {
            tvMqttLocal.setText("\u5df2\u8fde\u63a5");
        } else if (MyMqttService.getLocalState() == 3) {
            tvMqttLocal.setText("\u5df2\u4e2d\u6b62");
        } else {
            tvMqttLocal.setText("?");
        }

        // Concatenating with "" turns the id into text whatever its type; a null value is shown as
        // the word "null".
        tvMqttAddrApp.setText("" + LoginStore.getSessionId());
        tvMqttAddrPlace.setText("" + placeInfo.getMqttId());
        tvUserKey.setText(LoginStore.getUserInfo().userKey);
        tvPlaceKey.setText(placeInfo.getEnvKey());
		tvPlaceToken.setText(placeInfo.getToken());
		MqttDiscoveryBean discoveryBean = MyMqttService.getDiscoveryBean();
		// With no discovered broker, the three local fields are cleared, so values from an earlier
		// tick do not linger on screen.
		if (discoveryBean != null) {
            tvMqttLocalUri.setText(discoveryBean.toUrl());
			tvMqttLocalUser.setText(discoveryBean.username);
			tvDiscoverPlace.setText(discoveryBean.place);
		} else {
			tvMqttLocalUri.setText("");
			tvMqttLocalUser.setText("");
			tvDiscoverPlace.setText("");
        }

    }

}
