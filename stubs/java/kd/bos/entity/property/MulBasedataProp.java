/* Stand-in for the host platform (kd.bos): a multi-basedata field; it holds rows whose fbasedataid is a referenced record. */
package kd.bos.entity.property;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class MulBasedataProp extends FieldProp {

    @Override
    public Class<?> getPropertyType() {
        return DynamicObjectCollection.class;
    }

    public String getBaseEntityId() {
        return getMeta("ref");
    }

    @Override
    public Object convert(DynamicObject owner, Object value) {
        if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).getDynamicObjectType() == getItemType()) {
            return value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(getItemType());
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : value == null ? Arrays.asList() : Arrays.asList(value);
        for (Object item : items) {
            rows.addNew().set("fbasedataid", item);
        }
        return rows;
    }
}
