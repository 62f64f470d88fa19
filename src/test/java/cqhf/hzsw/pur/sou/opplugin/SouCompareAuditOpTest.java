/*
 * Audits a sou_compare and checks that a WeChat template message goes to each user of the adopted
 * supplier who has an open id. A local WeChatServer is created with an app id, a secret and a set
 * of open ids. Its parameters are installed as public parameters before each test, and the server
 * is closed after it. Recipients are found by following the adopted quoentry row to the supplier,
 * then its bizpartner, then the pur_supuser users, then their bas_immapping open ids.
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

class SouCompareAuditOpTest {
    private final WeChatServer weChat = new WeChatServer("wx1", "s1", Set.of("open-1"));

    @BeforeEach
    void setUp() {
        Store.reset();
        // Installed before each test so the audit reads this server's credentials.
        SystemParamServiceHelper.standinSetPublicParameters(weChat.parameters("wx1", "s1"));
    }

    @AfterEach
    void tearDown() {
        weChat.close();
    }

    @Test
    void auditSendsTheTemplateToEachUserOfTheAdoptedSupplierWithAnOpenId() {
        DynamicObject partner = Data.save("bd_bizpartner", "name", "供应商甲");
        DynamicObject supplier = Data.save("bd_supplier", "name", "供应商甲", "bizpartner", partner);
        DynamicObject withOpenId = Data.save("bos_user", "name", "u1");
        Data.save("pur_supuser", "user", withOpenId, "bizpartner", partner);
        // u2 belongs to the same partner but has no immapping row, so no message is addressed to
        // that user.
        Data.save("pur_supuser", "user", Data.save("bos_user", "name", "u2"), "bizpartner", partner);
        Data.save("bas_immapping", "imtype", "1", "userid", withOpenId.getPkValue(), "openid", "open-1");
        DynamicObject compare = Data.object("sou_compare", "billno", "BJ001");
        Data.row(compare, "materialentry", "material", Data.save("bd_material", "name", "玉米"));
        Data.row(compare, "quoentry", "entrysupplier", supplier, "isadopt", true);
        // The non-adopted supplier row adds no recipients.
        Data.row(compare, "quoentry", "entrysupplier", Data.save("bd_supplier", "name", "供应商乙"), "isadopt", false);

        assertTrue(OperationServiceHelper.executeOperate("audit", "sou_compare", new DynamicObject[]{compare}, OperateOption.create()).isSuccess());

        // Exactly one message arrives, for u1 only.
        assertEquals(1, weChat.received().size());
        assertEquals(1, weChat.accepted().size());
        JSONObject message = weChat.received().get(0);
        assertEquals("open-1", message.getString("touser"));
        assertEquals("BJ001", message.getJSONObject("data").getJSONObject("character_string1").getString("value"));
        // thing2 carries the first material's name followed by the suffix "等物料信息".
        assertEquals("玉米等物料信息", message.getJSONObject("data").getJSONObject("thing2").getString("value"));
    }
}
