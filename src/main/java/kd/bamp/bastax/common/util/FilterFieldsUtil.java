/*
 * Lists every field of a bill's entity metadata, keyed by the same dotted path the bill field view
 * uses, and names the base data entity a field refers to. addColumns walks the properties depth
 * first and adds entry properties under the entry's name plus a dot.
 */
package kd.bamp.bastax.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bamp.bastax.common.vo.FieldsColumnVo;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 单据的过滤字段。
 */
public final class FilterFieldsUtil {

    private FilterFieldsUtil() {
    }

    /**
     * 单据的全部字段，键为字段编码（分录字段带分录前缀，如 entryentity.material），与单据字段视图一致
     */
    public static Map<String, FieldsColumnVo> getFilterColumns(String entityNumber) {
        Map<String, FieldsColumnVo> columns = new HashMap<>();
        addColumns(MetadataServiceHelper.getDataEntityType(entityNumber), "", columns);
        return columns;
    }

    private static void addColumns(DynamicObjectType type, String prefix, Map<String, FieldsColumnVo> columns) {
        for (IDataEntityProperty property : type.getProperties()) {
            FieldProp field = (FieldProp) property;
            columns.put(prefix + field.getName(), new FieldsColumnVo(field, getBaseEntityId(field)));
            // Unlike the field view, base data fields get no number and name children here; only
            // fields with an item type are descended into.
            if (field.getItemType() != null) {
                addColumns(field.getItemType(), prefix + field.getName() + ".", columns);
            }
        }
    }

    /**
     * 字段引用的基础资料实体；行政区划字段的资料总在 bd_admindivision，其他字段为 null
     */
    public static String getBaseEntityId(IDataEntityProperty field) {
        // An administrative division field that is neither base data kind gets the fixed entity;
        // any other field gets null, which the field view stores as its reference key.
        if (field instanceof BasedataProp) {
            return ((BasedataProp) field).getBaseEntityId();
        }
        if (field instanceof MulBasedataProp) {
            return ((MulBasedataProp) field).getBaseEntityId();
        }
        return field instanceof AdminDivisionProp ? "bd_admindivision" : null;
    }
}
