/*
 * Holds one device's upgrade status: its serial number, name and room, and a list of modules, each
 * with its own state and progress. getStatePriority combines the module states into a single rank.
 * sortByPriority orders devices by that rank, highest first, then by room and display name. The
 * per-module getters read straight from the module list by index.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 设备升级信息
 */

@SuppressWarnings("WeakerAccess")
public class UpdateInfoBean {
    private static final String TAG = "UpdateInfoBean";

    public static class UpdateModule {
        public String name;
        public String version;
        /**
         * Expected to be one of the STATE_ values below, 1 to 7.
         */
        public int state;
        public int progress;
    }

    public static final int STATE_NEED = 1; // 需要升级
    public static final int STATE_DOWNLOADING = 2; // 正在下载
    public static final int STATE_DOWNLOADING_FAILURE = 3; // 下载失败
    public static final int STATE_WAITING = 4; // 等待升级
    public static final int STATE_UPGRADING = 5; // 正在升级
    public static final int STATE_SUCCESS = 6; // 升级成功
    public static final int STATE_FAILURE = 7; // 升级失败

    /**
     * Sorts the list in place: higher rank first (rb minus lb), then room ascending with a null
     * room read as "", then display name; so a device that is upgrading comes before one that is
     * downloading.
     */
    public static void sortByPriority(List<UpdateInfoBean> items) {
        Collections.sort(items, new Comparator<UpdateInfoBean>() {
            @Override
            public int compare(UpdateInfoBean lb, UpdateInfoBean rb) {
                if (lb.getStatePriority() != rb.getStatePriority()) {
                    return rb.getStatePriority() - lb.getStatePriority();
                } else if (!lb.getRoom().equals(rb.getRoom())) {
                    return lb.getRoom().compareTo(rb.getRoom());
                } else {
                    return lb.getDisplayName().compareTo(rb.getDisplayName());
                }
            }
        });
    }

    private String sn;

    private String name;
    private String room;
    private List<UpdateModule> modules;

    public int getModuleCount() {
        return ((modules != null) ? modules.size() : 0);
    }

    public String getDisplayName() {
        // Falls back to the serial number when no name is set.
        return name == null ? sn : name;
    }

    public String getModuleName(int index) {
        // The index must be in 0..getModuleCount()-1.
        return modules.get(index).name;
    }

    public int getModuleProgress(int index) {
        return modules.get(index).progress;
    }

    public String getRoom() {
        // A null room reads as "", which lets the sort compare rooms without null checks.
        return (room == null) ? "" : room;
    }

    public String getSn() {
        return sn;
    }

    public int getModuleState(int index) {
        return modules.get(index).state;
    }

    public int getStatePriority() {
        // 按状态索引的优先级
        int[] priority = new int[]{0, 1, 6, 3, 5, 7, 2, 4};
        // Starts at 0, so a device with an empty module list ranks lowest. Modules in states 2 and
        // 6 give max(6, 2) = 6.
        int max = priority[0];
        for (UpdateModule module : modules) {
            // States outside 0..7 would index past the table, so they are skipped.
            if ((module.state >= 8) || (module.state < 0)) {
                // 无效状态，跳过
                continue;
            }

            if (priority[module.state] > max) {
                max = priority[module.state];
            }
        }

        return max;
    }

    public String getModuleVersion(int index) {
        return modules.get(index).version;
    }
}
