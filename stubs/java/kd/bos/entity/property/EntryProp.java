/* Stand-in for the host platform (kd.bos): an entry; it holds the entry's rows. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends FieldProp {

    @Override
    public Class<?> getPropertyType() {
        return DynamicObjectCollection.class;
    }

    @Override
    public Object convert(DynamicObject owner, Object value) {
        return value == null ? createDefault() : value;
    }
}
