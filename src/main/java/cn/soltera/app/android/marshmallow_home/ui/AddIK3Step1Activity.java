/*
 * First screen of IK3 setup. Next is enabled only while the blink checkbox is ticked, and the
 * other link opens a factory-reset instruction dialog. Next passes the gateway extra to step 2 and
 * closes this screen.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.myzm.marshmallow_home.R;

import app.dialog.CommonDialog;

public class AddIK3Step1Activity extends BaseActivity {

    public Button nextButton;
    public CheckBox blinkCheckBox;
    public TextView otherTextView;
    /**
     * The "" default is replaced in initData by the intent extra. getStringExtra returns null when
     * that extra is absent, so step 2 may receive null.
     */
    public String gateway = "";

    @Override
    public void initData() {
        super.initData();
        Intent intent = getIntent();
        gateway = intent.getStringExtra("gateway");
    }

    @Override
    public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();
        nextButton.setOnClickListener(this);
        blinkCheckBox.setOnClickListener(this);
        otherTextView.setOnClickListener(this);
    }

    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();
        setTitle(R.string.series_ik3);
        nextButton = findViewById(R.id.btn_next);
        blinkCheckBox = findViewById(R.id.cb_blink);
        otherTextView = findViewById(R.id.tv_other);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_next:
                goToStep2();
                break;
            case R.id.cb_blink:
                // Next follows the checkbox on each tap, and this is the only place in this class
                // that changes its enabled state.
                nextButton.setEnabled(blinkCheckBox.isChecked());
                break;
            case R.id.tv_other:
                showResetDialog();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before views are looked up, and views must be found before
        // listeners are attached.
        setContentView(R.layout.activity_add_ik3_step1);
        initData();
        findTitleBarViews();
        setTitleBarClickListeners();
    }

    public final void goToStep2() {
        Intent intent = new Intent(this, AddIK3Step2Activity.class);
        intent.putExtra("gateway", gateway);
        startActivity(intent);
        // Finishing means pressing Back in step 2 does not return to this screen.
        finish();
    }

    public final void showResetDialog() {
        // The dialog only shows information: no listener is attached, so closing it changes
        // nothing on this screen.
        new CommonDialog(this)
                .setMessage(getString(R.string.add_IK3_step1_reset_message))
                .setDialogTitle(getString(R.string.reset_factory))
                .setHideButtons(true)
                .show();
    }
}
