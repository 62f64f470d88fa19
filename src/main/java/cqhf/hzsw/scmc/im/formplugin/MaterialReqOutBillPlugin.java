/*
 * Narrows the F7 picker of cqhf_orgfield to organizations subordinate to the bill's bizOrg.
 * registerListener attaches the F7 listener for that field, and beforeF7Select replaces the list's
 * filter each time the picker opens.
 */
package cqhf.hzsw.scmc.im.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.utils.FormUtils;

public class MaterialReqOutBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FormUtils.addF7Listener(this, new String[]{"cqhf_orgfield"});
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        this.getModel();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // The switch acts on cqhf_orgfield alone; any other field falls to default and keeps its
        // own filter.
        switch (key) {
            case "cqhf_orgfield":
                DynamicObject orgObj = (DynamicObject) getModel().getValue("bizOrg");
                QFilter qFilter = null;
                // With no business org chosen, a filter comparing id with null is set in place of
                // the subordinate list.
                if (orgObj == null) {
                    qFilter = new QFilter("id", "=", null);
                    showParameter.getListFilterParameter().setFilter(qFilter);
                } else {
                    List<Long> longList = new ArrayList<>();
                    longList.add((Long) orgObj.get("id"));//业务组织id
                    // The chosen org's id is the only root passed to the subordinate lookup, and
                    // the resulting ids become an "in" filter that replaces the list's existing
                    // filter.
                    List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, longList, false);
                    qFilter = new QFilter("id", "in", subOrgIds);
                    showParameter.getListFilterParameter().setFilter(qFilter);
                }
                break;

            default:
                break;
        }
    }

    private void bizDeptSelect(BeforeF7SelectEvent e, ListShowParameter showParameter, DynamicObject bizOrg) {
        showParameter.getListFilterParameter();
    }
}
