/*
 * Exercises the list plugin for sim_original_bill. Each test resets Store, saves bills, and opens
 * the list with a selection. It then clicks a toolbar item and either closes the child form it
 * opened or answers its confirmation, and finally reads back what was saved. The goods update runs
 * as click, child form shown, closeChild with a map of values, bill rewritten, tip shown. The
 * release runs as click, confirmation, answer true, then the bill, its linked payable and the
 * tracker row are changed.
 */
package cqhf.hzsw.imc.sim.listplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import standin.Data;
import standin.Forms;
import standin.ListForm;
import standin.Lists;
import standin.Store;

class OriginalListPluginTest {
    @BeforeEach
    void setUp() {
        // Clears everything saved so pk lookups and Store.all only see objects created by the
        // current test.
        Store.reset();
    }

    /**
     * Saves a bill where only billstatus varies between tests; "D" is accepted by the release
     * while "C" is refused, and cqhf_finapbill "AP001" matches the billno of the payable built in
     * the release test.
     */
    private static DynamicObject original(String billstatus) {
        return Data.save("sim_original_bill", "billstatus", billstatus, "cqhf_finapbill", "AP001", "validstate", "0", "confirmstate", "0",
                "billproperties", "1", "specialtype", "02", "invoicestatus", "3", "closestatus", "1");
    }

    @Test
    void updateGoodsWritesTheValuesOfTheGoodsForm() {
        DynamicObject bill = Data.object("sim_original_bill", "buyeremail", "a@x.cn");
        // Two identical item rows, so the loop below proves every row is rewritten and not just
        // the first.
        Data.row(bill, "sim_original_bill_item", "goodsname", "煤", "specification", "S");
        Data.row(bill, "sim_original_bill_item", "goodsname", "煤", "specification", "S");
        Store.save(bill);
        DynamicObject operator = Data.save("bd_operator", "name", "张三");
        ListForm list = Lists.open("sim_original_bill", Forms.selection(null, bill));

        list.itemClick("cqhf_updategoods");
        assertEquals("cqhf_updategoods", list.view().lastShown().getFormId());
        HashMap<String, String> back = new HashMap<>();
        // The operator goes back as its pk in string form; the bill must end up referencing that
        // same object through cqhf_xsy.
        back.put("operator", String.valueOf(operator.getPkValue()));
        back.put("goods", "精煤");
        back.put("model", "M1");
        back.put("buyeremail", "b@x.cn");
        list.closeChild(back);

        DynamicObject saved = Store.find(bill.getPkValue());
        assertEquals(operator.getPkValue(), saved.getDynamicObject("cqhf_xsy").getPkValue());
        assertEquals("b@x.cn", saved.getString("buyeremail"));
        for (DynamicObject item : saved.getDynamicObjectCollection("sim_original_bill_item")) {
            assertEquals("精煤", item.getString("goodsname"));
            assertEquals("M1", item.getString("specification"));
        }
        // One bill was selected, so the tip counts 1 even though two item rows changed.
        assertEquals("操作成功，共修改1张单据", list.view().tips().get(0));

        // Closing again with an empty model leaves the second row's specification at "M1", so an
        // empty value does not overwrite existing text.
        back.put("model", "");
        list.closeChild(back);
        assertEquals("M1", Store.find(bill.getPkValue()).getDynamicObjectCollection("sim_original_bill_item").get(1).getString("specification"));
    }

    @Test
    void releaseResetsTheBillClearsThePayableAndDeletesTheLink() {
        DynamicObject payable = Data.object("ap_finapbill", "billno", "AP001");
        Data.row(payable, "detailentry", "cqhf_sgplx", "1", "cqhf_sgphm", "0001", "cqhf_yksgpbhsje", new BigDecimal("100"),
                "cqhf_kpsqdhsje", new BigDecimal("113"), "cqhf_kpsqdgb", "A");
        Store.save(payable);
        DynamicObject bill = original("D");
        // The tracker row links the payable as source (table id, bill id) to the bill as target;
        // the release has to find and delete it, as the Store.all check at the end shows.
        Data.save("botp_billtracker", "stableid", EntityMetadataCache.loadTableDefine("ap_finapbill", "ap_finapbill").getTableId(),
                "sbillid", payable.getPkValue(), "ttableid", EntityMetadataCache.loadTableDefine("sim_original_bill", "sim_original_bill").getTableId(),
                "tbillid", bill.getPkValue());
        ListForm list = Lists.open("sim_original_bill", Forms.selection(null, bill));

        list.itemClick("cqhf_release");
        // Nothing changes until the confirmation is answered with true; refusals shows that
        // answering false leaves validstate at "0".
        list.answerConfirm(true);

        DynamicObject saved = Store.find(bill.getPkValue());
        assertEquals("1", saved.getString("validstate"));
        assertEquals("0", saved.getString("closestatus"));
        DynamicObject ap = Store.find(payable.getPkValue());
        assertTrue(ap.getBoolean("cqhf_release"));
        DynamicObject row = ap.getDynamicObjectCollection("detailentry").get(0);
        // Both text fields must be emptied; the two amounts started at 100 and 113, and the check
        // expects their signs to sum to zero.
        assertEquals("", row.getString("cqhf_sgplx") + row.getString("cqhf_sgphm"));
        assertEquals(0, row.getBigDecimal("cqhf_yksgpbhsje").signum() + row.getBigDecimal("cqhf_kpsqdhsje").signum());
        // The row started with "A" and must be switched to "B".
        assertEquals("B", row.getString("cqhf_kpsqdgb"));
        assertTrue(Store.all("botp_billtracker").isEmpty());
    }

    @Test
    void refusals() {
        ListForm list = Lists.open("sim_original_bill", null);
        list.itemClick("cqhf_updategoods");
        // With no selection the plugin only shows a tip and opens no child form.
        assertEquals("请选择数据进行处理", list.view().tips().get(0));
        assertTrue(list.view().shown().isEmpty());

        list.select(Forms.selection(null, original("C")));
        list.itemClick("cqhf_release");
        // Tips accumulate across clicks, so this second refusal sits at index 1, and no
        // confirmation is raised.
        assertEquals("选择的数据不符合数据范围,请重新选择", list.view().tips().get(1));
        assertTrue(list.view().confirms().isEmpty());

        DynamicObject bill = original("D");
        list.select(Forms.selection(null, bill));
        list.itemClick("cqhf_release");
        list.answerConfirm(false);
        assertEquals("0", Store.find(bill.getPkValue()).getString("validstate"));
    }
}
