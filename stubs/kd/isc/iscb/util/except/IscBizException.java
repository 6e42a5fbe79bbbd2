// 宿主平台类的替身（stand-in for the host platform）。
package kd.isc.iscb.util.except;

/**
 * 业务异常
 */
public class IscBizException extends RuntimeException {

    public IscBizException(Throwable cause) {
        super(cause);
    }
}
