package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickListener;

/** Stand-in: a toolbar; the host hands item clicks to every plug-in of the form, listening or not. */
public class Toolbar extends Control {
    private final List<ItemClickListener> itemListeners = new ArrayList<>();

    public Toolbar(String key) {
        super(key);
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemListeners.add(listener);
    }
}
