package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/** Stand-in: the edit of a combo field; it keeps the items a plug-in sets (a control state the view shows). */
public class ComboEdit extends Control {
    private final List<ComboItem> items = new ArrayList<>();

    public ComboEdit(String key) {
        super(key);
    }

    public void setComboItems(List<ComboItem> comboItems) {
        items.clear();
        items.addAll(comboItems);
    }

    public List<ComboItem> standinComboItems() {
        return items;
    }
}
