// 宿主平台类的替身（stand-in for the host platform）。
package kd.isc.iscb.platform.core.connector.sunftp;

import java.util.Date;

/**
 * 目录中的一项
 */
public class FtpFile {

    public enum EntryType {
        DIR, FILE
    }

    private final String fileName;
    private final EntryType type;

    public FtpFile(String fileName, long size, String owner, String group, Date modified, EntryType type) {
        this.fileName = fileName;
        this.type = type;
    }

    public String getFileName() {
        return fileName;
    }

    public EntryType getType() {
        return type;
    }
}
