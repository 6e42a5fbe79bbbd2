package kd.isc.connector.sftp.jsch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ftp.util.FileType;
import kd.isc.iscb.platform.core.connector.ftp.util.IscFtpException;
import kd.isc.iscb.platform.core.connector.ftp.util.PathInfo;
import kd.isc.iscb.platform.core.connector.sunftp.FtpFile;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 通过本机回环上的 SFTP 服务器（Apache MINA SSHD）测试各项操作
 */
class SftpConnectionFactoryTest {

    @TempDir
    static Path root;
    /**
     * The key file is created outside root, so it is not reachable over SFTP. JUnit does not clean
     * it up, which is why stopServer deletes it.
     */
    static Path keyFile;
    static SshServer server;

    /**
     * JUnit builds a new instance for each test method by default, so each test gets its own
     * factory.
     */
    private final SftpConnectionFactory factory = new SftpConnectionFactory();

    @BeforeAll
    static void startServer() throws Exception {
        // JSch generates a 2048-bit RSA pair, and the same pair serves both the client key file
        // and the server's accepted key.
        KeyPair key = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        keyFile = Files.createTempFile("id_rsa", "");
        // The private key is written encrypted with the passphrase keypass;
        // loginByKeyWithPassphrase must supply exactly that value.
        key.writePrivateKey(keyFile.toString(), "keypass".getBytes(StandardCharsets.UTF_8));
        // This converts JSch's SSH public key blob into a java.security PublicKey so the server's
        // authenticator can compare it with the key a client offers.
        PublicKey publicKey = new ByteArrayBuffer(key.getPublicKeyBlob()).getRawPublicKey();
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Port 0 lets the operating system pick a free port. cfg() reads the real port from the
        // server after start.
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Password login accepts only user with secret. Any other pair fails, which
        // failuresComeBackAsPlatformExceptions relies on.
        server.setPasswordAuthenticator((user, password, session) -> "user".equals(user) && "secret".equals(password));
        // Key login accepts any user name whose offered key matches the generated public key.
        server.setPublickeyAuthenticator((user, offered, session) -> KeyUtils.compareKeys(publicKey, offered));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // Remote paths such as /list resolve to root/list, which lets tests seed and inspect files
        // through Path.
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        server.start();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.stop();
        Files.delete(keyFile);
    }

    /**
     * A new config on each call means that tests which change the password or add key settings do
     * not affect other tests. The port is stored as an Integer, not a String.
     */
    private static DynamicObject cfg() {
        DynamicObject cfg = new DynamicObject();
        cfg.set("host", "127.0.0.1");
        cfg.set("port", server.getPort());
        cfg.set("user", "user");
        cfg.set("password", "secret");
        return cfg;
    }

