/*
 * Integration tests for ElasticsearchUtil. A real Elasticsearch node with HTTP, reindex and
 * painless modules runs on free loopback ports inside the JVM, and the Application context is
 * built only after es.cluster.address points at it. Most tests use an index of their own. Reads go
 * straight through the util's low-level client, with explicit refreshes where a search must see
 * fresh writes. The last test swaps in a small HTTP server to check which es.source value sends
 * basic authentication, then clears the four properties it set.
 */
package c.a.b.es;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import c.a.b.Application;

import com.alibaba.fastjson.JSONObject;
import com.ohaotian.plugin.base.exception.ZTBusinessException;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.util.EntityUtils;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.reindex.ReindexPlugin;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.painless.PainlessPlugin;
import org.elasticsearch.transport.Netty4Plugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The Elasticsearch jobs, through the context of Application, against a real 6.3.2 node started
 * in this JVM.
 */
class ElasticsearchUtilTest {

    /**
     * Node, context and util are shared by every test: created once in start and closed in stop.
     */
    private static Node node;

    private static AnnotationConfigApplicationContext context;

    private static ElasticsearchUtil util;

    /** A node with the HTTP, reindex (update and delete by query) and painless modules. */
    static class TestNode extends Node {
        /**
         * Node's protected constructor takes a plugin list. This loads Netty4 for HTTP and
         * transport, reindex for update and delete by query, and painless for the script test.
         */
        TestNode(Settings settings) {
            super(InternalSettingsPreparer.prepareEnvironment(settings, null),
                    Arrays.asList(Netty4Plugin.class, ReindexPlugin.class, PainlessPlugin.class));
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // The node must be listening, and the address property set, before the context is built,
        // so that the context's beans see the address.
        int httpPort = freePort();
        // A fresh temp directory as path.home means every run starts with no indices. Single-node
        // discovery and a disabled disk threshold let the node elect itself and allocate shards
        // without peers or free-space checks.
        node = new TestNode(Settings.builder()
                .put("cluster.name", "backend-test")
                .put("path.home", Files.createTempDirectory("es").toString())
                .put("network.host", "127.0.0.1")
                .put("http.port", httpPort)
                .put("transport.tcp.port", freePort())
                .put("transport.type", "netty4")
                .put("http.type", "netty4")
                .put("discovery.type", "single-node")
                .put("cluster.routing.allocation.disk.threshold_enabled", false)
                .build());
        node.start();
        // Spring's standard environment ranks system properties above application.properties, so
        // this overrides the configured address.
        System.setProperty("es.cluster.address", "127.0.0.1:" + httpPort);
        context = new AnnotationConfigApplicationContext(Application.class);
        util = context.getBean(ElasticsearchUtil.class);
    }

    @AfterAll
    static void stop() throws Exception {
        // Closed in reverse order of creation: context first, then the node.
        context.close();
        node.close();
    }

