// 宿主平台类的替身（stand-in for the host platform）。
package kd.isc.iscb.platform.core.connector.ftp.util;

import java.nio.charset.Charset;

/**
 * 目录路径（以 / 结尾）、文件类型和字符集
 */
public class PathInfo {

    private final String dirPath;
    private final FileType fileType;
    private final Charset charset;

    public PathInfo(String dirPath, FileType fileType, Charset charset) {
        this.dirPath = getDirPath(dirPath);
        this.fileType = fileType;
        this.charset = charset;
    }

    /**
     * 补上结尾的 /
     */
    public static String getDirPath(String dirPath) {
        return dirPath.endsWith("/") ? dirPath : dirPath + '/';
    }

    public String getDirPath() {
        return dirPath;
    }

    public FileType getFileType() {
        return fileType;
    }

    public Charset getCharset() {
        return charset;
    }
}
