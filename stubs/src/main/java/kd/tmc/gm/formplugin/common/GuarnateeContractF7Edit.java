package kd.tmc.gm.formplugin.common;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.tmc.gm.common.enums.GuaranteeTypeEnum;

/**
 * Stand-in: the guarantee contract's guarantor lookup. The guarantor field {@code a_guaranteeorg} of the
 * guarantor entry {@code entry_guaranteeorg} opens the lookup of the form that {@link #getF7FormId} names for
 * the current row's guarantor type {@code a_guaranteetype}; when it names none, the lookup does not open.
 */
public class GuarnateeContractF7Edit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit edit = getView().getControl("a_guaranteeorg");
        edit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        int row = getModel().getEntryCurrentRowIndex("entry_guaranteeorg");
        String formId = getF7FormId((String) getModel().getValue("a_guaranteetype", row));
        if (formId == null) {
            e.setCancel(true);
        } else {
            ((ListShowParameter) e.getFormShowParameter()).setBillFormId(formId);
        }
    }

    protected String getF7FormId(String type) {
        for (GuaranteeTypeEnum t : GuaranteeTypeEnum.values()) {
            if (t.getValue().equals(type)) return t.getFormid();
        }
        return null;
    }
}
