/*
 * Audits a sou_inquiry whose supscope is "2" and checks the template message sent to the users of
 * the listed supplier who have an open id. The WeChatServer setup and teardown match the other
 * audit tests. The message must carry the bill number and two formatted dates. The supplier in
 * entryentity has no bizpartner reference, only the same name as the partner, yet the partner's
 * user with an open id is still expected to receive the message.
 */
package cqhf.hzsw.pur.sou.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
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

class SouInquiryAuditOpTest {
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
    void auditOfAnInquiryToChosenSuppliersSendsTheTemplateToEachUserWithAnOpenId() {
        DynamicObject partner = Data.save("bd_bizpartner", "name", "供应商甲");
        DynamicObject withOpenId = Data.save("bos_user", "name", "u1");
        Data.save("pur_supuser", "user", withOpenId, "bizpartner", partner);
        // u2 shares the partner but has no open id mapping, so one message in total is expected.
        Data.save("pur_supuser", "user", Data.save("bos_user", "name", "u2"), "bizpartner", partner);
        Data.save("bas_immapping", "imtype", "1", "userid", withOpenId.getPkValue(), "openid", "open-1");
        DynamicObject inquiry = Data.object("sou_inquiry", "billno", "XJ001", "supscope", "2",
                "billdate", LocalDateTime.of(2024, 5, 6, 0, 0), "enddate", LocalDateTime.of(2024, 5, 10, 17, 30));
        Data.row(inquiry, "materialentry", "material", Data.save("bd_material", "name", "小麦"));
        // This supplier is saved with a name only; the expected message shows the recipients are
        // still found from the partner of the same name.
        Data.row(inquiry, "entryentity", "supplier", Data.save("bd_supplier", "name", "供应商甲"));

        assertTrue(OperationServiceHelper.executeOperate("audit", "sou_inquiry", new DynamicObject[]{inquiry}, OperateOption.create()).isSuccess());

        assertEquals(1, weChat.received().size());
        assertEquals(1, weChat.accepted().size());
        JSONObject data = weChat.received().get(0).getJSONObject("data");
        assertEquals("open-1", weChat.received().get(0).getString("touser"));
        assertEquals("XJ001", data.getJSONObject("character_string2").getString("value"));
        // billdate is written as the date followed by a single space and no time, while enddate
        // keeps the full time with seconds.
        assertEquals("2024-05-06 ", data.getJSONObject("time4").getString("value"));
        assertEquals("2024-05-10 17:30:00", data.getJSONObject("time6").getString("value"));
    }
}
