/* Stand-in for the host platform (kd.bos): the list form settings of an entity. */
package kd.bos.form;

public class FormConfig {

    public String getF7ListFormId() {
        return "bos_listf7";
    }
}
