/* Stand-in for the host platform (kd.bos): a decimal field; it holds a BigDecimal, null when empty. */
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class DecimalProp extends FieldProp {

    @Override
    public Class<?> getPropertyType() {
        return BigDecimal.class;
    }

    @Override
    public Object convert(DynamicObject owner, Object value) {
        return value == null || value.toString().isEmpty() ? null : new BigDecimal(value.toString());
    }
}
