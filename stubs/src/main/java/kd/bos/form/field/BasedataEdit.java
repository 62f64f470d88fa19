package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.FlexProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;
import standin.Flex;

/** Stand-in: the edit of a base-data (F7) field; it keeps its lookup listeners for the host. */
public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public BasedataEdit(String key) {
        super(key);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public List<BeforeF7SelectListener> standinF7Listeners() {
        return f7Listeners;
    }

    /** The key of the flex field that belongs to this base-data field on the form's entity, or null. */
    public String getFlexKey() {
        FlexProp flex = Flex.of(standinView().getModel().getDataEntityType(), getKey());
        return flex == null ? null : flex.getName();
    }
}
