/*
 * Pairs a field's metadata property with the base data entity it refers to, or null when it refers
 * to none; FilterFieldsUtil makes one per field path.
 */
package kd.bamp.bastax.common.vo;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 单据过滤字段：字段属性及其引用的基础资料实体。
 */
public class FieldsColumnVo {

    private final IDataEntityProperty fieldEntityProperty;
    private final String baseEntityId;

    public FieldsColumnVo(IDataEntityProperty fieldEntityProperty, String baseEntityId) {
        this.fieldEntityProperty = fieldEntityProperty;
        this.baseEntityId = baseEntityId;
    }

    public IDataEntityProperty getFieldEntityProperty() {
        return fieldEntityProperty;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
