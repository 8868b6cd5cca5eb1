/*
 * Stand-in for the host platform (kd.bos): a field of an entity, built from the metadata. Each
 * subclass converts what is set into the kind of value its field holds.
 */
package kd.bos.entity.property;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public abstract class FieldProp implements IDataEntityProperty {

    private String name;
    private LocaleString displayName;
    private JSONObject meta = new JSONObject();
    private DynamicObjectType itemType;

    public void init(String name, JSONObject meta, DynamicObjectType itemType) {
        this.name = name;
        this.meta = meta;
        this.itemType = itemType;
        this.displayName = new LocaleString(meta.containsKey("caption") ? meta.getString("caption") : name);
    }

    @Override
    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    /** A metadata attribute of this field, such as "ref" or "default". */
    public String getMeta(String key) {
        return meta.getString(key);
    }

    /** The type of the rows of an entry or multi-basedata field; null for other fields. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    @Override
    public Class<?> getPropertyType() {
        return String.class;
    }

    public Object createDefault() {
        if (itemType != null) {
            return new DynamicObjectCollection(itemType);
        }
        return meta.containsKey("default") ? convert(null, meta.get("default")) : convert(null, null);
    }

    public Object convert(DynamicObject owner, Object value) {
        return value;
    }

    @Override
    public void setValueFast(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }
}
