/*
 * Stand-in for the host platform (kd.bos): the one in-memory store behind the service helpers.
 * Records are kept and handed out as copies. Through an entry or a multi-basedata field a query
 * works per row, like a SQL join: all filters on that collection are tested on the same row.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    /** The host's list of entities: one row per entity that the metadata defines. */
    public static final String ENTITY_LIST = "bos_entityobject";

    private static final Map<String, Map<String, DynamicObject>> TABLES = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);
    private static final Pattern AGGREGATE = Pattern.compile("(?i)(max)\\((.+)\\)");

    private DataStore() {
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    private static Map<String, DynamicObject> table(String entity) {
        if (ENTITY_LIST.equals(entity)) {
            Map<String, DynamicObject> rows = new LinkedHashMap<>();
            MainEntityType type = EntityMetadataCache.getDataEntityType(ENTITY_LIST);
            for (Map.Entry<String, JSONObject> meta : EntityMetadataCache.getMetas().entrySet()) {
                DynamicObject row = new DynamicObject(type);
                row.set("id", meta.getKey());
                row.set("number", meta.getKey());
                row.set("name", meta.getValue().getString("caption"));
                rows.put(meta.getKey(), row);
            }
            return rows;
        }
        return TABLES.computeIfAbsent(entity, e -> new LinkedHashMap<>());
    }

    /** The record of that pk, or null. */
    public static synchronized DynamicObject find(String entity, Object pk) {
        DynamicObject record = pk == null ? null : table(entity).get(pk.toString());
        return record == null ? null : record.copy();
    }

    /** Gives new records and rows their ids, then keeps copies. */
    public static synchronized DynamicObject[] save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            assignIds(record);
            table(record.getDataEntityType().getName()).put(record.getPkValue().toString(), record.copy());
        }
        return records;
    }

    public static void assignIds(DynamicObject record) {
        if (record.getPkValue() == null || "0".equals(record.getPkValue().toString())) {
            record.set("id", newId());
        }
        for (IDataEntityProperty property : record.getDataEntityType().getProperties()) {
            if ("masterid".equals(property.getName()) && record.get("masterid") == null) {
                record.set("masterid", record.getPkValue());
            }
            if (((FieldProp) property).getItemType() != null) {
                for (DynamicObject row : record.getDynamicObjectCollection(property.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject record : table(entity).values()) {
            if (!matches(record, filters, Collections.<String>emptyList()).isEmpty()) {
                result.add(record.copy());
            }
        }
        return result;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<String> pks = new ArrayList<>();
        for (DynamicObject record : table(entity).values()) {
            if (!matches(record, filters, Collections.<String>emptyList()).isEmpty()) {
                pks.add(record.getPkValue().toString());
            }
        }
        table(entity).keySet().removeAll(pks);
        return pks.size();
    }

    /** Flat rows named by the selected paths or their aliases; max(...) aggregates all rows into one. */
    public static synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<String[]> selects = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        boolean aggregate = false;
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("(?i)\\s+as\\s+");
            Matcher m = AGGREGATE.matcher(parts[0].trim());
            String function = m.matches() ? m.group(1).toLowerCase() : null;
            String path = m.matches() ? m.group(2).trim() : parts[0].trim();
            aggregate |= function != null;
            selects.add(new String[]{path, parts.length > 1 ? parts[1].trim() : parts[0].trim(), function});
            paths.add(path);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject record : table(entity).values()) {
            for (Map<String, DynamicObject> context : matches(record, filters, paths)) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (String[] select : selects) {
                    row.put(select[1], flat(resolve(record, context, select[0])));
                }
                rows.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            // Only the first word of orderBy is used, so a direction such as desc is ignored and
            // rows come out in the order compareValues gives, unlike a platform query, which
            // honours the direction.
            String key = orderBy.trim().split("\\s+")[0];
            rows.sort((a, b) -> QFilter.compareValues(QFilter.normalize(a.get(key)), QFilter.normalize(b.get(key))));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(null);
        if (aggregate) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String[] select : selects) {
                Object value = null;
                for (Map<String, Object> r : rows) {
                    Object v = r.get(select[1]);
                    if (v != null && (value == null || QFilter.compareValues(QFilter.normalize(v), QFilter.normalize(value)) > 0)) {
                        value = v;
                    }
                }
                row.put(select[1], value);
            }
            rows = Collections.singletonList(row);
        }
        for (Map<String, Object> row : rows) {
            DynamicObject object = result.addNew();
            for (Map.Entry<String, Object> value : row.entrySet()) {
                object.set(value.getKey(), value.getValue());
            }
        }
        return result;
    }

    private static Object flat(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value instanceof LocaleString ? value.toString() : value;
    }

    /**
     * The join rows of a record that pass every filter: one per combination of rows of the
     * collections that the filters and the wanted paths go through; empty when none passes.
     */
    private static List<Map<String, DynamicObject>> matches(DynamicObject record, QFilter[] filters, List<String> wanted) {
        List<QFilter> all = new ArrayList<>();
        if (filters != null) {
            all.addAll(Arrays.asList(filters));
        }
        all.removeIf(Objects::isNull);
        Set<String> paths = new LinkedHashSet<>(wanted);
        for (QFilter filter : all) {
            filter.collectProperties(paths);
        }
        List<Map<String, DynamicObject>> contexts = new ArrayList<>();
        contexts.add(new HashMap<>());
        Set<String> roots = new LinkedHashSet<>();
        for (String path : paths) {
            String head = path.split("\\.")[0];
            if (path.contains(".") && record.get(head) instanceof DynamicObjectCollection && roots.add(head)) {
                List<Map<String, DynamicObject>> next = new ArrayList<>();
                for (Map<String, DynamicObject> context : contexts) {
                    List<DynamicObject> rows = new ArrayList<>(record.getDynamicObjectCollection(head));
                    if (rows.isEmpty()) {
                        rows.add(null);
                    }
                    for (DynamicObject row : rows) {
                        Map<String, DynamicObject> joined = new HashMap<>(context);
                        joined.put(head, row);
                        next.add(joined);
                    }
                }
                contexts = next;
            }
        }
        List<Map<String, DynamicObject>> passed = new ArrayList<>();
        for (Map<String, DynamicObject> context : contexts) {
            boolean ok = true;
            for (QFilter filter : all) {
                ok = ok && filter.test(path -> resolve(record, context, path));
            }
            if (ok) {
                passed.add(context);
            }
        }
        // Rows multiply only where a wanted path goes through a collection.
        boolean perRow = false;
        for (String path : wanted) {
            perRow |= roots.contains(path.split("\\.")[0]);
        }
        return perRow || passed.isEmpty() ? passed : passed.subList(0, 1);
    }

    private static Object resolve(DynamicObject record, Map<String, DynamicObject> context, String path) {
        int dot = path.indexOf('.');
        if (dot > 0 && context.containsKey(path.substring(0, dot))) {
            DynamicObject row = context.get(path.substring(0, dot));
            return row == null ? null : row.get(path.substring(dot + 1));
        }
        return record.get(path);
    }
}
