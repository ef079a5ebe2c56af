/*
 * Holds two lazily built lists of curtain DeviceAction entries, both labelled from string
 * resources: key actions with values 0-2 and motor opening modes with values 0-3. init must run
 * before getActions, findAction or getAll; until then the lists are null and findAction throws on
 * iteration. Each list is built only once, so its labels keep the language of the context passed
 * to the first init.
 */
package app.center.command;

import android.content.Context;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceAction;

import java.util.ArrayList;
import java.util.List;

/**
 * 窗帘操作指令助手类
 */
public class CurtainActions {

    /**
     * 按键动作: 0停止 1打开 2关闭
     */
    public static List<DeviceAction>	actions;

    /**
     * 电机开合方式: 0左开 1右开 2对开 3卷帘
     */
    public static List<DeviceAction>	openWays;

    public static void init(Context context)
    {
        // The null checks make repeated init calls cheap and keep later calls from rebuilding or
        // duplicating entries.
        if( actions == null )
        {
            actions	= new ArrayList<>();
            actions.add(new DeviceAction(DeviceAction.SCOPE_CURTAIN, context.getString(R.string.curtain_key_stop),
                    0));
            actions.add(new DeviceAction(DeviceAction.SCOPE_CURTAIN, context.getString(R.string.curtain_key_open),
                    1));
            actions.add(new DeviceAction(DeviceAction.SCOPE_CURTAIN, context.getString(R.string.curtain_key_close),
                    2));
        }

        if( openWays == null )
        {
            openWays	= new ArrayList<>();
            openWays.add(new DeviceAction(DeviceAction.SCOPE_CURTAIN, context.getString(R.string.curtain_open_left),
                    0));
            openWays.add(new DeviceAction(DeviceAction.SCOPE_CURTAIN, context.getString(R.string.curtain_open_right),
                    1));
            openWays.add(new DeviceAction(DeviceAction.SCOPE_CURTAIN, context.getString(R.string.curtain_open_folio),
                    2));
            openWays.add(new DeviceAction(DeviceAction.SCOPE_CURTAIN, context.getString(R.string.curtain_open_roll),
                    3));
        }
    }

    public static List<DeviceAction> getActions()
    {
        return actions;
    }

    public static DeviceAction findAction(int action)
    {
        for (DeviceAction eachAction : actions) {
            // Returns the first entry for which matchesValue holds, in insertion order (stop,
            // open, close), or null when none matches.
            if (eachAction.matchesValue(action))
                return eachAction;
        }

        return null;
    }

    public static List<DeviceAction> getAll()
    {
        return openWays;
    }
}
