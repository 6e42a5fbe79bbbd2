/*
 * Implements the platform's FTP connector contract over SFTP using JSch. Every file operation
 * opens its own session and SFTP channel through createSftpClient, does its work directly or
 * through SftpUtil, and closes both in a finally block via closeConnect, so no connection state is
 * kept between calls. SftpException and IOException are rethrown as IscFtpException, while JSch
 * connection failures surface as IscBizException. Most operations reject an empty path or name
 * before connecting. The metadata operations are not supported and throw
 * UnsupportedOperationException.
 */
package kd.isc.connector.sftp.jsch;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.connector.sftp.jsch.util.SftpUtil;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ftp.FtpConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ftp.FtpConnector;
import kd.isc.iscb.platform.core.connector.ftp.util.IscFtpException;
import kd.isc.iscb.platform.core.connector.ftp.util.PathInfo;
import kd.isc.iscb.platform.core.connector.sunftp.FtpConfig;
import kd.isc.iscb.platform.core.connector.sunftp.FtpFile;
import kd.isc.iscb.platform.core.connector.sunftp.FtpUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.misc.StringUtil;

public class SftpConnectionFactory implements ConnectionFactory, FtpConnector {

    private static final Log logger = LogFactory.getLog(SftpConnectionFactory.class);

    @Override
    public FtpConnectionWrapper create(DynamicObject cfg) {
        // No connection is opened here; the wrapper only holds this factory and the raw
        // configuration.
        return new FtpConnectionWrapper(this, cfg);
    }

    @Override
    public void test(ConnectionWrapper cn) {
        // The fluid-control check runs before any network work. The connection test passes when
        // fetching the working directory returns without throwing.
        cn.ensureFluidControl();
        FtpConnectionWrapper ftpCn = (FtpConnectionWrapper) cn;
        ftpCn.getWorkingDirectory();
    }

    /**
     * 获取当前会话工作路径
     *
     * @return 当前会话工作路径(当前用户的主路径)
     */
    @Override
    public String getWorkingDirectory(DynamicObject cfg) {
        // Starts as null so the finally block still works if connecting throws; closeConnect
        // ignores a null channel.
        ChannelSftp channel = null;
        try {
            channel = createSftpClient(cfg);
            return channel.getHome();
        } catch (SftpException e) {
            throw new IscFtpException(e);
        } finally {
            closeConnect(channel);
        }
    }

    /**
     * 返回目录下的文件列表
     *
     * @param cfg     配置
     * @param dirPath 目录路径
     * @return 文件列表
     */
    @Override
    public List<FtpFile> list(DynamicObject cfg, String dirPath) {
        if (StringUtil.isEmpty(dirPath)) {
            throw new IscFtpException(ResManager.loadKDString("目录路径不能为空",
                    "SftpConnectionFactory_0", "isc-iscb-connector-sftp-v2", new Object[0]));
        }
        // Connecting happens outside the try, so a failed connect skips the finally block;
        // createSftpClient has already released whatever it opened.
        ChannelSftp channel = createSftpClient(cfg);
        try {
            return SftpUtil.list(channel, dirPath);
        } catch (SftpException e) {
            throw new IscFtpException(e);
        } finally {
            closeConnect(channel);
        }
    }

    /**
     * 删除文件
     *
     * @param cfg  配置
     * @param path 文件路径
     * @return 是否删除成功
     */
    @Override
    public boolean delete(DynamicObject cfg, String path) {
        if (StringUtil.isEmpty(path)) {
            throw new IscFtpException(ResManager.loadKDString("文件路径不能为空。",
                    "SftpConnectionFactory_1", "isc-iscb-connector-sftp-v2", new Object[0]));
        }
        // Splits at the last slash into the directory to enter and the entry to remove. For
        // example, "/data/in/a.txt" gives cd "/data/in" and rm "a.txt". For "/a.txt" the index is
        // 0, so the code enters the root, because substring(0, 0) would be empty.
        int index = path.lastIndexOf("/");
        ChannelSftp channel = createSftpClient(cfg);
        try {
            if (index == 0) {
                channel.cd("/");
            } else {
                channel.cd(path.substring(0, index));
            }
            channel.rm(path.substring(index + 1));
        } catch (SftpException e) {
            throw new IscFtpException(e);
        } finally {
            closeConnect(channel);
        }
        return true;
    }

