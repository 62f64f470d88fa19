package kd.bos.form.field;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.FlexProp;
import kd.bos.form.control.Control;
import standin.FormModel;

/** Stand-in: the edit of a flex (auxiliary property) field; its flex model edits a new value of the flex type. */
public class FlexEdit extends Control {
    public FlexEdit(String key) {
        super(key);
    }

    public IDataEntityProperty getProperty() {
        return standinView().getModel().getDataEntityType().findProperty(getKey());
    }

    public IDataModel getFlexModel() {
        return new FormModel(new DynamicObject(((FlexProp) getProperty()).standinFlexType()), true);
    }
}
