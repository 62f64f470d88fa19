/*
 * Runs the sourcecode operation on traceability bills and checks how many source code records it
 * saves and the count its message reports. A type A bill points its entry rows at purchase-in
 * bills and their rows. A type B bill points them at source codes and their billentry rows. Each
 * run creates one code per entry row of every bill passed in, so running both bills again adds
 * four more codes instead of reusing the earlier ones.
 */
package cqhf.hzsw.scmc.costplan.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Data;
import standin.Store;

class TraceabilityOPTest {
    @BeforeEach
    void setUp() {
        // Resetting Store makes the source code counts below start from zero.
        Store.reset();
    }

    @Test
    void sourcecodePushesTheTracedPurchaseInOrSourceCodeRowsToSourceCodes() {
        DynamicObject trace = Data.object("cqhf_traceability", "billno", "SY-1", "cqhf_sourcetype", "A");
        for (String no : new String[]{"RK-1", "RK-2"}) {
            DynamicObject in = Data.object("im_purinbill", "billno", no);
            DynamicObject row = Data.row(in, "billentry", "qty", BigDecimal.ONE);
            Store.save(in);
            Data.row(trace, "cqhf_traceabilityentry", "cqhf_billid", in.getPkValue(), "cqhf_entryid", row.getPkValue());
        }
        Store.save(trace);

        OperationResult result = OperationServiceHelper.executeOperate("sourcecode", "cqhf_traceability", new DynamicObject[]{trace}, OperateOption.create());

        assertEquals("成功生成2张溯源码", result.getMessage());
        assertEquals(2, Store.all("cqhf_sourcecode").size());
        DynamicObject again = Data.object("cqhf_traceability", "billno", "SY-2", "cqhf_sourcetype", "B");
        for (DynamicObject code : Store.all("cqhf_sourcecode")) {
            // The second bill traces the codes made by the first run, and takes each code's first
            // billentry row as the traced row.
            Data.row(again, "cqhf_traceabilityentry", "cqhf_billid", code.getPkValue(),
                    "cqhf_entryid", code.getDynamicObjectCollection("billentry").get(0).getPkValue());
        }
        Store.save(again);
        result = OperationServiceHelper.executeOperate("sourcecode", "cqhf_traceability", new DynamicObject[]{again}, OperateOption.create());
        assertEquals("成功生成2张溯源码", result.getMessage());
        assertEquals(4, Store.all("cqhf_sourcecode").size());
        // With both bills in one call, the message count of 4 is the total across the bills, and
        // the store grows from 4 to 8.
        result = OperationServiceHelper.executeOperate("sourcecode", "cqhf_traceability", new DynamicObject[]{trace, again}, OperateOption.create());
        assertEquals("成功生成4张溯源码", result.getMessage());
        assertEquals(8, Store.all("cqhf_sourcecode").size());
    }
}
