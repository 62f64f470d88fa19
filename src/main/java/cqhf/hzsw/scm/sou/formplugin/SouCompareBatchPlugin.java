/*
 * Works out, for each quote on a comparison bill, how far its tax-inclusive price lies from the
 * adopted quote's price, as a percentage. The adopted quote is the one whose result2 is "1". The
 * figure is stored in cqhf_percentage. It is recalculated whenever a field changes or a node of
 * the tree control is clicked. The quote grid is then refreshed.
 */
package cqhf.hzsw.scm.sou.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 比价单
 * 计算各报价相对采纳价格的差异百分比
 */
public class SouCompareBatchPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeQueryListener {
    /**
     * Subscribes this plugin to the click and child-query events of the "treeviewap" tree, so that
     * treeNodeClick below receives clicks.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getControl("treeviewap");
        treeView.addTreeNodeClickListener(this);
        treeView.addTreeNodeQueryListener(this);
    }

    /**
     * Recalculates on every click that carries a node id; which node was clicked does not matter.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        Object nodeId = evt.getNodeId();
        if (nodeId != null) {
            calculateAdoptPriceAndRatio();
        }
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getPageCache().get("isTreeNodeClick");
    }

    /**
     * Recalculates after any field change, whatever the property, so edits to price or result2
     * show at once.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        e.getChangeSet();
        e.getProperty().getName();
        calculateAdoptPriceAndRatio();
    }

    /**
     * 窗口被关闭时触发
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

    }

    /**
     * Walks every inquiry row and its quote sub-entries, and writes the ratios straight into the
     * quote objects. When the inquiry entry is empty it returns early, and the grid is not
     * refreshed.
     */
    public void calculateAdoptPriceAndRatio() {
        DynamicObjectCollection inquirys = (DynamicObjectCollection) getModel().getValue("inquiry_entry");
        if (inquirys.size() > 0) {
            // The first pass picks the adopted price; if several quotes have result2 "1", the last
            // one in the list wins.
            for (DynamicObject inquiry : inquirys) {
                BigDecimal adoptPrice = BigDecimal.ZERO;
                DynamicObjectCollection quotes = inquiry.getDynamicObjectCollection("quote_entry");
                for (DynamicObject quote : quotes) {
                    String result2 = quote.getString("result2");
                    if ("1".equals(result2)) {
                        adoptPrice = quote.getBigDecimal("taxprice2");
                    }
                }
                for (DynamicObject quote : quotes) {
                    String result2 = quote.getString("result2");
                    // 没有采纳价格时无法计算差异百分比
                    if (!"1".equals(result2) && adoptPrice != null && adoptPrice.compareTo(BigDecimal.ZERO) != 0) {
                        BigDecimal taxprice2 = quote.getBigDecimal("taxprice2");
                        // Worked example: with an adopted price of 100 and a quote of 105.5,
                        // (105.5-100)/100 = 0.055 rounds HALF_UP at two places to 0.06, giving
                        // 6.00, so results are whole percentages.
                        BigDecimal percentage = (taxprice2.subtract(adoptPrice)).divide(adoptPrice, 2, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100));
                        quote.set("cqhf_percentage", percentage);
                    }
                }
            }
        }else {
            return;
        }
        // Pushes the values set directly on the sub-entry objects to the client grid.
        this.getView().updateView("quote_entry");
    }
}
