/*
 * Lets a user fill the cqhf_purorderbill column of a bill's entry rows from audited, uncancelled
 * purchase orders, and open an order from that column. A button click opens the order list for the
 * bill's organisation with a close callback. When the list closes, the selected rows are turned
 * back into order numbers. These are written into the entry grid, starting at the current row. A
 * hyperlink click on the column looks the order up by its number and shows it in a modal window,
 * or a tip when no order has that number.
 */
package cqhf.hzsw.scmc.conm.formplugin;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.enums.BizCancelStatusEnum;
import kd.scmc.pm.enums.StatusEnum;

public class PurinbillEntryAddFromPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {
  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // The key "cqhf_purorderbill" serves both as the button handled by click and as the entry
    // column handled by hyperLinkClick.
    this.addClickListeners(new String[]{"cqhf_purorderbill"});
    EntryGrid entryGrid = this.getView().getControl("billentry");
    entryGrid.addHyperClickListener(this);
  }

  @Override
  public void click(EventObject evt) {
    super.click(evt);
    Control c = (Control) evt.getSource();
    if (c.getKey().equalsIgnoreCase("cqhf_purorderbill")) {
      DynamicObject org = (DynamicObject) this.getModel().getValue("org");
      Long orgId = (Long) org.getPkValue();
      ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("pm_purorderbill", false);
      List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
      listShowParameter.setUseOrgId(orgId);
      listShowParameter.setUseOrgIds(Collections.singletonList(orgId));
      filters.add(new QFilter("billstatus", "=", StatusEnum.AUDIT.getValue()));
      filters.add(new QFilter("cancelstatus", "!=", BizCancelStatusEnum.CANCEL.getValue()));
      // The action id "batchange_callback" is what closedCallBack matches on, so the two strings
      // must stay the same.
      CloseCallBack closeCallBack = new CloseCallBack(this, "batchange_callback");
      listShowParameter.setCloseCallBack(closeCallBack);
      listShowParameter.setCustomParam("ismergerows", Boolean.valueOf(false));
      this.getView().showForm(listShowParameter);
    }
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent e) {
    super.closedCallBack(e);
    String actionId = e.getActionId();
    if ("batchange_callback".equals(actionId)) {
      ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
      // A list closed without a selection returns null, and then the grid is left unchanged.
      if (returnData != null) {
        addEntrysByReturnData(getModel(), returnData);
        getView().updateView("billentry");
      }
    }

  }

  /**
   * The first selected row decides the entry key used in the filter. The header and entry primary
   * keys go into sets, so a duplicate selection counts once. The query must match both key sets.
   * It returns one billno per result row, ordered by entry id.
   */
  public static void  addEntrysByReturnData(IDataModel model, ListSelectedRowCollection returnData) {
    if (returnData != null) {
      String entryEntityKey = "";
      // The first row is read without a size check, so the collection must not be empty.
      if (StringUtils.isNotBlank(returnData.get(0).getEntryEntityKey())) {
        entryEntityKey = returnData.get(0).getEntryEntityKey();
      }

      Set<Object> pks = new HashSet(8);
      Set<Object> entrypks = new HashSet(8);
      Iterator<ListSelectedRow> iterator = returnData.iterator();

      while(iterator.hasNext()) {
        ListSelectedRow row = iterator.next();
        pks.add(row.getPrimaryKeyValue());
        entrypks.add(row.getEntryPrimaryKeyValue());
      }

      if (pks.size() > 0 && entrypks.size() > 0) {
        QFilter q1 = new QFilter("id", "in", pks);
        QFilter q2 = new QFilter(entryEntityKey + ".id", "in", entrypks);
        QFilter qtr = q1.and(q2);
        // Writing starts at the grid's current row. The first result overwrites that row, and
        // every later result gets a new row from appendEntryRow. Its returned index becomes the
        // next target, so three results touch the current row plus two added ones.
        int row = model.getEntryCurrentRowIndex("billentry");
        String selectFiles = "billno";
        DynamicObjectCollection query = QueryServiceHelper.query("pm_purorderbill", selectFiles,new QFilter[]{qtr},entryEntityKey + ".id asc");
        if (query != null ){
            // The values are written with the model in initialisation mode, between beginInit and
            // endInit. The caller refreshes billentry afterwards so that the grid shows them.
            model.beginInit();
          for (int i = 0; i < query.size(); i++) {
              if (i!= 0){
                  int [] rows = model.appendEntryRow("billentry",row,1);
                  if (rows != null && rows.length > 0){
                      row = rows[0];
                  }
              }
              DynamicObject srcData = query.get(i);
              if (srcData != null ){
                  model.setValue("cqhf_purorderbill", srcData.get("billno"),row);
              }
          }
          model.endInit();
        }


      }
    }
  }

  @Override
  public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
    String fieldName = hyperLinkClickEvent.getFieldName();
    int rowIndex = hyperLinkClickEvent.getRowIndex();
    if (StringUtils.containsIgnoreCase(fieldName, "cqhf_purorderbill")) {
      Object purOrderNo = getModel().getValue(fieldName, rowIndex);
      DynamicObject purOrder = BusinessDataServiceHelper.loadSingle("pm_purorderbill", "id", new QFilter("billno", "=", purOrderNo).toArray());
      if (purOrder == null) {
        getView().showTipNotification("未找到采购订单：" + purOrderNo);
        return;
      }
      BillShowParameter billShowParameter = new BillShowParameter();
      billShowParameter.setFormId("pm_purorderbill");
      billShowParameter.setPkId(purOrder.getPkValue());
      billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
      getView().showForm(billShowParameter);
    }
  }
}
