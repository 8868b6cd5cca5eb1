/* Stand-in for the host platform (kd.bos): hears the rows picked in a field's picker. */
package kd.bos.form.field.events;

public interface AfterF7SelectListener {

    void afterF7Select(AfterF7SelectEvent evt);
}
