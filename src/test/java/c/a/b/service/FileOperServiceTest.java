/*
 * Integration tests for FileOperService and MinioFileClient against servers started in this JVM.
 * S3Proxy over an in-memory jclouds store serves the MinIO endpoint with bucket files. An Apache
 * FTP server serves user tester from a temp folder. OSS writes under that same temp folder. start
 * sets the minio, ftp and oss system properties before building the Application context, so they
 * override application.properties, while ftp.host still comes from that file. Uploads use
 * upload.path and are expected under upload/, and downloads are expected in java.io.tmpdir under
 * the requested name.
 */
package c.a.b.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import c.a.b.Application;
import c.a.b.api.FileOperService;
import c.a.b.api.bo.FileOperDownloadReqBO;
import c.a.b.api.bo.FileOperUploadReqBO;
import c.a.b.api.bo.FileOperUploadRspBO;

import com.ohaotian.plugin.base.exception.ZTBusinessException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The file jobs, through the context of Application, against an S3 API server (for MinIO) and an
 * FTP server started in this JVM, and the OSS stand-in's folder.
 */
class FileOperServiceTest {

    /**
     * Shared by all tests: created once in start and closed in stop.
     */
    private static S3Proxy s3Proxy;

    private static FtpServer ftpServer;

    private static AnnotationConfigApplicationContext context;

    private static FileOperService fileOperService;

    private static MinioFileClient minioFileClient;

    /**
     * A static TempDir is shared by the whole class, so files and the FTP and OSS folders persist
     * across tests; each test uses file names of its own.
     */
    @TempDir
    static Path folder;

    @BeforeAll
    static void start() throws Exception {
        // transient is jclouds' in-memory provider, so bucket files starts empty each run; the
        // S3Proxy credentials below match the minio properties set later.
        BlobStore blobStore = ContextBuilder.newBuilder("transient").credentials("access", "secret-key")
                .build(BlobStoreContext.class).getBlobStore();
        blobStore.createContainerInLocation(null, "files");
        // Port 0 lets S3Proxy pick a free port, which getPort reports once the server is running.
        s3Proxy = S3Proxy.builder().blobStore(blobStore).endpoint(URI.create("http://127.0.0.1:0"))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "access", "secret-key").build();
        s3Proxy.start();
        // start returns before the server is listening, so this waits for the STARTED state before
        // the port is read.
        while (!"STARTED".equals(s3Proxy.getState())) {
            Thread.sleep(10);
        }

        int ftpPort = freePort();
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        listenerFactory.setPort(ftpPort);
        // The FTP client shown enters passive mode, so the server must advertise a data address
        // the client can reach on loopback.
        DataConnectionConfigurationFactory dataConnection = new DataConnectionConfigurationFactory();
        dataConnection.setPassiveAddress("127.0.0.1");
        dataConnection.setPassiveExternalAddress("127.0.0.1");
        listenerFactory.setDataConnectionConfiguration(dataConnection.createDataConnectionConfiguration());
        serverFactory.addListener("default", listenerFactory.createListener());
        PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
        // Passwords are stored and compared as clear text, so the plain password saved for tester
        // matches ftp.password.
        userManagerFactory.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager userManager = userManagerFactory.createUserManager();
        BaseUser user = new BaseUser();
        user.setName("tester");
        user.setPassword("tester-password");
        // Home is folder/ftp, and WritePermission lets the client create upload/ and store files
        // there.
        user.setHomeDirectory(Files.createDirectories(folder.resolve("ftp")).toString());
        user.setAuthorities(List.of(new WritePermission()));
        userManager.save(user);
        serverFactory.setUserManager(userManager);
        ftpServer = serverFactory.createServer();
        ftpServer.start();

