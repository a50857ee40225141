/*
 * Serializable download result; the tests expect the file to be java.io.tmpdir plus the requested
 * new name, in canonical form.
 */
package c.a.b.api.bo;

import java.io.File;
import java.io.Serializable;

/**
 * 文件下载结果
 */
public class FileOperDownloadRspBO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 下载到临时目录的文件 */
    private File downloadFile;

    public File getDownloadFile() {
        return downloadFile;
    }

    public void setDownloadFile(File downloadFile) {
        this.downloadFile = downloadFile;
    }
}
