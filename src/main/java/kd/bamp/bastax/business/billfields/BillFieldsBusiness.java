/*
 * Builds and refreshes the bdtaxr_where_fields rows of one bill, one row per field path found in
 * the bill's entity metadata. newOrUpdateFields loads the bill's existing rows into a map keyed by
 * path. addFields then walks the properties depth first, and saveRow writes each row straight away
 * and returns the id that becomes the parent of the rows beneath it. Entry fields recurse with
 * their path as prefix, and base data fields get two leaf children for their number and name.
 */
package kd.bamp.bastax.business.billfields;

import java.util.HashMap;
import java.util.Map;

import kd.bamp.bastax.common.util.FilterFieldsUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 业务单据字段视图（bdtaxr_where_fields）的维护：按单据的实体元数据，每个字段路径一行。
 */
public final class BillFieldsBusiness {

    private static final String WHERE_FIELDS = "bdtaxr_where_fields";

    /**
     * 字段树的最大层级：表头字段、分录字段、子分录字段，及其下基础资料的编码与名称
     */
    public static int totalLevel = 4;

    private BillFieldsBusiness() {
    }

    /**
     * 新增或更新单据的字段行；编码为完整路径（如 entryentity.material.number），已有的行按编码更新，不会重复
     *
     * @param billNumber 单据编码
     */
    public static void newOrUpdateFields(String billNumber) {
        // An empty bill number writes nothing.
        if (StringUtils.isEmpty(billNumber)) {
            return;
        }
        MainEntityType type = MetadataServiceHelper.getDataEntityType(billNumber);
        // Existing rows keyed by full path, so a second run updates them in place; loaded rows
        // whose path no longer appears are neither changed nor deleted.
        Map<String, DynamicObject> rows = new HashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(WHERE_FIELDS,
                "id,number,name,parent,level,isleaf,longnumber,billnumber,billname,fieldtype,refentitykey,enable",
                new QFilter[]{new QFilter("billnumber", "=", billNumber)})) {
            rows.put(row.getString("number"), row);
        }
        // Root call with parent 0 and level 1, e.g. entryentity at level 1, entryentity.material
        // at 2, entryentity.material.number at 3.
        addFields(type, 0L, "", 1, billNumber, type.getDisplayName().toString(), rows);
    }

    private static void addFields(DynamicObjectType type, long parent, String prefix, int level, String billNumber,
                                  String billName, Map<String, DynamicObject> rows) {
        for (IDataEntityProperty property : type.getProperties()) {
            FieldProp field = (FieldProp) property;
            // A row is a leaf only when its field is neither base data nor has an item type; both
            // of those kinds get children.
            boolean basedata = field instanceof BasedataProp || field instanceof MulBasedataProp;
            String number = prefix + field.getName();
            long id = saveRow(rows, number, field.getDisplayName(), parent, level, !basedata && field.getItemType() == null,
                    field.getClass().getSimpleName(), FilterFieldsUtil.getBaseEntityId(field), billNumber, billName);
            if (basedata) {
                // 基础资料下挂其编码与名称
                for (String sub : new String[]{"number", "name"}) {
                    saveRow(rows, number + "." + sub, sub, id, level + 1, true, "TextProp", null, billNumber, billName);
                }
            } else if (field.getItemType() != null) {
                // Entry fields descend into the entry's own properties, with this row's id as
                // parent and this path plus a dot as prefix.
                addFields(field.getItemType(), id, number + ".", level + 1, billNumber, billName, rows);
            }
        }
    }

    /**
     * Reuses the loaded row for the path or creates one, overwrites every column, saves it alone
     * and returns its id, so each parent has an id before its children are written.
     */
    private static long saveRow(Map<String, DynamicObject> rows, String number, Object name, long parent, int level,
                                boolean isleaf, String fieldType, String refEntityKey, String billNumber, String billName) {
        DynamicObject row = rows.get(number);
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(WHERE_FIELDS);
        }
        row.set("number", number);
        row.set("name", name);
        row.set("parent", parent);
        row.set("level", level);
        row.set("isleaf", isleaf);
        row.set("longnumber", number);
        row.set("billnumber", billNumber);
        row.set("billname", billName);
        row.set("fieldtype", fieldType);
        row.set("refentitykey", refEntityKey);
        // Every written row is enabled, a reused one included.
        row.set("enable", Boolean.TRUE);
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row.getLong("id");
    }
}
