/*
 * Shows the app version and the stored user's nickname, and routes taps on its entries to
 * agreement, privacy, feedback, password and revoke screens, an update check, a debug screen or a
 * logout confirmation. On each onStart it fills the texts through initData and then wires eight
 * views to onClick, which forwards to the activity before dispatching by id. Three taps on the
 * head image open the debug screen. Logout goes through a two-button dialog, and only the positive
 * button calls MainActivity.logout.
 */
package fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.center.command.AppUpdater;
import app.center.command.LoginStore;
import app.dialog.CommonDialog;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.UserInfoBean;
import cn.soltera.app.android.marshmallow_home.ui.AgreementActivity;
import cn.soltera.app.android.marshmallow_home.ui.DebugActivity;
import cn.soltera.app.android.marshmallow_home.ui.FeedbackActivity;
import cn.soltera.app.android.marshmallow_home.ui.MainActivity;
import cn.soltera.app.android.marshmallow_home.ui.ModifyPasswordActivity;
import cn.soltera.app.android.marshmallow_home.ui.RevokeActivity;

import com.blankj.utilcode.util.AppUtils;

public class PersonalFragment extends BaseFragment {
    public View rootView;

    public TextView versionText, nameText;
    /**
     * Reset only after the third tap, so taps spread over any span of time, even across onStart
     * calls, add up to the same count.
     */
    public int clickCount = 0;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_personal, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        initData();
        bindListeners();
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        int[] ids = {
                R.id.iv_head, R.id.tv_app_update, R.id.tv_agreement, R.id.tv_privacy,
                R.id.tv_feedback, R.id.tv_password, R.id.tv_revoke, R.id.tv_logout};
        for (int id : ids) {
            rootView.findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void initData() {
        super.initData();
        ImageView headView = rootView.findViewById(R.id.iv_head);
        nameText = rootView.findViewById(R.id.tv_name);
        versionText = rootView.findViewById(R.id.tv_version);
        // The stored user is used without a null check, so LoginStore must hold a user by the time
        // onStart runs.
        UserInfoBean userInfoBean = LoginStore.getUserInfo();
        versionText.setText(AppUtils.getAppVersionName());
        nameText.setText(userInfoBean.getNickName());
    }

    /**
     * The "target" extra is how AgreementActivity is told which text to show; onClick passes
     * "agreement" or "privacy".
     */
    public final void openAgreement(String target) {
        Intent intent = new Intent(getActivity(), AgreementActivity.class);
        intent.putExtra("target", target);
        startActivity(intent);
    }

    public final void checkUpdate() {
        // Uses the activity captured in onStart, so this is only reached after onStart has run.
        AppUpdater.checkUpdate(activity, true);
    }

    /**
     * Example: the first and second taps only raise the count; the third makes it 3, opens
     * DebugActivity and resets it to 0, so a fourth tap starts over at 1.
     */
    public final void countDebugClick() {
        // 点击头像三次进入调试页面
        if (++clickCount >= 3) {
            startActivity(new Intent(getActivity(), DebugActivity.class));
            clickCount = 0;
        }
    }

    public final void confirmLogout() {
        // The anonymous listener captures this dialog, so it must stay in a local that is never
        // reassigned.
        CommonDialog dialog = new CommonDialog(getActivity());
        dialog.setMessage(getString(R.string.personal_logout_message))
                .setDialogTitle(getString(R.string.personal_logout_title))
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        // Both buttons dismiss first; only the positive one then casts the host to
                        // MainActivity and calls logout(0), and the cast throws for any other
                        // host.
                        dialog.dismiss();
                        ((MainActivity) getActivity()).logout(0);
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    public final void openFeedback() {
        startActivity(new Intent(getActivity(), FeedbackActivity.class));
    }

    public final void openModifyPassword() {
        startActivity(new Intent(getActivity(), ModifyPasswordActivity.class));
    }

    /** 注销账号入口（仅注销账号操作）*/
    public final void openRevoke() {
        startActivity(new Intent(getActivity(), RevokeActivity.class));
    }

    @Override
    public void onClick(View v) {
        // The activity receives the click before this switch; the eight cases match the eight ids
        // wired in bindListeners, and any other id falls through with no effect.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_head:
                countDebugClick();
                break;
            case R.id.tv_app_update:
                checkUpdate();
                break;
            case R.id.tv_agreement:
                // 跳转到协议页面
                openAgreement("agreement");
                break;
            case R.id.tv_privacy:
                openAgreement("privacy");
                // 跳转到隐私页面
                break;
            case R.id.tv_logout:
                confirmLogout();
                break;
            case R.id.tv_feedback:
                openFeedback();
                break;
            case R.id.tv_password:
                openModifyPassword();
                break;
            case R.id.tv_revoke:
                openRevoke();
                break;
        }
    }
}
