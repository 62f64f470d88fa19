package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;

/**
 * Stand-in host: the data model of an open form over one bill (a DynamicObject with its entries). A field
 * is found on the header or in the entry whose rows know it; a row index names an entry row (an unknown
 * field with a row index goes to the entry last used). Each entry has a current row (the first, until the
 * driver focuses another). In a new bill every entry starts with one empty row, made when it is first used.
 * A change tells the form's plug-ins ({@code propertyChanged}), except between beginInit and endInit.
 */
public class FormModel implements IDataModel {
    private final DynamicObject bill;
    private final boolean isNew;
    private final Set<String> defaulted = new HashSet<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private String lastEntry;
    private int init;
    private Form form;

    public FormModel(DynamicObject bill, boolean isNew) {
        this.bill = bill;
        this.isNew = isNew;
    }

    void setForm(Form form) {
        this.form = form;
    }

    @Override
    public DynamicObject getDataEntity() {
        return bill;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return bill;
    }

    /** The entry's rows (live); a new bill's entry gets its one empty row on first use. */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
        if (isNew && defaulted.add(entryKey) && rows.isEmpty()) rows.addNew();
        lastEntry = entryKey;
        return rows;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryEntity(entryKey).size();
        int row = currentRows.getOrDefault(entryKey, 0);
        return row < size ? row : size - 1;
    }

    /** The driver focuses a row of an entry, as a user clicking into the grid. */
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        getEntryEntity(entryKey);
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        return rows.size() - 1;
    }

    /** Inserts rowCount new rows after insertRow (at the end when insertRow is not a row) and gives their indexes. */
    @Override
    public int[] appendEntryRow(String entryKey, int insertRow, int rowCount) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int at = insertRow < 0 || insertRow >= rows.size() ? rows.size() : insertRow + 1;
        int[] made = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            row.set("id", Store.newId());
            row.setParent(bill);
            rows.add(at + i, row);
            made[i] = at + i;
        }
        renumber(rows);
        return made;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public void moveEntryRowDown(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rowIndex < 0 || rowIndex + 1 >= rows.size()) return;
        rows.set(rowIndex, rows.set(rowIndex + 1, rows.get(rowIndex)));
        renumber(rows);
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) rows.get(i).set("seq", i + 1);
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init--;
    }

    @Override
    public Object getValue(String key) {
        if ("id".equals(key)) return bill.getPkValue();
        if (isEntry(key)) return getEntryEntity(key);
        String entry = bill.getDataEntityType().getProperty(key) != null ? null : entryKnowing(key);
        if (entry == null) return bill.get(key);
        return getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        DynamicObject target = target(key, rowIndex);
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = bill.getDataEntityType().getProperty(key) != null ? null : entryKnowing(key);
        if (entry == null) change(bill, key, value, 0);
        else setValue(key, value, getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        DynamicObject target = target(key, rowIndex);
        if (target != null) change(target, key, value, target == bill ? 0 : rowIndex);
    }

    private void change(DynamicObject target, String key, Object value, int rowIndex) {
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        if (init > 0 || form == null || Values.same(old, now)) return;
        IDataEntityProperty p = target.getDataEntityType().getProperty(key);
        form.propertyChanged(new PropertyChangedArgs(p == null ? new DynamicProperty(key) : p,
                new ChangeData[]{new ChangeData(rowIndex, target, old, now)}));
    }

    /** The object that holds the field at the row: a row of the entry that knows it, or the header. */
    private DynamicObject target(String key, int rowIndex) {
        String entry = entryKnowing(key);
        if (entry == null && bill.getDataEntityType().getProperty(key) == null) entry = lastEntry != null ? lastEntry : onlyEntry();
        if (entry == null) return bill;
        DynamicObjectCollection rows = getEntryEntity(entry);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    private boolean isEntry(String key) {
        return bill.getDataEntityType().getProperty(key) instanceof EntryProp
                || bill.standinValues().get(key) instanceof DynamicObjectCollection;
    }

    private List<String> entries() {
        List<String> keys = new ArrayList<>();
        for (IDataEntityProperty p : bill.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) keys.add(p.getName());
        }
        return keys;
    }

    /** The entry whose row type knows the field (the last used one first), or null. */
    private String entryKnowing(String key) {
        if (lastEntry != null && knows(lastEntry, key)) return lastEntry;
        for (String entry : entries()) {
            if (knows(entry, key)) return entry;
        }
        return null;
    }

    private boolean knows(String entry, String key) {
        DynamicObjectType type = bill.getDataEntityType().entryType(entry);
        return !"id".equals(key) && !"seq".equals(key) && type.getProperty(key) != null;
    }

    private String onlyEntry() {
        List<String> keys = entries();
        return keys.size() == 1 ? keys.get(0) : null;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) bill.getDataEntityType();
    }
}
