/*
 * Looks up a string resource through the given context.
 */
package app.center.command;

import android.content.Context;

/**
 * 字符串资源助手类
 */
public class ResourceHelper {

    /**
     * 读取字符串资源，如错误提示、状态提示等
     */
    public static String getString(Context context, int resId) {
        return context.getString(resId);
    }
}
