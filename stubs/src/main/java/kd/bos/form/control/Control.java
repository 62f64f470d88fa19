package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

/** Stand-in: a control of a form, by key; it keeps its click listeners for the host. */
public class Control {
    private final String key;
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private IFormView view;

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public List<ClickListener> standinClickListeners() {
        return clickListeners;
    }

    /** The view the control belongs to (set by the host when it makes the control). */
    public IFormView standinView() {
        return view;
    }

    public void standinSetView(IFormView view) {
        this.view = view;
    }
}
