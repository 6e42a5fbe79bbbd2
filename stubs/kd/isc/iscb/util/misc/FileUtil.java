// 宿主平台类的替身（stand-in for the host platform）。
package kd.isc.iscb.util.misc;

import java.io.IOException;
import java.io.InputStream;

/**
 * 文件工具
 */
public class FileUtil {

    /**
     * 从 offset 处开始读取，最多 limit 字节
     */
    public static byte[] readBytes(InputStream in, long offset, int limit) throws IOException {
        in.skipNBytes(offset);
        return in.readNBytes(limit);
    }
}
