// 宿主平台类的替身（stand-in for the host platform）。
package kd.isc.iscb.platform.core.connector;

/**
 * 连接
 */
public class ConnectionWrapper {

    /**
     * 平台的流量控制，替身中不做任何事
     */
    public void ensureFluidControl() {
    }
}
