package kd.bos.bill;

/** Stand-in: the status a form is opened in. */
public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