    /**
     * 读取文件内容
     *
     * @param cfg           配置
     * @param pathInfo      文件信息
     * @param fileName      文件名称
     * @param restartOffset 读取偏移量，此实现未使用
     * @return 文件内容
     */
    @Override
    public Object get(DynamicObject cfg, PathInfo pathInfo, String fileName, long restartOffset) {
        if (StringUtil.isEmpty(fileName)) {
            throw new IscFtpException(ResManager.loadKDString("文件名不能为空。",
                    "SftpConnectionFactory_2", "isc-iscb-connector-sftp-v2", new Object[0]));
        }
        ChannelSftp channel = null;
        try {
            channel = createSftpClient(cfg);
            // Stats the file before reading it, so an oversized file is refused without being
            // downloaded. The path is built by plain concatenation, so the directory from pathInfo
            // is expected to end with a slash. SFTP lstat does not follow a symbolic link, so a
            // link's own size is checked.
            SftpATTRS attrs = channel.lstat(pathInfo.getDirPath() + fileName);
            // The size limit comes from the "attr8" field of the configuration, parsed by
            // FtpUtil.getMaxFileSize.
            long maxFileSize = FtpUtil.getMaxFileSize(D.s(cfg.get("attr8")));
            if (attrs.getSize() > maxFileSize) {
                throw new IscFtpException(String.format(ResManager.loadKDString("最大支持获取文件大小为[%1$s 字节], 实际文件大小为[%2$s 字节]。", "SftpConnectionFactory_3", "isc-iscb-connector-sftp-v2", new Object[0]), maxFileSize, attrs.getSize()));
            }
            // Reached only after the size check passes. Whether text or bytes come back depends on
            // pathInfo's file type.
            return SftpUtil.readFileContent(channel, pathInfo, fileName);
        } catch (SftpException | IOException e) {
            throw new IscFtpException(e);
        } finally {
            closeConnect(channel);
        }
    }

    /**
     * 分块读取文件内容
     */
    @Override
    public byte[] getChunk(DynamicObject cfg, String dirPath, String fileName, long offset, int limit) {
        ChannelSftp channel = null;
        try {
            channel = createSftpClient(cfg);
            // There is no empty-name check or size check here; the size is bounded only by limit.
            return SftpUtil.readFileContent(channel, dirPath, fileName, offset, limit);
        } catch (SftpException | IOException e) {
            throw new IscFtpException(e);
        } finally {
            closeConnect(channel);
        }
    }

    /**
     * 上传文件到指定目录
     *
     * @param cfg        配置
     * @param dirPath    文件目录
     * @param fileName   文件名称
     * @param fileStream 文件数据
     * @param isUpdate   文件存在时是否覆盖，false时追加写入
     * @return 是否上传成功
     */
    @Override
    public boolean put(DynamicObject cfg, String dirPath, String fileName, InputStream fileStream, boolean isUpdate) {
        if (StringUtil.isEmpty(dirPath)) {
            throw new IscFtpException(ResManager.loadKDString("文件路径不能为空。",
                    "SftpConnectionFactory_1", "isc-iscb-connector-sftp-v2", new Object[0]));
        }
        if (StringUtil.isEmpty(fileName)) {
            throw new IscFtpException(ResManager.loadKDString("文件名不能为空。",
                    "SftpConnectionFactory_2", "isc-iscb-connector-sftp-v2", new Object[0]));
        }
        ChannelSftp channel = createSftpClient(cfg);
        try {
            // Creates any missing directories along dirPath first, so uploading into a new
            // directory tree does not fail.
            SftpUtil.mkdir(channel, dirPath);
            // OVERWRITE replaces an existing file, and APPEND writes after its current end. If no
            // file exists yet, either mode creates it.
            int mode = isUpdate ? ChannelSftp.OVERWRITE : ChannelSftp.APPEND;
            channel.put(fileStream, PathInfo.getDirPath(dirPath) + fileName, mode);
        } catch (SftpException e) {
            throw new IscFtpException(e);
        } finally {
            closeConnect(channel);
        }
        return true;
    }

    /**
     * 删除目录
     *
     * @param cfg     配置
     * @param dirPath 目录路径
     * @return 是否删除成功
     */
    @Override
    public boolean rmdir(DynamicObject cfg, String dirPath) {
        if (StringUtil.isEmpty(dirPath)) {
            throw new IscFtpException(ResManager.loadKDString("目录路径不能为空。",
                    "SftpConnectionFactory_4", "isc-iscb-connector-sftp-v2", new Object[0]));
        }
        ChannelSftp channel = createSftpClient(cfg);
        try {
            // Deletes the directory's whole contents recursively before the directory itself,
            // using the charset from the configuration.
            SftpUtil.rmdir(channel, dirPath, FtpConfig.getCharset(cfg));
        } catch (SftpException e) {
            throw new IscFtpException(e);
        } finally {
            closeConnect(channel);
        }
        return true;
    }

