/* Stand-in for the host platform (kd.bos): a field that a filter may use, by its full dotted name. */
package kd.bos.entity.filter;

public class FilterField {

    private final String fullFieldName;

    public FilterField(String fullFieldName) {
        this.fullFieldName = fullFieldName;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }
}
