/*
 * Repairs visible source links on payment application bills after save. For each saved bill whose
 * cqhf_receip flag is set and cqhf_repair flag is not, it gathers the distinct source bill ids
 * from the entries. It loads those cqhf_batchpayplan bills and indexes their entry rows by entry
 * id. It then reloads the bill, adds a link row under each unlinked entry whose
 * e_srcsysbillentryid matches, sets cqhf_repair and saves the bill through the ap_payapply save
 * operation with a cqhf_repair option variable.
 */
package cqhf.hzsw.fi.ap.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PayapplyOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("cqhf_receip");
        e.getFieldKeys().add("cqhf_repair");
        e.getFieldKeys().add("e_srcsysbillid");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Runs only for the save operation; other operation keys go straight to the base call at
        // the end.
        if (e.getOperationKey().equals("save")) {
            DynamicObject[] datas = e.getDataEntities();
            e.getOperationKey();
            if (datas != null && datas.length > 0) {
                for (DynamicObject data : datas) {
                    //付款申请单上面是 否挂接 已进行隐形挂接 但是没有可视挂接的付款申请单
                    boolean recon = data.getBoolean("cqhf_receip");
                    boolean repair = data.getBoolean("cqhf_repair");
                    // Only bills marked cqhf_receip but not yet cqhf_repair are handled; the
                    // re-save below sets cqhf_repair, so if that save runs this plugin again the
                    // bill is skipped here.
                    if (recon && !repair) {
                        //已隐形挂接
                        List<Long> sourcebillidList = new ArrayList<>();
                        //源单据ID
                        DynamicObjectCollection entrys = data.getDynamicObjectCollection("entry");
                        for (DynamicObject entry : entrys) {
                            Long sourcebillid = entry.getLong("e_srcsysbillid");
                            sourcebillidList.add(sourcebillid);
                        }
                        //源单据ID去重
                        Set<Long> sourcebillidSet = new HashSet<>(sourcebillidList);
                        sourcebillidList = new ArrayList<>(sourcebillidSet);
                        Object pkId = data.get("id");
                        //付款申请单
                        DynamicObject targetBillObj = BusinessDataServiceHelper.loadSingle(pkId, "ap_payapply");
                        // The table definitions supply the entity keys used below and the source
                        // table id written into each link row.
                        TableDefine targetTableDefine = EntityMetadataCache
                                .loadTableDefine("ap_payapply", "entry");
                        TableDefine srcTableDefine = EntityMetadataCache
                                .loadTableDefine("cqhf_batchpayplan", "entryentity");
                        //源单ID过滤
                        QFilter filter = new QFilter("id", "in", sourcebillidList.toArray());
                        //源单据
                        DynamicObject[] sourceBillObjs = BusinessDataServiceHelper
                                .load(srcTableDefine.getEntityNumber(),
                                        "id,billno,entryentity.id,entryentity.seq", new QFilter[]{filter});

                        // Maps each source entry id to the pair {source bill pk, source entry pk};
                        // both parts come from the same row, so element 1 equals the key.
                        Map<Long, Object[]> srcRowIds = new HashMap<>();
                        for (DynamicObject srcObj : sourceBillObjs) {
                            DynamicObjectCollection srcRows = srcObj
                                    .getDynamicObjectCollection(srcTableDefine.getEntityKey());
                            for (DynamicObject srcRow : srcRows) {
                                Long srcRowEntryid = srcRow.getLong("id");
                                Object[] srcRowId = new Object[]{srcObj.getPkValue(), srcRow.getPkValue()};
                                srcRowIds.put(srcRowEntryid, srcRowId);
                            }
                        }
                        Long srcTableId = srcTableDefine.getTableId();
                        // Link rows sit in a subentry named after the target entry key with the
                        // suffix _lk, and their fields share that prefix, e.g. entry_lk_sbillid.
                        String lkEntryKey = targetTableDefine.getEntityKey() + "_lk";
                        DynamicObjectCollection targetRows = targetBillObj
                                .getDynamicObjectCollection(targetTableDefine.getEntityKey());
                        for (DynamicObject targetRow : targetRows) {
                            DynamicObjectCollection linkRows = targetRow.getDynamicObjectCollection(lkEntryKey);
                            // An entry that already has any link row is left as it is, so existing
                            // links are never duplicated.
                            if (!linkRows.isEmpty()) {
                                continue;
                            }
                            Long srcRowEntryid = targetRow.getLong("e_srcsysbillentryid");
                            // An entry whose source entry id is not among the loaded source rows
                            // gets no link row, yet the save below still runs for it.
                            if (srcRowIds.containsKey(srcRowEntryid)) {
                                DynamicObject linkRow = new DynamicObject(linkRows.getDynamicObjectType());
                                linkRows.add(linkRow);
                                Object[] srcRowId = srcRowIds.get(srcRowEntryid);
                                linkRow.set(lkEntryKey + "_stableid", srcTableId);
                                linkRow.set(lkEntryKey + "_sbillid", srcRowId[0]);
                                linkRow.set(lkEntryKey + "_sid", srcRowId[1]);
                            }
                            // This runs once per entry that had no links, so a bill with three
                            // unlinked entries is saved three times, each time with cqhf_repair
                            // set on the bill and passed as the option variable "true".
                            targetBillObj.set("cqhf_repair", true);
                            OperateOption create = OperateOption.create();
                            create.setVariableValue("cqhf_repair", "true");
                            SaveServiceHelper.saveOperate("ap_payapply",
                                    new DynamicObject[]{targetBillObj}, create);

                        }
                    }
                }
            }
        }
        // The base call comes after the work above and runs for every operation key.
        super.afterExecuteOperationTransaction(e);
    }
}
