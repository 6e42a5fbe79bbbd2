// 宿主平台类的替身（stand-in for the host platform）。
package kd.isc.iscb.util.script.misc;

/**
 * 与 kd.isc.iscb.util.misc.StringUtil 相同
 */
public class StringUtil extends kd.isc.iscb.util.misc.StringUtil {
}
