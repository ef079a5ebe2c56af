/*
 * Returns the room's name, or an empty string when the room is null.
 */
package app.center.command;

import cn.soltera.app.android.marshmallow_home.bean.RoomBean;

/**
 * 房间名称助手类
 */
public class RoomLogger {

    /**
     * 返回房间名称，房间为空时返回空字符串
     */
    public static String describe(RoomBean room) {
        if (room == null)
            return "";
        return room.getName();
    }
}
