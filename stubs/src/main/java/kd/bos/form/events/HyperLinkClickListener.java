package kd.bos.form.events;

/** Stand-in: told when a hyperlink cell of a grid it listens to is clicked. */
public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
