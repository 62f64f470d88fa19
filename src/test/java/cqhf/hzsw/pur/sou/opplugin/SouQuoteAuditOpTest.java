/*
 * Audits two sou_quote bills in one operation and checks that a template message goes only to the
 * cqhf_inquiryperson who has an open id mapping. The message carries the supplier name in thing5
 * and the quote number in character_string14. The WeChatServer setup and teardown match the other
 * audit tests.
 */
package cqhf.hzsw.pur.sou.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import standin.Data;
import standin.Store;
import standin.WeChatServer;

class SouQuoteAuditOpTest {
    private final WeChatServer weChat = new WeChatServer("wx1", "s1", Set.of("open-1"));

    @BeforeEach
    void setUp() {
        Store.reset();
        SystemParamServiceHelper.standinSetPublicParameters(weChat.parameters("wx1", "s1"));
    }

    @AfterEach
    void tearDown() {
        weChat.close();
    }

    @Test
    void auditSendsTheTemplateToTheInquirerOnlyWhenHeHasAnOpenId() {
        DynamicObject withOpenId = Data.save("bos_user", "name", "u1");
        Data.save("bas_immapping", "imtype", "1", "userid", withOpenId.getPkValue(), "openid", "open-1");
        DynamicObject supplier = Data.save("bd_supplier", "name", "供应商甲");
        DynamicObject quote = Data.save("sou_quote", "billno", "BJ001", "supplier", supplier, "cqhf_inquiryperson", withOpenId);
        // The second quote's inquirer u2 has no mapping, so that quote produces no message and
        // only one arrives in total.
        DynamicObject other = Data.save("sou_quote", "billno", "BJ002", "supplier", supplier,
                "cqhf_inquiryperson", Data.save("bos_user", "name", "u2"));

        // Both quotes go through one audit call, and the operation must still succeed even though
        // one of them sends nothing.
        assertTrue(OperationServiceHelper.executeOperate("audit", "sou_quote", new DynamicObject[]{quote, other}, OperateOption.create()).isSuccess());

        assertEquals(1, weChat.received().size());
        assertEquals(1, weChat.accepted().size());
        JSONObject message = weChat.received().get(0);
        assertEquals("open-1", message.getString("touser"));
        assertEquals("供应商甲", message.getJSONObject("data").getJSONObject("thing5").getString("value"));
        // The number comes from the first quote, the only one whose inquirer has an open id.
        assertEquals("BJ001", message.getJSONObject("data").getJSONObject("character_string14").getString("value"));
    }
}
