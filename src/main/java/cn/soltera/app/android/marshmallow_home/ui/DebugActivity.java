/*
 * Shows a debug menu with two entries, each opening its own screen: the connection entry starts
 * DebugConnectionActivity and the MQTT entry starts DebugMqttActivity. onCreate sets the layout
 * before finding the title views and attaching listeners, because both steps look up views by id
 * in that layout.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.myzm.marshmallow_home.R;

/**
 * 调试菜单：网络状态、手动MQTT
 */
public class DebugActivity extends BaseActivity {

    @Override
    public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();
        findViewById(R.id.tv_connection).setOnClickListener(this);
        findViewById(R.id.tv_mqtt).setOnClickListener(this);
    }

    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();
        setTitle(R.string.debug_title);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The base class handles the click first. Ids other than the two menu entries then fall
        // through here without effect.
        int id = v.getId();
        if (id == R.id.tv_connection) {
            startActivity(new Intent(this, DebugConnectionActivity.class));
        } else if (id == R.id.tv_mqtt) {
            startActivity(new Intent(this, DebugMqttActivity.class));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        findTitleBarViews();
        setTitleBarClickListeners();
    }
}
