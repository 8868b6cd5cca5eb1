/* Stand-in for the host platform (kd.bos): reads an entity's design metadata: here, its operations. */
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.operation.Operation;

public final class MetadataDao {

    private MetadataDao() {
    }

    /** The metadata id of an entity; here the entity's number serves as its id. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return EntityMetadataCache.getMetas().containsKey(number) ? number : null;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        List<Operation> operations = new ArrayList<>();
        JSONObject ops = EntityMetadataCache.getDataEntityType(id).getMeta().getJSONObject("ops");
        JSONObject names = EntityMetadataCache.getDataEntityType(id).getMeta().getJSONObject("opNames");
        if (ops != null) {
            for (String key : ops.keySet()) {
                operations.add(new Operation(key, id + "_" + key, new LocaleString(names == null ? key : names.getString(key))));
            }
        }
        return new EntityMetadata(operations);
    }
}
