/*
 * Downloads a stored file into the JVM temp directory, or uploads a local file, by sending the
 * request to one of three injected clients chosen by a tool type of OSS, FTP or MINIO, matched
 * without regard to case. Both operations take the tool type from the request or, when it is
 * blank, from the defaultToolType environment property. Both also read the request's fileEnvPath
 * as a property key whose value is the remote directory. Download joins that directory and the
 * file name, copies the remote stream into a temp file that resolveInDir has checked, and returns
 * the file. Upload can rename the file to a random UUID and sends it under that directory.
 */
package c.a.b.service;

import c.a.b.api.FileOperService;
import c.a.b.api.bo.FileOperDownloadReqBO;
import c.a.b.api.bo.FileOperDownloadRspBO;
import c.a.b.api.bo.FileOperUploadReqBO;
import c.a.b.api.bo.FileOperUploadRspBO;

import com.ohaotian.plugin.base.exception.ZTBusinessException;
import com.ohaotian.plugin.file.FileClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 文件相关处理
 *
 */
@Component
public class FileOperServiceImpl implements FileOperService {

    private static final Logger log = LoggerFactory.getLogger(FileOperServiceImpl.class);

    @Autowired
    private Environment env;

    @Autowired
    FileClient ossFileClient;

    @Autowired
    FileClient ftpFileClient;

    @Autowired
    MinioFileClient minioFileClient;

    @Autowired
    FileConstant fileConstant;

    @Override
    public FileOperDownloadRspBO download(FileOperDownloadReqBO fileOperDownloadReqBO) {
        FileOperDownloadRspBO rsp = new FileOperDownloadRspBO();
        // 工具类型 OSS/FTP/MINIO
        String toolType = fileOperDownloadReqBO.getToolType();
        // 环境文件配置路径
        String fileEnvPath = fileOperDownloadReqBO.getFileEnvPath();
        // 文件名字
        String fileName = fileOperDownloadReqBO.getFileName();
        // 新文件名字
        String newFileName = fileOperDownloadReqBO.getNewFileName();
        // 下载工具类型
        if(StringUtils.isEmpty(toolType)){
            toolType = env.getProperty("defaultToolType");
            if(StringUtils.isEmpty(toolType)){
                throw new ZTBusinessException("toolType未配置：defaultToolType");
            }
            log.info("走默认工具类型配置：" + toolType);
        }
        if(StringUtils.isNotEmpty(fileEnvPath)){
            // 文件所在目录
            String realPath = env.getProperty(fileEnvPath);
            if(null == realPath){
                throw new ZTBusinessException("下载配置未配置：" + fileEnvPath);
            }

            InputStream inputStream = null;
            OutputStream outStream = null;
            File outFile = null;
            try {
                // Every exception thrown in this try block, including the unknown-toolType one
                // below, is caught and rethrown as the generic download error, so callers see only
                // that message.
                if(StringUtils.equalsIgnoreCase("OSS", toolType)){
                    // oss文件下载
                    inputStream = ossFileClient.downLoadToInputStream(realPath + fileName);
                }else if(StringUtils.equalsIgnoreCase("FTP", toolType)){
                    // ftp文件下载
                    inputStream = ftpFileClient.downLoadToInputStream(realPath + fileName);
                }else if(StringUtils.equalsIgnoreCase("MINIO", toolType)){
                    // minio文件下载
                    inputStream = minioFileClient.downloadFileInputStream(realPath + fileName);
                }else{
                    throw new ZTBusinessException("toolType未知类型，下载异常");
                }
                String dir = System.getProperty("java.io.tmpdir");
                // The local name comes from the request's newFileName, not fileName; resolveInDir
                // throws if the name leaves or equals the temp directory, and that also ends in
                // the generic download error.
                outFile = resolveInDir(dir, newFileName);
                outStream = new FileOutputStream(outFile);
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, bytesRead);
                }
                // The response carries only the local File, which this method does not delete;
                // whoever gets it decides when it is removed.
                rsp.setDownloadFile(outFile);
            } catch (Exception e) {
                e.printStackTrace();
                log.error("下载文件异常");
                throw new ZTBusinessException("下载异常,请检查文件是否存在");
            } finally {
                // The output stream is closed even when the input close throws.
                try {
                    try {
                        if(null != inputStream){
                            // 关闭流
                            inputStream.close();
                        }
                    }finally {
                        if(null != outStream){
                            outStream.close();
                        }
                    }
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
        }else{
            throw new ZTBusinessException("fileEnvPath未填");
        }
        log.info("下载结束...");
        return rsp;
    }

