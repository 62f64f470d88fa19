package kd.bos.form;

/** Stand-in: the kind of a confirm box. */
public enum ConfirmTypes {
    Default
}
