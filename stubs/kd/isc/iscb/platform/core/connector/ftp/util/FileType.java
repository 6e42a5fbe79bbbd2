// 宿主平台类的替身（stand-in for the host platform）。
package kd.isc.iscb.platform.core.connector.ftp.util;

/**
 * 文件类型
 */
public enum FileType {
    BIN, TEXT
}
