/*
 * Converts light levels between user-facing percentages and two raw integer scales. One is a 0.01%
 * scale (10000 means 100%) used by rawToRatio and ratioToRaw. The other is a 0–65535 scale used by
 * percentToRaw, formatRawPercentNumber, isValidRaw and clampRaw. Percentage text is parsed,
 * converted to the 65535 scale and range-checked. init must run before findAction, which searches
 * the two level step actions.
 */
package app.center.command;

import android.content.Context;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceAction;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 亮度操作指令助手类
 */
public class LightLevelActions {

    public static List<DeviceAction>	actions;

    public static void init(Context context)
    {
        if( actions == null )
        {
            actions	= new ArrayList<>();
            actions.add(new DeviceAction(1, context.getString(R.string.light_level_up),
                    0));
            actions.add(new DeviceAction(1, context.getString(R.string.light_level_down),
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
     * 将百分比文本转换为raw值，解析失败返回-1
     */
    public static int parseRawValue(String text) {
        // Starts at -1 so a parse failure yields a value isValidRaw rejects. "50" gives (int)(50 ×
        // 655.35f) = 32767.
        int raw = -1;
        try {
            double p = Double.parseDouble(text);
            raw = percentToRaw(p);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return raw;
    }

    /**
     * 根据0.01%为最小单位的RAW值返回指定的亮度比例，并保留6位小数
     * 例如：亮度原值为100-亮度比例为0.01
     * 亮度原值为12345-亮度比例为1.2345
     * @param raw 0.01%为最小单位的RAW值
     * @return 亮度比例
     */
    public static double rawToRatio(int raw) {
        double p = raw * 0.0001;
        // new BigDecimal(double) keeps the full binary expansion of p, so the six-place HALF_UP
        // rounding strips that noise; raw 100 comes back as 0.01.
        BigDecimal aaa = new BigDecimal(p);
        // 保留6位小数，四舍五入
        aaa = aaa.setScale(4 + 2, BigDecimal.ROUND_HALF_UP);
        return aaa.doubleValue();
    }

    /**
     * 将亮度比例转换为raw值，结果限制在1-10000之间
     */
    public static int ratioToRaw(double ratio) {
        // Truncates, then clamps to 1–10000: 0.5 gives 5000, 0 gives 1, and 1.5 gives 10000.
        int raw = (int) (ratio * 10000);
        raw = raw < 1 ? 1 : raw;
        raw = raw > 10000 ? 10000 : raw;
        return raw;
    }

    /**
     * 将亮度比例格式化为百分比字符串
     */
    public static String formatPercent(double ratio) {
        return formatPercentNumber(ratio) + "%";
    }

    /**
     * 将raw值格式化为百分比字符串
     */
    public static String formatRawPercent(int raw) {
        return formatRawPercentNumber(raw) + "%";
    }

    /**
     * 将亮度比例转换为百分比数字，保留两位小数
     */
    public static String formatPercentNumber(double ratio)
    {
        DecimalFormat decimalFormat=new DecimalFormat("0.00");
        return decimalFormat.format(ratio * 100);
    }

    /**
     * 将raw值（0-65535）转换为百分比数字，保留两位小数
     */
    public static String formatRawPercentNumber(int raw)
    {
        DecimalFormat decimalFormat=new DecimalFormat("0.00");
        // Float division by 655.35 maps 65535 to "100.00" and 32767 to "50.00" (49.9992 rounded to
        // two places).
        return decimalFormat.format(raw / 655.35f);
    }

    /**
     * 将百分比值转换为raw值
     */
    public static int percentToRaw(double per) {
        // Truncates toward zero. Because 655.35f widens to 655.3499755859375, 100 gives 65534 and
        // 120 gives 78641.
        return (int) (per * 655.35f);
    }

    /**
     * 检测用户填写的是否正确的raw值
     */
    public static boolean isValidRawText(String text) {
        try {
            int raw = Integer.parseInt(text);
            // Accepts integers 0 to 65534 inclusive.
            return raw >= 0 && raw < 0xffff;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 检测用户填写的百分比是否正确
     */
    public static boolean isValidPercentText(String text) {
        // "120" becomes 78641 and fails, "-5" becomes -3276 and fails, and unparseable text
        // becomes -1 and fails.
        int raw = parseRawValue(text);
        return isValidRaw(raw);
    }

    public static boolean isValidRaw(int raw) {
        boolean ok = false;
        if (raw >= 0 && raw <= 0xffff) {
            ok = true;
        }

        return ok;
    }

    /**
     * Raises anything below 6 to 6 and lowers anything above 65535 to 65535, so negative input
     * also ends at 6.
     */
    public static int clampRaw(int raw) {
        if (raw < 6) {
            raw = 6;
        } else if (raw > 0xffff) {
            raw = 0xffff;
        }

        return raw;
    }
}
