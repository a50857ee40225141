/*
 * Wraps a MinioClient tied to one bucket that is fixed at construction. It can upload from a file
 * or a stream, download to the JVM temp directory or as a raw stream, and list object names under
 * a prefix. Object keys are built by plainly joining an optional path prefix and a name. Each
 * download to disk passes its local name through resolveInDir, which keeps the output inside the
 * temp directory. FileOperServiceImpl calls upLoadFileWithNewFileName and downloadFileInputStream.
 */
package c.a.b.service;

import com.ohaotian.plugin.base.exception.ZTBusinessException;

import io.minio.MinioClient;
import io.minio.PutObjectOptions;
import io.minio.Result;
import io.minio.messages.Item;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * minio客户端
 */
public class MinioFileClient {

    public MinioClient minioClient;

    public String minioBucket;

    /**
     * Client construction errors, such as a malformed endpoint, fail the construction.
     */
    public MinioFileClient(String minioAccessKey, String minioSecretKey, String minioEndpoint, String minioBucket) {
        try{
            this.minioBucket = minioBucket;
            minioClient = new MinioClient(minioEndpoint,
                    minioAccessKey, minioSecretKey);
        } catch(Exception e) {
            e.printStackTrace();
            throw new ZTBusinessException("minio客户端创建失败");
        }
    }

    /**
     * 在指定的minio桶中上传文件
     * @param file 文件
     * @param needNewFileName 是否需要新名字
     * @param path 文件路径前缀，以/结尾
     * @return 上传后的文件路径
     * @throws Exception
     */
    public String upLoadFile(File file, boolean needNewFileName, String path) throws Exception {
        // Example: file "photo.jpg", needNewFileName true and path "img/" give the key
        // "img/<uuid>.jpg". The prefix is not checked for a trailing slash, so "img" with no
        // renaming would give "imgphoto.jpg". The upload reads from the file's absolute path, and
        // any failure is thrown unwrapped.
        String fileName = file.getName();
        String newFileName = fileName;
        if(needNewFileName){
            // 使用随机字符串作为新文件名字
            newFileName = UUID.randomUUID().toString() + (fileName.lastIndexOf(".") == -1 ? "" : fileName.substring(fileName.lastIndexOf("."), fileName.length()));
        }
        if(StringUtils.isNotEmpty(path)){
            // 重新给路径赋值，作为上传的文件路径
            newFileName = path + newFileName;
        }
        minioClient.putObject(minioBucket, newFileName, file.getAbsolutePath(), null);
        System.out.println("上传成功..." + newFileName);
        return newFileName;
    }

    /**
     * 在指定的minio桶中上传文件，文件名字指定
     * @param path 文件路径前缀，以/结尾
     * @return 上传后的文件路径
     */
    public String upLoadFileWithNewFileName(String path, String newFileName, InputStream inputStream) {
        try{
            if(StringUtils.isNotEmpty(path)){
                // 重新给路径赋值，作为上传的文件路径
                newFileName = path + newFileName;
            }
            // The object size comes from inputStream.available() and the part size is passed as
            // -1. Any failure, including a null stream, ends up as ZTBusinessException.
            minioClient.putObject(minioBucket, newFileName, inputStream, new PutObjectOptions(inputStream.available(), -1L));
            System.out.println("上传成功..." + newFileName);
            return newFileName;
        }catch (Exception e){
            e.printStackTrace();
            throw new ZTBusinessException("上传失败");
        }
    }

