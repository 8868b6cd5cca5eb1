/* Stand-in for the host platform (kd.bos): the status a form is opened in. */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT
}
