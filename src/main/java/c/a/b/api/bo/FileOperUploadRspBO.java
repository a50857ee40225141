/*
 * Serializable upload result. The tests expect toolType to echo the tool used, which is MINIO when
 * none was given. fileRealPath is the folder the property resolved to, such as upload/, and
 * newFileName is the stored name, either the original or the generated one.
 */
package c.a.b.api.bo;

import java.io.Serializable;

/**
 * 文件上传结果
 */
public class FileOperUploadRspBO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 工具类型 OSS/FTP/MINIO */
    private String toolType;

    /** 上传目标路径 */
    private String fileRealPath;

    /** 上传后的文件名字 */
    private String newFileName;

    public String getToolType() {
        return toolType;
    }

    public void setToolType(String toolType) {
        this.toolType = toolType;
    }

    public String getFileRealPath() {
        return fileRealPath;
    }

    public void setFileRealPath(String fileRealPath) {
        this.fileRealPath = fileRealPath;
    }

    public String getNewFileName() {
        return newFileName;
    }

    public void setNewFileName(String newFileName) {
        this.newFileName = newFileName;
    }
}
