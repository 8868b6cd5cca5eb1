/* Stand-in for the host platform (kd.bos): a check box; it holds a Boolean. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class BooleanProp extends FieldProp {

    @Override
    public Class<?> getPropertyType() {
        return Boolean.class;
    }

    @Override
    public Object convert(DynamicObject owner, Object value) {
        return value instanceof Boolean ? value : "1".equals(String.valueOf(value)) || "true".equals(String.valueOf(value));
    }
}
