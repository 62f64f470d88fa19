/*
 * Customises the guarantee contract's guarantee-type dropdown and the fields tied to it. After
 * data binding, the a_guaranteetype options are rebuilt from the iscrossguarantee flag, and a
 * natural-person option is appended. When a row's guarantee type changes, the guarantor fields on
 * that row are cleared and, for cross guarantees, mirrored to the b_ fields. They are filled from
 * the bill's org when the organisation type is chosen.
 */
package cqhf.hzsw.tmc.gm.formplugin.contract;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.gm.common.enums.GuaranteeTypeEnum;

/**
 * 担保合同表单插件
 */
public class GuaranteeContractEditExtends extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after every data bind, so the options follow the flag value loaded for the current
        // bill.
        initIsCrossGuarantee();
    }

    private void initIsCrossGuarantee() {
        List<ComboItem> items = new ArrayList<>(2);
        // The value is unboxed, so iscrossguarantee must hold a non-null Boolean here.
        boolean isCrossGuarantee = (Boolean)this.getModel().getValue("iscrossguarantee");
        GuaranteeTypeEnum guaranteeType = GuaranteeTypeEnum.ORG;
        items.add(new ComboItem(new LocaleString(GuaranteeTypeEnum.getName(GuaranteeTypeEnum.ORG.getValue())), GuaranteeTypeEnum.ORG.getValue()));
        guaranteeType = GuaranteeTypeEnum.TMCORG;
        items.add(new ComboItem(new LocaleString(GuaranteeTypeEnum.getName(GuaranteeTypeEnum.TMCORG.getValue())), GuaranteeTypeEnum.TMCORG.getValue()));
        // A cross guarantee yields three options: ORG, TMCORG and natural person. Otherwise
        // TMCBANK, TMCNOTBANK and PARTNER are added before natural person, giving six.
        if (!isCrossGuarantee) {
            guaranteeType = GuaranteeTypeEnum.TMCBANK;
            items.add(new ComboItem(new LocaleString(GuaranteeTypeEnum.getName(GuaranteeTypeEnum.TMCBANK.getValue())), GuaranteeTypeEnum.TMCBANK.getValue()));
            guaranteeType = GuaranteeTypeEnum.TMCNOTBANK;
            items.add(new ComboItem(new LocaleString(GuaranteeTypeEnum.getName(GuaranteeTypeEnum.TMCNOTBANK.getValue())), GuaranteeTypeEnum.TMCNOTBANK.getValue()));
            guaranteeType = GuaranteeTypeEnum.PARTNER;
            items.add(new ComboItem(new LocaleString(GuaranteeTypeEnum.getName(GuaranteeTypeEnum.PARTNER.getValue())), GuaranteeTypeEnum.PARTNER.getValue()));
        }
        // The natural-person value cqhf_naturalperson is the same id that GuarnateeContractF7Edit
        // accepts as a form id.
        items.add(new ComboItem(new LocaleString("自然人"), "cqhf_naturalperson"));
        ComboEdit property = (ComboEdit)this.getControl("a_guaranteetype");
        property.setComboItems(items);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first entry of the change set is read, for the new value and the row index.
        Object newVal = (e.getChangeSet())[0].getNewValue();
        Object oldVal = (e.getChangeSet())[0].getOldValue();
        int rowIdx = (e.getChangeSet())[0].getRowIndex();
        switch (key){
            case "a_guaranteetype":
                this.handleAGuaranteeType(newVal, rowIdx);
                break;
        }
    }
    private void handleAGuaranteeType(Object val, int rowIdx) {
        // These writes raise no property-changed events, so clearing fields here does not re-enter
        // propertyChanged.
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "a_guaranteeorg", 0L, rowIdx);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "a_guaranteeorgtext", "", rowIdx);
        boolean isCrossGuarantee = (Boolean)this.getModel().getValue("iscrossguarantee");
        if (isCrossGuarantee) {
            // For cross guarantees, the counter-guarantee type follows the chosen type, and the
            // b-side guaranteed org is cleared as well.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "b_reguaranteetype", val, rowIdx);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "b_guaranteedorg", 0L, rowIdx);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "b_guaranteedorgtext", "", rowIdx);
        }

        // Only the ORG type is prefilled; every other type leaves the guarantor fields cleared.
        if (GuaranteeTypeEnum.ORG.getValue().equals(val)) {
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            // With no org on the bill, the fields stay cleared.
            if (org != null) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "a_guaranteeorg", org.getPkValue(), rowIdx);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "a_guaranteeorgtext", org.getString("name"), rowIdx);
                if (isCrossGuarantee) {
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "b_guaranteedorg", org.getPkValue(), rowIdx);
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "b_guaranteedorgtext", org.getString("name"), rowIdx);
                }
            }
        }

    }

}
