/*
 * Runs the supplier audit and save operations. Audit must create one business-partner user through
 * the open platform from the supplier's partner and contact row, and a repeated audit must not add
 * another. Save must copy the default bank row into the header bank fields. Before each test the
 * store is reset, the public parameters are set from the OpenApiServer, and a tenant id is set.
 * The server is closed after every test.
 */
package cqhf.hzsw.bamp.basedata.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import standin.Data;
import standin.OpenApiServer;
import standin.Store;

class SupplierOPTest {
    /**
     * The same id, secret and user are passed to parameters in setUp, so the public parameters
     * carry the credentials the server was built with.
     */
    private final OpenApiServer openApi = new OpenApiServer("app1", "secret1", "admin");

    @BeforeEach
    void setUp() {
        Store.reset();
        SystemParamServiceHelper.standinSetPublicParameters(openApi.parameters("app1", "secret1", "admin"));
        RequestContext.get().setTenantId("hzsw");
    }

    @AfterEach
    void tearDown() {
        openApi.close();
    }

    private static void run(String opKey, DynamicObject supplier) {
        // The test fails at once when an operation reports no success, so later asserts never run
        // on a failed operation.
        assertTrue(OperationServiceHelper.executeOperate(opKey, "bd_supplier", new DynamicObject[]{supplier}, OperateOption.create()).isSuccess());
    }

    @Test
    void auditCreatesThePartnerUserOnceThroughTheOpenApi() {
        DynamicObject partner = Data.save("bd_bizpartner", "number", "BP01", "name", "供应商甲");
        DynamicObject supplier = Data.object("bd_supplier", "number", "S01", "bizpartner", partner);
        Data.row(supplier, "entry_linkman", "contactperson", "王五", "phone", "13800000000");

        run("audit", supplier);
        // The second audit of the same supplier checks that the user is not created twice.
        run("audit", supplier);

        List<DynamicObject> users = Store.all("bos_bizpartneruser");
        assertEquals(1, users.size());
        // The partner number comes from bizpartner, and the username and phone come from the
        // entry_linkman row.
        assertEquals("BP01", users.get(0).getString("bizpartner.number"));
        assertEquals("王五", users.get(0).getString("username"));
        assertEquals("13800000000", users.get(0).getString("phone"));
        assertEquals("PT03", users.get(0).getString("type"));
    }

    @Test
    void saveCopiesTheDefaultBankToTheHeader() {
        DynamicObject bank = Data.save("bd_bebank", "number", "B01", "name", "农业银行");
        DynamicObject supplier = Data.object("bd_supplier", "number", "S02");
        // The non-default row comes first, so the copy must follow isdefault_bank rather than row
        // order. Only the default row carries a bank, whose number and name go to the header.
        Data.row(supplier, "entry_bank", "bankaccount", "111", "isdefault_bank", false);
        Data.row(supplier, "entry_bank", "bankaccount", "222", "isdefault_bank", true, "bank", bank);

        run("save", supplier);

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(supplier.getPkValue(), "bd_supplier");
        assertEquals("222", stored.getString("cqhf_bankaccount"));
        assertEquals("B01", stored.getString("cqhf_banknum"));
        assertEquals("农业银行", stored.getString("cqhf_bankname"));
    }
}
