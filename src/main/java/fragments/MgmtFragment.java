package fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.ui.AddDevicesActivity;
import cn.soltera.app.android.marshmallow_home.ui.AutomationMgmtActivity;
import cn.soltera.app.android.marshmallow_home.ui.BackupActivity;
import cn.soltera.app.android.marshmallow_home.ui.CurtainSubgroupMgmtActivity;
import cn.soltera.app.android.marshmallow_home.ui.DeviceMgmtActivity;
import cn.soltera.app.android.marshmallow_home.ui.LightSubgroupMgmtActivity;
import cn.soltera.app.android.marshmallow_home.ui.RoomMgmtActivity;
import cn.soltera.app.android.marshmallow_home.ui.SceneMgmtActivity;
import cn.soltera.app.android.marshmallow_home.ui.UpdateDeviceActivity;
import cn.soltera.app.android.marshmallow_home.ui.VoiceDeviceActivity;

public class MgmtFragment extends BaseFragment {

    public View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_mgmt, container, false);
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
                R.id.tv_add_device, R.id.tv_room, R.id.tv_light_subgroup, R.id.tv_curtain_subgroup,
                R.id.tv_voice, R.id.tv_device, R.id.tv_scene,
                R.id.tv_automation, R.id.tv_update, R.id.tv_backup
        };
        for (int id : ids) {
            rootView.findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void initData() {
        super.initData();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_add_device:
                P1(new Intent(y(), AddDevicesActivity.class));
                break;
            case R.id.tv_room:
                P1(new Intent(y(), RoomMgmtActivity.class));
                break;
            case R.id.tv_voice:
                P1(new Intent(y(), VoiceDeviceActivity.class));
                break;
            case R.id.tv_scene:
                P1(new Intent(y(), SceneMgmtActivity.class));
                break;
            case R.id.tv_backup:
                P1(new Intent(y(), BackupActivity.class));
                break;
            case R.id.tv_device:
                P1(new Intent(y(), DeviceMgmtActivity.class));
                break;
            case R.id.tv_automation:
                P1(new Intent(y(), AutomationMgmtActivity.class));
                break;
            case R.id.tv_light_subgroup:
                P1(new Intent(y(), LightSubgroupMgmtActivity.class));
                break;
            case R.id.tv_curtain_subgroup:
                P1(new Intent(y(), CurtainSubgroupMgmtActivity.class));
                break;
            case R.id.tv_update:
                P1(new Intent(y(), UpdateDeviceActivity.class));
                break;
            default:
        }
    }
}
