// Stand-in for the host platform: the data model of an open form; value changes and new rows reach the plug-ins.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class DataModel implements IDataModel {
    private final MainEntityType type;
    private final FormView view;
    private DynamicObject dataEntity;
    private int initLevel;

    public DataModel(MainEntityType type, FormView view) {
        this.type = type;
        this.view = view;
        this.dataEntity = new DynamicObject(type);
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    private IDataEntityProperty property(String key) {
        IDataEntityProperty p = type.findProperty(key);
        if (p == null) {
            throw new IllegalArgumentException("Field " + key + " is not on " + type.getName());
        }
        return p;
    }

    /** The object that holds the field: the header, or the entry's row. */
    private DynamicObject owner(IDataEntityProperty p, int row) {
        DynamicObjectType parent = p.getParent();
        if (parent == type) {
            return dataEntity;
        }
        return getEntryEntity(parent.getName()).get(row);
    }

    @Override
    public Object getValue(String key) {
        // An entry field is read from row 0 here, unlike the host platform, where the one-argument
        // getValue reads an entry field from the entry's current focused row.
        return getValue(key, 0);
    }

    @Override
    public Object getValue(String key, int row) {
        IDataEntityProperty p = property(key);
        return owner(p, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        // An entry field is written on row 0 here, unlike the host platform, where the
        // two-argument setValue writes an entry field on the entry's current focused row.
        setValue(key, value, 0);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        batchFill(key, value, row);
    }

    /** Sets the value on each given row and sends one change event for them all, as a batch fill or paste does. */
    public void batchFill(String key, Object value, int... rows) {
        IDataEntityProperty p = property(key);
        List<ChangeData> changes = new ArrayList<>();
        for (int row : rows) {
            DynamicObject owner = owner(p, row);
            Object old = owner.get(key);
            owner.set(key, value);
            Object now = owner.get(key);
            if (!same(old, now)) {
                changes.add(new ChangeData(row, old, now));
            }
        }
        if (initLevel == 0 && !changes.isEmpty()) {
            PropertyChangedArgs args = new PropertyChangedArgs(p, changes.toArray(new ChangeData[0]));
            view.plugins().forEach(plugin -> plugin.propertyChanged(args));
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof java.math.BigDecimal && b instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) a).compareTo((java.math.BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            indexes[i] = rows.size();
            rows.addNew();
            added[i] = new RowDataEntity(indexes[i]);
        }
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(property(entryKey), added);
        view.plugins().forEach(plugin -> plugin.afterAddRow(args));
        return indexes;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            entry.remove(sorted[i]);
        }
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel--;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }
}
