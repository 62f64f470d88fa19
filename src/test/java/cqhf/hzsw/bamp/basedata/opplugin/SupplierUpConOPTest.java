/*
 * Saves a supplier and checks the header fields it gets. It must take the detail address of its
 * own default bd_address record, and the name and phone of its default contact row.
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

class SupplierUpConOPTest {
    @BeforeEach
    void clean() {
        Store.reset();
    }

    @Test
    void saveCopiesTheDefaultAddressAndContact() {
        DynamicObject supplier = Data.save("bd_supplier", "number", "S001");
        DynamicObject other = Data.save("bd_supplier", "number", "S002");
        // There are three address records: a non-default one of this supplier, a default one of
        // another supplier, and this supplier's default, saved last. The chosen record must
        // therefore match both supplierid and the default flag.
        Data.save("bd_address", "supplierid", supplier.getPkValue(), "default", false, "detailaddress", "旧地址");
        Data.save("bd_address", "supplierid", other.getPkValue(), "default", true, "detailaddress", "别家地址");
        Data.save("bd_address", "supplierid", supplier.getPkValue(), "default", true, "detailaddress", "默认地址");
        // The default contact is the second row, so the first row must not be taken by position.
        Data.row(supplier, "entry_linkman", "contactperson", "张三", "phone", "111", "isdefault_linkman", false);
        Data.row(supplier, "entry_linkman", "contactperson", "李四", "phone", "222", "isdefault_linkman", true);

        OperationServiceHelper.executeOperate("save", "bd_supplier", new DynamicObject[]{supplier}, OperateOption.create());

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(supplier.getPkValue(), "bd_supplier");
        assertEquals("默认地址", stored.getString("bizpartner_address"));
        assertEquals("李四", stored.getString("linkman"));
        assertEquals("222", stored.getString("bizpartner_phone"));
    }
}
