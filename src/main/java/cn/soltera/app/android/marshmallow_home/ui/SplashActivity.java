/*
 * Gates app entry behind a terms-and-privacy dialog, then a permission check, then routes to
 * MainActivity or LoginActivity. onStart calls showAgreementDialog. Once acceptance is stored
 * under "agreement" in the "splash" preferences, that leads to checkPermissions. checkPermissions
 * either navigates at once or asks EasyPermissions to request the four permissions. Results come
 * back through onRequestPermissionsResult into onPermissionsGranted or onPermissionsDenied.
 * permissionStatus and permissionDialog are shared state set up by checkPermissions, so both
 * callbacks depend on it having run first.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import app.center.command.LoginStore;
import app.dialog.CommonDialog;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.LoginSession;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.SPUtils;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

public class SplashActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {
    public CommonDialog permissionDialog=null;
    /**
     * The whole set must be granted before navigateToNextScreen runs; it is both the request list
     * and the keys of permissionStatus.
     */
    public final String[] permissions =new String[] {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
            Manifest.permission.CHANGE_WIFI_STATE
    };
    /**
     * Stays null until checkPermissions seeds every entry of permissions with false; grants then
     * flip entries to true across callbacks.
     */
    public HashMap<String,Boolean>permissionStatus=null;
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }
    @Override
    public void  onStart(){
        super.onStart();
        // Runs each time the activity becomes visible again, such as after returning from
        // AgreementActivity or app settings, so the agreement and permission checks are redone
        // then.
        showAgreementDialog();
    }
    public final void navigateToNextScreen(){
        LoginSession session=LoginStore.getSession();
        // A stored session means the user is already logged in, so MainActivity opens; without
        // one, LoginActivity opens.
        Intent intent = session != null ? new Intent(SplashActivity.this, MainActivity.class) : new Intent(SplashActivity.this, LoginActivity.class);
        if (session != null){
            new StringBuilder().append("session: nickName=").append(session.getUserInfo().getNickName()).append(", mqttId=").append(session.getMqttId());
        }
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // perms may hold only some of the requested permissions, so grants are merged into the
        // shared map rather than replacing it.
        for (String perm:perms){
            permissionStatus.put(perm,true);
        }
        // move on only once every required permission has been granted
        boolean all =true;
        for (String perm:permissions){
            // Unboxing is safe because checkPermissions put a value for every entry of permissions
            // before any request was made.
            if (!permissionStatus.get(perm)){
                all =false;break;
            }
        }
        if (all){
            new StringBuilder().append("onPermissionsGranted: All = ").append(Arrays.toString(perms.toArray()));
            navigateToNextScreen();
        }else{
            new StringBuilder().append("onPermissionsGranted: Some =").append(Arrays.toString(perms.toArray()));
        }
    }
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        new StringBuilder().append("onPermissionsDenied:").append(Arrays.toString(perms.toArray()));
        // Reuses the dialog created in checkPermissions. The positive action opens this app's
        // system settings so permissions can be granted by hand, and onStart then rechecks on
        // return.
        permissionDialog.setMessage(getString(R.string.perm_first_failed_message))
                .setDialogTitle(getString(R.string.perm_first_failed_title))
                .setHideButtons(true)
                .setButtonListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        getPermissionDialog().dismiss();
                        AppUtils.launchAppDetailsSettings();
                    }

                    @Override
                    public void onNegativeClick() {
                        getPermissionDialog().dismiss();
                    }
                })
                .show();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Without this forwarding, EasyPermissions would never call onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
    public final void showAgreementDialog(){
        // Defaults to false, so a first launch always shows the agreement dialog.
        boolean agree=SPUtils.getInstance("splash").getBoolean("agreement",false);
        if (agree) {
            checkPermissions();
        }else{
            String message= getString(R.string.splash_agreement_message);
            // Spans are found by searching the message for each link text. For example, a link
            // text of length 6 found at index 10 gives a span from 10 to 16.
            int agreeStart=message.indexOf(getString(R.string.splash_agreement));
            int agreeEnd=agreeStart+getString(R.string.splash_agreement).length();
            int privacyStart=(message.indexOf(getString(R.string.splash_privacy)));
            int privacyEnd=privacyStart+getString(R.string.splash_privacy).length();
            SpannableStringBuilder style=new SpannableStringBuilder(message);
            // Opens AgreementActivity with target "agreement". It is drawn in the accent colour
            // without an underline so it reads as a link.
            ClickableSpan agreeClick= new ClickableSpan() {
                @Override
                public void onClick(@NonNull View view) {
                    Intent intent = new Intent(SplashActivity.this, AgreementActivity.class);
                    intent.putExtra("target","agreement");
                    startActivity(intent);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    ds.setColor(ColorUtils.getColor(R.color.colorAccent));
                    ds.setUnderlineText(false);
                }
            };
            // Same as agreeClick except that target is "privacy", selecting the other document.
            ClickableSpan privacyClick=new ClickableSpan() {
                @Override
                public void onClick(@NonNull View view) {
                    Intent intent = new Intent(SplashActivity.this, AgreementActivity.class);
                    intent.putExtra("target","privacy");
                    startActivity(intent);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    ds.setColor(ColorUtils.getColor(R.color.colorAccent));
                    ds.setUnderlineText(false);
                }
            };
            // With EXCLUSIVE_EXCLUSIVE, text inserted at either edge of a span does not become
            // part of the link.
            style.setSpan(agreeClick,agreeStart,agreeEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            style.setSpan(privacyClick,privacyStart,privacyEnd,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            CommonDialog dialog=new CommonDialog(this);
            dialog.setDialogTitle(getString(R.string.splash_agreement_title))
                    .setSpannableMessage(style)
                    .setMaxLines(30)
                    .setPositiveText(getString(R.string.splash_agree))
                    .setNegativeText(getString(R.string.splash_disagree))
                    .setButtonListener(new CommonDialog.OnButtonClickListener() {
                        @Override
                        public void onPositiveClick() {
                            // Acceptance is saved before the permission check, so later launches
                            // skip this dialog even if the permission flow is interrupted.
                            SPUtils.getInstance("splash").put("agreement",true);
                            dialog.dismiss();
                            checkPermissions();
                        }

                        @Override
                        public void onNegativeClick() {
                            dialog.dismiss();
                            // Declining ends the app, since nothing past this screen is reachable
                            // without agreement.
                            AppUtils.exitApp();
                        }
                    }).show();
        }
    }
    public final void checkPermissions(){
        // Created once and reused, so repeated onStart calls don't build new dialogs.
        if (permissionDialog==null){
            permissionDialog=new CommonDialog(this);
        }
        // Seeded only on the first call, so grant flags recorded by earlier callbacks survive
        // later rechecks.
        if (permissionStatus==null){
            permissionStatus=new HashMap<>();
            for (String perm: permissions){
                permissionStatus.put(perm,false);
            }
        }
        // If every permission is already held, the request is skipped and navigation happens
        // immediately.
        if (EasyPermissions.hasPermissions(this,permissions)){
            new StringBuilder().append("has permissions:").append(Arrays.toString(permissions));
            navigateToNextScreen();
        }else{
            new StringBuilder().append("not permissions:").append(Arrays.toString(permissions));
            // Request code 1044 is passed back to the callbacks, which do not check it;
            // EasyPermissions shows the perm_first_req rationale when it is needed.
            PermissionRequest request=new PermissionRequest
                    .Builder(this, 1044, permissions)
                    .setRationale(R.string.perm_first_req)
                    .setTheme(R.style.EasyPermissions)
                    .build();
            EasyPermissions.requestPermissions(request);
        }
    }
    /**
     * Lets the anonymous listener in onPermissionsDenied dismiss the shared dialog.
     */
    private CommonDialog getPermissionDialog(){
        return this.permissionDialog;
    }
}
