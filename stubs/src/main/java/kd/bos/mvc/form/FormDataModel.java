// Part of the host stand-in: the form data model. setValue fires propertyChanged on the
// form's plug-ins (not between beginInit and endInit); added and deleted entry rows fire
// afterAddRow and afterDeleteRow.
package kd.bos.mvc.form;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormDataModel implements IDataModel {
    private final FormView view;
    private final MainEntityType type;
    private DynamicObject data;
    private int initDepth;
    private boolean dataChanged;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public FormDataModel(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
        this.data = new DynamicObject(type);
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
        currentRows.clear();
        dataChanged = false;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The includeEntry argument is ignored in this stub, which always returns the same whole
     * object, entries included. In the host, passing true makes sure entry rows kept out of the
     * model, such as paged entry rows, are loaded too.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicProperty getProperty(String name) {
        return type.findProperty(name);
    }

    private DynamicProperty property(String name) {
        DynamicProperty p = type.findProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("No field " + name + " on " + type.getName());
        }
        return p;
    }

    /** The rows of an entry: of the current parent row for a sub-entry. */
    private DynamicObjectCollection rows(String entryKey) {
        DynamicProperty entry = property(entryKey);
        DynamicObjectType owner = entry.getParent();
        if (owner == type) {
            return data.getDynamicObjectCollection(entryKey);
        }
        DynamicObject parentRow = getEntryRowEntity(owner.getName(), getEntryCurrentRowIndex(owner.getName()));
        return parentRow == null ? new DynamicObjectCollection(entry.getItemType(), null) : parentRow.getDynamicObjectCollection(entryKey);
    }

    private DynamicObject owner(DynamicProperty p, int rowIndex) {
        if (p.getParent() == type) {
            return data;
        }
        String entryKey = p.getParent().getName();
        return getEntryRowEntity(entryKey, rowIndex < 0 ? getEntryCurrentRowIndex(entryKey) : rowIndex);
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, -1);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        DynamicObject owner = owner(property(name), rowIndex);
        return owner == null ? null : owner.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        DynamicProperty p = property(name);
        int row = p.getParent() == type ? 0 : rowIndex < 0 ? getEntryCurrentRowIndex(p.getParent().getName()) : rowIndex;
        DynamicObject owner = owner(p, row);
        if (owner == null) {
            return;
        }
        Object old = owner.get(name);
        owner.set(name, value);
        Object now = owner.get(name);
        if (same(old, now)) {
            return;
        }
        dataChanged = true;
        if (initDepth == 0) {
            int parentRow = p.getParent() == type ? -1 : parentRowIndex(p.getParent());
            PropertyChangedArgs args = new PropertyChangedArgs(p, new ChangeData[]{new ChangeData(owner, row, parentRow, old, now)});
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.propertyChanged(args);
            }
        }
    }

    private int parentRowIndex(DynamicObjectType entryType) {
        DynamicObjectType parent = entryType.getParent();
        return parent == null || parent == type ? -1 : getEntryCurrentRowIndex(parent.getName());
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject || b instanceof DynamicObject) {
            Object pa = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
            Object pb = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
            return Objects.equals(pa, pb);
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof ILocaleString || b instanceof ILocaleString) {
            return Objects.equals(String.valueOf(a), String.valueOf(b));
        }
        return Objects.equals(a, b);
    }

    @Override
    public void setItemValueByID(String name, Object pk) {
        setValue(name, pk);
    }

    @Override
    public void setItemValueByID(String name, Object pk, int rowIndex) {
        setValue(name, pk, rowIndex);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = rows(entryKey);
        DynamicObject row = rows.addNew();
        int index = rows.size() - 1;
        currentRows.put(entryKey, index);
        dataChanged = true;
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(property(entryKey), new RowDataEntity[]{new RowDataEntity(index, row)});
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.afterAddRow(args);
        }
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            indexes[i] = createNewEntryRow(entryKey);
        }
        return indexes;
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        deleteEntryRows(entryKey, new int[]{rowIndex});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexs) {
        DynamicObjectCollection rows = rows(entryKey);
        int[] sorted = rowIndexs.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).containsProperty("seq")) {
                rows.get(i).set("seq", i + 1);
            }
        }
        currentRows.put(entryKey, rows.isEmpty() ? -1 : Math.min(getEntryCurrentRowIndex(entryKey), rows.size() - 1));
        dataChanged = true;
        AfterDeleteRowEventArgs args = new AfterDeleteRowEventArgs(property(entryKey), rowIndexs);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.afterDeleteRow(args);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        rows(entryKey).clear();
        currentRows.put(entryKey, -1);
        dataChanged = true;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return rows(entryKey).size();
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = rows(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer index = currentRows.get(entryKey);
        if (index == null) {
            return rows(entryKey).isEmpty() ? -1 : 0;
        }
        return index;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    /**
     * This is an empty body in this stub, so nothing is written anywhere. In the host, this call
     * stores the model's current state in the page cache so that it lasts to the next request.
     */
    @Override
    public void updateCache() {
    }
}
