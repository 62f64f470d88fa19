package cqhf.hzsw.common;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;

public class Common {

	/**
	 * 获取下拉列表值的显示名称
	 * @param entityId 实体标识
	 * @param fieldKey 下拉字段标识
	 * @param value 下拉值
	 * @return 显示名称，没有该值时为空串
	 */
	public static String getListName(String entityId, String fieldKey, String value) {
		IDataEntityProperty property = EntityMetadataCache.getDataEntityType(entityId).findProperty(fieldKey);
		if (property instanceof ComboProp) {
			for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
				if (item.getValue().equals(value)) {
					return item.getName().getLocaleValue();
				}
			}
		}
		return "";
	}
}
