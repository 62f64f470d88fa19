package kd.bos.form.events;

import java.io.File;
import java.util.EventObject;

/** Stand-in: a list export wrote its file (a real .xlsx). */
public class ExportFileEvent extends EventObject {
    private final File file;

    public ExportFileEvent(Object source, File file) {
        super(source);
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
