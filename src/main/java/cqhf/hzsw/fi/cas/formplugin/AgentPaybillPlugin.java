/*
 * Restricts the picker for the bill's cost-bearing department field so it lists only organizations
 * under the organization chosen on the bill. registerListener hooks the field through FormUtils,
 * and beforeF7Select builds the filter each time the picker opens, reading the org value at that
 * moment.
 */
package cqhf.hzsw.fi.cas.formplugin;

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

/**
 * 代理付款单业务处理
 */
public class AgentPaybillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The key registered here must match the case label in beforeF7Select, or beforeF7Select
        // is never reached for this field.
        FormUtils.addF7Listener(this, new String[]{"cqhf_fycdbm"});
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        QFilter qFilter = null;
        switch(key) {
            case "cqhf_fycdbm":
                //用户选定单据组织之后，费用承担部门只能选择该组织的下属组织
                DynamicObject orgObj= (DynamicObject) getModel().getValue("org");
                if (orgObj!=null) {
                    List<Long> longList = new ArrayList<>();
                    longList.add((Long) orgObj.get("id"));
                    // The selected org id is wrapped in a one-element list because the service
                    // takes a list of parents, and the returned ids become the in-filter.
                    List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(
                            1L, longList, false);
                    qFilter = new QFilter("id", "in", subOrgIds);
                    showParameter.getListFilterParameter().setFilter(qFilter);
                }else{
                    // With no org chosen, the list filter tests id against null in place of a
                    // subordinate list.
                    qFilter = new QFilter("id", "=", null);
                    showParameter.getListFilterParameter().setFilter(qFilter);
                }
                break;

            default:
                break;
        }

    }
}