    /**
     * 创建目录
     *
     * @param cfg     配置
     * @param dirPath 目录路径
     * @return 是否创建成功
     */
    @Override
    public boolean mkdir(DynamicObject cfg, String dirPath) {
        if (StringUtil.isEmpty(dirPath)) {
            throw new IscFtpException(ResManager.loadKDString("目录路径不能为空。",
                    "SftpConnectionFactory_4", "isc-iscb-connector-sftp-v2", new Object[0]));
        }
        ChannelSftp channel = createSftpClient(cfg);
        try {
            // SftpUtil.mkdir returns true whenever it completes; a failed creation arrives here as
            // SftpException instead.
            return SftpUtil.mkdir(channel, dirPath);
        } catch (SftpException e) {
            throw new IscFtpException(e);
        } finally {
            closeConnect(channel);
        }
    }

    /**
     * 判断文件或者目录是否存在
     *
     * @param cfg  配置
     * @param path 路径
     * @return 是否文件或目录存在
     */
    @Override
    public boolean exists(DynamicObject cfg, String path) {
        if (StringUtil.isEmpty(path)) {
            throw new IscFtpException(ResManager.loadKDString("路径不能为空。",
                    "SftpConnectionFactory_5", "isc-iscb-connector-sftp-v2", new Object[0]));
        }
        ChannelSftp channel = createSftpClient(cfg);
        try {
            // A path ending in "/" is checked as a directory, while any other path must name an
            // existing non-directory entry.
            return SftpUtil.exists(channel, path);
        } catch (SftpException e) {
            throw new IscFtpException(e);
        } finally {
            closeConnect(channel);
        }
    }

    /**
     * 连接SFTP
     */
    private ChannelSftp createSftpClient(DynamicObject cfg) {
        FtpConfig config = new FtpConfig(cfg);
        ChannelSftp channelSftp = null;
        Session session = null;
        try {
            JSch jsch = new JSch();
            String privateKeyPath = config.getPrivateKeyPath();
            // Key-based authentication is used only when a private key path is configured. The
            // passphrase overload is chosen only if a passphrase is set. The identity has to be
            // added before the session is created.
            if(privateKeyPath != null){
                String passphrase = config.getPassphrase();
                if(passphrase != null){
                    jsch.addIdentity(privateKeyPath,passphrase);
                }else{
                    jsch.addIdentity(privateKeyPath);
                }
            }
            session = jsch.getSession(config.getUser(), config.getHost(), config.getPort());
            String password = config.getPassword();
            // Password authentication is enabled only when a password is configured, so key-only
            // logins work.
            if(password != null){
                session.setPassword(password);
            }
            Properties property = new Properties();
            // With host key checking off, connecting does not fail for a host missing from
            // known_hosts.
            property.put("StrictHostKeyChecking", "no");
            session.setConfig(property);
            // The same connection timeout bounds both the session handshake and the SFTP channel
            // connect.
            session.setTimeout(config.getConnectionTimeout());
            session.connect();
            Channel channel = session.openChannel("sftp");
            channel.connect(config.getConnectionTimeout());
            channelSftp = (ChannelSftp) channel;
        } catch (JSchException je) {
            // 确保异常时也关闭连接，防止资源泄漏
            closeConnect(channelSftp);
            // Disconnects a session that may already be connected, since closeConnect cannot reach
            // it while channelSftp is still null.
            if (session != null) {
                session.disconnect();
            }
            throw new IscBizException(je);
        }
        return channelSftp;
    }

    /**
     * 关闭SFTP连接和Session
     * 注意：在关闭ChannelSftp之前先获取Session
     */
    private void closeConnect(ChannelSftp channelSftp) {
        // A channel that is null or no longer connected is skipped entirely.
        if (channelSftp != null && channelSftp.isConnected()) {
            Session session = null;
            try {
                // The session is read from the channel before the channel is disconnected, so it
                // can still be closed afterward.
                session = channelSftp.getSession();
            } catch (JSchException je) {
                logger.warn("Failed to get session during disconnect", je);
            } finally {
                // 先关闭ChannelSftp通道
                try {
                    // Each disconnect has its own try block, so a failure closing the channel is
                    // only logged and does not stop the session from being closed.
                    channelSftp.disconnect();
                } catch (Exception e) {
                    logger.warn("Error disconnecting channelSftp", e);
                }
                // 再关闭Session
                if (session != null) {
                    try {
                        session.disconnect();
                    } catch (Exception e) {
                        logger.warn("Error disconnecting session", e);
                    }
                }
            }
        }
    }

    @Override
    public Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
        // Metadata synchronisation has no meaning for a file connector, so this always throws.
        throw new UnsupportedOperationException(ResManager.loadKDString("SFTP(jsch)连接器不支持“同步元数据列表”操作。",
                "SftpConnectionFactory_6", "isc-iscb-connector-sftp-v2", new Object[0]));
    }

    @Override
    public boolean hasMetaData(String metaFullname, String type, ConnectionWrapper cn) {
        throw new UnsupportedOperationException();
    }

}
