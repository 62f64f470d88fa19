package kd.bos.form;

/** Stand-in: the answer to a message box; the OK button answers {@code Yes}. */
public enum MessageBoxResult {
    Yes, No, Cancel
}
