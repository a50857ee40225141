/*
 * Contract for moving a file to or from the store named by the request's tool type: one request
 * bean in, one response bean out.
 */
package c.a.b.api;

import c.a.b.api.bo.FileOperDownloadReqBO;
import c.a.b.api.bo.FileOperDownloadRspBO;
import c.a.b.api.bo.FileOperUploadReqBO;
import c.a.b.api.bo.FileOperUploadRspBO;

/**
 * 文件上传下载服务 OSS/FTP/MINIO
 */
public interface FileOperService {

    FileOperDownloadRspBO download(FileOperDownloadReqBO fileOperDownloadReqBO);

    FileOperUploadRspBO upload(FileOperUploadReqBO fileOperUploadReqBO);
}
