/*
 * Static helpers that do SFTP directory and file work on an already connected ChannelSftp; the
 * caller opens and closes that channel. Directory levels are walked by changing into each path
 * segment from the root. That walk lets mkdir create missing levels and lets existDirectory detect
 * a missing one, and both may leave the channel's working directory changed. exists combines
 * existDirectory and existFile, rmdir recurses through list, and list turns raw ls entries into
 * FtpFile objects through getFtpFile.
 */
package kd.isc.connector.sftp.jsch.util;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import kd.isc.iscb.platform.core.connector.ftp.util.FileType;
import kd.isc.iscb.platform.core.connector.ftp.util.PathInfo;
import kd.isc.iscb.platform.core.connector.sunftp.FtpFile;
import kd.isc.iscb.platform.core.connector.sunftp.FtpUtil;
import kd.isc.iscb.util.misc.FileUtil;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * @description SFTP 工具类
 */
public class SftpUtil {

    /**
     * 创建远程目录，如果目录已存在则跳过
     *
     * @param dirPath 目录路径
     */
    public static boolean mkdir(ChannelSftp sftp, String dirPath) throws SftpException {
        // The root always exists, so it is neither probed nor created.
        if (!dirPath.equals("/")) {
            // 按每个子目录使用cd命令，如果成功表示存在
            String[] dirs = dirPath.split("/");
            // Paths are rebuilt from "/", so a relative input such as "data/in" is treated as
            // "/data/in". Empty segments from repeated or trailing slashes are skipped.
            StringBuilder childPath = new StringBuilder("/");
            for (String dir : dirs) {
                if (!StringUtil.isEmpty(dir)) {
                    // Adds a separator unless the builder already ends with one. For "/data/in/"
                    // this yields "/data" and then "/data/in".
                    childPath.append(childPath.toString().endsWith("/") ? "" : '/').append(dir);
                    try {
                        sftp.cd(childPath.toString());
                    } catch (SftpException ex) {
                        // 如果父级存在，新的目录不存在
                        sftp.mkdir(childPath.toString());
                    }
                }
            }
        }
        return true;
    }

    /**
     * 判断目录或文件是否存在
     */
    public static boolean exists(ChannelSftp sftp, String dirPath) throws SftpException {
        // Example: "/a/b.txt" checks directory "/a" and then file "b.txt". "/b.txt" checks "/".
        // "/a/" ends with a slash, so it is checked only as a directory.
        int lastIndex = dirPath.lastIndexOf('/');
        if (lastIndex == dirPath.length() - 1) {
            return existDirectory(sftp, dirPath);
        }
        String path = lastIndex == 0 ? "/" : dirPath.substring(0, lastIndex);
        String fileName = dirPath.substring(lastIndex + 1);
        // existFile ignores directories, so a directory given without a trailing slash reports
        // false.
        return existDirectory(sftp, path) && existFile(sftp, path, fileName);
    }

