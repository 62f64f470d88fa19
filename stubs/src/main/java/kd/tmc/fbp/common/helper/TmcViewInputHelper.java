package kd.tmc.fbp.common.helper;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/** Stand-in: sets a field of a row without telling the plug-ins (inside beginInit/endInit), then refreshes it. */
public class TmcViewInputHelper {
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value, int rowIndex) {
        model.beginInit();
        model.setValue(key, value, rowIndex);
        model.endInit();
        view.updateView(key);
    }
}
