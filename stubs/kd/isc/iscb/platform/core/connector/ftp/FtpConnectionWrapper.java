// 宿主平台类的替身（stand-in for the host platform）。
package kd.isc.iscb.platform.core.connector.ftp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

/**
 * FTP 连接：持有连接器和配置
 */
public class FtpConnectionWrapper extends ConnectionWrapper {

    private final FtpConnector connector;
    private final DynamicObject cfg;

    public FtpConnectionWrapper(FtpConnector connector, DynamicObject cfg) {
        this.connector = connector;
        this.cfg = cfg;
    }

    public String getWorkingDirectory() {
        return connector.getWorkingDirectory(cfg);
    }
}