    /**
     * Creates any missing parent folders before writing, so a nested path like rmdir/a/b/f.txt
     * works in one call.
     */
    private static Path file(String path, String content) throws Exception {
        Path file = root.resolve(path);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content);
    }

    @Test
    void testConnectionAndWorkingDirectory() {
        factory.test(factory.create(cfg()));
        // The working directory is "/" because the virtual file system roots the session at the
        // temp directory.
        assertEquals("/", factory.getWorkingDirectory(cfg()));
    }

    @Test
    void list() throws Exception {
        file("list/a.txt", "a");
        Files.createDirectories(root.resolve("list/sub"));
        List<String> names = factory.list(cfg(), "/list").stream()
                .map(f -> f.getFileName() + ":" + f.getType()).sorted().collect(Collectors.toList());
        // The listing includes "." and ".." as DIR entries. Sorting puts "..:DIR" before ".:DIR"
        // because '.' sorts below ':'.
        assertEquals(List.of("..:DIR", ".:DIR", "a.txt:FILE", "sub:DIR"), names);
    }

    @Test
    void getTextInCharsetAndBytes() throws Exception {
        Charset gbk = Charset.forName("GBK");
        Files.createDirectories(root.resolve("get"));
        // The file holds GBK bytes. TEXT must decode them with the PathInfo charset, and BIN must
        // return them unchanged; the second call uses a trailing slash to show that both path
        // forms work.
        Files.write(root.resolve("get/gbk.txt"), "中文".getBytes(gbk));
        assertEquals("中文", factory.get(cfg(), new PathInfo("/get", FileType.TEXT, gbk), "gbk.txt", 0));
        assertArrayEquals("中文".getBytes(gbk),
                (byte[]) factory.get(cfg(), new PathInfo("/get/", FileType.BIN, gbk), "gbk.txt", 0));
    }

    @Test
    void getChunk() throws Exception {
        file("chunk/data.txt", "0123456789");
        // Offset 3 with limit 3 over 0123456789 takes the bytes at indices 3 to 5, which is 345.
        assertArrayEquals("345".getBytes(), factory.getChunk(cfg(), "/chunk/", "data.txt", 3, 3));
    }

    @Test
    void putOverwriteAndAppendIntoNewFolder() throws Exception {
        Path target = root.resolve("put/a/b/f.txt");
        // None of put/a/b exists yet, so the first put must create the folders. Then an append
        // (false) gives onetwo, and an overwrite (true) leaves only three.
        assertTrue(factory.put(cfg(), "/put/a/b", "f.txt", new ByteArrayInputStream("one".getBytes()), true));
        factory.put(cfg(), "/put/a/b/", "f.txt", new ByteArrayInputStream("two".getBytes()), false);
        assertEquals("onetwo", Files.readString(target));
        factory.put(cfg(), "/put/a/b", "f.txt", new ByteArrayInputStream("three".getBytes()), true);
        assertEquals("three", Files.readString(target));
    }

    @Test
    void delete() throws Exception {
        Path file = file("delete/f.txt", "x");
        assertTrue(factory.delete(cfg(), "/delete/f.txt"));
        assertFalse(Files.exists(file));
    }

    @Test
    void mkdirNested() {
        // Both a and b are missing beforehand, so this checks that intermediate directories are
        // created.
        assertTrue(factory.mkdir(cfg(), "/mkdir/a/b"));
        assertTrue(Files.isDirectory(root.resolve("mkdir/a/b")));
    }

    @Test
    void rmdirTree() throws Exception {
        file("rmdir/a/b/f.txt", "x");
        file("rmdir/g.txt", "x");
        // The folder holds a file and a nested subfolder with a file, so rmdir must delete the
        // whole tree and not only an empty directory.
        assertTrue(factory.rmdir(cfg(), "/rmdir"));
        assertFalse(Files.exists(root.resolve("rmdir")));
    }

    @Test
    void exists() throws Exception {
        file("exists/f.txt", "x");
        assertTrue(factory.exists(cfg(), "/exists/f.txt"));
        // A directory path ending in "/" counts as existing, not only a file path.
        assertTrue(factory.exists(cfg(), "/exists/"));
        assertFalse(factory.exists(cfg(), "/exists/missing.txt"));
    }

    @Test
    void metadataIsUnsupported() {
        assertThrows(UnsupportedOperationException.class, () -> factory.getMetaList(factory.create(cfg())));
        assertThrows(UnsupportedOperationException.class, () -> factory.hasMetaData("a", "b", factory.create(cfg())));
    }

    @Test
    void loginByKeyWithPassphrase() {
        DynamicObject cfg = cfg();
        cfg.set("password", null);
        cfg.set("privateKey", keyFile.toString());
        cfg.set("passphrase", "keypass");
        assertEquals("/", factory.getWorkingDirectory(cfg));
    }

    @Test
    void fileOverMaxSizeIsRefused() throws Exception {
        file("max/f.txt", "0123456789");
        DynamicObject cfg = cfg();
        // attr8 is the maximum file size in bytes. With 9 the 10-byte file is refused, and with 10
        // it is read, so a size equal to the limit is allowed.
        cfg.set("attr8", "9");
        IscFtpException e = assertThrows(IscFtpException.class,
                () -> factory.get(cfg, new PathInfo("/max", FileType.TEXT, StandardCharsets.UTF_8), "f.txt", 0));
        assertEquals("最大支持获取文件大小为[9 字节], 实际文件大小为[10 字节]。", e.getMessage());
        cfg.set("attr8", "10");
        assertEquals("0123456789", factory.get(cfg, new PathInfo("/max", FileType.TEXT, StandardCharsets.UTF_8), "f.txt", 0));
    }

    @Test
    void emptyArgumentsAreRefused() {
        DynamicObject cfg = cfg();
        PathInfo dir = new PathInfo("/", FileType.TEXT, StandardCharsets.UTF_8);
        // Messages are compared exactly, including the trailing full stop, which differs between
        // operations.
        refused("目录路径不能为空", () -> factory.list(cfg, ""));
        refused("文件路径不能为空。", () -> factory.delete(cfg, ""));
        refused("文件名不能为空。", () -> factory.get(cfg, dir, "", 0));
        refused("文件路径不能为空。", () -> factory.put(cfg, "", "f.txt", new ByteArrayInputStream(new byte[0]), true));
        // A null file name is refused with the same message as an empty one; mkdir below checks
        // null for a path.
        refused("文件名不能为空。", () -> factory.put(cfg, "/", null, new ByteArrayInputStream(new byte[0]), true));
        refused("目录路径不能为空。", () -> factory.rmdir(cfg, ""));
        refused("目录路径不能为空。", () -> factory.mkdir(cfg, null));
        refused("路径不能为空。", () -> factory.exists(cfg, ""));
    }

    private static void refused(String message, Executable call) {
        // Passes only when the call throws IscFtpException with exactly this message; any other
        // exception type fails the assertion.
        assertEquals(message, assertThrows(IscFtpException.class, call).getMessage());
    }

    @Test
    void failuresComeBackAsPlatformExceptions() {
        DynamicObject cfg = cfg();
        // A missing remote file surfaces as IscFtpException, whereas a failed login below surfaces
        // as IscBizException.
        assertThrows(IscFtpException.class, () -> factory.delete(cfg, "/missing/f.txt"));
        assertThrows(IscFtpException.class, () -> factory.getChunk(cfg, "/", "missing.txt", 0, 1));
        cfg.set("password", "wrong");
        assertThrows(IscBizException.class, () -> factory.getWorkingDirectory(cfg));
    }
}
