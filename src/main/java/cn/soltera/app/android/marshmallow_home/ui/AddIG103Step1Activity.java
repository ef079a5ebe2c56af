/*
 * Runs the first step of adding an IG1-03 device. The user confirms the device is blinking by
 * ticking a checkbox, which enables the next button. Next then opens step 2 with the gateway SN
 * from the intent and closes this screen.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import cn.myzm.marshmallow_home.R;

/**
 * 添加IG1-03步骤1.
 */
public class AddIG103Step1Activity extends BaseActivity {

    /**
     * 网关的SN码.
     */
    public String gateway;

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
        // The gateway SN is not used here; it is only carried forward to step 2.
        gateway = intent.getStringExtra("gateway");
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
        setTitle(R.string.model_ig1_03);
        nextButton = findViewById(R.id.btn_next);
        blinkCheckBox = findViewById(R.id.cb_blink);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_next: {
                Intent intent = new Intent(this, AddIG103Step2Activity.class);
                intent.putExtra("gateway", gateway);
                startActivity(intent);

                // Finishing removes this screen from the back stack, so Back from step 2 does not
                // return here.
                finish();
                break;
            }

            case R.id.cb_blink: {
                // The next button's enabled state follows the checkbox on every click, so
                // unticking disables it again.
                nextButton.setEnabled(blinkCheckBox.isChecked());
                break;
            }

            default: {
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ig1_03_step1);
        initData();
        findTitleBarViews();
        setTitleBarClickListeners();
    }
}
