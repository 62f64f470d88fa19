/*
 * Runs after each operation's transaction ends. For every bill whose comma-separated guarantee way
 * includes "ensure", it clears the ensure detail entries. It then copies in each guarantor row
 * from entry_guaranteeorg whose own comma-separated guarantee type includes "保证". Finally it saves
 * that bill again on its own. Because the copy always starts from an emptied collection, running
 * the operation again rebuilds the entries instead of appending duplicates.
 */
package cqhf.hzsw.tmc.gm.opplugin;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 *
 * @Description: 保证单同步担保信息
 */

public class GuaranteeContractOP extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] datas = e.getDataEntities();
        if((datas != null) && (datas.length > 0)) {
            for(DynamicObject data : datas) {
                String guaranteeway = data.getString("guaranteeway");//第一步判断担保方式是否有保证？
                if(StringUtils.isNotEmpty(guaranteeway)) {
                    // Matching is exact per token after splitting on commas, so "ensure,pledge"
                    // qualifies, while a token carrying spaces such as " ensure" does not.
                    String[] guaranteeways = guaranteeway.split(",");
                    boolean containsEnsure = Arrays.asList(guaranteeways).contains("ensure");
                    if(containsEnsure){
                        DynamicObjectCollection ensureEntitys = data.getDynamicObjectCollection("ensureentity");
                        if(ensureEntitys.size()>0){
                            // Existing rows are dropped first so the copy below replaces earlier
                            // results rather than adding a second set of the same guarantors.
                            ensureEntitys.clear();//清空明细数据
                        }
                        DynamicObjectCollection guaranteeorgEntrys = data.getDynamicObjectCollection("entry_guaranteeorg");
                        for(DynamicObject guaranteeorgEntry : guaranteeorgEntrys) {
                            String type = guaranteeorgEntry.getString("cqhf_dbrdbfs");//第二步，判断担保人的担保方式是否为保证
                            // Rows with an empty guarantee type are skipped without being copied.
                            if(StringUtils.isNotEmpty(type)){
                                String[] types = type.split(",");
                                String guaranteetype = guaranteeorgEntry.getString("a_guaranteetype");
                                // The guarantor is read as a long id and written unchanged into
                                // e_ensure below.
                                long guaranteeorg = guaranteeorgEntry.getLong("a_guaranteeorg");
                                String guaranteeorgtext = guaranteeorgEntry.getString("a_guaranteeorgtext");
                                BigDecimal gratio = guaranteeorgEntry.getBigDecimal("a_gratio");
                                BigDecimal amount = guaranteeorgEntry.getBigDecimal("a_gamount");
                                // Only rows whose type list contains the exact token "保证" are
                                // copied, so a row typed "抵押,保证" is copied and one typed "抵押" is
                                // not.
                                if(Arrays.asList(types).contains("保证")){
                                    DynamicObject entry = ensureEntitys.addNew();//第三步将担保信息复制到保证担保明细中
                                    entry.set("e_type",guaranteetype);
                                    entry.set("e_ensuretext",guaranteeorgtext);
                                    entry.set("e_ensure",guaranteeorg);
                                    entry.set("e_ensurerate",gratio);
                                    entry.set("e_amount",amount);
                                }
                            }
                        }
                        // Saved even when no row qualified, in which case the bill is stored with
                        // an empty ensure detail.
                        SaveServiceHelper.save(new DynamicObject[] {data});
                    }
                }
            }
        }
    }
}
