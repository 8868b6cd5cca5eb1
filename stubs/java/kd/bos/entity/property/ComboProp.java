/* Stand-in for the host platform (kd.bos): a combo field; it holds the chosen item's value, null when empty. */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {

    private List<ValueMapItem> comboItems = new ArrayList<>();

    @Override
    public void init(String name, JSONObject meta, DynamicObjectType itemType) {
        super.init(name, meta, itemType);
        JSONObject items = meta.getJSONObject("items");
        for (String value : items == null ? new ArrayList<String>() : items.keySet()) {
            ValueMapItem item = new ValueMapItem();
            item.setValue(value);
            item.setName(new LocaleString(items.getString(value)));
            comboItems.add(item);
        }
    }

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
