/*
 * Formats a byte count through the library's byte2FitMemorySize at the given precision.
 */
package app.center.command;

import com.blankj.utilcode.util.ConvertUtils;

/**
 * 安装包大小格式化助手类
 */
public class SizeUtils {

    /**
     * 将字节数格式化为易读的大小，例如 "12MB"
     */
    public static String formatSize(long bytes, int precision) {
        return ConvertUtils.byte2FitMemorySize(bytes, precision);
    }
}
