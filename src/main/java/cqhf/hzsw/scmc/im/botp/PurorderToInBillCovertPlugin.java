/*
 * Fills the auxiliary property (auxpty) of converted bill entries once a push conversion finishes.
 * afterConvert walks every target bill of the target main type and each of its "billentry" rows.
 * For each row it reloads the material's master record from bd_material, and acts only when that
 * record's group number is "89". For those rows it builds a flex value object from the
 * im_purinbill auxpty flex type and writes VAL_FLEX1_TXT into its f000012 field. It saves the
 * object through FlexService and sets on the entry an auxpty object holding the returned id and
 * the values as JSON; all other rows keep the value the conversion produced.
 */
package cqhf.hzsw.scmc.im.botp;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.flex.FlexService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PurorderToInBillCovertPlugin extends AbstractConvertPlugIn {
	private String VAL_FLEX1_TXT = "无";

	private static final Log logger = LogFactory.getLog(PurorderToInBillCovertPlugin.class);

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);
		String targetEntityName = getTgtMainType().getName();
		// Only data entities keyed by the target main type's name are processed, so other entities
		// in the set are left alone.
		ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityName);
		for (ExtendedDataEntity billDataEntity : billDataEntitys) {
			DynamicObject dataEntity = billDataEntity.getDataEntity();

			DynamicObjectCollection billentrys = dataEntity.getDynamicObjectCollection("billentry");
			for (DynamicObject billentry : billentrys) {
				DynamicObject material = billentry.getDynamicObject("material");
				DynamicObject masterid = material.getDynamicObject("masterid");
				// The master record is loaded again to read its group; a null result leaves the
				// entry unchanged.
				DynamicObject bdMaterial = BusinessDataServiceHelper.loadSingle(masterid.getPkValue(), "bd_material");
				if (bdMaterial != null) {
					DynamicObject group = bdMaterial.getDynamicObject("group");
					if (group != null) {
						String groupNumber = group.getString("number");
						if ("89".equals(groupNumber)) {
							// The flex property ids enabled for this material's auxpty decide
							// which fields the flex entity type built below contains.
							List<Long> flexPropertyIds = FlexService.getBaseUseFlexProperties("bd_material",
									masterid.getPkValue(), "auxpty");
							MainEntityType entityType = EntityMetadataCache.getDataEntityType("im_purinbill");
							FlexProp flexFieldProperty = (FlexProp) entityType.findProperty("auxpty");
							int flexTypeId = flexFieldProperty.getFlexTypeId();

							FlexEntityType flexFieldEntityType = FlexEntityMetaUtils
									.getBasedataPropFlexEntityType("im_purinbill", "auxpty", flexTypeId,
											flexPropertyIds);

							DynamicObject flexFieldVal = new DynamicObject(flexFieldEntityType);
							DataEntityPropertyCollection properties = flexFieldEntityType.getProperties();

							for (IDataEntityProperty prop : properties) {
								String key = prop.getName();
								// The id column, basedata references and their _id companions are
								// skipped, so only plain value fields reach the key switch.
								if ("id".equals(key) || (prop instanceof BasedataProp) || key.endsWith("_id")) {
									continue;
								}

								// The field key is the segment after the first double underscore;
								// e.g. a name ending in "__f000012" yields "f000012", the only key
								// that receives a value.
								key = key.split("__")[1];
								switch (key) {
									case "f000012":
										prop.setValue(flexFieldVal, VAL_FLEX1_TXT);
										break;
								}
							}
							FlexEntireData flexEntireData = new FlexEntireData();

							flexEntireData.setFlexData(flexFieldEntityType, flexFieldVal);
							// A new flex record is saved for every qualifying entry, even when
							// several entries share one material, and the entry references the
							// generated id.
							long id = FlexService.saveFlexData(flexFieldEntityType,
									flexEntireData);
							logger.info("保存弹性域字段值后生成的主键ID: " + id);

							// The entry value is an instance of the auxpty complex type carrying
							// both the saved id and the flex values serialized as JSON.
							DynamicObject flexObject = (DynamicObject) flexFieldProperty.getComplexType()
									.createInstance();
							flexObject.set("id", Long.valueOf(id));
							Map<String, Object> values = flexEntireData.getFlexValue();
							flexObject.set("value", SerializationUtils.toJsonString(values));
							billentry.set("auxpty", flexObject);
						}
					}
				}
			}
		}

	}
}
