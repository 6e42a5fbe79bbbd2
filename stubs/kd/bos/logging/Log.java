// 宿主平台类的替身（stand-in for the host platform）。
package kd.bos.logging;

/**
 * 日志
 */
public interface Log {

    void warn(String msg, Throwable t);
}
