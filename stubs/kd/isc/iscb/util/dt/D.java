// 宿主平台类的替身（stand-in for the host platform）。
package kd.isc.iscb.util.dt;

/**
 * 数据转换
 */
public class D {

    /**
     * 转为字符串，null 仍为 null
     */
    public static String s(Object value) {
        return value == null ? null : value.toString();
    }
}
