package kd.bos.list.plugin;

import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Stand-in: the base of list plug-ins. A form plug-in whose view is a list view ({@code kd.bos.list.IListView});
 * the list host ({@code standin.ListForm}) also calls setFilter on each load of the list's rows,
 * afterExportFile after an export and billListHyperLinkClick on a hyperlink cell. The methods do nothing here.
 */
public abstract class AbstractListPlugin extends AbstractFormPlugin {
    public void setFilter(SetFilterEvent e) {
    }

    public void afterExportFile(ExportFileEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickEvent e) {
    }
}
