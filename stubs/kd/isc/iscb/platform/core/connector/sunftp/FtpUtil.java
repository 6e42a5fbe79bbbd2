// 宿主平台类的替身（stand-in for the host platform）。
package kd.isc.iscb.platform.core.connector.sunftp;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import kd.isc.iscb.util.misc.StringUtil;

/**
 * FTP 工具
 */
public class FtpUtil {

    /**
     * 最大文件大小（字节），默认 10 MB
     */
    public static long getMaxFileSize(String value) {
        return StringUtil.isEmpty(value) ? 10L * 1024 * 1024 : Long.parseLong(value.trim());
    }

    public static byte[] readBytes(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    public static String readString(Charset charset, InputStream in) throws IOException {
        return new String(readBytes(in), charset);
    }
}
