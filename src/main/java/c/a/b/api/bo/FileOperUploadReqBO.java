/*
 * Serializable upload request with no checks of its own. In the tests, fileEnvPath is a property
 * key (upload.path) resolved to the target folder, and a missing key or a missing file is
 * rejected. With needNewFileName true, the stored name becomes a 36-character hex-and-dash string
 * that keeps the file's extension. The flag defaults to false, which keeps the file's own name.
 */
package c.a.b.api.bo;

import java.io.File;
import java.io.Serializable;

/**
 * 文件上传请求
 */
public class FileOperUploadReqBO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 工具类型 OSS/FTP/MINIO */
    private String toolType;

    /** 环境文件配置路径 */
    private String fileEnvPath;

    /** 文件 */
    private File file;

    /** 是否需要重新生成文件名字 */
    private boolean needNewFileName;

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

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public boolean isNeedNewFileName() {
        return needNewFileName;
    }

    public void setNeedNewFileName(boolean needNewFileName) {
        this.needNewFileName = needNewFileName;
    }
}
