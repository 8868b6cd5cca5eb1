/* Stand-in for the host platform (kd.bos): a filter grid over the fields of an entity. */
package kd.bos.form.control;

public class FilterGrid extends Control {

    private String entityNumber;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