    /**
     * 在指定的minio桶中下载文件
     * @return 系统临时目录中的文件
     */
    public File downloadFile(String filePath){
        InputStream inputStream = null;
        OutputStream outStream = null;
        File outFile = null;
        try{
            inputStream = minioClient.getObject(minioBucket, filePath);
            String dir = System.getProperty("java.io.tmpdir");
            String fileName;
            // The local name is the last path segment with its leading slash, so "a/b/c.txt" gives
            // "/c.txt"; new File(base, "/c.txt") still resolves under the temp dir, to tmp/c.txt.
            // A key ending in "/" leaves just "/", which resolveInDir rejects because it is the
            // directory itself.
            if(-1 != filePath.indexOf("/")){
                // 存在"/"
                fileName = filePath.substring(filePath.lastIndexOf("/"), filePath.length());
            }else{
                fileName = filePath;
            }
            // 具体文件
            outFile = resolveInDir(dir, fileName);
            outStream = new FileOutputStream(outFile);
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, bytesRead);
            }
        }catch (Exception e){
            e.printStackTrace();
            throw new ZTBusinessException("下载异常");
        }finally {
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
                throw new ZTBusinessException("下载异常");
            }
        }
        System.out.println("下载路径：" + outFile.getAbsolutePath());
        return outFile;
    }

    /**
     * 在指定的minio桶中下载文件
     * @return 文件输入流
     */
    public InputStream downloadFileInputStream(String filePath){
        // Returns the open object stream without reading it; the caller has to close it, as
        // FileOperServiceImpl.download does in its finally block.
        InputStream inputStream = null;
        try{
            inputStream = minioClient.getObject(minioBucket, filePath);
        }catch (Exception e){
            e.printStackTrace();
            throw new ZTBusinessException("下载异常");
        }
        return inputStream;
    }

    /**
     * 在指定的minio桶中下载文件，带新文件名字,outFileName文件放置在系统的临时目录中
     * @return 系统临时目录中的文件
     * @throws Exception
     */
    public File downloadFileWithNewFileName(String filePath, String outFileName) throws Exception{
        // Copies the same way as downloadFile, but the caller picks the local name and the
        // original exceptions are rethrown instead of wrapped. An exception thrown while closing
        // replaces any earlier one from the copy.
        InputStream inputStream = null;
        OutputStream outStream = null;
        File outFile = null;
        try{
            inputStream = minioClient.getObject(minioBucket, filePath);
            String dir = System.getProperty("java.io.tmpdir");
            // 具体文件
            outFile = resolveInDir(dir, outFileName);
            outStream = new FileOutputStream(outFile);
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, bytesRead);
            }
        }catch (Exception e){
            e.printStackTrace();
            throw e;
        }finally {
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
                throw e;
            }
        }
        System.out.println("下载路径：" + outFile.getAbsolutePath());
        return outFile;
    }

    /**
     * 罗列出指定minio桶的所有对象(相对路径)，不包含文件夹，文件夹目录后面含有/
     * @param path 前缀
     * @return 对象名列表
     * @throws Exception
     */
    public List<String> listFiles(String path) throws Exception {
        // A prefix containing "/" is rejected before listing, so only a single-level name prefix
        // is accepted. With prefix "rep", the object "report.pdf" leaves "ort.pdf" and is kept,
        // while "rep/a.pdf" leaves "/a.pdf" and is skipped. The list holds full object names, not
        // the remainders.
        List<String> rsp = new ArrayList<>();
        if(StringUtils.isNotEmpty(path)){
            if(-1 != path.indexOf("/")){
                throw new Exception("文件路径不符合规范");
            }
        }
        Iterable<Result<Item>> list = minioClient.listObjects(minioBucket, path);
        for (Iterator<Result<Item>> it = list.iterator(); it.hasNext(); ) {
            // get() rethrows any error the server reported for this entry, which ends the whole
            // listing.
            Item item = it.next().get();
            String fileName = item.objectName();
            // 去除前缀的文件名
            String splitFileName = fileName;
            if(StringUtils.isNotEmpty(path)){
                splitFileName = fileName.substring(path.length());
                System.out.println(splitFileName);
            }
            if(-1 != splitFileName.indexOf("/")) {
                // 是文件夹不保存
                continue;
            }
            rsp.add(fileName);
        }
        System.out.println("总数：" + rsp.size());
        return rsp;
    }

    /**
     * Same containment check as in FileOperServiceImpl: both paths are made canonical, and the
     * target has to lie strictly below the temp directory.
     */
    private static File resolveInDir(String dir, String name) throws IOException {
        File base = new File(dir).getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
            throw new IOException("文件路径不符合规范");
        }
        return target;
    }

    public static void main(String[] args) throws Exception {
        System.out.println("D:/222.jpg".indexOf("/"));
    }


}
