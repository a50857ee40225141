/*
 * Builds one Elasticsearch high-level REST client from Spring properties and hands it out through
 * the FactoryBean contract. Spring injects the es.* values into the fields, then
 * afterPropertiesSet calls buildClient. buildClient parses the comma-separated host:port list,
 * sets retry, failure, I/O-thread and timeout settings, adds basic credentials for one configured
 * source, and keeps the client. getObject returns that kept instance, and destroy closes it when
 * the context shuts down.
 */
package c.a.b.es;

import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;

@Configuration
public class ElasticsearchConfiguration implements FactoryBean<RestHighLevelClient>, InitializingBean, DisposableBean {
    /**
     * 日志
     */
    private static final Logger LOG = LoggerFactory.getLogger(ElasticsearchConfiguration.class);
    @Value("${es.cluster.address}")
    private String clusterNodes;
    /**
     * Compared against a fixed literal in buildClient; only on a match are the username and
     * password below attached.
     */
    @Value("${es.source}")
    private String esSource;
    @Value("${es.client.username}")
    private String esClientUsername;
    @Value("${es.client.password}")
    private String esClientPassword;
    /**
     * Used only as the I/O reactor thread count, in both HTTP client callbacks.
     */
    @Value("${es.pool.maxTotal}")
    private int maxTotal;
    /**
     * These timeouts go into RequestConfig, which reads them as milliseconds.
     */
    @Value("${es.pool.connectionTimeout}")
    private int connectionTimeout;
    @Value("${es.pool.socketTimeout}")
    private int socketTimeout;
    @Value("${es.pool.maxRetryTimeoutMillis}")
    private int maxRetryTimeoutMillis;
    @Value("${es.pool.connectionRequestTimeout}")
    private int connectionRequestTimeout;

    /**
     * Assigned by buildClient during afterPropertiesSet and returned by getObject; stays null when
     * no cluster address is set.
     */
    private RestHighLevelClient restHighLevelClient;

    @Override
    public RestHighLevelClient getObject() throws Exception {
        // Returns the instance built at startup rather than a new one per call, so every caller
        // shares the same client.
        return restHighLevelClient;
    }

    @Override
    public Class<?> getObjectType() {
        return RestHighLevelClient.class;
    }

    @Override
    public void destroy() {
        try {
            // Covers the case where buildClient returned null because no addresses were
            // configured.
            if (restHighLevelClient != null) {
                restHighLevelClient.close();
            }
        } catch (Exception e) {
            LOG.error("Error closing ElasticSearch client: ", e);
        }
    }

    @Override
    public boolean isSingleton() {
        return false;
    }

    @Override
    public void afterPropertiesSet() {
        // Runs only after Spring has injected every @Value field, all of which buildClient reads.
        restHighLevelClient = buildClient();
    }

    private RestHighLevelClient buildClient() {
        RestClientBuilder clientBuilder = null;
        try {
            // With no addresses, no client is built and getObject yields null.
            if (StringUtils.isEmpty(clusterNodes)) {
                return null;
            }
            List<String> ipAddrs = Arrays.asList(clusterNodes.split(","));
            HttpHost[] httpHosts = new HttpHost[ipAddrs.size()];
            for (int i = 0; i < ipAddrs.size(); i++) {
                httpHosts[i] = new HttpHost(ipAddrs.get(i).split(":")[0], Integer.valueOf(ipAddrs.get(i).split(":")[1]),
                        "http");
            }
            // If parsing throws, for example on an entry without a port, the start fails with
            // that error.
            clientBuilder = RestClient.builder(httpHosts);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalArgumentException("es.cluster.address配置错误：" + clusterNodes, e);
        }
        // Caps the total time the low-level client spends retrying one request across nodes.
        clientBuilder.setMaxRetryTimeoutMillis(maxRetryTimeoutMillis);

        // 监听失败
        clientBuilder.setFailureListener(new RestClient.FailureListener() {
            @Override
            public void onFailure(HttpHost host) {
                // Called by the low-level client when a request to this node fails; the message
                // goes to standard output, not to LOG.
                System.out.println(host.getHostName() + "==节点失败了");
            }
        });

        // 设置IO线程数
        clientBuilder.setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {
            @Override
            public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpAsyncClientBuilder) {
                return httpAsyncClientBuilder
                        .setDefaultIOReactorConfig(IOReactorConfig.custom().setIoThreadCount(maxTotal).build());
            }
        });
        // 设置超时时间
        clientBuilder.setRequestConfigCallback(new RestClientBuilder.RequestConfigCallback() {
            @Override
            public RequestConfig.Builder customizeRequestConfig(RequestConfig.Builder requestConfigBuilder) {
                // Connect timeout limits opening the socket, socket timeout limits waiting for
                // data, and connection request timeout limits taking a connection from the pool.
                return requestConfigBuilder.setConnectTimeout(connectionTimeout).setSocketTimeout(socketTimeout)
                        .setConnectionRequestTimeout(connectionRequestTimeout);
            }
        });

        // Putting the constant first keeps a null esSource on the plain path without a
        // NullPointerException.
        if ("AliYun".equals(esSource)) {
            final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            // AuthScope.ANY sends the same username and password to every configured host.
            credentialsProvider.setCredentials(AuthScope.ANY,
                    new UsernamePasswordCredentials(esClientUsername, esClientPassword));

            // 替换上面的回调，因此这里同样设置IO线程数
            clientBuilder.setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {
                @Override
                public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpClientBuilder) {
                    return httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider)
                            .setDefaultIOReactorConfig(IOReactorConfig.custom().setIoThreadCount(maxTotal).build());
                }
            });
        }

        // The high-level client wraps a low-level RestClient built from this builder, and destroy
        // closes both through close().
        restHighLevelClient = new RestHighLevelClient(clientBuilder);
        return restHighLevelClient;
    }
}
