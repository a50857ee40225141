/*
 * Stand-in for the FTP client of the maker's plugin library, which no registry serves: a small
 * FTP client over commons-net, one connection per call.
 */
package com.ohaotian.plugin.file;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class FtpFileClient implements FileClient {

    private final String host;

    private final int port;

    private final String username;

    private final String password;

    public FtpFileClient(String host, int port, String username, String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    @Override
    public InputStream downLoadToInputStream(String filePath) {
        FTPClient ftp = connect();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ftp.retrieveFile(filePath, out)) {
                throw new IOException("FTP下载失败：" + ftp.getReplyString());
            }
            return new ByteArrayInputStream(out.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            disconnect(ftp);
        }
    }

    @Override
    public void uploadFileByInputStream(String path, String fileName, InputStream inputStream) {
        FTPClient ftp = connect();
        try {
            // 逐级创建目录，已存在的目录创建失败不影响
            String dir = path.startsWith("/") ? "/" : "";
            for (String segment : path.split("/")) {
                if (!segment.isEmpty()) {
                    dir = dir + segment + "/";
                    ftp.makeDirectory(dir);
                }
            }
            if (!ftp.storeFile(path + fileName, inputStream)) {
                throw new IOException("FTP上传失败：" + ftp.getReplyString());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            disconnect(ftp);
        }
    }

    private FTPClient connect() {
        FTPClient ftp = new FTPClient();
        try {
            ftp.connect(host, port);
            if (!ftp.login(username, password)) {
                throw new IOException("FTP登录失败：" + ftp.getReplyString());
            }
            ftp.enterLocalPassiveMode();
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            return ftp;
        } catch (IOException e) {
            disconnect(ftp);
            throw new UncheckedIOException(e);
        }
    }

    private static void disconnect(FTPClient ftp) {
        try {
            if (ftp.isConnected()) {
                ftp.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
