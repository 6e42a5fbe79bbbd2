// 宿主平台类的替身（stand-in for the host platform）。
package kd.isc.iscb.platform.core.connector.sunftp;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 连接配置：未设置或为空的值返回 null
 */
public class FtpConfig {

    private final DynamicObject cfg;

    public FtpConfig(DynamicObject cfg) {
        this.cfg = cfg;
    }

    public String getHost() {
        return value(cfg, "host");
    }

    public int getPort() {
        String port = value(cfg, "port");
        return port == null ? 22 : Integer.parseInt(port);
    }

    public String getUser() {
        return value(cfg, "user");
    }

    public String getPassword() {
        return value(cfg, "password");
    }

    public String getPrivateKeyPath() {
        return value(cfg, "privateKey");
    }

    public String getPassphrase() {
        return value(cfg, "passphrase");
    }

    /**
     * 连接超时（毫秒），默认 30 秒
     */
    public int getConnectionTimeout() {
        String timeout = value(cfg, "timeout");
        return timeout == null ? 30000 : Integer.parseInt(timeout);
    }

    /**
     * 字符集，默认 UTF-8
     */
    public static Charset getCharset(DynamicObject cfg) {
        String charset = value(cfg, "charset");
        return charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset);
    }

    private static String value(DynamicObject cfg, String key) {
        String value = D.s(cfg.get(key));
        return StringUtil.isEmpty(value) ? null : value;
    }
}
