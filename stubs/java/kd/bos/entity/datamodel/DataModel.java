/*
 * Stand-in for the host platform (kd.bos): the data model of an open form. setValue fires
 * propertyChanged on every plug-in of the form when the value changes. Each entry has a current row.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class DataModel {

    private final BaseView view;
    private final MainEntityType type;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean dataChanged;

    public DataModel(BaseView view, MainEntityType type) {
        this.view = view;
        this.type = type;
    }

    /** A new record; its organisation fields take the organisation the user works in. */
    public void createNewData() {
        data = new DynamicObject(type);
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof BasedataProp && "bos_org".equals(((BasedataProp) property).getBaseEntityId())
                    && RequestContext.getOrCreate().getOrgId() != 0) {
                data.set(property.getName(), RequestContext.getOrCreate().getOrgId());
            }
        }
    }

    public void load(Object pk) {
        data = DataStore.find(type.getName(), pk);
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The includeEntry argument is ignored in this stub, which always returns the same record,
     * entries and all, whereas the platform's data model uses the argument to decide whether the
     * entries' data is included.
     */
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    /** The entry that holds the field, or null for a header field. */
    public String getEntryKey(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp && ((FieldProp) property).getItemType().getProperty(key) != null) {
                return property.getName();
            }
        }
        return null;
    }

    /** The field's property, in the header or in an entry. */
    public FieldProp getProperty(String key) {
        String entry = getEntryKey(key);
        return (FieldProp) (entry == null ? type.getProperty(key) : ((FieldProp) type.getProperty(entry)).getItemType().getProperty(key));
    }

    private DynamicObject target(String key, int row) {
        String entry = getEntryKey(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public Object getValue(String key) {
        return getValue(key, currentRow(key));
    }

    public Object getValue(String key, int row) {
        DynamicObject target = target(key, row);
        return target == null ? null : target.get(key);
    }

    public void setValue(String key, Object value) {
        setValue(key, value, currentRow(key));
    }

    public void setValue(String key, Object value, int row) {
        DynamicObject target = target(key, row);
        if (target == null) {
            return;
        }
        Object oldValue = target.get(key);
        target.set(key, value);
        Object newValue = target.get(key);
        if (!comparable(oldValue).equals(comparable(newValue))) {
            dataChanged = true;
            ChangeData change = new ChangeData(getEntryKey(key) == null ? 0 : row, oldValue, newValue);
            view.firePropertyChanged(new PropertyChangedArgs(getProperty(key), new ChangeData[]{change}));
        }
    }

    private static List<Object> comparable(Object value) {
        List<Object> values = new ArrayList<>();
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                values.add(QFilter.normalize(row.get("fbasedataid")));
            }
        } else {
            values.add(QFilter.normalize(value));
        }
        values.removeIf(Objects::isNull);
        return values;
    }

    private int currentRow(String key) {
        String entry = getEntryKey(key);
        return entry == null ? 0 : getEntryCurrentRowIndex(entry);
    }

    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    public DynamicObject getEntryRowEntity(String entry, int row) {
        return getEntryEntity(entry).get(row);
    }

    public int getEntryCurrentRowIndex(String entry) {
        int size = getEntryRowCount(entry);
        int row = currentRows.getOrDefault(entry, 0);
        return size == 0 ? -1 : Math.min(row, size - 1);
    }

    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    /** Adds a row, which becomes the entry's current row. */
    public int createNewEntryRow(String entry) {
        getEntryEntity(entry).addNew();
        int row = getEntryRowCount(entry) - 1;
        currentRows.put(entry, row);
        dataChanged = true;
        return row;
    }

    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        dataChanged = true;
    }

    public void deleteEntryRow(String entry, int row) {
        getEntryEntity(entry).remove(row);
        dataChanged = true;
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }
}
