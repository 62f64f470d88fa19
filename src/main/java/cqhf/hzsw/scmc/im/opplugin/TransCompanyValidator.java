/*
 * For each entity, looks for billentry rows whose inwarehouse name contains a fixed keyword. If at
 * least one row matches and cqhf_gs is empty, it adds the required-company message to that entity.
 * Entities with no matching warehouse pass whatever the company holds.
 */
package cqhf.hzsw.scmc.im.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bd.sbd.utils.StringUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class TransCompanyValidator extends AbstractValidator {
    @Override
    public void validate(){
        for (final ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            final DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            String dataMessage = "公司字段为必填项!";

            final List<String> list = new ArrayList<>();
            // 获取公司
            final String company = dataEntity.getString("cqhf_gs");
            //获取分录
            final DynamicObjectCollection billentrys = dataEntity.getDynamicObjectCollection("billentry");
            // With no entry rows the list stays empty and no error is raised.
            if (billentrys.size() > 0) {
                for (final DynamicObject billentry : billentrys) {
                    // 判断入库仓库的名称是否包含指定关键字
                    final DynamicObject inwarehouse = billentry.getDynamicObject("inwarehouse");
                    // Rows without a warehouse are ignored.
                    if(inwarehouse!=null){
                        final String name = inwarehouse.getString("name");
                        if(name.contains("兖矿")){
                            // Each matching row adds its name, repeats included, but only whether
                            // the list is empty matters below.
                            list.add(name);
                        }
                    }
                }
            }
            // 存在匹配仓库的单据 公司字段必填
            if (list.size() > 0) {
                // A null or empty company counts as missing and produces one error per entity,
                // however many rows matched.
                if (StringUtils.isEmpty(company)) {
                    this.addErrorMessage(extendedDataEntity, dataMessage.toString());
                }
            }
        }
    }
}
