package kd.bos.form.field.events;

/** Stand-in: told before an F7 lookup of a field it listens to opens. */
public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
