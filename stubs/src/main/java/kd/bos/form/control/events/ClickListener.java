package kd.bos.form.control.events;

import java.util.EventObject;

/** Stand-in: told when a control it listens to is clicked (the event's source is the control). */
public interface ClickListener {
    default void click(EventObject evt) {
    }
}
