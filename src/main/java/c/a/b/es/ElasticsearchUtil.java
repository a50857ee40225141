/*
 * Wraps the shared RestHighLevelClient with index management, single-document writes, bulk
 * indexing and raw JSON requests. Document writes use typed requests (IndexRequest, UpdateRequest,
 * BulkRequest). Search, count, update-by-query and delete-by-query post caller-built JSON through
 * the low-level client to endpoints such as /index/type/_search and return or read the raw body.
 * updateInsertData probes with a GET, then either calls addData or sends a partial update. Error
 * handling differs by method: some log and return false or an empty string, others rethrow as
 * ZTBusinessException.
 */
package c.a.b.es;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ohaotian.plugin.base.exception.ZTBusinessException;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.admin.indices.create.CreateIndexResponse;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class ElasticsearchUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(ElasticsearchUtil.class);

    @Autowired
    private RestHighLevelClient client;

    /**
     * One shared Jackson mapper, used here only through writeValueAsString to turn JSONObject
     * payloads into JSON text.
     */
    private static ObjectMapper mapper = new ObjectMapper();

    // 删除索引
    public boolean deleteIndex(String index) {
        DeleteIndexRequest request = new DeleteIndexRequest(index);
        try {
            // Any exception from the call is logged and turned into false, so false does not tell
            // an unacknowledged delete apart from an error.
            DeleteIndexResponse indexResponse = client.indices().delete(request);
            if (indexResponse.isAcknowledged()) {
                LOGGER.info("删除索引成功");
            } else {
                LOGGER.info("删除索引失败");
            }
            return indexResponse.isAcknowledged();
        } catch (Exception e) {
            LOGGER.error("删除索引失败", e);
            return false;
        }
    }

    // 创建索引
    public boolean createIndex(String index) {
        CreateIndexRequest request = new CreateIndexRequest(index);
        try {
            // Only IOException is caught; runtime exceptions from the client, such as a status
            // exception when the index already exists, reach the caller.
            CreateIndexResponse indexResponse = client.indices().create(request);
            if (indexResponse.isAcknowledged()) {
                LOGGER.info("创建索引成功");
            } else {
                LOGGER.info("创建索引失败");
            }
            return indexResponse.isAcknowledged();
        } catch (IOException e) {
            LOGGER.error("创建索引失败", e);
            return false;
        }
    }

    // 添加数据
    public String addData(String index, String type, String id, JSONObject object) {
        // A null id lets the server generate one, and getId returns the stored id in either case.
        IndexRequest indexRequest = new IndexRequest(index, type, id);
        try {
            // JSONObject is a Map, so Jackson writes its entries as one JSON object.
            indexRequest.source(mapper.writeValueAsString(object), XContentType.JSON);
            IndexResponse indexResponse = client.index(indexRequest);
            return indexResponse.getId();
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.info("插入数据失败", e);
            throw new ZTBusinessException("插入数据失败");
        }
    }

    // 根据条件删除数据
    public Boolean deleteDataByCondition(String endPoint, JSONObject qryJson) {
        boolean deleteResult = false;
        // The body and endPoint are sent as given; the reply is read for a numeric "deleted"
        // field.
        HttpEntity entity = new NStringEntity(qryJson.toJSONString(), ContentType.APPLICATION_JSON);
        try {
            Response response = client.getLowLevelClient().performRequest("POST", endPoint, Collections.emptyMap(),
                    entity);
            String result = EntityUtils.toString(response.getEntity());
            if (StringUtils.isNotBlank(result)) {
                JSONObject deleteResultJson = JSONObject.parseObject(result);
                int deleteCount = deleteResultJson.getInteger("deleted");
                // A reply of {"deleted":3} gives true; {"deleted":0} or a blank body leaves false.
                if (deleteCount > 0) {
                    deleteResult = true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            LOGGER.error("根据条件删除ES数据失败", e);
            throw new ZTBusinessException("根据条件删除ES数据失败");
        }
        return deleteResult;
    }

    public Boolean updateData(String index, String type, String id, JSONObject qryJson) {
        // The returned flag is set once the update went through; failures surface only as
        // exceptions.
        boolean updateResult = false;
        IndexRequest indexRequest = new IndexRequest(index, type, id);
        try {
            // The fields of qryJson form a partial document, and UpdateRequest.doc merges them
            // into the stored source, leaving other fields as they are.
            indexRequest.source(mapper.writeValueAsString(qryJson), XContentType.JSON);
            UpdateRequest updateRequest = new UpdateRequest(index, type, id);
            updateRequest.doc(indexRequest);
            // If the document does not exist, the update call throws, and the catch rethrows it as
            // a business exception.
            UpdateResponse updateResponse = client.update(updateRequest);
            LOGGER.info(JSONObject.toJSONString(updateResponse));
            updateResult = true;
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error("es 更新异常：" + e.getMessage());
            throw new ZTBusinessException("更新异常");
        }
        return updateResult;
    }

    public Boolean updateInsertData(String index, String type, String id, JSONObject qryJson) {
        // The returned flag is set once the insert or the update went through.
        boolean updateResult = false;
        IndexRequest indexRequest = new IndexRequest(index, type, id);
        try {
            // Index "order", type "doc" and id "42" give /order/doc/42.
            String endPoint = "/" + index + "/" + type + "/" + id;
            Response response = null;
            boolean exists = false;
            try {
                // The low-level client throws ResponseException for any non-2xx status, so a 404
                // for a missing document lands in the inner catch and counts as absent; other I/O
                // errors reach the outer handler.
                response = client.getLowLevelClient().performRequest("GET", endPoint);
                // Reads the body only to consume the entity; the content is not used.
                EntityUtils.toString(response.getEntity());
                exists = true;
            } catch (ResponseException e) {
                exists = false;
            }
            if (!exists) {
                // A ZTBusinessException from addData is caught by the outer handler and rethrown
                // with this method's message.
                addData(index, type, id, qryJson);
            } else {
                // Dropping the key keeps the stored createTime on update; this changes the
                // caller's qryJson object.
                qryJson.remove("createTime");
                indexRequest.source(mapper.writeValueAsString(qryJson), XContentType.JSON);
                UpdateRequest updateRequest = new UpdateRequest(index, type, id);
                updateRequest.doc(indexRequest);
                UpdateResponse updateResponse = client.update(updateRequest);
                LOGGER.info(JSONObject.toJSONString(updateResponse));
            }
            updateResult = true;
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error("es 更新异常：" + e.getMessage());
            throw new ZTBusinessException("插入更新异常");
        }
        return updateResult;
    }


    /**
     * 根据条件更新
     * 
     * @param qryJson
     *            更新条件及更新参数
     */
    public String updateByQuery(String index, String type, String qryJson) {
        // Index "order" and type "doc" post to /order/doc/_update_by_query.
        String endPoint = ("/" + index + "/" + type + "/" + "_update_by_query");
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("source---->" + qryJson);
        }
        HttpEntity entity = new NStringEntity(qryJson, ContentType.APPLICATION_JSON);
        try {
            Response response = client.getLowLevelClient().performRequest("POST", endPoint, Collections.emptyMap(),
                    entity);
            return EntityUtils.toString(response.getEntity());
        } catch (Exception e) {
            // Unlike search and count, failures here are logged and an empty string is returned,
            // so callers check for "" instead of catching.
            LOGGER.error(e.getMessage());
            return "";
        }
    }

    // es查询
    public String doPostSendQuery(String index, String type, String qryJson) {
        String endPoint = ("/" + index + "/" + type + "/" + "_search");
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("source---->" + qryJson);
        }
        HttpEntity entity = new NStringEntity(qryJson, ContentType.APPLICATION_JSON);
        try {
            Response response = client.getLowLevelClient().performRequest("POST", endPoint, Collections.emptyMap(),
                    entity);
            // Returns the raw search reply as JSON text; errors, including non-2xx replies raised
            // as ResponseException, become a ZTBusinessException naming the index.
            return EntityUtils.toString(response.getEntity());
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error(e.getMessage());
            throw new ZTBusinessException("查询" + index + "异常");
        }

    }

    // es统计
    public String doPostSendCount(String index, String type, String qryJson) {
        String endPoint = ("/" + index + "/" + type + "/" + "_count");
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("source---->" + qryJson);
        }
        HttpEntity entity = new NStringEntity(qryJson, ContentType.APPLICATION_JSON);
        try {
            Response response = client.getLowLevelClient().performRequest("POST", endPoint, Collections.emptyMap(),
                    entity);
            // Same flow as doPostSendQuery, but against _count, whose reply holds the number of
            // matches.
            return EntityUtils.toString(response.getEntity());
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error(e.getMessage());
            throw new ZTBusinessException("查询" + index + "异常");
        }

    }


    /**
     * 批量插入es
     * @param index 索引
     * @param type 类型
     * @param list 数据List
     * @param id 数据中unique&primary字段名称
     */
    public void bulkPutIndex(String index, String type, List<Map<String,Object>> list, String id) {
        // A null or empty list sends no request.
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        int size = list.size();
        BulkRequest request = new BulkRequest();
        for (int i = 0; i < size; i++) {
            Map<String,Object> map = list.get(i);
            if (!StringUtils.isEmpty(id)) {
                // The document id is the string value of the named key, and that key stays in the
                // stored source; a map without the key gets id "null", since String.valueOf of a
                // null Object gives "null".
                request.add(new IndexRequest(index, type, String.valueOf( map.get(id)) ).source(map, XContentType.JSON));
            } else {
                if(map.containsKey("id")) {
                    // The "id" key is removed before indexing, so it becomes the document id but
                    // not a stored field: {id=7, name=a} is stored as {name=a} with id "7". This
                    // changes the caller's map.
                    request.add(new IndexRequest(index, type, String.valueOf(map.remove("id"))).source(map, XContentType.JSON));
                } else {
                    // A null id lets the server generate one.
                    request.add(new IndexRequest(index, type, null) .source(map, XContentType.JSON));
                }
            }
        }
        try {
            // Failed items in the bulk reply and I/O errors are thrown as business exceptions.
            BulkResponse bulkResponse = client.bulk(request);
            if (bulkResponse.hasFailures()) {
                throw new ZTBusinessException("批量插入es 失败：" + bulkResponse.buildFailureMessage());
            }
        } catch (IOException e) {
            LOGGER.error("批量插入es 失败："+e.getMessage());
            e.printStackTrace();
            throw new ZTBusinessException("批量插入es 失败");
        }

    }


    // 判断索引是否存在
    public boolean checkIndexExist(String index) {
        try {
            // A missing index returns 404, which the low-level client throws as ResponseException,
            // a subclass of IOException, so the catch maps it to false.
            Response response = client.getLowLevelClient().performRequest("HEAD", index);
            // Existence depends on the server sending the reason phrase "OK" with its 200 status.
            return response.getStatusLine().getReasonPhrase().equals("OK");
        } catch (IOException e) {
            LOGGER.error("检查索引失败", e);
            return false;
        }
    }

    public RestClient getLowLevelClient() {
        // Gives callers the low-level client inside the shared high-level client, so raw requests
        // use the same connections.
        return client.getLowLevelClient();
    }
}
