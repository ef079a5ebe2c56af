/*
 * Confirms account revocation. Ticking the checkbox sets whether the submit button is enabled, and
 * submitting asks for confirmation in a dialog before the stored login record is cleared and the
 * user is logged out.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.UserInfoBean;

import app.center.command.LoginStore;

import app.dialog.CommonDialog;

public class RevokeActivity extends BaseActivity {


    public Button submitButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_revoke);
        findTitleBarViews();
        setTitleBarClickListeners();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.cb_select: {
                // Enablement follows the checkbox state after each of its clicks; the cast relies
                // on cb_select being a CheckBox.
                setSubmitEnabled(((CheckBox) view).isChecked());
                break;
            }
            case R.id.btn_submit: {
                showRevokeDialog();
                break;
            }
        }
    }

    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();
        setTitle(R.string.personal_revoke);
        // Kept in a field so that setSubmitEnabled can toggle it without a lookup each time.
        submitButton = findViewById(R.id.btn_submit);
    }

    @Override
    public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();
        // Both views use this activity as their listener; each id must exist in activity_revoke,
        // or setOnClickListener is called on null.
        int[] clickViewIds = {R.id.cb_select, R.id.btn_submit};
        for (int clickViewId : clickViewIds) {
            findViewById(clickViewId).setOnClickListener(this);
        }
    }

    public final void setSubmitEnabled(boolean enabled) {
        submitButton.setEnabled(enabled);
    }

    public final void showRevokeDialog() {
        final CommonDialog dialog = new CommonDialog(this);
        dialog.setDialogTitle(getString(R.string.revoke_revoke)).
                setMessage(getString(R.string.revoke_confirm_message)).
                setPositiveText(getString(R.string.revoke_revoke)).
                setHideButtons(false).
                setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        // The record is keyed by the stored user's nickname. When there is no user
                        // info nothing is removed, but logout(0) still runs.
                        UserInfoBean userInfo = LoginStore.getUserInfo();
                        if (userInfo != null) {
                            LoginStore.removeLoginRecord(userInfo.getNickName());
                        }
                        logout(0);
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).
                show();
    }
}
