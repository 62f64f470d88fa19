package kd.bos.form.control.events;

/** Stand-in: told before and when a toolbar item is clicked. */
public interface ItemClickListener {
    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    default void itemClick(ItemClickEvent evt) {
    }
}
