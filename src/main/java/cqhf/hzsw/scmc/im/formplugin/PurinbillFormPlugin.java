/*
 * When an entry's material changes to one whose master record is in group "89", fills a default
 * text into one extended attribute of that row's material flex field. propertyChanged loads the
 * master material to read its group, then writes VAL_FLEX1_TXT into the flex property coded
 * f000012 in the flex control's model. It saves that flex data through FlexService to get an id,
 * and sets the row's flex field to an object holding that id and the values as JSON. Rows whose
 * material is cleared, or is in another group, keep their flex value.
 */
package cqhf.hzsw.scmc.im.formplugin;

import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.flex.FlexService;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PurinbillFormPlugin extends AbstractBillPlugIn {
    /**
     * The text written into the f000012 attribute; this is an instance field, so each plugin
     * instance holds its own copy.
     */
    private String VAL_FLEX1_TXT = "无";
    private static final Log logger = LogFactory.getLog(PurinbillFormPlugin.class);

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        String propName = e.getProperty().getName();
        switch (propName) {
            case "material":
                for (int i = 0; i < changeSet.length; i++) {
                    // Each changed row is handled on its own, so a batch change updates the flex
                    // field of every affected row.
                    int row = changeSet[i].getRowIndex();
                    DynamicObject newMaterial = (DynamicObject) changeSet[i].getNewValue();
                    if (newMaterial != null) {
                        DynamicObject masterid = newMaterial.getDynamicObject("masterid");
                        // The group is read from the bd_material record loaded by the master id,
                        // not from the entry's material object.
                        DynamicObject bdMaterial = BusinessDataServiceHelper.loadSingle(masterid.getPkValue(), "bd_material");
                        if (bdMaterial != null) {
                            DynamicObject group = bdMaterial.getDynamicObject("group");
                            if (group != null) {
                                String groupNumber = group.getString("number");
                                // Only this group number gets the default flex text; materials in
                                // any other group are left alone.
                                if ("89".equals(groupNumber)) {
                                    BasedataEdit basedataEdit = (BasedataEdit) this.getControl("material");
                                    // 获取物料字段关联的弹性域标识
                                    String flexFieldKey = basedataEdit.getFlexKey();
                                    // 获取扩展属性控件
                                    FlexEdit flexEdit = (FlexEdit) this.getControl(flexFieldKey);
                                    // 获取控件的数据模型
                                    IDataModel fModel = flexEdit.getFlexModel();
                                    // 数据模型的实体类
                                    MainEntityType flexFieldEntityType = fModel.getDataEntityType();
                                    // 获取模型中的动态对象
                                    DynamicObject flexFieldVal = fModel.getDataEntity();
                                    // 动态实体 获取扩展属性的字段集合
                                    DataEntityPropertyCollection properties = flexFieldEntityType.getProperties();
                                    // 循环集合，获取不同扩展属性的字段
                                    for (IDataEntityProperty prop : properties) {
                                        String key = prop.getName();
                                        // 跳过主键和基础资料字段，只设置自定义的扩展属性
                                        if ("id".equals(key) || prop instanceof BasedataProp || key.endsWith("_id")) {
                                            continue;
                                        }
                                        // 自定义属性key的格式：前缀__字段编码
                                        key = key.split("__")[1];
                                        // Only f000012 is set, so the other extended attributes
                                        // keep whatever the flex model already holds.
                                        switch (key) {
                                            case "f000012":
                                                prop.setValue(flexFieldVal, VAL_FLEX1_TXT);
                                                break;

                                        }
                                    }


                                    // 获取动态属性的值
                                    FlexEntireData flexEntireData = new FlexEntireData();
                                    // setFlexData gathers the model's current attribute values,
                                    // and these are both saved and serialized below.
                                    flexEntireData.setFlexData(flexFieldEntityType, flexFieldVal);
                                    // 保存弹性域字段值
                                    long id = FlexService.saveFlexData(flexFieldEntityType, flexEntireData);
                                    logger.info("保存弹性域字段值后生成的主键ID: " + id);
                                    // The saved id is written back as the flex entity's primary
                                    // key, so the model's flex object and the stored data share
                                    // one id.
                                    flexFieldEntityType.getPrimaryKey().setValue(flexFieldVal, id);

                                    // 给弹性域字段赋值
                                    DynamicObject flexObject = (DynamicObject) ((FlexProp) flexEdit.getProperty()).getComplexType().createInstance();
                                    flexObject.set("id", id);
                                    Map<String, Object> values = flexEntireData.getFlexValue();
                                    flexObject.set("value", SerializationUtils.toJsonString(values));

                                    // Setting the value at the changed row's index ties the saved
                                    // flex data to that entry row only.
                                    this.getModel().setValue(flexFieldKey, flexObject, row);
                                }


                            }
                        }
                    }
                }
        }
    }
}
