// 宿主平台类的替身（stand-in for the host platform）。
package kd.isc.iscb.platform.core.connector.ftp.util;

/**
 * FTP 操作异常
 */
public class IscFtpException extends RuntimeException {

    public IscFtpException(String message) {
        super(message);
    }

    public IscFtpException(Throwable cause) {
        super(cause);
    }
}
