package app.center.command;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * 输入范围检测及数值格式化助手类
 */
public class InputRangeUtils {

    /**
     * 检测用户填写的整数是否在[min, max]之间
     */
    public static boolean isInRange(String text, int min, int max) {
        if (text == null)
            return false;
        // Surrounding whitespace is allowed, but other non-digit text or a value beyond int range
        // fails parsing and yields false. For example, " 42 " with 0-100 is true and "4.2" is
        // false.
        text = text.trim();
        if (text.isEmpty())
            return false;
        try {
            int v = Integer.parseInt(text);
            return v >= min && v <= max;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 将比例(0-1)格式化为百分比数字，例如 0.35 为 "35"
     */
    public static String formatPercent(double ratio) {
        // Math.round rounds halves up, so 0.125 gives "13". Ratios above 1 give more than 100.
        return String.valueOf(Math.round(ratio * 100));
    }

    /**
     * 将毫秒时长格式化为 m:ss，超过一小时为 h:mm:ss
     */
    public static String formatTime(int ms) {
        int seconds = ms / 1000;
        // Negative durations clamp to 0:00 and the sub-second part is truncated. For example,
        // 3723999 ms gives 3723 s, which is h=1, m=2, s=3 and prints "1:02:03".
        if (seconds < 0)
            seconds = 0;
        int h = seconds / 3600;
        int m = seconds % 3600 / 60;
        int s = seconds % 60;
        if (h > 0)
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    /**
     * 刻度尺标签的时间格式，mode为-1时使用默认格式
     */
    public static String formatTime(int ms, int mode) {
        // The mode argument is not read; every call returns the same as formatTime(ms).
        return formatTime(ms);
    }

    /**
     * 保留最多maxDecimals位小数，并去掉末尾的0
     */
    public static String formatDecimal(double value, int maxDecimals) {
        // US symbols keep '.' as the separator. Pattern "0" forces no decimals, so trailing zeros
        // vanish: (2.50, 2) gives "2.5", (3.0, 2) gives "3", and (2.125, 2) rounds half up to
        // "2.13".
        DecimalFormat format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
        format.setMaximumFractionDigits(maxDecimals);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }
}
