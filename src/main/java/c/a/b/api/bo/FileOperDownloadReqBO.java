/*
 * Serializable download request with no checks of its own. In the tests, fileEnvPath is a property
 * key such as upload.path rather than a path, and fileName is the stored name. newFileName names
 * the local copy under java.io.tmpdir. A null toolType falls back to MINIO.
 */
package c.a.b.api.bo;

import java.io.Serializable;

/**
 * 文件下载请求
 */
public class FileOperDownloadReqBO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 工具类型 OSS/FTP/MINIO */
    private String toolType;

    /** 环境文件配置路径 */
    private String fileEnvPath;

    /** 文件名字 */
    private String fileName;

    /** 新文件名字 */
    private String newFileName;

    public String getToolType() {
        return toolType;
    }

    public void setToolType(String toolType) {
        this.toolType = toolType;
    }

    public String getFileEnvPath() {
        return fileEnvPath;
    }

    public void setFileEnvPath(String fileEnvPath) {
        this.fileEnvPath = fileEnvPath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getNewFileName() {
        return newFileName;
    }

    public void setNewFileName(String newFileName) {
        this.newFileName = newFileName;
    }
}
