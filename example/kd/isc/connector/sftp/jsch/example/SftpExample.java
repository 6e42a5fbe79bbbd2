/*
 * Command-line driver for SftpConnectionFactory that stands in for the host platform. Leading
 * key=value arguments fill one DynamicObject config, and the first argument without "=" starts the
 * command words. A connection is created from that config and tested before run dispatches the
 * command. Every factory call then receives the same config object, and only pwd and meta use the
 * connection wrapper itself. Any exception prints its message to stderr and exits with status 1.
 */
package kd.isc.connector.sftp.jsch.example;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.connector.sftp.jsch.SftpConnectionFactory;
import kd.isc.iscb.platform.core.connector.ftp.FtpConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ftp.util.FileType;
import kd.isc.iscb.platform.core.connector.ftp.util.PathInfo;
import kd.isc.iscb.platform.core.connector.sunftp.FtpConfig;
import kd.isc.iscb.platform.core.connector.sunftp.FtpFile;

/**
 * 示例：代替宿主平台填写配置、创建并测试连接，然后执行一个命令
 * 用法：key=value ... 命令 参数...
 */
public class SftpExample {

    private static final String USAGE = "usage: key=value ... pwd | ls DIR | get DIR FILE [bin] | chunk DIR FILE OFFSET LIMIT"
            + " | put DIR FILE LOCALFILE [append] | rm PATH | mkdir DIR | rmdir DIR | exists PATH | meta";

    public static void main(String[] args) {
        DynamicObject cfg = new DynamicObject();
        int i = 0;
        // The loop stops at the first argument without "=". For example, host=h user=u ls /dir
        // leaves i at 2, so the command words are ls /dir.
        for (; i < args.length && args[i].contains("="); i++) {
            // The limit of 2 keeps any later "=" in the value, so password=a=b stores the key
            // password with the value a=b.
            String[] pair = args[i].split("=", 2);
            cfg.set(pair[0], pair[1]);
        }
        try {
            SftpConnectionFactory factory = new SftpConnectionFactory();
            FtpConnectionWrapper cn = factory.create(cfg);
            // The connection is tested before any command runs, so a bad host or login ends in the
            // catch below and no command is attempted.
            factory.test(cn);
            // If no command words follow the config, this passes an empty array; arg then yields
            // "", and the switch falls to the usage error.
            run(factory, cfg, cn, Arrays.copyOfRange(args, i, args.length));
        } catch (Exception e) {
            // The usage text is the exception message for an unknown command, so this is also how
            // usage gets printed.
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /**
     * 执行一个命令并打印结果
     */
    private static void run(SftpConnectionFactory factory, DynamicObject cfg, FtpConnectionWrapper cn, String[] cmd)
            throws IOException {
        switch (arg(cmd, 0)) {
            case "pwd":
                System.out.println(cn.getWorkingDirectory());
                break;
            case "ls":
                for (FtpFile file : factory.list(cfg, arg(cmd, 1))) {
                    System.out.println(file.getType() + " " + file.getFileName());
                }
                break;
            case "get":
                // Only a fourth word of exactly "bin" asks for binary; any other word, or none,
                // reads the file as text.
                FileType type = "bin".equals(arg(cmd, 3)) ? FileType.BIN : FileType.TEXT;
                // A restart offset of 0 reads from the start. The text charset comes from the
                // config's charset key.
                Object content = factory.get(cfg, new PathInfo(arg(cmd, 1), type, FtpConfig.getCharset(cfg)), arg(cmd, 2), 0);
                // A binary result is printed as its length only; text is printed as is.
                System.out.println(content instanceof byte[] ? ((byte[]) content).length + " bytes" : content);
                break;
            case "chunk":
                // A missing OFFSET or LIMIT reaches the parser as "" and throws
                // NumberFormatException, which main reports. The test shows chunk /chunk/ data.txt
                // 3 3 on 0123456789 returning 345.
                byte[] chunk = factory.getChunk(cfg, PathInfo.getDirPath(arg(cmd, 1)), arg(cmd, 2),
                        Long.parseLong(arg(cmd, 3)), Integer.parseInt(arg(cmd, 4)));
                System.out.println(chunk.length + " bytes: " + new String(chunk, FtpConfig.getCharset(cfg)));
                break;
            case "put":
                // try-with-resources closes the local file after the upload, whether or not it
                // succeeds.
                try (InputStream in = new FileInputStream(arg(cmd, 3))) {
                    // isUpdate is true unless the fifth word is "append". The test shows true
                    // overwrites the file and false appends to it.
                    System.out.println(factory.put(cfg, arg(cmd, 1), arg(cmd, 2), in, !"append".equals(arg(cmd, 4))));
                }
                break;
            case "rm":
                System.out.println(factory.delete(cfg, arg(cmd, 1)));
                break;
            case "mkdir":
                System.out.println(factory.mkdir(cfg, arg(cmd, 1)));
                break;
            case "rmdir":
                System.out.println(factory.rmdir(cfg, arg(cmd, 1)));
                break;
            case "exists":
                System.out.println(factory.exists(cfg, arg(cmd, 1)));
                break;
            case "meta":
                System.out.println(factory.getMetaList(cn));
                break;
            default:
                throw new IllegalArgumentException(USAGE);
        }
    }

    /**
     * 第 index 个命令参数，缺少时为空串（宿主平台传来的空路径）
     */
    private static String arg(String[] cmd, int index) {
        // Missing trailing words become "" rather than failing here. They reach the factory as
        // empty paths, which the test shows it refuses with IscFtpException.
        return index < cmd.length ? cmd[index] : "";
    }
}
