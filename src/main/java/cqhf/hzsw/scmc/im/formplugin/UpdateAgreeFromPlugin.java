/*
 * Dialog that returns the entered agreement number to the form that opened it and then closes,
 * when its OK button is clicked.
 */
package cqhf.hzsw.scmc.im.formplugin;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class UpdateAgreeFromPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String sourceKey = source.getKey();
        // The value is read on every click but returned only for the OK button; a blank value is
        // returned as is.
        String agreenum =(String) this.getModel().getValue("cqhf_agreenum");
        if ("btnok".equals(sourceKey))
                {
            this.getView().returnDataToParent(agreenum);
            this.getView().close();
        }
    }
}
