package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Stand-in: what a bill form is opened with; a pk id opens that stored bill. */
public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
        setStatus(pkId == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
    }
}