    static int freePort() throws Exception {
        // Binding port 0 on loopback lets the OS choose an unused port. The socket closes on
        // return, leaving that number free for the server to bind.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * Makes documents written so far visible to search and count; queries right after indexing
     * could otherwise miss them.
     */
    private static void refresh(String index) throws Exception {
        util.getLowLevelClient().performRequest("POST", "/" + index + "/_refresh");
    }

    private static JSONObject source(String index, String id) throws Exception {
        // GET by id is realtime, so no refresh is needed here. Only the _source object is
        // returned, leaving out the metadata.
        String body = EntityUtils.toString(
                util.getLowLevelClient().performRequest("GET", "/" + index + "/doc/" + id).getEntity());
        return JSONObject.parseObject(body).getJSONObject("_source");
    }

    private static long count(String index, String query) {
        // Reads the count field of the util's raw JSON reply; RED on the three color documents
        // gives 2.
        return JSONObject.parseObject(util.doPostSendCount(index, "doc", query)).getLongValue("count");
    }

    private static JSONObject doc(String color, int size) {
        JSONObject doc = new JSONObject();
        doc.put("color", color);
        doc.put("size", size);
        return doc;
    }

    /** Three documents, two of them red, searchable at once. */
    private static void addColors(String index) throws Exception {
        // Ids 1 to 3 carry sizes 1 to 3, which the script test uses to see which documents
        // changed.
        util.addData(index, "doc", "1", doc("red", 1));
        util.addData(index, "doc", "2", doc("red", 2));
        util.addData(index, "doc", "3", doc("blue", 3));
        refresh(index);
    }

    /**
     * A term query is not analyzed; the lowercase value red matches the single token that dynamic
     * mapping's text field stores for red.
     */
    private static final String RED = "{\"query\":{\"term\":{\"color\":\"red\"}}}";

    @Test
    void createsChecksAndDeletesIndexes() {
        assertTrue(util.createIndex("admin"));
        assertTrue(util.checkIndexExist("admin"));
        // An index that was never created gives false rather than an exception.
        assertFalse(util.checkIndexExist("missing"));
        assertTrue(util.deleteIndex("admin"));
        assertFalse(util.checkIndexExist("admin"));
    }

    @Test
    void addsUpdatesAndUpsertsDocuments() throws Exception {
        JSONObject first = doc("red", 1);
        first.put("createTime", 100);
        // addData returns the id of the stored document.
        assertEquals("1", util.addData("writes", "doc", "1", first));
        assertEquals("2", util.addData("writes", "doc", "2", doc("blue", 2)));

        // A partial update merges fields: color changes, size stays 1, and document 2 is
        // untouched.
        JSONObject change = new JSONObject();
        change.put("color", "green");
        assertTrue(util.updateData("writes", "doc", "1", change));
        assertEquals("green", source("writes", "1").getString("color"));
        assertEquals(1, source("writes", "1").getIntValue("size"));
        assertEquals("blue", source("writes", "2").getString("color"));

        // On a missing id, updateInsertData stores the whole object, so createTime is 300.
        JSONObject inserted = doc("white", 3);
        inserted.put("createTime", 300);
        assertTrue(util.updateInsertData("writes", "doc", "3", inserted));
        assertEquals(300, source("writes", "3").getIntValue("createTime"));

        // On an existing id, updateInsertData changes color to black but leaves the stored
        // createTime at 100 rather than 999.
        JSONObject upsert = doc("black", 9);
        upsert.put("createTime", 999);
        assertTrue(util.updateInsertData("writes", "doc", "1", upsert));
        JSONObject stored = source("writes", "1");
        assertEquals("black", stored.getString("color"));
        assertEquals(100, stored.getIntValue("createTime"));
    }

    @Test
    void bulkInsertsWithAndWithoutIdField() throws Exception {
        // With an id field name, each map's value under that field becomes the document id, here a
        // and b.
        util.bulkPutIndex("bulk", "doc", List.of(Map.of("code", "a", "size", 1), Map.of("code", "b", "size", 1)), "code");
        assertEquals("a", source("bulk", "a").getString("code"));
        assertEquals("b", source("bulk", "b").getString("code"));

        // Map.of gives immutable maps; these are copied into HashMaps because, with a null id
        // field, the id key is expected as the document id and must be gone from the stored
        // source.
        util.bulkPutIndex("bulk", "doc",
                List.of(new HashMap<>(Map.of("id", "x", "size", 2)), new HashMap<>(Map.of("id", "y", "size", 3))), null);
        JSONObject x = source("bulk", "x");
        assertEquals(2, x.getIntValue("size"));
        assertNull(x.get("id"));
        assertEquals(3, source("bulk", "y").getIntValue("size"));

        // size is already mapped as a number in this index, so the string large fails that bulk
        // item, and the failure must surface as ZTBusinessException.
        assertThrows(ZTBusinessException.class,
                () -> util.bulkPutIndex("bulk", "doc", List.of(Map.of("code", "c", "size", "large")), "code"));
    }

    @Test
    void searchesAndCounts() throws Exception {
        addColors("search");
        // The reply is the node's raw search JSON; in 6.x hits.total is a plain number, 2 for RED.
        JSONObject hits = JSONObject.parseObject(util.doPostSendQuery("search", "doc", RED)).getJSONObject("hits");
        assertEquals(2, hits.getIntValue("total"));
        assertEquals("red", hits.getJSONArray("hits").getJSONObject(0).getJSONObject("_source").getString("color"));
        assertEquals(2, count("search", RED));
        assertEquals(3, count("search", "{\"query\":{\"match_all\":{}}}"));
    }

    @Test
    void updatesByQueryWithScript() throws Exception {
        addColors("byquery");
        // The painless script adds 10 to size in red documents only. Ids 1 and 2 go from 1 and 2
        // to 11 and 12, blue id 3 stays 3, and updated reports 2.
        String result = util.updateByQuery("byquery", "doc",
                "{\"query\":{\"term\":{\"color\":\"red\"}},\"script\":{\"lang\":\"painless\",\"source\":\"ctx._source.size += 10\"}}");
        assertEquals(2, JSONObject.parseObject(result).getIntValue("updated"));
        assertEquals(11, source("byquery", "1").getIntValue("size"));
        assertEquals(12, source("byquery", "2").getIntValue("size"));
        assertEquals(3, source("byquery", "3").getIntValue("size"));
    }

    @Test
    void deletesByConditionOnlyTheMatchingDocuments() throws Exception {
        addColors("delete");
        // Takes the endpoint path and a query object. The first call removes the two red documents
        // and gives true.
        assertTrue(util.deleteDataByCondition("/delete/doc/_delete_by_query", JSONObject.parseObject(RED)));
        // Delete by query doesn't refresh by default, so counts afterwards need this refresh.
        refresh("delete");
        assertEquals(0, count("delete", RED));
        assertEquals(1, count("delete", "{\"query\":{\"match_all\":{}}}"));
        // A repeat that matches nothing gives false.
        assertFalse(util.deleteDataByCondition("/delete/doc/_delete_by_query", JSONObject.parseObject(RED)));
    }

    @Test
    void failedUpdateAndSearchThrowBusinessException() {
        // A missing id on update and a missing index on search both come back from the node as
        // errors, which must surface as ZTBusinessException.
        assertThrows(ZTBusinessException.class, () -> util.updateData("writes", "doc", "nothing", doc("red", 1)));
        assertThrows(ZTBusinessException.class, () -> util.doPostSendQuery("nosuchindex", "doc", RED));
    }

    @Test
    void onlyAliYunSourceSendsBasicAuthentication() throws Exception {
        String expected = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));
        List<String> received = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers 200 with a count only when the header equals Basic plus base64 of user:secret;
        // anything else gets 401 with a Basic challenge. Every request's header is recorded, and a
        // missing one becomes the string null through String.valueOf.
        server.createContext("/", exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            received.add(String.valueOf(authorization));
            byte[] body = "{\"count\":7}".getBytes(StandardCharsets.UTF_8);
            if (expected.equals(authorization)) {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"es\"");
                exchange.sendResponseHeaders(401, -1);
            }
            exchange.close();
        });
        server.start();
        // All four are cleared in finally, so later contexts don't inherit them even when an
        // assertion fails.
        String[] keys = {"es.cluster.address", "es.source", "es.client.username", "es.client.password"};
        try {
            System.setProperty("es.cluster.address", "127.0.0.1:" + server.getAddress().getPort());
            System.setProperty("es.client.username", "user");
            System.setProperty("es.client.password", "secret");
            System.setProperty("es.source", "AliYun");
            // Each source needs a fresh context, built after the properties are set;
            // try-with-resources closes it before the next one.
            try (AnnotationConfigApplicationContext aliYun = new AnnotationConfigApplicationContext(Application.class)) {
                assertEquals("{\"count\":7}", aliYun.getBean(ElasticsearchUtil.class).doPostSendCount("i", "doc", RED));
            }
            // contains rather than equals: the credentials may arrive on the first request or on a
            // retry after the challenge.
            assertTrue(received.contains(expected));

            received.clear();
            System.setProperty("es.source", "local");
            try (AnnotationConfigApplicationContext local = new AnnotationConfigApplicationContext(Application.class)) {
                ElasticsearchUtil localUtil = local.getBean(ElasticsearchUtil.class);
                assertThrows(ZTBusinessException.class, () -> localUtil.doPostSendCount("i", "doc", RED));
            }
            // Exactly one request, with no header: with source local the client did not answer the
            // 401 challenge with credentials, so the count call fails.
            assertEquals(List.of("null"), received);
        } finally {
            for (String key : keys) {
                System.clearProperty(key);
            }
            // Stop with no delay for exchanges still in progress.
            server.stop(0);
        }
    }
}
