/* Stand-in for the host platform (kd.bos): a text field; it holds a string, "" when empty. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class TextProp extends FieldProp {

    @Override
    public Object convert(DynamicObject owner, Object value) {
        return value == null ? "" : value.toString();
    }
}
