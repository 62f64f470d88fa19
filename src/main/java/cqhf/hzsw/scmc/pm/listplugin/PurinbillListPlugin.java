/*
 * Sorts the purchase-inbound list by bill number after the framework's default filter setup.
 */
package cqhf.hzsw.scmc.pm.listplugin;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public class PurinbillListPlugin extends AbstractListPlugin {

	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		e.setOrderBy("billno");
	}

}
