/*
 * Second screen of the IG1 gateway setup. It reads a gateway value and JSON place settings from
 * the incoming intent and passes both on to step 3, serialising the settings again with Gson. The
 * Next button follows the confirm checkbox. refreshState ticks that box on its own when the MQTT
 * service reports a connection with no place, and it runs on every resume and every MQTT state
 * change so the button tracks the live connection.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import com.google.gson.Gson;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.Service.MyMqttService;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;

public class AddIG1Step2Activity extends BaseActivity {

    public Button connectWifiButton;
    public Button nextButton;
    public CheckBox confirmCheckBox;
    public String gateway;
    public PlaceSettingsBean placeSettings;

    @Override
    public void initData() {
        super.initData();
        Intent intent = getIntent();
        gateway = intent.getStringExtra("gateway");
        // The settings are parsed into a bean here and turned back into JSON in goToStep3, so step
        // 3 receives the same content.
        placeSettings = new Gson().fromJson(intent.getStringExtra("placeSettings"), PlaceSettingsBean.class);
    }

    @Override
    public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();
        connectWifiButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        confirmCheckBox.setOnClickListener(this);
    }

    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();
        setTitle(R.string.add_IG1_step2_title);
        connectWifiButton = findViewById(R.id.btn_connect_wifi);
        nextButton = findViewById(R.id.btn_next);
        confirmCheckBox = findViewById(R.id.cb_confirm);
        TextView tipsTextView = findViewById(R.id.tv_tips);
        // The tip text is a format string, and the fixed network-name pattern fills its
        // placeholder.
        tipsTextView.setText(String.format(getString(R.string.add_IG1_step2_tips), "IoT_xxxx"));
    }

    @Override
    public void onMqttStateChanged(int state, String message) {
        super.onMqttStateChanged(state, message);
        refreshState();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_connect_wifi:
                openWifiSettings();
                break;
            case R.id.btn_next:
                goToStep3();
                break;
            case R.id.cb_confirm:
                // Next follows the checkbox on every tap, so unticking the box disables Next
                // again.
                nextButton.setEnabled(confirmCheckBox.isChecked());
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before findTitleBarViews looks up views, and listeners can
        // only be attached once those fields are assigned.
        setContentView(R.layout.activity_add_ig1_step2);
        initData();
        findTitleBarViews();
        setTitleBarClickListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshState();
    }

    public final void openWifiSettings() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // Opens the system Wi-Fi settings. When the utility reports that no activity could be
        // started, an error toast is shown instead.
        if (!com.blankj.utilcode.util.ActivityUtils.startActivity(intent)) {
            showLongToastRes(R.string.err_start_activity);
        }
    }

    public final void goToStep3() {
        Intent intent = new Intent(this, AddIG1Step3Activity.class);
        intent.putExtra("gateway", gateway);
        intent.putExtra("placeSettings", (new Gson()).toJson(placeSettings));
        startActivity(intent);
        // Finishing removes this step from the back stack, so pressing Back in step 3 skips it.
        finish();
    }

    public final void refreshState() {
        new StringBuilder().append("showInfo:localMqtt: connected=").append(MyMqttService.isConnected())
                .append(", place=").append(MyMqttService.getPlace());
        // This code only ever ticks the box and never clears it, so a tick the user made survives
        // a refresh. For example, connected=true with place "" or null ticks the box and enables
        // Next. With connected=true and place "home", the box stays as it was.
        if (MyMqttService.isConnected() && TextUtils.isEmpty(MyMqttService.getPlace())) {
            confirmCheckBox.setChecked(true);
        }
        nextButton.setEnabled(confirmCheckBox.isChecked());
    }
}
