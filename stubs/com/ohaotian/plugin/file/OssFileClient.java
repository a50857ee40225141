/*
 * Stand-in for the Aliyun OSS client of the maker's plugin library: the OSS service can't be had
 * here, so each object is kept as a file at path + fileName under a local folder.
 */
package com.ohaotian.plugin.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class OssFileClient implements FileClient {

    private final Path folder;

    public OssFileClient(String folder) {
        this.folder = Paths.get(folder);
    }

    @Override
    public InputStream downLoadToInputStream(String filePath) {
        try {
            return Files.newInputStream(folder.resolve(filePath));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void uploadFileByInputStream(String path, String fileName, InputStream inputStream) {
        Path target = folder.resolve(path + fileName);
        try {
            Files.createDirectories(target.getParent());
            Files.copy(inputStream, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
