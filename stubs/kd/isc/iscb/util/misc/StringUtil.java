// 宿主平台类的替身（stand-in for the host platform）。
package kd.isc.iscb.util.misc;

/**
 * 字符串工具
 */
public class StringUtil {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
