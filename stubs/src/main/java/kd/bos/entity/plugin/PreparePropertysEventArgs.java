package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/** Stand-in: the fields an operation plug-in asks to be loaded (the stand-in always loads whole objects). */
public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
