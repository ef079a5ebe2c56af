/*
 * Holds the two colour-temperature step actions and checks user-entered Kelvin values against the
 * inclusive 2700–6500 range. init must run before findAction, which walks the static list and
 * returns the first action whose matchesValue accepts the code, or null.
 */
package app.center.command;

import android.content.Context;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceAction;

import java.util.ArrayList;
import java.util.List;

/**
 * 色温操作指令助手类
 */
public class KelvinActions {

    public static List<DeviceAction>	actions;

    public static void init(Context context)
    {
        // The list is built only once; later calls keep the strings resolved from the first
        // context.
        if( actions == null )
        {
            actions	= new ArrayList<>();
            actions.add(new DeviceAction(2, context.getString(R.string.kelvin_up),
                    0));
            actions.add(new DeviceAction(2, context.getString(R.string.kelvin_down),
                    1));
        }
    }

    public static List<DeviceAction> getActions()
    {
        return actions;
    }

    public static DeviceAction findAction(int action)
    {
        for (DeviceAction eachAction : actions) {
            if (eachAction.matchesValue(action))
                return eachAction;
        }

        return null;
    }

    /**
     * 检测用户填写的色温是否正确
     */
    public static boolean isValidKelvinText(String text) {
        // Non-numeric text such as "abc" throws NumberFormatException, which is printed and
        // answered with false. "3000" passes and "7000" does not.
        try {
            int Kelvin = Integer.parseInt(text);
            return isValidKelvin(Kelvin);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return false;
    }

    public static boolean isValidKelvin(int Kelvin)
    {
        boolean ok = false;
        if (Kelvin <= 6500 && Kelvin >= 2700) {
            ok = true;
        }

        return ok;
    }

    /**
     * Pins values into the inclusive range, so 7000 becomes 6500 and 2000 becomes 2700.
     */
    public static int clampKelvin(int Kelvin)
    {
        if (Kelvin > 6500) {
            Kelvin = 6500;
        } else if (Kelvin < 2700) {
            Kelvin = 2700;
        }

        return Kelvin;
    }

}
