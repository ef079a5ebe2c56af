/*
 * Inflates the fragment_mgmt layout and turns its ten text entries into links, each opening a
 * separate activity. On each onStart it runs the inherited title-bar setup and then sets this
 * fragment as the click listener of every entry. onClick first forwards the view to the host
 * activity through the base class and then starts the activity that matches the view id. rootView
 * is assigned in onCreateView, which the fragment lifecycle runs before onStart, so bindListeners
 * can look up the entries from it.
 */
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

    /**
     * Reassigned each time the view is created, so it always refers to the current layout for the
     * lookups in bindListeners.
     */
    public View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_mgmt, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // initData runs before bindListeners, and both run on every start, not only the first;
        // setting the same click listener again replaces the old one, so repeated starts do not
        // stack listeners.
        initData();
        bindListeners();
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        // Every id here must exist in fragment_mgmt: findViewById returns null for a missing one,
        // and the setOnClickListener call then throws.
        int[] ids = {
                R.id.tv_add_device, R.id.tv_room, R.id.tv_light_subgroup, R.id.tv_curtain_subgroup,
                R.id.tv_voice, R.id.tv_device, R.id.tv_scene,
                R.id.tv_automation, R.id.tv_update, R.id.tv_backup
        };
        // The same ten ids reappear as the cases of onClick, so an entry added here needs a
        // matching case there.
        for (int id : ids) {
            rootView.findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void initData() {
        // Adds nothing beyond the base class's title-bar lookup.
        super.initData();
    }

    @Override
    public void onClick(View v) {
        // The activity sees every click first, including the ten handled below, before the
        // matching screen is started.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_add_device:
                startActivity(new Intent(getContext(), AddDevicesActivity.class));
                break;
            case R.id.tv_room:
                startActivity(new Intent(getContext(), RoomMgmtActivity.class));
                break;
            case R.id.tv_voice:
                startActivity(new Intent(getContext(), VoiceDeviceActivity.class));
                break;
            case R.id.tv_scene:
                startActivity(new Intent(getContext(), SceneMgmtActivity.class));
                break;
            case R.id.tv_backup:
                startActivity(new Intent(getContext(), BackupActivity.class));
                break;
            case R.id.tv_device:
                startActivity(new Intent(getContext(), DeviceMgmtActivity.class));
                break;
            case R.id.tv_automation:
                startActivity(new Intent(getContext(), AutomationMgmtActivity.class));
                break;
            case R.id.tv_light_subgroup:
                startActivity(new Intent(getContext(), LightSubgroupMgmtActivity.class));
                break;
            case R.id.tv_curtain_subgroup:
                startActivity(new Intent(getContext(), CurtainSubgroupMgmtActivity.class));
                break;
            case R.id.tv_update:
                startActivity(new Intent(getContext(), UpdateDeviceActivity.class));
                break;
            // Any other view id starts nothing here.
            default:
        }
    }
}
