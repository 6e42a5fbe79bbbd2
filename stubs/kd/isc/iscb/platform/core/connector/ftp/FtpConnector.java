// 宿主平台类的替身（stand-in for the host platform）。
package kd.isc.iscb.platform.core.connector.ftp;

import java.io.InputStream;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ftp.util.PathInfo;
import kd.isc.iscb.platform.core.connector.sunftp.FtpFile;

/**
 * FTP 文件操作
 */
public interface FtpConnector {

    String getWorkingDirectory(DynamicObject cfg);

    List<FtpFile> list(DynamicObject cfg, String dirPath);

    boolean delete(DynamicObject cfg, String path);

    Object get(DynamicObject cfg, PathInfo pathInfo, String fileName, long restartOffset);

    byte[] getChunk(DynamicObject cfg, String dirPath, String fileName, long offset, int limit);

    boolean put(DynamicObject cfg, String dirPath, String fileName, InputStream fileStream, boolean isUpdate);

    boolean rmdir(DynamicObject cfg, String dirPath);

    boolean mkdir(DynamicObject cfg, String dirPath);

    boolean exists(DynamicObject cfg, String path);
}
