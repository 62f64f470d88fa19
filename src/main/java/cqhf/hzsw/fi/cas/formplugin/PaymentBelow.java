/*
 * Keeps the bill's entry rows ordered by supplier number each time data is bound, and handles the
 * "below" operation by tracing the payment applications named in the sub-entries to the payment
 * bills generated from them. afterBindData sorts the rows through the model, then refreshes the
 * grid. beforeDoOperation gathers source ids from every sub-entry, asks the BOTP tracker for
 * targets of ap_payapply, and opens a modal list of the cas_paybill targets, or shows a tip when
 * there are none.
 */
package cqhf.hzsw.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class PaymentBelow extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().getFormShowParameter().getStatus().name();

        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
        if (entrys.size() > 0) {
            // This is a bubble sort over the model rows. Each outer pass pushes the largest
            // remaining supplier number to the bottom, so n rows need at most n-1 passes, and each
            // inner pass stops i rows earlier.
            for (int i = 0; i < entrys.size() - 1; i++) {
                for (int j = 0; j < entrys.size() - 1 - i; j++) {
                    DynamicObject downSupplier = entrys.get(j).getDynamicObject("cqhf_supplier");
                    DynamicObject upSupplier = entrys.get(j + 1).getDynamicObject("cqhf_supplier");
                    // A missing supplier becomes an empty string, which fails the digit test and
                    // sorts below any non-empty text, so such rows rise to the top.
                    String rowDownSupplier = downSupplier == null ? "" : downSupplier.getString("number");
                    String rowUpSupplier = upSupplier == null ? "" : upSupplier.getString("number");
                    // 如果第一行比第二行判断数值越大,就向下移位（编号不全是数字时按文本比较，没有供应商的行在前）
                    boolean numeric = rowDownSupplier.matches("\\d+") && rowUpSupplier.matches("\\d+");
                    // Numeric order matters when lengths differ: "10" and "9" compare as 10 > 9,
                    // so the row moves down, whereas text order would put "10" first.
                    if (numeric ? Long.parseLong(rowDownSupplier) > Long.parseLong(rowUpSupplier) : rowDownSupplier.compareTo(rowUpSupplier) > 0){
                        this.getModel().moveEntryRowDown("entryentity",j);
                    }
                }
            }
            this.getView().updateView("entryentity");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate formOperate = (AbstractOperate) args.getSource();
        // 判断操作编码
        if (StringUtils.equals(formOperate.getOperateKey(),"below")){
            List<String> billidList = new ArrayList<>();
            DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
            for (DynamicObject entry : entrys) {
                DynamicObjectCollection subentryentitys = entry.getDynamicObjectCollection("cqhf_subentryentity");
                for (DynamicObject subentryentity : subentryentitys) {
                    // 获取源单单据id
                    String sourcebillid = subentryentity.getString("cqhf_sourcebillid");
                    billidList.add(sourcebillid);
                }
            }
            // 去重
            Set<String> billidSet = new HashSet<String>(billidList);
            List<String> sourcebillidList = new ArrayList<String>(billidSet);

            if (sourcebillidList.size()>0){
                Long [] longArray = new Long[sourcebillidList.size()];
                // 长度大于0则拼接成id数组
                for (int i=0;i<sourcebillidList.size();i++){
                    // Every source id must be a decimal string, because Long.parseLong throws on
                    // empty or non-numeric text.
                    longArray[i] = Long.parseLong(sourcebillidList.get(i));
                }
                // 查询付款申请单下游生成的目标单据
                Map<String, HashSet<Long>> paybillMap = BFTrackerServiceHelper.findTargetBills("ap_payapply", longArray);
                // Only targets of the cas_paybill entity are used. If that key is missing, the
                // empty default set leads to the tip below.
                HashSet<Long> billids = paybillMap.getOrDefault("cas_paybill", new HashSet<Long>());
                if (billids!=null){
                    List<Long> targetBillids = new ArrayList<>();
                    for (Long billid : billids) {
                        //循环获取付款单单据id
                        targetBillids.add(billid);
                    }
                    if (targetBillids.size()>0){
                        ListShowParameter listShowParameter = new ListShowParameter();
                        listShowParameter.setFormId("bos_list");//设置list页面
                        listShowParameter.setBillFormId("cqhf_paybilllayout");
                        // The list opens on the cqhf_paybilllayout form, restricted to the traced
                        // ids, with its filter and quick-filter panels turned off.
                        listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in",targetBillids));
                        listShowParameter.setShowFilter(false);
                        listShowParameter.setShowQuickFilter(false);
                        listShowParameter.setF7ClickByFilter(false);
                        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                        this.getView().showForm(listShowParameter);
                    } else {
                        this.getView().showTipNotification("没有查到此单据生成的付款处理!");
                    }
                }
            }

        }
    }
}
