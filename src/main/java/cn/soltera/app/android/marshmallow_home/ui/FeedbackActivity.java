/*
 * Shows the support contact screen. Each contact string resource (phone, web and mail) is either
 * written into its text view or, when it is empty, has its whole row hidden.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.myzm.marshmallow_home.R;

public class FeedbackActivity extends BaseActivity {
    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();
        setTitle(R.string.personal_feedback);
        String phone = getString(R.string.oem_phone);
        String mail = getString(R.string.oem_mail);
        String web = getString(R.string.oem_web);
        // TextUtils.isEmpty treats null and "" alike, so a blank resource removes the entire row
        // instead of showing an empty label beside its caption.
        if (TextUtils.isEmpty(phone)) {
            findViewById(R.id.ll_phone).setVisibility(View.GONE);
        } else {
            TextView tvPhone = (TextView) findViewById(R.id.tv_phone);
            tvPhone.setText(phone);
        }

        if (TextUtils.isEmpty(web)) {
            findViewById(R.id.ll_web).setVisibility(View.GONE);
        } else {
            TextView tvWeb = (TextView) findViewById(R.id.tv_web);
            tvWeb.setText(web);
        }

        if (TextUtils.isEmpty(mail)) {
            findViewById(R.id.ll_mail).setVisibility(View.GONE);
        } else {
            TextView tvMail = (TextView) findViewById(R.id.tv_mail);
            tvMail.setText(mail);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before findTitleBarViews runs, because every findViewById
        // lookup there would otherwise return null and the setText calls would throw.
        setContentView(R.layout.activity_feedback);

        findTitleBarViews();
        setTitleBarClickListeners();
    }
}
