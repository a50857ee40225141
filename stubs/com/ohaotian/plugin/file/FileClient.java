/*
 * Stand-in for the file client type of the maker's plugin library, which no registry serves:
 * only the two members that FileOperServiceImpl calls.
 */
package com.ohaotian.plugin.file;

import java.io.InputStream;

public interface FileClient {

    /**
     * 下载文件
     * @param filePath 文件路径
     * @return 文件输入流
     */
    InputStream downLoadToInputStream(String filePath);

    /**
     * 上传文件，存放在 path + fileName
     * @param path 文件路径前缀，以/结尾
     */
    void uploadFileByInputStream(String path, String fileName, InputStream inputStream);
}
