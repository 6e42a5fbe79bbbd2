// 宿主平台类的替身（stand-in for the host platform）。
package kd.bos.dataentity.resource;

/**
 * 多语言资源：直接返回原文
 */
public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
