/*
 * Small dialog that, when its OK button is clicked, hands the date in its cqhf_bizdate field back
 * to the form that opened it and then closes. The value is null if the field is empty.
 */
package cqhf.hzsw.fi.cas.formplugin;

import java.util.Date;
import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class UpdateBizdateFormPlugin extends AbstractFormPlugin {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		String[] btns = new String[] { "btnok"};
		this.addClickListeners(btns);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String sourceKey = source.getKey();
		
		Date bizdate = (Date) this.getModel().getValue("cqhf_bizdate");
		if ("btnok".equals(sourceKey)) {		
			this.getView().returnDataToParent(bizdate);
			this.getView().close();
			
		}
	}
}
