// 宿主平台类的替身（stand-in for the host platform）。
package kd.isc.iscb.util.connector.server;

/**
 * 元数据类型
 */
public class MetaType {
}
