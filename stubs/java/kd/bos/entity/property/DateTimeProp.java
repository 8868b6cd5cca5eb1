/* Stand-in for the host platform (kd.bos): a date and time field; it holds a Date, null when empty. */
package kd.bos.entity.property;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class DateTimeProp extends FieldProp {

    @Override
    public Class<?> getPropertyType() {
        return Date.class;
    }

    @Override
    public Object convert(DynamicObject owner, Object value) {
        if (value == null || value instanceof Date) {
            return value;
        }
        String text = value.toString();
        try {
            return text.isEmpty() ? null : new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }
}
