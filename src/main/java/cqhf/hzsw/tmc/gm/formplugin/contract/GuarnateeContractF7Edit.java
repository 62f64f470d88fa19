/*
 * Returns the given type as the lookup form id only when it equals the formid of some
 * GuaranteeTypeEnum value or cqhf_naturalperson; otherwise it returns null.
 */
package cqhf.hzsw.tmc.gm.formplugin.contract;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.gm.common.enums.GuaranteeTypeEnum;

public class GuarnateeContractF7Edit extends kd.tmc.gm.formplugin.common.GuarnateeContractF7Edit {

    protected String getF7FormId(String type) {
        List<String> fromidList = new ArrayList<>();
        for (GuaranteeTypeEnum guaranteeType : GuaranteeTypeEnum.values()) {
            String formid = guaranteeType.getFormid();
            fromidList.add(formid);
        }
        fromidList.add("cqhf_naturalperson");
        return fromidList.contains(type) ? type : null;
    }
}
