/* Stand-in for the host platform (kd.bos): the type of a form or entity, with its metadata. */
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private final JSONObject meta;

    public MainEntityType(String name, JSONObject meta) {
        super(name);
        this.meta = meta;
    }

    /** The table the entity's records live in; empty for a form that stores nothing. */
    public String getAlias() {
        return meta.getString("alias");
    }

    /** The entity's display name: its caption. */
    public LocaleString getDisplayName() {
        return new LocaleString(meta.getString("caption"));
    }

    /** The raw metadata: caption, plug-ins, operations, controls. */
    public JSONObject getMeta() {
        return meta;
    }
}