    /**
     * 判断文件目录是否存在
     * 如果目录存在，则继续向下判断。否则最终判断结果为false。
     */
    public static boolean existDirectory(ChannelSftp sftp, String dirPath) {
        if (!dirPath.equals("/")) {
            // 按每个子目录使用cd命令，如果成功表示存在
            String[] dirs = dirPath.split("/");
            StringBuilder childPath = new StringBuilder("/");
            for (String dir : dirs) {
                if (!StringUtil.isEmpty(dir)) {
                    childPath.append(childPath.toString().endsWith("/") ? "" : '/').append(dir);
                    try {
                        // Each successful cd changes the channel's working directory. The first
                        // failing level ends the walk with false, and any deeper level is not
                        // tried.
                        sftp.cd(childPath.toString());
                    } catch (SftpException ignore) {
                        // 如果父级不存在，返回false
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 判断文件是否存在
     */
    public static boolean existFile(ChannelSftp sftp, String dirPath, String fileName) throws SftpException {
        Vector<?> vector = sftp.ls(dirPath);
        for (Object item : vector) {
            if (item instanceof ChannelSftp.LsEntry) {
                ChannelSftp.LsEntry lsEntry = (ChannelSftp.LsEntry) item;
                // Matches only non-directory entries whose name equals fileName exactly, with the
                // same case.
                if (!lsEntry.getAttrs().isDir() && lsEntry.getFilename().equals(fileName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 读取文件内容，二进制文件返回字节数组，否则返回文本
     */
    public static Object readFileContent(ChannelSftp channel, PathInfo pathInfo, String fileName) throws SftpException, IOException {
            String dirPath = pathInfo.getDirPath();
            // Strips the trailing separator, so "/data/in/" becomes "/data/in". A one-character
            // path such as "/" is kept as the root. The file is then fetched by its bare name
            // relative to that directory.
            String dir = dirPath.length() == 1 ? "/" : dirPath.substring(0, dirPath.length() - 1);

            channel.cd(dir);
            try (InputStream inputStream = channel.get(fileName)) {
                // FileType.BIN returns raw bytes; every other type is decoded as text with
                // pathInfo's charset. The stream is closed by try-with-resources either way.
                return (pathInfo.getFileType() == FileType.BIN ? FtpUtil.readBytes(inputStream) :
                    FtpUtil.readString(pathInfo.getCharset(), inputStream));
            }
    }

    /**
     * 分块读取二进制文件，从 offset 处开始读取，最多 limit 字节
     */
    public static byte[] readFileContent(ChannelSftp channel, String dirPath, String fileName, long offset, int limit)
            throws SftpException, IOException {

        String dir = dirPath.length() == 1 ? "/" : dirPath.substring(0, dirPath.length() - 1);

        channel.cd(dir);
        try (InputStream inputStream = channel.get(fileName)) {
            return FileUtil.readBytes(inputStream, offset, limit);
        }
    }

    /**
     * 删除目录
     */
    public static void rmdir(ChannelSftp channelSftp, String dirPath, Charset charset) throws SftpException {
        existDirectory(channelSftp, dirPath);
        // Entries come from ls, which can include "." and "..".
        List<FtpFile> files = list(channelSftp, dirPath);
        if (files != null) {
            for (FtpFile ftpFile : files) {
                String name = ftpFile.getFileName();
                // Joins child names with exactly one separator whether or not dirPath ends with
                // "/".
                String childPath = dirPath + (dirPath.endsWith("/") ? "" : '/') + name;
                if (ftpFile.getType() == FtpFile.EntryType.DIR) {
                    // Skipping "." and ".." prevents endless recursion into the same directory or
                    // its parent.
                    if (!".".equals(name) && !"..".equals(name))
                        // 迭代删除子目录
                        rmdir(channelSftp, childPath, charset);
                } else {
                    // 删除文件
                    delete(channelSftp, childPath);
                }
            }
            // 删除目录
            channelSftp.rmdir(dirPath);

        }
    }

    public static List<FtpFile> list(ChannelSftp channel, String path) throws SftpException {
        List<FtpFile> files = new ArrayList<>(16);
        // Keeps only LsEntry items and preserves the order ls returns.
        Vector<?> vector = channel.ls(path);
        for (Object item : vector) {
            if (item instanceof ChannelSftp.LsEntry) {
                files.add(getFtpFile((ChannelSftp.LsEntry) item));
            }
        }
        return files;
    }

    private static FtpFile getFtpFile(ChannelSftp.LsEntry item) {
        String fileName = item.getFilename();
        SftpATTRS attrs = item.getAttrs();
        FtpFile.EntryType type = getDirType(attrs);
        // SFTP reports the modification time in seconds as an int. It is widened to long before
        // multiplying by 1000, because 1,700,000,000 × 1000 would overflow an int.
        return new FtpFile(fileName, attrs.getSize(), null, null, new Date((long) attrs.getMTime() * 1000), type);
    }

    private static void delete(ChannelSftp channelSftp, String path) throws SftpException {
        channelSftp.rm(path);
    }

    private static FtpFile.EntryType getDirType(SftpATTRS attrs) {
        // Any entry that is not a directory, including a symbolic link, is reported as FILE.
        if (attrs.isDir()) {
            return FtpFile.EntryType.DIR;
        }
        return FtpFile.EntryType.FILE;
    }
}
