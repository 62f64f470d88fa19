/*
 * Runs the customer save operation and checks where the header bank fields come from.
 * cqhf_fbankaccount and cqhf_accountname must take the bank account and cqhf_khyhwb value of the
 * first entry_bank row.
 */
package cqhf.hzsw.bamp.basedata.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Data;
import standin.Store;

class CustomerOPTest {
    @BeforeEach
    void clean() {
        Store.reset();
    }

    @Test
    void saveCopiesTheFirstBankRowToTheHeader() {
        DynamicObject customer = Data.save("bd_customer", "number", "C001");
        Data.row(customer, "entry_bank", "bankaccount", "6222001", "cqhf_khyhwb", "工商银行");
        // The second row has different values, which shows that the header follows the first row
        // rather than the last.
        Data.row(customer, "entry_bank", "bankaccount", "6228002", "cqhf_khyhwb", "农业银行");

        OperationServiceHelper.executeOperate("save", "bd_customer", new DynamicObject[]{customer}, OperateOption.create());

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(customer.getPkValue(), "bd_customer");
        assertEquals("6222001", stored.getString("cqhf_fbankaccount"));
        assertEquals("工商银行", stored.getString("cqhf_accountname"));
    }
}
