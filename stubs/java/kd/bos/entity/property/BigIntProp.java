/* Stand-in for the host platform (kd.bos): a long integer field, such as an id; it holds a Long, null when empty. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class BigIntProp extends FieldProp {

    @Override
    public Class<?> getPropertyType() {
        return Long.class;
    }

    @Override
    public Object convert(DynamicObject owner, Object value) {
        return value == null || value.toString().isEmpty() ? null : Long.valueOf(value.toString());
    }
}
