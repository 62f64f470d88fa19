/*
 * Returns the chosen inquiry status to the parent form: when btnok is clicked, the id of the
 * cqhf_inqstatus value is sent as text and the dialog closes.
 */
package cqhf.hzsw.scmc.pm.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class lnqStatusFormPlugin extends AbstractFormPlugin {
    private static final String cqhf_inqstatus = "cqhf_inqstatus";

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        this.addClickListeners(new String[] { "btnok" });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String sourceKey = source.getKey();

        // The empty check comes before the key test, so a click with no status shows the tip and
        // leaves the dialog open.
        DynamicObject inqstatus = (DynamicObject) this.getModel().getValue("cqhf_inqstatus");
        if (inqstatus == null) {
            this.getView().showTipNotification("请选择询价状态。");
            return;
        }
        // String.valueOf turns the id into text, so the parent receives a String.
        String id = String.valueOf(inqstatus.get("id"));

        if ("btnok".equals(sourceKey)) {
            this.getView().returnDataToParent(id);
            this.getView().close();

        }
	}
}