    /**
     * Both paths are made canonical, which resolves ".." segments and symlinks before the prefix
     * check. With a temp dir of /tmp, "a.txt" gives /tmp/a.txt, "../etc/x" becomes /etc/x and is
     * rejected, and "" or "." become /tmp itself and are rejected. Path.startsWith compares whole
     * name elements, so /tmpx/a does not count as inside /tmp.
     */
    private static File resolveInDir(String dir, String name) throws IOException {
        File base = new File(dir).getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
            throw new IOException("文件路径不符合规范");
        }
        return target;
    }

    @Override
    public FileOperUploadRspBO upload(FileOperUploadReqBO fileOperUploadReqBO) {
        FileOperUploadRspBO rsp = new FileOperUploadRspBO();
        // 工具类型 OSS/FTP/MINIO
        String toolType = fileOperUploadReqBO.getToolType();
        // 环境文件配置路径
        String fileEnvPath = fileOperUploadReqBO.getFileEnvPath();
        // 是否需要重新生成文件名字
        boolean needNewFileName = fileOperUploadReqBO.isNeedNewFileName();
        // 文件
        File file = fileOperUploadReqBO.getFile();
        // 上传工具类型
        if(StringUtils.isEmpty(toolType)){
            toolType = env.getProperty("defaultToolType");
            if(StringUtils.isEmpty(toolType)){
                throw new ZTBusinessException("toolType未配置：defaultToolType");
            }
            log.info("走默认工具类型配置：" + toolType);
        }
        log.debug("上传方式：" + toolType);
        if(StringUtils.isNotEmpty(fileEnvPath)){
            // 上传目标路径
            String fileRealPath = env.getProperty(fileEnvPath);
            if(null == fileRealPath){
                throw new ZTBusinessException("下载配置未配置：" + fileEnvPath);
            }
            String fileName = file.getName();
            String newFileName = fileName;
            // The extension is kept, so "report.pdf" becomes "<uuid>.pdf"; a name without a dot
            // becomes "<uuid>".
            if(needNewFileName){
                // 使用随机字符串作为新文件名字
                newFileName = UUID.randomUUID()  + (fileName.lastIndexOf(".") == -1 ? "" : fileName.substring(fileName.lastIndexOf("."), fileName.length()));
            }
            InputStream inputStream = null;
            try {
                // A file that can't be opened fails the upload before any client is called.
                inputStream = new FileInputStream(file);
            }catch (IOException e){
                e.printStackTrace();
                throw new ZTBusinessException("上传异常,请检查文件是否存在");
            }
            // As in download, an unrecognized toolType is rejected. The stream opened above is
            // closed once the client call returns or throws.
            try {
                if(StringUtils.equalsIgnoreCase("OSS", toolType)){
                    // oss文件上传
                    log.info("oss上传开始...");
                    ossFileClient.uploadFileByInputStream(fileRealPath, newFileName, inputStream);
                    log.info("oss上传结束...");
                }else if(StringUtils.equalsIgnoreCase("FTP", toolType)){
                    // ftp文件上传
                    log.info("ftp上传开始...");
                    ftpFileClient.uploadFileByInputStream(fileRealPath, newFileName, inputStream);
                    log.info("ftp上传结束...");
                }else if(StringUtils.equalsIgnoreCase("MINIO", toolType)){
                    // minio文件上传
                    log.info("minio上传开始...");
                    minioFileClient.upLoadFileWithNewFileName(fileRealPath, newFileName, inputStream);
                    log.info("minio上传结束...");
                }else{
                    // Unlike in download, this exception is not wrapped and reaches the caller as
                    // it is; the finally block below still closes the stream.
                    throw new ZTBusinessException("toolType未知类型，上传异常");
                }
            }finally {
                try {
                    inputStream.close();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
            // These fields are set only after the client call returned without throwing.
            rsp.setToolType(toolType);
            rsp.setFileRealPath(fileRealPath);
            rsp.setNewFileName(newFileName);
            log.debug("上传路径：" +fileRealPath);
        }else{
            throw new ZTBusinessException("fileEnvPath未填");
        }
        return rsp;
    }
}
