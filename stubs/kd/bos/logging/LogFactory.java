// 宿主平台类的替身（stand-in for the host platform）。
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 日志工厂：交给 java.util.logging
 */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return (msg, t) -> logger.log(Level.WARNING, msg, t);
    }
}
