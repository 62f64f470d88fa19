/*
 * Tests the custom web API at /webapi/cqhf_attachmentpanel. Each test saves an ap_finapbill bill
 * and uploads a file to the temp-file cache. It then posts a JSON body naming a field and a value,
 * and reads the JSON reply. A match must add the file to the bill's attachmentpanel with the same
 * bytes. No match must fail with a fixed message ending.
 */
package cqhf.hzsw.webapi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.util.HttpUtils;
import standin.Data;
import standin.Store;
import standin.WebApiServer;

class AttachmentPanelTest {
    /**
     * JUnit makes a new test instance, and so a new host, for each test method; tearDown closes it
     * after that test.
     */
    private final WebApiServer host = new WebApiServer();
    /**
     * The same bytes serve as the uploaded content and as the content expected back from
     * attachment storage.
     */
    private final byte[] scan = "scanned contract".getBytes(StandardCharsets.UTF_8);

    @BeforeEach
    void setUp() {
        Store.reset();
    }

    @AfterEach
    void tearDown() {
        host.close();
    }

    /** Posts the uploaded file (already in the temp-file cache, as the caller's upload leaves it) for the bill with that contract number. */
    private JSONObject post(String contractNo) {
        // The file goes into the temp-file cache first and its returned URL goes into the request,
        // as a client upload would leave it; 3600 is the timeout in seconds.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl("scan.pdf", new ByteArrayInputStream(scan), 3600);
        // billData holds the value to look for under billno, while fieldKey names the bill field
        // that value is matched against. allAttachmentsData maps the panel key to the files to
        // add, each with name, temp URL and size. params names the entity and app.
        Map<String, Object> body = Map.of(
                "billData", Map.of("billno", contractNo, "fieldKey", "cqhf_contractno"),
                "allAttachmentsData", Map.of("attachmentpanel", List.of(Map.of("name", "scan.pdf", "url", url, "size", scan.length))),
                "params", Map.of("entityName", "ap_finapbill", "appId", "ap"));
        return JSONObject.parseObject(HttpUtils.post(host.url() + "/webapi/cqhf_attachmentpanel", null, new JSONObject(body).toJSONString()));
    }

    @Test
    void savesTheAttachmentsToTheBillFoundByTheChosenField() throws Exception {
        // The bill number AP001 differs from the contract number HT-9. A pass with HT-9 therefore
        // shows the bill is found through cqhf_contractno, the field named by fieldKey, and not
        // through its bill number.
        DynamicObject bill = Data.save("ap_finapbill", "billno", "AP001", "cqhf_contractno", "HT-9");

        JSONObject reply = post("HT-9");

        // The reply text is passed as the assertion message, so a refused request shows its
        // reason.
        assertTrue(reply.getBooleanValue("success"), reply.toJSONString());
        // Attachments are read back by entity, bill primary key and the same panel key the request
        // used.
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("ap_finapbill", bill.getPkValue(), "attachmentpanel");
        assertEquals(1, attachments.size());
        // The saved attachment's relativeUrl is opened in attachment file storage, and its bytes
        // must equal the upload.
        assertArrayEquals(scan, FileServiceFactory.getAttachmentFileService().getInputStream((String) attachments.get(0).get("relativeUrl")).readAllBytes());
    }

    @Test
    void failsWhenNoBillHasThatValue() {
        Data.save("ap_finapbill", "billno", "AP001", "cqhf_contractno", "HT-9");

        // HT-0 matches no bill, since the only bill saved carries HT-9.
        JSONObject reply = post("HT-0");

        assertFalse(reply.getBooleanValue("success"));
        // Only the end of the message is fixed, so text before it may vary.
        assertTrue(reply.getString("message").endsWith("没有此单据信息请检查"));
    }
}
