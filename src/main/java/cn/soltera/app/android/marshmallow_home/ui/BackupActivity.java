/*
 * Shows the default place's name and key and copies the key to the clipboard when either one is
 * tapped. A separate scene entry opens the scene backup screen. The place is read from PlaceCache
 * once, when the activity object is constructed, and both the labels and the copy action depend on
 * it being non-null.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.center.command.PlaceCache;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;

public class BackupActivity extends BaseActivity {

    public PlaceInfoBean placeInfo;

    /**
     * Runs before onCreate. A null place leaves the labels as they are in the layout and makes
     * copying report failure.
     */
    public BackupActivity() {
        placeInfo = PlaceCache.getDefaultPlace();
    }

    @Override
    public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();
        // Routes taps on all three rows to onClick below.
        int[] ids = new int[]{
                R.id.tv_place, R.id.tv_place_key, R.id.tv_scene
        };
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();
        setTitle(R.string.mgmt_backup);

        // The key label is built by formatting the place key into the backup_place_key string.
        if (placeInfo != null) {
            ((TextView) findViewById(R.id.tv_place)).setText(placeInfo.getEnvName());
            ((TextView) findViewById(R.id.tv_place_key)).setText(
                    String.format(getString(R.string.backup_place_key), placeInfo.getEnvKey()));
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        switch (id) {
            // Tapping either the name or the key copies the key.
            case R.id.tv_place:
            case R.id.tv_place_key:
                copyPlaceKey();
                break;
            case R.id.tv_scene:
                openSceneActivity();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);
        findTitleBarViews();
        setTitleBarClickListeners();
    }

    public final void copyPlaceKey() {
        // With no place there is nothing to copy, so only the failure toast is shown.
        if (placeInfo == null) {
            showLongToastRes(R.string.backup_place_key_copy_fail);
            return;
        }
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("", placeInfo.getEnvKey()));
        showLongToastRes(R.string.backup_place_key_copy_success);
    }

    public final void openSceneActivity() {
        // Started without a result, so nothing here reloads when the user returns.
        Intent it = new Intent(this, BackupSceneActivity.class);
        startActivity(it);
    }
}
