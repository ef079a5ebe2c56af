/*
 * Reuses the lighting subgroup management screen for curtains by overriding its hooks. The
 * overrides supply the title, the curtain subgroup list from placeSettings, the curtain icon set,
 * and the add, delete and modify commands, each of which returns the CenterCommands result to the
 * parent class.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import app.center.command.CenterCommands;
import app.center.command.IconResources;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.SubgroupBean;

import java.util.List;

/**
 * 窗帘分组管理：与照明分组管理相同，只是分组列表、图标和命令不同
 */
public class CurtainSubgroupMgmtActivity extends LightSubgroupMgmtActivity {

    @Override
    public void findTitleBarViews() {
        // The parent sets up the title bar first, then the curtain title replaces its title.
        super.findTitleBarViews();
        setTitle(R.string.curtain_subgroup_mgmt_title);
    }

    @Override
    protected List<SubgroupBean> getSubgroups() {
        return placeSettings.getCurtainsSubgroups();
    }

    @Override
    protected List<IconResources.IconEntry> getIcons() {
        return IconResources.getCurtainIcons();
    }

    @Override
    protected int requestAdd(SubgroupBean subgroup) {
        return CenterCommands.addCurtainSubgroup(placeInfo, subgroup);
    }

    @Override
    protected int requestDelete(int id) {
        return CenterCommands.deleteCurtainSubgroup(placeInfo, id);
    }

    @Override
    protected int requestModify(SubgroupBean subgroup) {
        return CenterCommands.updateCurtainSubgroup(placeInfo, subgroup);
    }
}
