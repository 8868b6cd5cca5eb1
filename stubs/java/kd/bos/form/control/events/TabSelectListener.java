/* Stand-in for the host platform (kd.bos): hears the choice of a tab page. */
package kd.bos.form.control.events;

public interface TabSelectListener {

    void tabSelected(TabSelectEvent evt);
}
