/*
 * Returns the subgroup's name, or an empty string for a null subgroup.
 */
package app.center.command;

import cn.soltera.app.android.marshmallow_home.bean.SubgroupBean;

/**
 * 分组名称助手类
 */
public class SubgroupNames {

    /**
     * 返回分组名称，分组为空时返回空字符串
     */
    public static String describe(SubgroupBean subgroup) {
        if (subgroup == null)
            return "";
        return subgroup.getName();
    }
}
