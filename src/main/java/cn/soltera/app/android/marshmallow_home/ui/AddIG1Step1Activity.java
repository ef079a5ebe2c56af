/*
 * Runs the first step of adding an IG1-series device. The user ticks a checkbox to confirm the
 * device is blinking, which enables the next button. Next opens step 2 and closes this screen,
 * passing on the gateway SN and the place settings received from the previous screen.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import com.google.gson.Gson;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;

/**
 * 添加IG1步骤1.
 */
public class AddIG1Step1Activity extends BaseActivity {
    /**
     * 网关的SN码.
     */
    public String gateway;
    /**
     * 场所设置信息对象
     */
    public PlaceSettingsBean placeSettings;

    /**
     * 下一步按钮控件
     */
    public Button nextButton;
    /**
     * 闪烁确认复选框控件
     */
    public CheckBox blinkCheckBox;

    @Override
    public void initData() {
        super.initData();
        Intent intent = getIntent();
        gateway = intent.getStringExtra("gateway");
        String json = intent.getStringExtra("placeSettings");
        // placeSettings is parsed from the JSON extra only so it can be serialised again for step
        // 2; this screen reads none of its fields.
        placeSettings = new Gson().fromJson(json, PlaceSettingsBean.class);
    }

    @Override
    public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();
        nextButton.setOnClickListener(this);
        blinkCheckBox.setOnClickListener(this);
    }

    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();
        setTitle(R.string.series_ig1);
        nextButton = findViewById(R.id.btn_next);
        blinkCheckBox = findViewById(R.id.cb_blink);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_next: {
                Intent intent = new Intent(this, AddIG1Step2Activity.class);
                intent.putExtra("gateway", gateway);
                // Gson turns the bean back into JSON because the intent carries it as a string,
                // the same form step 1 received.
                String json = new Gson().toJson(placeSettings);
                intent.putExtra("placeSettings", json);
                startActivity(intent);

                // Finishing removes this screen from the back stack, so Back from step 2 skips it.
                finish();
                break;
            }

            case R.id.cb_blink: {
                // The next button's enabled state follows the checkbox after every click, so
                // unticking disables it again.
                nextButton.setEnabled(blinkCheckBox.isChecked());
                break;
            }

            default:{
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ig1_step1);
        initData();
        findTitleBarViews();
        setTitleBarClickListeners();
    }
}
