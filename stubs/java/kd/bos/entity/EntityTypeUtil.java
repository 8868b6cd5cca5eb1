/* Stand-in for the host platform (kd.bos): the filter fields of an entity: its fields and its entries' fields. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.FieldProp;

public class EntityTypeUtil {

    public List<FilterField> getFilterFields(MainEntityType type) {
        List<FilterField> fields = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            FieldProp field = (FieldProp) property;
            if (field.getItemType() == null) {
                fields.add(new FilterField(field.getName()));
            } else {
                for (IDataEntityProperty item : field.getItemType().getProperties()) {
                    fields.add(new FilterField(field.getName() + "." + item.getName()));
                }
            }
        }
        return fields;
    }
}