        // System properties rank above application.properties in Spring's standard environment, so
        // these point the context at the servers above.
        System.setProperty("minio.endpoint", "http://127.0.0.1:" + s3Proxy.getPort());
        System.setProperty("minio.accessKey", "access");
        System.setProperty("minio.secretKey", "secret-key");
        System.setProperty("minio.bucket", "files");
        System.setProperty("ftp.port", String.valueOf(ftpPort));
        System.setProperty("ftp.username", "tester");
        System.setProperty("ftp.password", "tester-password");
        System.setProperty("oss.folder", folder.resolve("oss").toString());
        context = new AnnotationConfigApplicationContext(Application.class);
        fileOperService = context.getBean(FileOperService.class);
        minioFileClient = context.getBean(MinioFileClient.class);
    }

    @AfterAll
    static void stop() throws Exception {
        // Closed in reverse order of creation: context first, then both servers.
        context.close();
        ftpServer.stop();
        s3Proxy.stop();
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private static File file(String name, String content) throws Exception {
        // Writes UTF-8 text into the shared temp folder, overwriting any file of that name, and
        // returns it as a File.
        return Files.writeString(folder.resolve(name), content, StandardCharsets.UTF_8).toFile();
    }

    /** Whether this process still holds the file open, by its descriptors in /proc. */
    private static boolean isOpen(File file) throws Exception {
        // Symlinks are resolved first because each entry in /proc/self/fd links to a real path. An
        // entry that can't be read, for example one closed after listing, counts as not open. This
        // works only where /proc/self/fd exists, as on Linux.
        Path real = file.toPath().toRealPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(real);
                } catch (IOException e) {
                    return false;
                }
            });
        }
    }

    private static FileOperUploadRspBO upload(String toolType, File file, boolean needNewFileName) {
        FileOperUploadReqBO req = new FileOperUploadReqBO();
        req.setToolType(toolType);
        // Every upload through this helper uses the property key upload.path.
        req.setFileEnvPath("upload.path");
        req.setFile(file);
        req.setNeedNewFileName(needNewFileName);
        return fileOperService.upload(req);
    }

    private static FileOperDownloadReqBO downloadRequest(String toolType, String fileEnvPath, String fileName,
            String newFileName) {
        // Built without sending, so tests can pass bad values to the service directly.
        FileOperDownloadReqBO req = new FileOperDownloadReqBO();
        req.setToolType(toolType);
        req.setFileEnvPath(fileEnvPath);
        req.setFileName(fileName);
        req.setNewFileName(newFileName);
        return req;
    }

    private static byte[] download(String toolType, String fileName, String newFileName) throws Exception {
        File out = fileOperService.download(downloadRequest(toolType, "upload.path", fileName, newFileName))
                .getDownloadFile();
        // File.equals compares path strings, so the service must return the canonical path itself.
        // For example, MINIO-1.txt must come back as the canonical tmpdir plus MINIO-1.txt.
        assertEquals(new File(System.getProperty("java.io.tmpdir"), newFileName).getCanonicalFile(), out);
        return Files.readAllBytes(out.toPath());
    }

    @ParameterizedTest
    @ValueSource(strings = {"MINIO", "FTP", "OSS"})
    void uploadsAndDownloadsThroughEachTool(String toolType) throws Exception {
        File kept = file(toolType + "-kept.txt", "kept by " + toolType);
        // With renaming off, the response echoes the tool, the resolved folder upload/ and the
        // original name.
        FileOperUploadRspBO keptRsp = upload(toolType, kept, false);
        assertEquals(toolType, keptRsp.getToolType());
        assertEquals("upload/", keptRsp.getFileRealPath());
        assertEquals(kept.getName(), keptRsp.getNewFileName());

        File renamed = file(toolType + "-renamed.bin", "renamed by " + toolType);
        // With renaming on, a .bin file gets 36 hex-and-dash characters plus .bin; a file with no
        // extension gets the 36 characters alone.
        String newName = upload(toolType, renamed, true).getNewFileName();
        assertTrue(newName.matches("[0-9a-f-]{36}\\.bin"), newName);
        assertTrue(upload(toolType, file(toolType + "-plain", "plain"), true).getNewFileName().matches("[0-9a-f-]{36}"));
        // Neither source file may still be open after its upload, so the service must close the
        // streams it reads from.
        assertFalse(isOpen(kept) || isOpen(renamed));

        // Downloads fetch by stored name: the original for the kept file, the generated one for
        // the renamed file.
        assertArrayEquals(Files.readAllBytes(kept.toPath()), download(toolType, kept.getName(), toolType + "-1.txt"));
        assertArrayEquals(Files.readAllBytes(renamed.toPath()), download(toolType, newName, toolType + "-2.bin"));
    }

    @Test
    void usesDefaultToolTypeWhenNoneIsGiven() throws Exception {
        File file = file("default.txt", "default tool");
        // A null tool type falls back to MINIO: the response says so, the object can be read
        // straight from MinIO at upload/default.txt, and a download with a null tool type finds it
        // too.
        assertEquals("MINIO", upload(null, file, false).getToolType());
        try (InputStream in = minioFileClient.downloadFileInputStream("upload/default.txt")) {
            assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
        }
        assertArrayEquals(Files.readAllBytes(file.toPath()), download(null, "default.txt", "default-copy.txt"));
    }

    @Test
    void rejectsBadRequests() throws Exception {
        File file = file("bad.txt", "bad");
        // bad.txt is stored first, so the failures below come from the request itself and not from
        // a missing stored file.
        upload("OSS", file, false);
        FileOperUploadReqBO noEnvPath = new FileOperUploadReqBO();
        noEnvPath.setToolType("OSS");
        noEnvPath.setFile(file);
        // No fileEnvPath at all.
        assertThrows(ZTBusinessException.class, () -> fileOperService.upload(noEnvPath));
        // An empty property key, then an unknown key, then an unknown tool type.
        assertThrows(ZTBusinessException.class,
                () -> fileOperService.download(downloadRequest("OSS", "", "bad.txt", "bad-1.txt")));
        assertThrows(ZTBusinessException.class,
                () -> fileOperService.download(downloadRequest("OSS", "no.such.path", "bad.txt", "bad-2.txt")));
        assertThrows(ZTBusinessException.class,
                () -> fileOperService.download(downloadRequest("SFTP", "upload.path", "bad.txt", "bad-3.txt")));
        // A new name with ../ would write outside the temporary directory; the call must fail, and
        // no file may appear one level above tmpdir.
        assertThrows(ZTBusinessException.class,
                () -> fileOperService.download(downloadRequest("OSS", "upload.path", "bad.txt", "../bad-4.txt")));
        assertFalse(new File(System.getProperty("java.io.tmpdir"), "../bad-4.txt").exists());
        // A source file that doesn't exist fails the upload and leaves nothing in the OSS folder.
        assertThrows(ZTBusinessException.class, () -> upload("OSS", new File(folder.toFile(), "missing.txt"), false));
        assertFalse(Files.exists(folder.resolve("oss/upload/missing.txt")));
    }

    @Test
    void minioClientUploadsListsAndDownloads() throws Exception {
        File report = file("report.txt", "report");
        // upLoadFile returns the object key: the prefix plus the name when kept, so
        // docs/report.txt.
        assertEquals("docs/report.txt", minioFileClient.upLoadFile(report, false, "docs/"));
        // Renamed with a null prefix, the key is a top-level UUID that keeps the .txt extension.
        String renamed = minioFileClient.upLoadFile(report, true, null);
        assertTrue(renamed.matches("[0-9a-f-]{36}\\.txt"), renamed);
        assertTrue(minioFileClient.upLoadFile(file("plain", "plain"), true, "plain/").matches("plain/[0-9a-f-]{36}"));
        minioFileClient.upLoadFile(file("rep1.txt", "one"), false, null);
        minioFileClient.upLoadFile(file("rep2.txt", "two"), false, null);
        minioFileClient.upLoadFile(file("rep3.txt", "three"), false, "rep/");

        List<String> top = minioFileClient.listFiles(null);
        assertTrue(top.containsAll(List.of(renamed, "rep1.txt", "rep2.txt")), top.toString());
        assertTrue(top.stream().noneMatch(name -> name.contains("/")), top.toString());
        // A prefix matches top-level keys that start with it, in key order: rep1.txt and rep2.txt,
        // but not rep/rep3.txt.
        assertEquals(List.of("rep1.txt", "rep2.txt"), minioFileClient.listFiles("rep"));
        // A prefix containing a slash only has to raise some exception.
        assertThrows(Exception.class, () -> minioFileClient.listFiles("a/b"));

        byte[] bytes = Files.readAllBytes(report.toPath());
        // The local copy is named after the key's last segment: docs/report.txt becomes
        // tmpdir/report.txt.
        File downloaded = minioFileClient.downloadFile("docs/report.txt");
        assertEquals(new File(System.getProperty("java.io.tmpdir"), "report.txt").getCanonicalFile(), downloaded);
        assertArrayEquals(bytes, Files.readAllBytes(downloaded.toPath()));
        try (InputStream in = minioFileClient.downloadFileInputStream(renamed)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        // downloadFileWithNewFileName names the local copy instead.
        File copy = minioFileClient.downloadFileWithNewFileName("docs/report.txt", "report-copy.txt");
        assertEquals("report-copy.txt", copy.getName());
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
    }

    @Test
    void mainPrintsWhereTheSlashStands() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is captured, and restored in finally, so a failure can't leave output
        // redirected for later tests.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            MinioFileClient.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // main must print 2 and nothing else apart from surrounding whitespace.
        assertEquals("2", printed.toString(StandardCharsets.UTF_8).trim());
    }
}
