/*
 * Builds the Spring context for the whole program. It scans every component under c.a.b, reads
 * application.properties, and defines three file clients as beans, each built from its own group
 * of properties. The MinIO client is exposed under its own type. The OSS and FTP clients both have
 * the FileClient type, so injecting FileClient by type alone is ambiguous, and the bean names are
 * the method names ossFileClient and ftpFileClient.
 */
package c.a.b;

import c.a.b.service.MinioFileClient;

import com.ohaotian.plugin.file.FileClient;
import com.ohaotian.plugin.file.FtpFileClient;
import com.ohaotian.plugin.file.OssFileClient;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * 启动类：创建全部组件，并按 application.properties 连接各服务
 */
@Configuration
@ComponentScan("c.a.b")
@PropertySource("classpath:application.properties")
public class Application {

    @Bean
    public MinioFileClient minioFileClient(@Value("${minio.accessKey}") String accessKey,
            @Value("${minio.secretKey}") String secretKey, @Value("${minio.endpoint}") String endpoint,
            @Value("${minio.bucket}") String bucket) {
        return new MinioFileClient(accessKey, secretKey, endpoint, bucket);
    }

    @Bean
    public FileClient ossFileClient(@Value("${oss.folder}") String folder) {
        return new OssFileClient(folder);
    }

    @Bean
    public FileClient ftpFileClient(@Value("${ftp.host}") String host, @Value("${ftp.port}") int port,
            @Value("${ftp.username}") String username, @Value("${ftp.password}") String password) {
        return new FtpFileClient(host, port, username, password);
    }

    /**
     * The context keeps running after main returns; the registered hook closes it, and so its
     * beans, when the JVM shuts down.
     */
    public static void main(String[] args) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Application.class);
        context.registerShutdownHook();
    }
}
