/* Stand-in for the host platform (kd.bos): an integer field; it holds an Integer, null when empty. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class IntegerProp extends FieldProp {

    @Override
    public Class<?> getPropertyType() {
        return Integer.class;
    }

    @Override
    public Object convert(DynamicObject owner, Object value) {
        return value == null || value.toString().isEmpty() ? null : Integer.valueOf(value.toString());
    }
}
