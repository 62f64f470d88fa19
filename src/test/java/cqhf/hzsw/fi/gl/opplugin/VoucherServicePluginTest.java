/*
 * Tests the voucher submit check. Each voucher line's dimension group must name the same customer
 * as its cash-flow dimension group, or submit fails with a message naming the line. Matching
 * dimensions let the voucher submit and move to status B.
 */
package cqhf.hzsw.fi.gl.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Data;
import standin.Store;

class VoucherServicePluginTest {
    private DynamicObject cash;
    private DynamicObject receivable;

    @BeforeEach
    void setUp() {
        Store.reset();
        // isbank marks this account as the bank line of the voucher.
        cash = Data.save("bd_accountview", "number", "1002", "isbank", true);
        receivable = Data.save("bd_accountview", "number", "1122");
    }

    /** A voucher with a bank line and a receivable line whose dimension is one customer and whose cash-flow dimension is another. */
    private DynamicObject voucher(String lineCustomer, String cashFlowCustomer) {
        DynamicObject line = Data.save("bd_customer", "number", lineCustomer);
        // When both customers are the same, one record serves both dimension groups.
        DynamicObject flow = lineCustomer.equals(cashFlowCustomer) ? line : Data.save("bd_customer", "number", cashFlowCustomer);
        DynamicObject assgrp = Data.save("gl_assgrp", "number", "A1");
        DynamicObject maincf = Data.save("gl_assgrp", "number", "A2");
        // Each dimension group gets one entry of type f0001 whose value is the customer's primary
        // key, which is what the check compares.
        Data.save("gl_assist_bd", "hg", assgrp.getPkValue(), "asstype", "f0001", "assval", line.getPkValue());
        Data.save("gl_assist_bd", "hg", maincf.getPkValue(), "asstype", "f0001", "assval", flow.getPkValue());
        DynamicObject voucher = Data.object("gl_voucher", "billno", "V1");
        Data.row(voucher, "entries", "account", cash);
        Data.row(voucher, "entries", "account", receivable, "assgrp", assgrp, "maincfassgrp", maincf);
        return voucher;
    }

    @Test
    void submitRefusesALineWhoseDimensionDiffersFromItsCashFlowDimension() {
        DynamicObject voucher = voucher("C1", "C2");
        DynamicObject[] bills = {voucher};

        // Saving passes; the dimension check runs only on submit.
        assertTrue(OperationServiceHelper.executeOperate("save", "gl_voucher", bills, OperateOption.create()).isSuccess());
        OperationResult submit = OperationServiceHelper.executeOperate("submit", "gl_voucher", bills, OperateOption.create());

        assertFalse(submit.isSuccess());
        // The message ends with a CRLF line break, which must match exactly.
        assertEquals("第2行核算维度不等于现金流量核算维度，请检查！！\r\n", submit.getAllErrorOrValidateInfo().get(0).getMessage());
    }

    @Test
    void submitPassesWhenTheDimensionsAgree() {
        // Submitted straight away, without a save first.
        DynamicObject voucher = voucher("C1", "C1");

        OperationResult submit = OperationServiceHelper.executeOperate("submit", "gl_voucher", new DynamicObject[]{voucher}, OperateOption.create());

        assertTrue(submit.isSuccess());
        // Status B is the state after a successful submit.
        assertEquals("B", voucher.getString("billstatus"));
    }
}
