package kd.bos.form;

import kd.bos.list.ListShowParameter;

/** Stand-in: builds the parameter of a selection list (the F7 list form over the given bill form), modal. */
public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(formId);
        p.setMultiSelect(isMultiSelect);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
