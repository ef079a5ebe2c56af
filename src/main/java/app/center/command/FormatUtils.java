/*
 * Formats a byte count through the library's byte2FitMemorySize at the given precision; the third
 * argument is ignored.
 */
package app.center.command;

import com.blankj.utilcode.util.ConvertUtils;

/**
 * 文件大小格式化助手类
 */
public class FormatUtils {

    /**
     * 将字节数格式化为易读的大小，例如 "1.23MB"
     */
    public static String formatSize(long bytes, int precision, int unused) {
        return ConvertUtils.byte2FitMemorySize(bytes, precision);
    }
}
