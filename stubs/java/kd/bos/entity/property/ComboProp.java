/* Stand-in for the host platform (kd.bos): a combo field; it holds the chosen item's value, null when empty. */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {

    private List<ValueMapItem> comboItems = new ArrayList<>();

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }

    @Override
    public Object convert(DynamicObject owner, Object value) {
        return value == null || value.toString().isEmpty() ? null : value.toString();
    }
}
