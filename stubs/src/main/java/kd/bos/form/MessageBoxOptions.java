package kd.bos.form;

/** Stand-in: the buttons of a message box. */
public enum MessageBoxOptions {
    OK, OKCancel
}
