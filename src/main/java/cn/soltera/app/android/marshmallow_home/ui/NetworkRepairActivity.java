/*
 * Repair-help screen with two tappable rows. tv_IG1_02 is hidden together with view_IG1_02, and
 * tv_IG1_03 replaces this screen with the Bluetooth repair screen.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.myzm.marshmallow_home.R;

import app.dialog.CommonDialog;

public class NetworkRepairActivity extends BaseActivity {
	@Override
	public void setTitleBarClickListeners() {
		super.setTitleBarClickListeners();

		int[] clickViewIds = {
				R.id.tv_IG1_02,
				R.id.tv_IG1_03
		};
		for (int id : clickViewIds) {
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	public void findTitleBarViews() {
		super.findTitleBarViews();

		setTitle(R.string.network_repair_1_title);

		// GONE views receive no touches, so the listener set on this row does nothing while the
		// row stays hidden.
		findViewById(R.id.tv_IG1_02).setVisibility(View.GONE);
		findViewById(R.id.view_IG1_02).setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.tv_IG1_02) {
			showRepairTips();
		} else if (v.getId() == R.id.tv_IG1_03) {
			openBluetoothRepair();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_network_repair_1);
		initData();
		findTitleBarViews();
		setTitleBarClickListeners();
	}

	public final void showRepairTips() {
		CommonDialog dialog = new CommonDialog(this);
		dialog.setHideButtons(true)
				.setDialogTitle(getString(R.string.tips))
				.setMessage(getString(R.string.network_repair_1_ig102, "IoT_xxxx"))
				.setPositiveText(getString(R.string.network_repair_1_known))
				.show();
	}

	public final void openBluetoothRepair() {
		startActivity(new Intent(this, NetworkRepairBluetoothActivity.class));
		// Finishing here means Back from the Bluetooth screen skips this one.
		finish();
	}
}
