/*
 * Stand-in for the host platform (kd.bos): the metadata of every form and entity. It is read from
 * each classpath root's bos-metadata.json (the product's, the host's, the tests' and a run's own)
 * and merged, so they sit side by side.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;

public final class EntityMetadataCache {

    public static final String RESOURCE = "bos-metadata.json";

    private static Map<String, JSONObject> metas;
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private EntityMetadataCache() {
    }

    public static synchronized Map<String, JSONObject> getMetas() {
        if (metas == null) {
            metas = new LinkedHashMap<>();
            try {
                Enumeration<URL> urls = EntityMetadataCache.class.getClassLoader().getResources(RESOURCE);
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        JSONObject all = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8), Feature.OrderedField);
                        for (String key : all.keySet()) {
                            metas.put(key, all.getJSONObject(key));
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return metas;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The entity's type, or null when the metadata has no such form or entity. */
    public static synchronized MainEntityType getDataEntityType(String number) {
        if (number == null || !getMetas().containsKey(number)) {
            return null;
        }
        return TYPES.computeIfAbsent(number, n -> {
            JSONObject meta = getMetas().get(n);
            MainEntityType type = new MainEntityType(n, meta);
            addFields(type, meta.getJSONObject("fields"), "String".equals(meta.getString("pk")) ? "TextProp" : "BigIntProp");
            return type;
        });
    }

    private static void addFields(DynamicObjectType type, JSONObject fields, String pkType) {
        addField(type, "id", new JSONObject().fluentPut("type", pkType));
        if (fields == null) {
            return;
        }
        for (String name : fields.keySet()) {
            Object spec = fields.get(name);
            JSONObject meta;
            if (spec instanceof JSONObject) {
                meta = (JSONObject) spec;
            } else {
                // The short form "Type" or "Type:ref".
                String[] parts = spec.toString().split(":");
                meta = new JSONObject().fluentPut("type", parts[0]);
                if (parts.length > 1) {
                    meta.put("ref", parts[1]);
                }
            }
            addField(type, name, meta);
        }
    }

    private static void addField(DynamicObjectType type, String name, JSONObject meta) {
        String typeName = meta.getString("type");
        DynamicObjectType itemType = null;
        if (typeName.endsWith("EntryProp")) {
            itemType = new DynamicObjectType(name);
            addFields(itemType, meta.getJSONObject("fields"), "BigIntProp");
        } else if ("MulBasedataProp".equals(typeName)) {
            itemType = new DynamicObjectType(name);
            addFields(itemType, new JSONObject().fluentPut("fbasedataid", "BasedataProp:" + meta.getString("ref")), "BigIntProp");
        }
        try {
            FieldProp property = (FieldProp) Class.forName("kd.bos.entity.property." + typeName).newInstance();
            property.init(name, meta, itemType);
            type.getProperties().add(property);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("unknown field type " + typeName, e);
        }
    }
}
