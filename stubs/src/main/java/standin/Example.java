package standin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Stand-in host example: does the host's part only. It puts a customer with two bank rows in the store,
 * runs the save operation through the pipeline (which runs the bound CustomerOP) and prints what changed.
 */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) {
        DynamicObject customer = Data.save("bd_customer", "number", "C001", "name", "示例客户");
        Data.row(customer, "entry_bank", "bankaccount", "6222 0000 1111", "cqhf_khyhwb", "工商银行");
        Data.row(customer, "entry_bank", "bankaccount", "6228 0000 2222", "cqhf_khyhwb", "农业银行");
        System.out.println("before: cqhf_fbankaccount='" + customer.getString("cqhf_fbankaccount")
                + "' cqhf_accountname='" + customer.getString("cqhf_accountname") + "'");

        OperationResult result = OperationServiceHelper.executeOperate("save", "bd_customer",
                new DynamicObject[]{customer}, OperateOption.create());

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(customer.getPkValue(), "bd_customer");
        System.out.println("save: " + result);
        System.out.println("after:  cqhf_fbankaccount='" + stored.getString("cqhf_fbankaccount")
                + "' cqhf_accountname='" + stored.getString("cqhf_accountname") + "'");
    }
}
