/* Stand-in for the host platform (kd.bos): a basedata field; it holds the referenced record, loaded from the store when its pk is set. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class BasedataProp extends FieldProp {

    @Override
    public Class<?> getPropertyType() {
        return DynamicObject.class;
    }

    public String getBaseEntityId() {
        return getMeta("ref");
    }

    /** The referenced entity; a field with "refField" references the entity that field of its row names. */
    public String getBaseEntityId(DynamicObject owner) {
        String refField = getMeta("refField");
        return refField == null || owner == null ? getBaseEntityId() : owner.getString(refField);
    }

    @Override
    public Object convert(DynamicObject owner, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        return value.toString().isEmpty() ? null : DataStore.find(getBaseEntityId(owner), value);
    }
}
