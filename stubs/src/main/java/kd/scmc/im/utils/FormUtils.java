package kd.scmc.im.utils;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/** Stand-in: form helpers; registers a plug-in (a BeforeF7SelectListener) on the F7 edits of the given fields. */
public class FormUtils {
    public static void addF7Listener(AbstractFormPlugin plugin, String... fieldKeys) {
        for (String key : fieldKeys) {
            BasedataEdit edit = plugin.getView().getControl(key);
            edit.addBeforeF7SelectListener((BeforeF7SelectListener) plugin);
        }
    }
}
