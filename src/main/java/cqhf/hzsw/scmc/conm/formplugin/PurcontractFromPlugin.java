/*
 * Sets the tax rate on purchase-contract entry rows when their material changes. For each changed
 * row it reads the material's master record and its material group. When the group number is "06",
 * it chooses the tax rate with number "V0" for the organisations numbered BY, HN, LH or JX, and
 * the rate "V9" for any other organisation. Both the tax-rate reference and its numeric rate are
 * written to the same row. Rows in other groups, and rows whose new material is cleared, keep
 * their current tax fields.
 */
package cqhf.hzsw.scmc.conm.formplugin;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PurcontractFromPlugin extends AbstractBillPlugIn {
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        String propName = e.getProperty().getName();
        switch (propName) {
            case "material": {
                for (int i = 0; i < changeSet.length; i++) {
                    // A single change event can cover several rows, so the row index comes from
                    // each change entry rather than from the current row.
                    int row = changeSet[i].getRowIndex();
                    // 物料分组为06时，根据组织带出税率
                    DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                    // Both tax-rate records are loaded again for every changed row, before the
                    // organisation is checked, because either may be needed.
                    DynamicObject tax0Obj = BusinessDataServiceHelper.loadSingle("bd_taxrate", "id,taxrate", new QFilter[]{new QFilter("number", "=", "V0")});
                    DynamicObject tax9Obj = BusinessDataServiceHelper.loadSingle("bd_taxrate", "id,taxrate", new QFilter[]{new QFilter("number", "=", "V9")});
                    if (org != null) {
                        String orgNum = org.getString("number");
                        DynamicObject newMaterial = (DynamicObject) changeSet[i].getNewValue();
                        if (newMaterial != null) {
                            DynamicObject masterid = newMaterial.getDynamicObject("masterid");
                            // The change value is the entry's material, and the group is read from
                            // its master bd_material record. This step requires masterid to be
                            // filled.
                            DynamicObject bdMaterial = BusinessDataServiceHelper.loadSingle(masterid.getPkValue(), "bd_material");
                            if (bdMaterial != null) {
                                DynamicObject group = bdMaterial.getDynamicObject("group");
                                if (group != null) {
                                    String groupNumber = group.getString("number");
                                    if ("06".equals(groupNumber)) {
                                        if ("BY".equals(orgNum) || "HN".equals(orgNum) || "LH".equals(orgNum) || "JX".equals(orgNum)) {
                                            // taxrateid and taxrate are set together so that the
                                            // reference and the numeric rate on the row always
                                            // match.
                                            this.getModel().setValue("taxrateid", tax0Obj, row);
                                            this.getModel().setValue("taxrate", tax0Obj.getBigDecimal("taxrate"), row);
                                        } else {
                                            this.getModel().setValue("taxrateid", tax9Obj, row);
                                            this.getModel().setValue("taxrate", tax9Obj.getBigDecimal("taxrate"), row);
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
                break;
            }
            default:break;
        }
    }

}
