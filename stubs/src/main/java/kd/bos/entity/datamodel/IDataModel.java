package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

/**
 * Stand-in of a form's data model: one bill and its entries. Setting a value tells the form's plug-ins
 * ({@code propertyChanged}) unless it happens between {@code beginInit} and {@code endInit}. The host's
 * implementation is {@code standin.FormModel}.
 */
public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int rowIndex);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    int createNewEntryRow(String entryKey);

    int[] appendEntryRow(String entryKey, int insertRow, int rowCount);

    void deleteEntryData(String entryKey);

    void moveEntryRowDown(String entryKey, int rowIndex);

    void beginInit();

    void endInit();

    MainEntityType getDataEntityType();
}
